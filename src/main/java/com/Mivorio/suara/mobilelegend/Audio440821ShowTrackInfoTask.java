/*
 * Runnable that replaces the track-info content with the item's title and description only, blanks
 * artist, album, year and shoutcast, and then shows dialog 2.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440821ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio440821 audio;

    Audio440821ShowTrackInfoTask(Audio440821 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        audio.removeDialog(3);

        // The fields are reset and refilled and the view refreshed before showDialog, so the
        // dialog opens with this item's values.
        audio.resetTrackInfo();
        audio.dismissTrackInfoProgress();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
