/*
 * A plain holder for a track's text tags, filled field by field and handed to a TrackInfoCallback.
 */
package com.Mivorio.suara.mobilelegend;

/** The tags a track-info task read from a file. Any field may be null. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String description;
}
