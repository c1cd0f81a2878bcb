/*
 * Passes loaded metadata for one AudioItem to the owner's showTrackInfo. On error it keeps the
 * returned text only for codes -3 and -1 and ignores all other codes.
 */
package com.Mivorio.suara.mobilelegend;

	final class ItemLoadListener implements TrackMetadataLoader.DataCallback 
	{
		final Audio440809 owner;
		final AudioItem item;
		
		ItemLoadListener (Audio440809 theOwner, AudioItem theItem)
		{
			owner = theOwner;
			item = theItem;
		}
		
		@Override
		public final void onLoaded (TrackMetadata trackInfo)
	   	{
			owner.showTrackInfo(item, trackInfo);
	   	}

		@Override
		public final void onError (String lastBadHtml, int code)
		{
			if (code == -3 || code == -1)
			{
				owner.lastBadHtml = lastBadHtml;
			}
		}
	}
