/*
 * Runnable that closes dialog 3 and shows a long toast with the unable-to-get-track-info message,
 * using the owner as the Context.
 */
package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final Audio440804 owner;
    TrackInfoFailedTask(Audio440804 owner_) {
        owner = owner_;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
