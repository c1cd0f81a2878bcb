/*
 * Runs in place of a tag lookup: it closes dialog 3, clears the old info and ends the lookup. It
 * writes the new fields and refreshes the views, and only then marks the info as showing and opens
 * dialog 2.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * Fills the track info from the item alone, with title and description set and every other field
 * empty.
 */
final class Audio440799ShowTrackInfoTask implements Runnable {
	final Audio440799 audio;
	final AudioItem item;
	
	Audio440799ShowTrackInfoTask(Audio440799 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();

    	audio.dismissProgress();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;
		
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
}
}
