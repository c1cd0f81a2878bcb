/*
 * Extends AsyncTask with two static helpers the subclasses share: readTags turns a retriever whose
 * data source is set into a TrackInfo, and release frees the retriever. A subclass sets the source
 * in doInBackground, calls readTags, and calls release in finally.
 */
package com.Mivorio.suara.mobilelegend;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks a screen runs while its "getting track info" dialog (3) is up. The screen keeps
 * the running task in one field of this type and calls cancel(true) when that dialog is cancelled;
 * a cancelled task calls nobody back. Results are delivered on the main thread.
 * <p>
 * AssetInfoTask and RemoteInfoTask read a file's tags into a TrackInfo; MetadataTask fetches a
 * live stream's status into a StreamMetadata.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The tags the track info dialog shows, read from a retriever whose data source is set. Any
     * field is null when the file has no such tag.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a missing tag, and that null is kept rather than
        // replaced.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    /** Frees the retriever's native resources. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failure in release is printed and swallowed, so calling it from a finally block
            // never replaces the task's result or its exception.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
