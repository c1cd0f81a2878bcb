package com.Mivorio.suara.mobilelegend;

final class TrackInfoResultListener implements TrackInfoCallback {

    private final Audio440801 owner;
    private final AudioItem item;
    
    TrackInfoResultListener(Audio440801 audio440801, AudioItem audioItem) {
        owner = audio440801;
        item = audioItem;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. Null metadata blanks artist, album and year
     * instead of keeping earlier values. The scroll offset is reset before the dialog is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo metadata) { 
        owner.removeDialog(3);
        owner.pendingTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
