/*
 * Hands the outcome of one metadata lookup back to its Audio440805. A result goes with the bound
 * item to access$3300. Errors -1 and -3 leave their URL in lastBadUrl, and each such error
 * replaces the one stored before.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440805MetadataListener implements MetadataFetcher.DataCallback {
    final Audio440805 this$0;
    final AudioItem val$item;

    Audio440805MetadataListener(Audio440805 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public void onData(TrackMetadata info) {
        Audio440805.access$3300(this.this$0, this.val$item, info);
    }

    @Override
    public void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL as lastBadUrl; any other error is ignored.
        if (errorCode != -3 && errorCode != -1) return;
        this.this$0.lastBadUrl = url;
    }
}
