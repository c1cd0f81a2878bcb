/*
 * Built per AudioItem; onTrackInfo takes title and description from that item and artist, album
 * and year from the TrackInfo, so the shown title never depends on the file's tags.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * Fills the outer trackInfo fields from the TrackInfo, then shows dialog 2. Dialog 3 is removed
 * first.
 */
final class Audio440797TrackInfoCallback implements TrackInfoCallback {
   final Audio440797 outer;
   final AudioItem item;

   Audio440797TrackInfoCallback(Audio440797 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo ti) {
      this.outer.removeDialog(3);
      Audio440797.access$5300(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      // When the lookup returns null the dialog still opens, with artist, album and year set empty
      // instead of left from an earlier track.
      if(ti != null) {
         this.outer.trackInfoArtist = ti.artist;
         this.outer.trackInfoAlbum = ti.album;
         this.outer.trackInfoYear = ti.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio440797.access$5100(this.outer);
      this.outer.showingTrackInfo = true;
      Audio440797.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
