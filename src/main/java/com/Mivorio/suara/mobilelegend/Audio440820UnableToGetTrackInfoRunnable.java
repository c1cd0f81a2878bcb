/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

final class Audio440820UnableToGetTrackInfoRunnable implements Runnable {
	final Audio440820 activity;

	Audio440820UnableToGetTrackInfoRunnable(Audio440820 audio440820) {
		activity = audio440820;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
