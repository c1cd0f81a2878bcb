package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

/**
 * Runnable used to update the UI if we're unable to get
 * track info for a track.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

	final Audio440816	owner;

	UnableToGetTrackInfoRunnable(final Audio440816 theOwner) {

		owner = theOwner;

	} // UnableToGetTrackInfoRunnable

	@Override
	public final void run() {

		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	} // run

} // UnableToGetTrackInfoRunnable
