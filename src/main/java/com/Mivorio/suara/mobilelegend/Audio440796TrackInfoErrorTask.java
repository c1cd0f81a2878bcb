/*
 * Holds only the outer Audio440796; it changes no track field, so a failed lookup ends without
 * opening dialog 2.
 */
package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast (duration 1).
 */
final class Audio440796TrackInfoErrorTask implements Runnable {
   final Audio440796 outer;

   Audio440796TrackInfoErrorTask(Audio440796 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
