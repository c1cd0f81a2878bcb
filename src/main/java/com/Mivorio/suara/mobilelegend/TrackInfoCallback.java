/*
 * A single-method callback that a track-info task's result is passed to from onPostExecute.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * Receives what AssetInfoTask or RemoteInfoTask read, on the main thread. A null info means the
 * file could not be read; the screen then shows the item's own title and description.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
