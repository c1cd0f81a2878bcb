/*
 * Holds a live stream's server report in public fields that callers fill in; callers test for no
 * data by comparing with empty() using ==.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * What a live stream's server reports: its status (nonzero = online), listener counts, bitrate and
 * the song now playing. empty() is one shared instance, compared with ==, meaning "no stream data".
 */
public class StreamMetadata {
    /**
     * Every empty() call returns this one object, and its fields are public, so a write to it
     * changes what every caller sees as the empty value.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /** The song now playing, or null when the server sent none. */
    public String songTitle;

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; "" rather than null when there is none. */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
