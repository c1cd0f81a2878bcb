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
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
