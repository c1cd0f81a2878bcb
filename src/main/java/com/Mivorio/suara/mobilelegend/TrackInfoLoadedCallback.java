/*
 * Fills the owner's track fields from the item's title and description and from the delivered
 * track info, then removes dialog 3 and shows dialog 2.
 */
package com.Mivorio.suara.mobilelegend;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio440816	owner;
	final AudioItem item;

	TrackInfoLoadedCallback(final Audio440816 theOwner, final AudioItem theItem) {

		owner = theOwner;
		item = theItem;

	} // TrackInfoLoadedCallback

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		owner.removeDialog(3);
		owner.interruptSetup();

		owner.trackTitle = (item.title);
		// A null trackInfo leaves artist, album and genre as empty strings rather than null.
		if (trackInfo != null) {
			owner.trackArtist = (trackInfo.artist);
			owner.trackAlbum = (trackInfo.album);
			owner.trackGenre = (trackInfo.genre);
		} else {
			owner.trackArtist = ("");
			owner.trackAlbum = ("");
			owner.trackGenre = ("");
		}
		owner.trackComment = ("");
		owner.trackDescription = (item.description);
		owner.updateTrackInfo();

		owner.trackInfoShown = true;

		owner.refreshDisplay();

		owner.showDialog(2);

	} // onTrackInfo

} // TrackInfoLoadedCallback
