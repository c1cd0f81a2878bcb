/*
 * Runs when there is no lookup result: it removes dialog 3 and calls access$5300 and access$5500
 * on the outer class. It writes the trackInfo fields, with title and description from the item and
 * the rest empty, then calls access$5100. Last it sets showingTrackInfo and opens dialog 2.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * Same steps as the TrackInfo callback but with no lookup result. Every field except title and
 * description is set empty.
 */
final class Audio440797ShowTrackInfoTask implements Runnable {
   final Audio440797 outer;
   final AudioItem item;

   Audio440797ShowTrackInfoTask(Audio440797 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audio440797.access$5300(this.outer);
      Audio440797.access$5500(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio440797.access$5100(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
