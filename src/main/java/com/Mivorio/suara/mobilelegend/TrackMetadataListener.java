package com.Mivorio.suara.mobilelegend;

/**
 * Forwards the metadata expansion result for one item to its owner.
 */
final class TrackMetadataListener implements MetadataTask.ExpansionListener {

    private final Audio440801 owner;
    private final AudioItem item;

    TrackMetadataListener(Audio440801 audio440801, AudioItem audioItem) {
        owner = audio440801;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata result) {
        owner.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the stream url. All other error codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = url;
        }
    }
}
