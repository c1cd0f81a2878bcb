/*
 * Receives the tag lookup result for one Audio440793 item and turns it into the owner's track
 * info. It closes the loading dialog and stops the lookup. It takes title and description from the
 * item and artist, album and year from the TrackInfo, then opens dialog 2.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440793TrackInfoCallback implements TrackInfoCallback
{
	Audio440793TrackInfoCallback( Audio440793 owner, AudioItem item )
	{
		itsOwner = owner;
		this.item = item;
	}
	
	final Audio440793 itsOwner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo inf)
	{
		// 3 is the loading dialog, 2 the track info dialog
		itsOwner.removeDialog(3);
		itsOwner.stopGatheringTrackInfo();
		itsOwner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year so no earlier
		// track's values remain.
		if (inf != null)
		{
			itsOwner.trackInfoArtist = inf.artist;
			itsOwner.trackInfoAlbum = inf.album;
			itsOwner.trackInfoYear = inf.year;
		}
		else
		{
			itsOwner.trackInfoArtist = "";
			itsOwner.trackInfoAlbum = "";
			itsOwner.trackInfoYear = "";
		}
		// A tag lookup reports no stream status, so this field is blanked.
		itsOwner.trackInfoShoutcast = "";
		itsOwner.trackInfoDescription = item.description;
		itsOwner.clearTrackAlbumArt();
		// All fields are set before prepareTrackInfoDialog and showDialog(2) run.
		itsOwner.showingTrackInfo = true;
		itsOwner.prepareTrackInfoDialog();
		itsOwner.showDialog(2);
	}
}
