/*
 * Runnable that ends a failed track-info lookup: it removes the progress dialog and shows a long
 * toast with the unable_to_get_track_info string, using audio as the context.
 */
package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

final class Audio440821TrackInfoErrorTask implements Runnable {
    final Audio440821 audio;

    Audio440821TrackInfoErrorTask(Audio440821 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog.
        audio.removeDialog(3);

        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
