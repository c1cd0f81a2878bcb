/*
 * Supplies PlaylistScreen with this playlist's manager class, title, row layout, track arrays,
 * JSON file name and asset path. Each override either forwards to Audio440803_PlaylistManager,
 * which holds the playlist, or builds a helper bound to this activity and the chosen item. The
 * helpers and showStreamInfo fill the six track fields, and getTrackInfo returns them in a fixed
 * order.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * The playlist of Audio440803. Its track arrays name a few asset clips and an M3U list, which
 * Audio440803_PlaylistManager loads or expands (PlaylistScreen). A row's context menu shows the
 * track info: Audio440803MetadataListener takes a live stream's status, Audio440803TrackInfoCallback a file's tags,
 * Audio440803ShowTrackInfoTask shows the item alone when its asset cannot be opened, and Audio440803TrackInfoErrorTask ends
 * dialog 3 when no track is pending.
 */
public class Audio440803 extends PlaylistScreen {
    /**
     * True from when dialog 2 is shown until trackInfoClosed runs.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * volatile so the listener's onError write is seen by getLastBadUrl on any thread; only codes
     * -3 and -1 change it.
     */
    volatile String lastBadHtml;

    public Audio440803() {
        super(Audio440803_PlaylistManager.class, R.string.Audio440803_activity_title, R.layout.audio_list_row_audio440803,
                new int[] {R.array.Audio440803_track_files, R.array.Audio440803_track_titles, R.array.Audio440803_track_descriptions, R.array.Audio440803_track_types},
                "Audio440803_playlist.json", "Audio440803/playlist_866189_417767_440803");
    }

    @Override
    protected String getActionPrefix() {
        return Audio440803_PlaylistManager.getActionPrefix();
    }

    @Override
    protected boolean isManagerBusy() {
        return Audio440803_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio440803_PlaylistManager.getPlaylist();
    }

    @Override
    protected void setManagerPlaylist(final Playlist playlist) {
        Audio440803_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    String getLastBadUrl() {
        // Null until a -3 or -1 error has been kept, then the latest such string.
        return this.lastBadHtml;
    }

    @Override
    MetadataTask.ExpansionListener newMetadataListener(final AudioItem item) {
        return new Audio440803MetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoListener(final AudioItem item) {
        return new Audio440803TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemOnlyRunnable(final AudioItem item) {
        return new Audio440803ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable newNoTrackRunnable() {
        return new Audio440803TrackInfoErrorTask(this);
    }

    /**
     * Used for a live stream. The title comes from the caller, the status goes into the shoutcast
     * field, and artist, album and year are empty. The lookup is ended just before dialog 2 opens.
     */
    @Override
    void showStreamInfo(final AudioItem item, final String title, final String status) {
        this.clearTrackInfo();
        this.trackTitle = title;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackShoutcast = status;
        this.trackDescription = item.description;
        this.updateTrackInfoViews();
        this.showingTrackInfo = true;
        this.dismissProgress();
        this.showDialog(2);
    }

    @Override
    String[] getTrackInfo() {
        // Fixed order title, artist, album, year, status, description; reordering would swap
        // fields for any reader of the array.
        return new String[] {this.trackTitle, this.trackArtist, this.trackAlbum, this.trackYear, this.trackShoutcast, this.trackDescription};
    }

    @Override
    void trackInfoClosed() {
        this.showingTrackInfo = false;
    }

    /**
     * Clears the last track's info.
     */
    void clearTrackInfo() {
        // Nulled first, so any field a caller leaves unset shows as null rather than the previous
        // track's value.
        this.trackTitle = null;
        this.trackArtist = null;
        this.trackAlbum = null;
        this.trackYear = null;
        this.trackShoutcast = null;
        this.trackDescription = null;
    }

    /**
     * Fills dialog 2, once it has been made: each row (heading, line and text) shows when its
     * value is non-empty and is hidden (GONE) otherwise.
     */
    void updateTrackInfoViews() {
        this.fillTrackInfoViews();
    }

    /**
     * The lookup dialog 3 stood for is over: its task and item are let go.
     */
    void dismissProgress() {
        this.endLookup();
    }
}
