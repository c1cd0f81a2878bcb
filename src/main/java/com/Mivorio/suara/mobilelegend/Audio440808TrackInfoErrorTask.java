/*
 * A Runnable that ends a failed track info lookup on Audio440808: it removes the pending dialog 3
 * and shows a long toast saying no info could be had.
 */
package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

final class Audio440808TrackInfoErrorTask implements Runnable
{
  final Audio440808 activity;

  Audio440808TrackInfoErrorTask(Audio440808 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Closes dialog 3 before the toast; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
