package com.Mivorio.suara.mobilelegend;

/**
 * Result callback that fills in and shows the track info dialog of the
 * calling activity.
 */
final class TrackInfoResultCallback implements TrackInfoCallback
{
   //properties
   final Audio440819 activity;
   final AudioItem item;

   //constructors
   TrackInfoResultCallback(final Audio440819 activity, final AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }
   
   //public interface
   @Override
   public final void onTrackInfo(final TrackInfo trackInfo)
   {
      // dismiss the loading dialog
      activity.removeDialog(3);
      // Reset first so fields not set below keep nothing from a previous track.
      Audio440819.resetTrackInfoState(activity);
      activity.trackInfoTitle = item.title;
      // Without a result the artist, album and year are blanked rather than left from earlier
      // data.
      if (trackInfo != null)
      {
         activity.trackInfoArtist = trackInfo.artist;
         activity.trackInfoAlbum = trackInfo.album;
         activity.trackInfoYear = trackInfo.year;
      }
      else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      // Views and the flag are updated before the dialog is shown, so it opens with the new
      // values.
      Audio440819.updateTrackInfoViews(activity);
      activity.showingTrackInfo = true;
      Audio440819.prepareTrackInfoDialog(activity);
      // show the track info dialog
      activity.showDialog(2);
   }
}
