/*
 * Posted as a Runnable: it closes dialog 3 on the owner activity and shows a long toast saying the
 * track info could not be loaded.
 */
package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    private final Audio440801 owner;
    
    TrackInfoErrorToast(Audio440801 audio440801) {
        owner = audio440801;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
