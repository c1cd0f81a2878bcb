package com.Mivorio.suara.mobilelegend;

/**
 * Runnable used to update the UI once we know the track
 * info associated with the track and show the user
 * the track information dialog.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio440816	owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio440816 theOwner, final AudioItem theItem) {

		owner = theOwner;
		item = theItem;

	} // ShowTrackInfoRunnable

	@Override
	public final void run() {

		owner.removeDialog(3);
		owner.interruptSetup();
		owner.refreshDisplay();

		owner.trackTitle = (item.title);
		owner.trackArtist = ("");
		owner.trackAlbum = ("");
		owner.trackGenre = ("");
		owner.trackComment = ("");
		owner.trackDescription = (item.description);
		owner.updateTrackInfo();

		owner.trackInfoShown = true;

		owner.showDialog(2);

	} // run

} // ShowTrackInfoRunnable
