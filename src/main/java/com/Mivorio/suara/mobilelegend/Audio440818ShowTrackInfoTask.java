/*
 * A Runnable that moves Audio440818 from the lookup dialog 3 to the track info dialog 2 for one
 * item.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440818ShowTrackInfoTask
    implements Runnable
{
    final Audio440818 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Like the track info callback, but with no info. Title and description come from the item
        // and every other field is cleared.
        outer.removeDialog(3);
        // access$5300 and access$5500 both run before any field is written. In
        // Audio440818TrackInfoCallback, access$5500 comes last, after the flag.
        Audio440818.access$5300(outer);
        Audio440818.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // access$5100 runs once all six fields hold values.
        Audio440818.access$5100(outer);
        // The flag is raised just before showDialog(2).
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio440818ShowTrackInfoTask(final Audio440818 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
