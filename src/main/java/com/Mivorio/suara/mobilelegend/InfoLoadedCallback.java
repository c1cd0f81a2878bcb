/*
 * Handles the result of a track info lookup for one AudioItem: it removes dialog 3, fills the
 * owner's trackInfo fields and shows dialog 2. Title and description always come from the item,
 * while a null info leaves artist, album and year empty.
 */
package com.Mivorio.suara.mobilelegend;

	final class InfoLoadedCallback implements ResultCallback 
	{
		final Audio440809 owner;
		final AudioItem item;
		
		InfoLoadedCallback (Audio440809 theOwner, AudioItem theItem)
		{
			owner = theOwner;
			item = theItem;
		}
		
		@Override
		public final void onResult (TrackInfo info)
	   		{
	   			owner.removeDialog(3);
	   			owner.prepTrackInfo();
	   			
	   			owner.trackInfoTitle = item.title;
	   			if (info != null)
	   			{
	   				owner.trackInfoArtist = info.artist;
	   				owner.trackInfoAlbum = info.album;
	   				owner.trackInfoYear = info.year;
	   			}
	   			else
				{
	   				owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
				}
	   			
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
	
				owner.cleanupTrackInfoDescription();
				owner.showingTrackInfo = true;
				owner.cancelTrackInfoRequest();
				owner.showDialog(2);
	   	   	}
	}
