/*
 * Runnable that swaps dialog 3 for dialog 2, filling the track info from the item's title and
 * description alone.
 */
package com.Mivorio.suara.mobilelegend;

final class TrackInfoLoadRunnable implements Runnable
{
   //properties
   final Audio440819 activity;
   final AudioItem item;

   //constructors
   TrackInfoLoadRunnable(final Audio440819 activity, final AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   //public interface
   @Override
   public final void run()
   {
      // dismiss the loading dialog
      activity.removeDialog(3);
      Audio440819.resetTrackInfoState(activity);
      Audio440819.prepareTrackInfoDialog(activity);
      activity.trackInfoTitle = item.title;
      // Artist, album, year and shoutcast are blanked so that no values from an earlier track
      // remain visible.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio440819.updateTrackInfoViews(activity);
      activity.showingTrackInfo = true;
      // show the track info dialog
      activity.showDialog(2);
   }
}
