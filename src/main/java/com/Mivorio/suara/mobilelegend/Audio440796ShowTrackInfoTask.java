/*
 * Runs when there is no lookup result: it removes dialog 3 and calls access$5300 and access$5500
 * on the outer class. It writes title and description from the item and blanks the rest, then
 * calls access$5100. Last it marks the info as showing and opens dialog 2.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * Same steps as the TrackInfo callback but with no lookup result. Every field except title and
 * description is set empty.
 */
final class Audio440796ShowTrackInfoTask implements Runnable {
   final Audio440796 outer;
   final AudioItem item;

   Audio440796ShowTrackInfoTask(Audio440796 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audio440796.access$5300(this.outer);
      Audio440796.access$5500(this.outer);
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
      this.outer.trackShoutcast = "";
      this.outer.trackDescription = this.item.description;
      Audio440796.access$5100(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
