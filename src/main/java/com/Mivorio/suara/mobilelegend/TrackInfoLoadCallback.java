/*
 * Callback that, once track info arrives, fills the activity's track-info fields from the
 * TrackInfo and the AudioItem, then shows dialog 2 in place of dialog 3.
 */
package com.Mivorio.suara.mobilelegend;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio440820 activity;
	final AudioItem item;

	TrackInfoLoadCallback(Audio440820 audio440820, AudioItem audioitem1) {
		activity = audio440820;
		item = audioitem1;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio440820.access$5300(activity);
		activity.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year; title and description still come from
		// the item, so the dialog shows either way.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio440820.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio440820.access$5500(activity);
		activity.showDialog(2);
	}
}
