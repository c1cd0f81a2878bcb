/*
 * A Runnable that ends a track info lookup on Audio440805 that gave no result: it drops dialog 3
 * and tells the user with a toast.
 */
package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
 */
final class Audio440805TrackInfoErrorTask implements Runnable {
    final Audio440805 this$0;

    Audio440805TrackInfoErrorTask(Audio440805 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
