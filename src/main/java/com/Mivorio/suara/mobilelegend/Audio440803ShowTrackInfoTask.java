/*
 * Shows an Audio440803 item's own title and description when no lookup result exists. Dialog 3 is
 * removed, the old info cleared and the lookup ended. Dialog 2 opens after the views are
 * refreshed.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440803ShowTrackInfoTask implements Runnable {

	final Audio440803 activity;
	final AudioItem item;

	Audio440803ShowTrackInfoTask(Audio440803 audio, AudioItem audio_item) {
		activity = audio;
		item = audio_item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.clearTrackInfo();

		activity.dismissProgress();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
