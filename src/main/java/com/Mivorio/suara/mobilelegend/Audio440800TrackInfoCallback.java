/*
 * Turns a tag lookup result for one Audio440800 item into the dialog's fields. The progress dialog
 * is removed and the pending task and track are cleared before any field is written. Title and
 * description always come from the item, and the dialog opens scrolled to the top.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440800TrackInfoCallback implements TrackInfoCallback {
    final Audio440800 audio;
    final AudioItem item;

    Audio440800TrackInfoCallback(Audio440800 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(Audio440800.DIALOG_GETTING_TRACK_INFO);
        audio.infoTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with blank artist, album and year instead of an
        // error.
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Cleared so a value left from an earlier item is not shown with this one.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so the new dialog starts at the top rather than where the last one was scrolled.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio440800.DIALOG_TRACK_INFO);
    }

}
