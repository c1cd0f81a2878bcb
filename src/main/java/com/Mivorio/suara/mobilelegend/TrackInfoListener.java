/*
 * Callback that closes dialog 3 and fills the owner's track fields: title and description from the
 * item, and artist, album and year from the TrackInfo. It then applies them, sets
 * showingTrackInfo, refreshes the views and opens dialog 2.
 */
package com.Mivorio.suara.mobilelegend;

final class TrackInfoListener implements TrackInfoCallback {
    final Audio440804 owner;
    final AudioItem item;
    TrackInfoListener(Audio440804 owner_, AudioItem item_) {
        owner = owner_;
        item  = item_;
    }
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        // A null info leaves the artist, album and year fields empty instead of failing, so dialog
        // 2 still shows the title and description.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // The shoutcast field is blank on both paths.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.applyTrackInfo();

        owner.showingTrackInfo = true;
        owner.updateTrackViews();

        owner.showDialog(2);
    }
}
