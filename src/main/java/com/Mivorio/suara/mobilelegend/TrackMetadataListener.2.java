package com.Mivorio.suara.mobilelegend;

/**
 * Forwards expanded metadata for one item to its owner and records playlist ids for some errors.
 */
final class TrackMetadataListener implements DataCallback.ExpansionListener {

	final Audio440816	owner;
	final AudioItem item;

	TrackMetadataListener(final Audio440816 theOwner, final AudioItem theItem) {

		owner = theOwner;
		item = theItem;

	} // TrackMetadataListener

	@Override
	public final void onMetadata(final TrackMetadata metadata) {

		owner.applyTrackMetadata(item, metadata);

	} // onMetadata


	@Override
	public final void onError(final String playlistId, final int errorCode) {

		// Only these two codes store the playlist id; all other codes are ignored.
		if (errorCode == -3
				|| errorCode == -1) {
			/*
			 * Remember the playlist ID for these error codes.
			 */
			owner.failedPlaylistId = playlistId;
		}

	} // onError

} // TrackMetadataListener
