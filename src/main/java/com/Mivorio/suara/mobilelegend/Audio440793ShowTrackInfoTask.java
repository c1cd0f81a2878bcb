/*
 * Runnable that swaps the loading dialog for the track info dialog, filling the owner's track
 * fields from the item's title and description only.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440793ShowTrackInfoTask implements Runnable
{
	Audio440793ShowTrackInfoTask( Audio440793 owner, AudioItem item )
	{
		itsOwner = owner;
		this.item = item;
	}
	
	final Audio440793 itsOwner;
	final AudioItem item;

	@Override
	public final void run()
	{
		// 3 is the loading dialog, 2 the track info dialog
		itsOwner.removeDialog(3);
		itsOwner.stopGatheringTrackInfo();
		itsOwner.trackInfoTitle = item.title;
		// Fields the item does not supply are blanked so no earlier track's values remain.
		itsOwner.trackInfoArtist = "";
		itsOwner.trackInfoAlbum = "";
		itsOwner.trackInfoYear = "";
		itsOwner.trackInfoShoutcast = "";
		itsOwner.trackInfoDescription = item.description;
		itsOwner.clearTrackAlbumArt();
		itsOwner.showingTrackInfo = true;
		itsOwner.prepareTrackInfoDialog();
		itsOwner.showDialog(2);
		return;
	}
}
