/*
 * Loads the tag result for one item into Audio440817's track info fields and opens dialog 2 with
 * them.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440817TrackInfoCallback implements TrackInfoCallback {
	final Audio440817 owner;
	final AudioItem item;

	Audio440817TrackInfoCallback(Audio440817 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before the details are filled in and dialog 2 is shown.
		owner.removeDialog(3);
		// Reset to null first; every field is written again below before updateTrackInfoViews
		// runs.
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		// A null trackinfo leaves artist, album and year empty rather than null.
		if (trackinfo != null) {
			// Copied as they are, so a null artist inside a non-null result stays null.
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is emptied on both branches, because TrackInfo supplies no value for it.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// This flag is set before dialog 2 is shown.
		owner.showingTrackInfo = true;
		// endLookup comes after the views are filled and the flag is set, just before dialog 2
		// opens.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
