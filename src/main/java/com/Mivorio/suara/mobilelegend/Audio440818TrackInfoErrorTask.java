/*
 * A Runnable that ends Audio440818's track info lookup without a result, removing dialog 3 and
 * showing unable_to_get_track_info as a toast.
 */
package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

final class Audio440818TrackInfoErrorTask
    implements Runnable
{
    final Audio440818 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio440818TrackInfoErrorTask(final Audio440818 outer)
    {
        this.outer = outer;
    }
}
