/*
 * Receives the tag lookup outcome for one item and writes it into Audio440818's trackInfo fields.
 * It then calls the access helpers and opens dialog 2.
 */
package com.Mivorio.suara.mobilelegend;

final class Audio440818TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio440818 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        outer.removeDialog(3);
        Audio440818.access$5300(outer);
        // The title comes from the item whether or not trackInfo is null.
        outer.trackInfoTitle = item.title;
        // Null track info clears artist, album and year, so values from an earlier track do not
        // show.
        if (trackInfo != null)
        {
            // Values are copied unchanged, so a null artist, album or year inside a non-null
            // result stays null.
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } 
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, because these details come from the item, not a stream.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // access$5100 runs once every field has been written.
        Audio440818.access$5100(outer);
        outer.showingTrackInfo = true;
        // access$5500 runs after showingTrackInfo is set and just before dialog 2 opens. This is
        // the reverse of the item-only task, which runs it before writing the fields.
        Audio440818.access$5500(outer);
        outer.showDialog(2);
    }

    Audio440818TrackInfoCallback(final Audio440818 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
