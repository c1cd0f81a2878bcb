/*
 * A Runnable that swaps Audio440805's lookup dialog 3 for the track info dialog 2 for one item. No
 * tag data is used, so the item's title and description are the only text filled in.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * Same steps as the lookup result but with no data: artist, album, year and shoutcast are cleared,
 * and access$5500 runs before the fields are set.
 */
final class Audio440805ShowTrackInfoTask implements Runnable {
    final Audio440805 this$0;
    final AudioItem val$item;

    Audio440805ShowTrackInfoTask(Audio440805 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public void run() {
        // Dialog 3 is removed first, so it is not left open under dialog 2.
        this.this$0.removeDialog(3);
        Audio440805.access$5300(this.this$0);
        Audio440805.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Empty strings, not null, so every field holds a value by the time access$5100 runs.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio440805.access$5100(this.this$0);
        // The flag is raised after the fields are written and just before showDialog(2).
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
