/*
 * Runnable that closes dialog 3, clears the track info and refreshes the views, then fills the
 * owner from the item's title and description with the other fields blank, applies them and opens
 * dialog 2.
 */
package com.Mivorio.suara.mobilelegend;

final class ShowTrackInfoTask implements Runnable {
    final Audio440804 owner;
    final AudioItem item;
    ShowTrackInfoTask(Audio440804 owner_, AudioItem item_) {
        owner = owner_;
        item  = item_;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.updateTrackViews();

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.applyTrackInfo();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
