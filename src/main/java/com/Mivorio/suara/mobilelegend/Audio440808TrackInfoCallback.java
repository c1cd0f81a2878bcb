/*
 * Takes the tag lookup result for one item, loads it into Audio440808's trackInfo fields, and then
 * swaps dialog 3 for dialog 2.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440808TrackInfoCallback implements TrackInfoCallback
{
  final Audio440808 activity;
  final AudioItem item;

  Audio440808TrackInfoCallback(Audio440808 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Fields are filled before showDialog(2).
    activity.removeDialog(3);
    Audio440808.access$5300(activity);
    activity.trackInfoTitle = item.title;
    // Empty strings rather than the previous track's values when no info came back.
    if (trackInfo != null)
    {
      // Copied as they are, so a null artist, album or year inside a non-null trackInfo stays
      // null.
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }else{
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Title and description always come from the item.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // access$5100 runs only once all six fields have been written.
    Audio440808.access$5100(activity);
    activity.showingTrackInfo = true;
    // access$5500 runs after showingTrackInfo is set and just before the dialog opens.
    Audio440808.access$5500(activity);
    activity.showDialog(2);
  }
}
