/*
 * Takes the tag lookup result for one item and writes it into Audio440805's trackInfo fields. It
 * then runs the access helpers and opens the info dialog.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * Closes dialog 3 and opens dialog 2 with the result. When info is null, artist, album and year
 * are cleared so an earlier track's values do not show.
 */
final class Audio440805TrackInfoCallback implements ResultCallback {
    final Audio440805 this$0;
    final AudioItem val$item;

    Audio440805TrackInfoCallback(Audio440805 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public void onResult(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio440805.access$5300(this.this$0);
        // The title and description come from the bound item, not from info, so they are filled
        // even when the lookup found nothing.
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            // Values are copied from info as they are, so a null artist inside a non-null result
            // stays null.
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast is emptied on both branches, because TrackInfo supplies no value for it.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio440805.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        // access$5500 runs here after the fields and flag are set, while the item-only task runs
        // it before any field is written.
        Audio440805.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
