/*
 * Runnable that removes dialog 3, calls prepTrackInfo and then cancelTrackInfoRequest, and sets
 * the owner's title and description from the item with artist, album, year and shoutcast blanked.
 * It then sets showingTrackInfo and shows dialog 2.
 */
package com.Mivorio.suara.mobilelegend;

	final class Audio440809ShowTrackInfoTask implements Runnable 
	{
		final Audio440809 owner;
		final AudioItem item;
		
		Audio440809ShowTrackInfoTask (Audio440809 theOwner, AudioItem theItem)
		{
			owner = theOwner;
			item = theItem;
		}
		
		@Override
		public final void run ()
		{
			owner.removeDialog(3);
			owner.prepTrackInfo();
			owner.cancelTrackInfoRequest();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.cleanupTrackInfoDescription();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
