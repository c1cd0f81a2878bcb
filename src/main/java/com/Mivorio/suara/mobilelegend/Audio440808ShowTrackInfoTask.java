/*
 * A Runnable that replaces Audio440808's lookup dialog 3 with the track info dialog 2 for one
 * item, without any tag data.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440808ShowTrackInfoTask implements Runnable
{
  final Audio440808 activity;
  final AudioItem item;

  Audio440808ShowTrackInfoTask(Audio440808 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the same dialog using only the item's title and description.
    activity.removeDialog(3);
    // access$5300 and access$5500 both run before any field is written, whereas the tag callback
    // runs access$5500 last.
    Audio440808.access$5300(activity);
    Audio440808.access$5500(activity);
    activity.trackInfoTitle = item.title;
    // The other fields are cleared so nothing from an earlier track shows.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio440808.access$5100(activity);
    // The flag is raised after access$5100 and before showDialog(2) is called.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
