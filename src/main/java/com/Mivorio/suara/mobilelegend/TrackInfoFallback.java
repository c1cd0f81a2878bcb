/*
 * Closes dialog 3 and clears the pending task and track before filling the owner's fields. It sets
 * artist, album, year and shoutcast to empty strings and resets the scroll offset to zero.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * Shows dialog 2 with only the item's own title and description.
 */
final class TrackInfoFallback implements Runnable {

    private final Audio440801 owner;
    private final AudioItem item;
    
    TrackInfoFallback(Audio440801 audio440801, AudioItem audioItem) {
        owner = audio440801;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
