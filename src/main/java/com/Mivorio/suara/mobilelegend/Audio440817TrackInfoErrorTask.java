/*
 * A Runnable for Audio440817 that ends a track info lookup with no result by closing dialog 3 and
 * showing unable_to_get_track_info as a long toast.
 */
package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

final class Audio440817TrackInfoErrorTask implements Runnable {
	final Audio440817 owner;

	Audio440817TrackInfoErrorTask(Audio440817 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed so it does not stay open behind the toast.
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
