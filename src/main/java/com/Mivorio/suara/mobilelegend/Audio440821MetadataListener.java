/*
 * Forwards stream expansion callbacks for one AudioItem to the Audio440821 instance: metadata
 * shows the item's track info, and an error stores the bad HTML.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440821MetadataListener implements ExpansionCallback.ExpansionListener {
    final AudioItem item;
    final Audio440821 audio;

    Audio440821MetadataListener(Audio440821 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String badHtml, int errorReason) {
        // Only reasons -3 and -1 record the HTML; any other reason leaves lastBadHtml unchanged.
        switch (errorReason) {
            case -3:
                audio.lastBadHtml = badHtml;
                break;

            case -1:
                audio.lastBadHtml = badHtml;
                break;
        }
    }
}
