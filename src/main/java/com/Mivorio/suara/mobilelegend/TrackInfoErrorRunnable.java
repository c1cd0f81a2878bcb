/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
   //properties
   final Audio440819 activity;

   //constructors
   TrackInfoErrorRunnable(final Audio440819 activity)
   {
      this.activity = activity;
   }

   //public interface
   @Override
   public final void run()
   {
      // dismiss the loading dialog
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
