/*
 * Receives the tag lookup for one Audio440803 item and opens dialog 2 with it. Title and
 * description come from the item, and artist, album and year from the TrackInfo. The lookup is
 * ended just before the dialog opens.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440803TrackInfoCallback implements TrackInfoCallback {

	final Audio440803 activity;
	final AudioItem item;

	Audio440803TrackInfoCallback(Audio440803 audio, AudioItem audio_item) {
		activity = audio;
		item = audio_item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);

		// Old values are cleared first. A null trackinfo leaves artist, album and year empty,
		// while title and description still come from the item.
		activity.clearTrackInfo();

		activity.trackTitle = item.title;
		if (trackinfo != null) {
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackYear = trackinfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		// Tags carry no stream status, so it is blanked.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.updateTrackInfoViews();
		// Set before showDialog(2) runs.
		activity.showingTrackInfo = true;
		activity.dismissProgress();
		activity.showDialog(2);
	}
}
