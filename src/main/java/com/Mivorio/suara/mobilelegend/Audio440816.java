/*
 * Connects one PlaylistScreen to its own playlist manager and holds the six strings that dialog 2
 * shows. Each override answers a hook with this screen's manager, listener classes or track info
 * fields. showStreamInfo and the listeners write the track fields, and getTrackInfo returns them
 * in a fixed order. trackInfoClosed lowers the shown flag. This screen puts a genre where its
 * sibling screens put a year, and it labels that row to match.
 */
package com.Mivorio.suara.mobilelegend;

import android.view.View;
import android.widget.TextView;

/**
 * The playlist of Audio440816. Its track arrays name a few asset clips and an M3U list, which
 * Audio440816_PlaylistManager loads or expands (PlaylistScreen). A row's context menu shows the
 * track info: TrackMetadataListener takes a live stream's status, TrackInfoLoadedCallback a file's
 * tags, ShowTrackInfoRunnable shows the item alone when its asset cannot be opened, and
 * UnableToGetTrackInfoRunnable ends dialog 3 when no track is pending. The dialog shows a file's
 * genre where the others show its year.
 */
public class Audio440816 extends PlaylistScreen {
    /**
     * Raised by showStreamInfo when dialog 2 opens with info; trackInfoClosed lowers it.
     */
    boolean trackInfoShown;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    /**
     * The genre sits in the year slot of getTrackInfo, which is why onTrackInfoViewCreated renames
     * that row's heading.
     */
    String trackGenre;
    /**
     * Holds a stream's status from showStreamInfo and comes fifth in getTrackInfo.
     */
    String trackComment;
    String trackDescription;
    /**
     * Written by TrackMetadataListener.onError. It is volatile so that write is seen by whichever
     * thread later calls getLastBadUrl.
     */
    volatile String failedPlaylistId;

    /**
     * Gives the base class the manager class, title, row layout, the four track arrays (files,
     * titles, descriptions, types), a JSON name and an asset path.
     */
    public Audio440816() {
        super(Audio440816_PlaylistManager.class, R.string.Audio440816_activity_title, R.layout.audio_list_row_audio440816,
                new int[] {R.array.Audio440816_track_files, R.array.Audio440816_track_titles, R.array.Audio440816_track_descriptions, R.array.Audio440816_track_types},
                "Audio440816_playlist.json", "Audio440816/playlist_866189_417767_440816");
    }

    @Override
    protected String getActionPrefix() {
        return Audio440816_PlaylistManager.getActionPrefix();
    }

    @Override
    protected boolean isManagerBusy() {
        // Unlike the other manager calls here, isLoadingOrExpanding takes this activity as its
        // argument.
        return Audio440816_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio440816_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(final Playlist playlist) {
        Audio440816_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getLastBadUrl() {
        // Returns the id last stored by TrackMetadataListener, or null if no error -1 or -3 has
        // come.
        return this.failedPlaylistId;
    }

    @Override
    MetadataTask.ExpansionListener newMetadataListener(final AudioItem item) {
        return new TrackMetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoListener(final AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable newItemOnlyRunnable(final AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newNoTrackRunnable() {
        return new UnableToGetTrackInfoRunnable(this);
    }

    @Override
    void showStreamInfo(final AudioItem item, final String title, final String status) {
        // The lookup is ended before any field is written. Audio440817 and Audio440819 instead
        // clear the fields first and end the lookup only after the views are filled.
        this.interruptSetup();
        this.trackTitle = title;
        // Artist, album and genre are emptied, because a stream supplies only a title and a
        // status.
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackGenre = "";
        this.trackComment = status;
        this.trackDescription = item.description;
        // The views are refilled before showDialog(2), so a dialog that already exists does not
        // keep the previous track's rows.
        this.updateTrackInfo();
        // The flag is raised once the views hold the new values.
        this.trackInfoShown = true;
        this.refreshDisplay();
        this.showDialog(2);
    }

    @Override
    String[] getTrackInfo() {
        // Order: title, artist, album, genre, comment, description. Index 3 carries the genre
        // where other screens return a year.
        return new String[] {this.trackTitle, this.trackArtist, this.trackAlbum, this.trackGenre, this.trackComment, this.trackDescription};
    }

    @Override
    void trackInfoClosed() {
        this.trackInfoShown = false;
    }

    /**
     * The year row of dialog 2 is headed as the genre.
     */
    @Override
    void onTrackInfoViewCreated(final View view) {
        ((TextView) view.findViewById(R.id.year_heading)).setText(R.string.Audio440816_track_info_genre);
    }

    /**
     * The lookup dialog 3 stood for is over: its task and item are let go.
     */
    void interruptSetup() {
        this.endLookup();
    }

    /**
     * Fills dialog 2, once it has been made: each row (heading, line and text) shows when its
     * value is non-empty and is hidden (GONE) otherwise.
     */
    void updateTrackInfo() {
        this.fillTrackInfoViews();
    }

    /**
     * Dialog 2, once made, is scrolled back to its top, so a track's info is shown from its
     * beginning.
     */
    void refreshDisplay() {
        // The null check skips the scroll while there is no view.
        if (this.trackInfoView != null) {
            this.trackInfoView.scrollTo(0, 0);
        }
    }

	/**
	 * Forwards expanded metadata for one item to its owner and records playlist ids for some errors.
	 */
	final class TrackMetadataListener implements MetadataTask.ExpansionListener {

		/**
		 * The screen that receives the metadata or the failed id.
		 */
		final Audio440816	owner;
		final AudioItem item;

		TrackMetadataListener(final Audio440816 theOwner, final AudioItem theItem) {

			owner = theOwner;
			item = theItem;

		} // TrackMetadataListener

		@Override
		public final void onMetadata(final StreamMetadata metadata) {

			// The expansion callback supplies only metadata, so the bound item is passed alongside
			// it.
			owner.showTrackInfo(item, metadata);

		} // onMetadata


		/**
		 * Each qualifying error overwrites the previous id, and a later onMetadata leaves it as it
		 * is.
		 */
		@Override
		public final void onError(final String playlistId, final int errorCode) {

			// Only these two codes store the playlist id; all other codes are ignored.
			if (errorCode == -3
					|| errorCode == -1) {
				/*
				 * Remember the playlist ID for these error codes.
				 */
				owner.failedPlaylistId = playlistId;
			}

		} // onError

	} // TrackMetadataListener

}
