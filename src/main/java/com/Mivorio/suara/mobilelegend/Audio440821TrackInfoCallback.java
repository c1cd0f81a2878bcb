/*
 * Receives the TrackInfo lookup for one AudioItem, copies its artist, album and year into audio's
 * track-info fields beside the item's title and description, and shows dialog 2.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440821TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio440821 audio;

    Audio440821TrackInfoCallback(Audio440821 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        audio.removeDialog(3);

        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;

        // A null result blanks the three fields instead of leaving values from a previous track.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The view is refreshed before the progress dialog is dismissed and the info dialog is
        // shown.
        audio.refreshTrackInfoView();
        audio.showingTrackInfo = true;
        audio.dismissTrackInfoProgress();
        audio.showDialog(2);
    }
}
