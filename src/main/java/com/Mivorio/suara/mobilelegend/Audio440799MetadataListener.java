/*
 * Each listener is tied to one Audio440799 and one AudioItem. onMetadata forwards that pair to
 * showTrackInfo, and onError writes only the activity's lastBadUrl, which getLastBadUrl then
 * returns.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * Receives the outcome of expanding an item's URL for Audio440799.
 */
final class Audio440799MetadataListener implements MetadataTask.ExpansionListener {
	final Audio440799 audio;
	final AudioItem item;
	
	Audio440799MetadataListener(Audio440799 audio, AudioItem item) {this.audio = audio;  this.item = item;
	}

	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 record the URL in lastBadUrl. All other errors are ignored.
		switch (status) {
		case -3:
		case -1:
			audio.lastBadUrl = url;
			break;
		default:
			break;
		}

	}


	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
		
	}
}
