/*
 * Connects a PlaylistScreen to Audio440817_PlaylistManager and keeps the six strings that dialog 2
 * shows. showStreamInfo and the three callback classes write them. In showStreamInfo the fields
 * are nulled and then written again. The views are refilled and the flag is raised, and only then
 * is the lookup ended and dialog 2 shown. getTrackInfo returns the fields in a fixed order, and
 * getLastBadUrl returns lastBadHtml.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * The playlist of Audio440817. Its track arrays name a few asset clips and an M3U list, which
 * Audio440817_PlaylistManager loads or expands (PlaylistScreen). A row's context menu shows the
 * track info: Audio440817MetadataListener takes a live stream's status, Audio440817TrackInfoCallback a file's tags,
 * Audio440817ShowTrackInfoTask shows the item alone when its asset cannot be opened, and Audio440817TrackInfoErrorTask ends
 * dialog 3 when no track is pending.
 */
public class Audio440817 extends PlaylistScreen {
    /**
     * Raised each time dialog 2 is opened with info; trackInfoClosed lowers it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Holds a stream status from showStreamInfo. The tag and item-only paths always leave it
     * empty.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set by Audio440817MetadataListener on error -1 or -3. It is volatile so that write is seen
     * by the thread that calls getLastBadUrl.
     */
    volatile String lastBadHtml;

    public Audio440817() {
        super(Audio440817_PlaylistManager.class, R.string.Audio440817_activity_title, R.layout.audio_list_row_audio440817,
                new int[] {R.array.Audio440817_track_files, R.array.Audio440817_track_titles, R.array.Audio440817_track_descriptions, R.array.Audio440817_track_types},
                "Audio440817_playlist.json", "Audio440817/playlist_866189_417767_440817");
    }

    @Override
    protected String getActionPrefix() {
        return Audio440817_PlaylistManager.getActionPrefix();
    }

    @Override
    protected boolean isManagerBusy() {
        // This screen asks isLoading, where Audio440816 asks isLoadingOrExpanding.
        return Audio440817_PlaylistManager.isLoading(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio440817_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(final Playlist playlist) {
        Audio440817_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getLastBadUrl() {
        // Returns the text Audio440817MetadataListener last stored, or null until an error -1 or
        // -3 has come.
        return this.lastBadHtml;
    }

    @Override
    MetadataTask.ExpansionListener newMetadataListener(final AudioItem item) {
        return new Audio440817MetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoListener(final AudioItem item) {
        return new Audio440817TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemOnlyRunnable(final AudioItem item) {
        return new Audio440817ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable newNoTrackRunnable() {
        return new Audio440817TrackInfoErrorTask(this);
    }

    @Override
    void showStreamInfo(final AudioItem item, final String title, final String status) {
        // The nulls never reach the views, because all six fields are written again before
        // updateTrackInfoViews runs.
        this.resetTrackInfoState();
        this.trackInfoTitle = title;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The stream status goes in the shoutcast slot, which comes fifth in getTrackInfo.
        this.trackInfoShoutcast = status;
        this.trackInfoDescription = item.description;
        this.updateTrackInfoViews();
        this.showingTrackInfo = true;
        // endLookup runs after the views are filled and the flag is raised, just before dialog 2
        // is shown.
        this.prepareTrackInfoDialog();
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
    void resetTrackInfoState() {
        // All three callers (showStreamInfo, Audio440817ShowTrackInfoTask and
        // Audio440817TrackInfoCallback) set every field again before updateTrackInfoViews, so a
        // null is never displayed.
        this.trackInfoTitle = null;
        this.trackInfoArtist = null;
        this.trackInfoAlbum = null;
        this.trackInfoYear = null;
        this.trackInfoShoutcast = null;
        this.trackInfoDescription = null;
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
    void prepareTrackInfoDialog() {
        this.endLookup();
    }
}
