/*
 * Tied to one Audio440803 and one AudioItem: onMetadata passes the stream metadata with that item
 * to showTrackInfo, and onError may keep the returned string for getLastBadUrl.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440803MetadataListener implements MetadataTask.ExpansionListener {

	final Audio440803 activity;
	final AudioItem item;

	Audio440803MetadataListener(Audio440803 audio, AudioItem audio_item) {
		activity = audio;
		item = audio_item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the returned string in lastBadHtml. Other codes are ignored.
		if (i == -3 || i == -1) {
			activity.lastBadHtml = s;
		}
	}
}
