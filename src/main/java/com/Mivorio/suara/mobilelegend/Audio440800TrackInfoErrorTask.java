/*
 * Closes DIALOG_GETTING_TRACK_INFO and shows a long toast; infoTask, pendingTrack and every track
 * field are left as they were.
 */
package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

final class Audio440800TrackInfoErrorTask implements Runnable {
    final Audio440800 audio;

    Audio440800TrackInfoErrorTask(Audio440800 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio440800.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
