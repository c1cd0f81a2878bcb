/*
 * Holds only its Audio440803; it writes no track field and leaves showingTrackInfo and the pending
 * lookup as they were.
 */
package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

final class Audio440803TrackInfoErrorTask implements Runnable {

	final Audio440803 activity;

	Audio440803TrackInfoErrorTask(Audio440803 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast that track info is unavailable.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
