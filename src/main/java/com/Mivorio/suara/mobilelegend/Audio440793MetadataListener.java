/*
 * Bound to one Audio440793 and one AudioItem, it passes a finished stream lookup to the owner's
 * showTrackInfo for that item and, on some errors, keeps the returned page on the owner.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440793MetadataListener implements MetadataTask.ExpansionListener
{
	Audio440793MetadataListener ( Audio440793 owner, AudioItem item )
	{
		itsOwner = owner;
		this.item = item;
	}
	
	final Audio440793 itsOwner;
	final AudioItem item;

	@Override
	public final void onMetadata ( StreamMetadata data )
	{
		itsOwner.showTrackInfo(this.item, data);
		return;
	}

	@Override
	public final void onError(String remotePage, int tmFlags)
	{
		// Only codes -3 and -1 keep the page in lastBadHtml; any other code discards it.
		if (tmFlags == -3
				|| tmFlags == -1)
			itsOwner.lastBadHtml = remotePage;
		return;
	}
}
