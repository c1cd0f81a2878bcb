/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone: title and
 * description are set, while artist, album, year and shoutcast are blanked. Around this it calls
 * access$5300, access$5500 and access$5100, then marks track info as showing and swaps dialog 3
 * for dialog 2.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440820ShowTrackInfoRunnable implements Runnable {
	final Audio440820 activity;
	final AudioItem item;

	Audio440820ShowTrackInfoRunnable(Audio440820 audio440820, AudioItem audioitem1) {
		activity = audio440820;
		item = audioitem1;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio440820.access$5300(activity);
		Audio440820.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio440820.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
