/*
 * Built per AudioItem, so onTrackInfo always takes title and description from that item, while
 * artist, album and year come from the TrackInfo when one arrived.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * Fills the outer track fields from the TrackInfo, then shows dialog 2. Dialog 3 is removed first.
 */
final class Audio440796TrackInfoCallback implements TrackInfoCallback {
   final Audio440796 outer;
   final AudioItem item;

   Audio440796TrackInfoCallback(Audio440796 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo ti) {
      this.outer.removeDialog(3);
      Audio440796.access$5300(this.outer);
      this.outer.trackTitle = this.item.title;
      // A null TrackInfo still opens dialog 2: artist, album and year become empty strings rather
      // than keeping an earlier track's values.
      if(ti != null) {
         this.outer.trackArtist = ti.artist;
         this.outer.trackAlbum = ti.album;
         this.outer.trackYear = ti.year;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackYear = "";
      }

      this.outer.trackShoutcast = "";
      this.outer.trackDescription = this.item.description;
      Audio440796.access$5100(this.outer);
      this.outer.showingTrackInfo = true;
      Audio440796.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
