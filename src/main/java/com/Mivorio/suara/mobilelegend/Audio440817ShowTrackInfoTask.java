/*
 * A Runnable that closes Audio440817's lookup dialog 3 and opens dialog 2 for one item.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440817ShowTrackInfoTask implements Runnable {
	final Audio440817 owner;
	final AudioItem item;

	Audio440817ShowTrackInfoTask(Audio440817 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	/**
	 * This is the fallback when no track info is available: only the item's title and description
	 * are shown.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		// The lookup is ended right after the reset, before any field is written, whereas
		// Audio440817TrackInfoCallback ends it only after the views are filled.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The views are refilled only after all six fields hold values.
		owner.updateTrackInfoViews();
		// The flag is raised after the views are filled and before showDialog(2).
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
