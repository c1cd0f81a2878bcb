/*
 * Opens the track info dialog from an Audio440800 item alone. It removes the progress dialog and
 * drops the pending task and track. It copies title and description from the item and blanks
 * artist, album, year and status. It resets the scroll to the top and shows DIALOG_TRACK_INFO.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440800ShowTrackInfoTask implements Runnable {
    final Audio440800 audio;
    final AudioItem item;

    Audio440800ShowTrackInfoTask(Audio440800 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio440800.DIALOG_GETTING_TRACK_INFO);
        audio.infoTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio440800.DIALOG_TRACK_INFO);
    }
}
