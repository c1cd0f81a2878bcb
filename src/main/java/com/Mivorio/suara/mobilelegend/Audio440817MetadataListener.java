/*
 * Returns one metadata expansion to Audio440817. Metadata for the bound item goes to
 * showTrackInfo, and qualifying failures leave their text in lastBadHtml, overwriting any earlier
 * text.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440817MetadataListener implements MetadataTask.ExpansionListener {
	final Audio440817 owner;
	final AudioItem item;

	Audio440817MetadataListener(Audio440817 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata) {
		owner.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 record the text. Other codes are ignored.
		if (i == -3 || i == -1) {
			owner.lastBadHtml = s;
		}
	}
}
