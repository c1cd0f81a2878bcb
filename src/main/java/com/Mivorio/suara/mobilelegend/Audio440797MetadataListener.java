/*
 * Each instance is tied to one Audio440797 and one AudioItem. onMetadataReady passes both, with
 * the metadata, to access$3300 on the outer class, so the info shown belongs to the item the
 * lookup started for.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * Forwards metadata to the outer activity. On error it keeps the HTML only for result codes -3 and
 * -1 and ignores all other codes.
 */
final class Audio440797MetadataListener implements MetadataTask.ExpansionListener {
   final Audio440797 outer;
   final AudioItem item;

   Audio440797MetadataListener(Audio440797 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataReady(StreamMetadata metadata) {
      Audio440797.access$3300(this.outer, this.item, metadata);
   }

   @Override
   public final void onError(String html, int result) {
      if(result == -3 || result == -1) {
         this.outer.lastBadHtml = html;
      }

   }
}
