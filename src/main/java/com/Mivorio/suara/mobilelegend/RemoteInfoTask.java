/*
 * Reads a clip's tags on a background thread with a MediaMetadataRetriever and hands the TrackInfo
 * to a TrackInfoCallback on the main thread. The finally block releases the retriever whether the
 * read returns or throws.
 */
package com.Mivorio.suara.mobilelegend;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a clip that is not an asset, from its uri (http or a file path):
 * execute(uri). The callback gets the TrackInfo, or null when the clip cannot be read.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first uri is read; the overload taking a header map is the one that accepts
            // a network uri as well as a path.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // unreachable, or not a format the retriever can read
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
