/*
 * Callback that hands loaded stream metadata, together with its AudioItem, to access$3300 on the
 * activity.
 */
package com.Mivorio.suara.mobilelegend;

final class TrackMetadataCallback implements DataCallback {
	final Audio440820 activity;
	final AudioItem item;

	TrackMetadataCallback(Audio440820 audio440820, AudioItem audioitem1) {
		activity = audio440820;
		item = audioitem1;
	}
	
	@Override
	public final void onMetadataLoaded(StreamMetadata datagram) {
		Audio440820.access$3300(activity, item, datagram);
	}
	
	@Override
    public final void onLoadError(final String url, final int errorCode) {
		// Only codes -3 and -1 record the URL as lastBadUrl; other error codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
	    	activity.lastBadUrl = url;
		}
	}
}
