/*
 * Supplies PlaylistScreen with this playlist's manager class, title, row layout, track arrays,
 * JSON file name and asset path, and keeps the playlist in Audio440804_PlaylistManager. The four
 * lookup helpers and showStreamInfo write the six track fields. resetTrackInfo both ends the
 * pending lookup and clears them, and getTrackInfo returns them in a fixed order.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * The playlist of Audio440804. Its track arrays name a few asset clips and an M3U list, which
 * Audio440804_PlaylistManager loads or expands (PlaylistScreen). A row's context menu shows the
 * track info: MetadataExpansionListener takes a live stream's status, TrackInfoListener a file's
 * tags, ShowTrackInfoTask shows the item alone when its asset cannot be opened, and
 * TrackInfoFailedTask ends dialog 3 when no track is pending.
 */
public class Audio440804 extends PlaylistScreen {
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
     * volatile so the value written on error is seen by getLastBadUrl on any thread.
     */
    volatile String lastBadHtml;

    public Audio440804() {
        super(Audio440804_PlaylistManager.class, R.string.Audio440804_activity_title, R.layout.audio_list_row_audio440804,
                new int[] {R.array.Audio440804_track_files, R.array.Audio440804_track_titles, R.array.Audio440804_track_descriptions, R.array.Audio440804_track_types},
                "Audio440804_playlist.json", "Audio440804/playlist_866189_417767_440804");
    }

    @Override
    protected String getActionPrefix() {
        return Audio440804_PlaylistManager.getActionPrefix();
    }

    @Override
    protected boolean isManagerBusy() {
        return Audio440804_PlaylistManager.isLoading(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio440804_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(final Playlist playlist) {
        Audio440804_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    String getLastBadUrl() {
        // Null until an error has stored a string, then the latest one.
        return this.lastBadHtml;
    }

    @Override
    MetadataTask.ExpansionListener newMetadataListener(final AudioItem item) {
        return new MetadataExpansionListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoListener(final AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable newItemOnlyRunnable(final AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable newNoTrackRunnable() {
        return new TrackInfoFailedTask(this);
    }

    @Override
    void showStreamInfo(final AudioItem item, final String title, final String status) {
        // Runs first, so the pending task and item are released and no earlier track value
        // survives.
        this.resetTrackInfo();
        this.trackTitle = title;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        // The stream status goes into the shoutcast field, while artist, album and year are empty
        // strings.
        this.trackShoutcast = status;
        this.trackDescription = item.description;
        this.applyTrackInfo();
        this.showingTrackInfo = true;
        this.updateTrackViews();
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
     * The lookup is over: its task and item are let go, and the last track's info is cleared.
     */
    void resetTrackInfo() {
        // These lookup fields are inherited from PlaylistScreen; clearing them here means
        // showStreamInfo needs no separate call to end the lookup.
        this.pendingTask = null;
        this.pendingItem = null;
        // Nulled so any field a caller leaves unset shows as null rather than the previous track's
        // value.
        this.trackTitle = null;
        this.trackArtist = null;
        this.trackAlbum = null;
        this.trackYear = null;
        this.trackShoutcast = null;
        this.trackDescription = null;
    }

    /**
     * Puts the track info into the text views of dialog 2, once it has been made.
     */
    void applyTrackInfo() {
        this.fillTrackInfoViews();
    }

    /**
     * Shows each row of dialog 2 (heading, line and text) whose value is non-empty and hides
     * (GONE) the others, once the dialog has been made.
     */
    void updateTrackViews() {
        this.fillTrackInfoViews();
    }
}
