/*
 * Reads a clip's tags in doInBackground: it points a MediaMetadataRetriever at the asset's bytes,
 * hands it to readTags, and frees both the retriever and the descriptor. The result, or null, goes
 * to the callback in onPostExecute.
 */
package com.Mivorio.suara.mobilelegend;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a clip packed in the app's assets: execute(assets.openFd(path)). The
 * descriptor is closed when the tags have been read. The callback gets the TrackInfo, or null
 * when the clip cannot be read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; an empty array throws here before any retriever
        // exists.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset's descriptor can point into a larger
            // file; the descriptor alone would be read from that file's start.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // not a format the retriever can read
            e.printStackTrace();
            return null;
        } finally {
            // In finally so the retriever and the descriptor are freed whether readTags returned
            // or threw.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
