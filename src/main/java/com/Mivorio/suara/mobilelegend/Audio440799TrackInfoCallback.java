/*
 * Receives the tag lookup result for one Audio440799 item. It clears the old info and takes title
 * and description from the item and the rest from the TrackInfo. It then refreshes the views, ends
 * the lookup and opens dialog 2.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440799TrackInfoCallback implements TrackInfoCallback {
	final Audio440799 audio;
	final AudioItem item;

	Audio440799TrackInfoCallback(Audio440799 audio, AudioItem item) {this.audio = audio;  this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens with the new fields.
		audio.removeDialog(3);
		audio.clearTrackInfo();

		audio.trackInfoTitle = item.title;
				
		// With no track info, artist, album and year become empty strings instead of keeping the
		// previous track's values.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// A tag lookup has no stream status, so this field is blanked.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;

		audio.dismissProgress();
		audio.showDialog(2);
	}
}
