/*
 * Binds a PlaylistScreen to Audio440819_PlaylistManager and keeps the six strings that dialog 2
 * shows. Resetting the fields, refreshing the views and ending the lookup are static helpers that
 * take the activity as their argument. showStreamInfo nulls the fields and writes the title,
 * stream status and description. It then fills the views, raises showingTrackInfo, and ends the
 * lookup before dialog 2 opens. getTrackInfo returns the fields in a fixed order.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * The playlist of Audio440819. Its track arrays name a few asset clips and an M3U list, which
 * Audio440819_PlaylistManager loads or expands (PlaylistScreen). A row's context menu shows the
 * track info: TrackInfoMetadataCallback takes a live stream's status, TrackInfoResultCallback a
 * file's tags, TrackInfoLoadRunnable shows the item alone when its asset cannot be opened, and
 * TrackInfoErrorRunnable ends dialog 3 when no track is pending.
 */
public class Audio440819 extends PlaylistScreen {
    /**
     * Raised each time dialog 2 opens with info; trackInfoClosed lowers it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Holds a stream status from showStreamInfo and comes fifth in getTrackInfo.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Volatile, so a write made on one thread is seen by the thread that calls getLastBadUrl.
     */
    volatile String lastBadUrl;

    public Audio440819() {
        super(Audio440819_PlaylistManager.class, R.string.Audio440819_activity_title, R.layout.audio_list_row_audio440819,
                new int[] {R.array.Audio440819_track_files, R.array.Audio440819_track_titles, R.array.Audio440819_track_descriptions, R.array.Audio440819_track_types},
                "Audio440819_playlist.json", "Audio440819/playlist_866189_417767_440819");
    }

    @Override
    protected String getActionPrefix() {
        // The prefix here comes from getPreferencesPrefix, while the sibling screens call
        // getActionPrefix.
        return Audio440819_PlaylistManager.getPreferencesPrefix();
    }

    @Override
    protected boolean isManagerBusy() {
        // This screen asks isLoading, where Audio440816 asks isLoadingOrExpanding.
        return Audio440819_PlaylistManager.isLoading(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio440819_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(final Playlist playlist) {
        Audio440819_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getLastBadUrl() {
        // Returns lastBadUrl as last written, or null if nothing has stored one.
        return this.lastBadUrl;
    }

    @Override
    MetadataTask.ExpansionListener newMetadataListener(final AudioItem item) {
        return new TrackInfoMetadataCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoListener(final AudioItem item) {
        return new TrackInfoResultCallback(this, item);
    }

    @Override
    Runnable newItemOnlyRunnable(final AudioItem item) {
        return new TrackInfoLoadRunnable(this, item);
    }

    @Override
    Runnable newNoTrackRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    void showStreamInfo(final AudioItem item, final String title, final String status) {
        // All six fields are nulled here, and each is written again below before the views are
        // filled.
        Audio440819.resetTrackInfoState(this);
        this.trackInfoTitle = title;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // For example, a live stream's status line lands in trackInfoShoutcast, while artist,
        // album and year stay empty.
        this.trackInfoShoutcast = status;
        this.trackInfoDescription = item.description;
        Audio440819.updateTrackInfoViews(this);
        this.showingTrackInfo = true;
        // The lookup ends only after the views are filled and the flag is raised.
        Audio440819.prepareTrackInfoDialog(this);
        this.showDialog(2);
    }

    @Override
    String[] getTrackInfo() {
        // Order: title, artist, album, year, shoutcast, description.
        return new String[] {this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum, this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription};
    }

    @Override
    void trackInfoClosed() {
        this.showingTrackInfo = false;
    }

    /**
     * Clears the last track's info.
     */
    static void resetTrackInfoState(final Audio440819 activity) {
        // showStreamInfo sets every field again before updateTrackInfoViews, so these nulls never
        // reach the dialog there.
        activity.trackInfoTitle = null;
        activity.trackInfoArtist = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoYear = null;
        activity.trackInfoShoutcast = null;
        activity.trackInfoDescription = null;
    }

    /**
     * Fills dialog 2, once it has been made: each row (heading, line and text) shows when its
     * value is non-empty and is hidden (GONE) otherwise.
     */
    static void updateTrackInfoViews(final Audio440819 activity) {
        activity.fillTrackInfoViews();
    }

    /**
     * The lookup dialog 3 stood for is over: its task and item are let go.
     */
    static void prepareTrackInfoDialog(final Audio440819 activity) {
        activity.endLookup();
    }
}
