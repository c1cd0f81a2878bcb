/*
 * Holds only the Audio440799 it was made for; it leaves the trackInfo fields and showingTrackInfo
 * unchanged.
 */
package com.Mivorio.suara.mobilelegend;

import android.widget.Toast;

final class Audio440799TrackInfoErrorTask implements Runnable {
	final Audio440799 audio;

	Audio440799TrackInfoErrorTask(Audio440799 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3, then shows a long toast that track info is unavailable.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
