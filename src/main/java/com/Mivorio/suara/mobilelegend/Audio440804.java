package com.Mivorio.suara.mobilelegend;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The playlist of Audio440804. Its track arrays name a few asset clips and an M3U list, so
 * Audio440804_PlaylistManager loads the list it saved within the last day, or else expands the
 * arrays anew and saves them. A tapped row plays through AudioService. A row's context menu shows
 * the track info: dialog 3 while it is read, then dialog 2. MetadataExpansionListener takes a live
 * stream's status, TrackInfoListener a file's tags, ShowTrackInfoTask shows the item alone when its
 * asset cannot be opened, and TrackInfoFailedTask ends dialog 3 when no track is pending.
 */
public class Audio440804 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    boolean showingTrackInfo;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    volatile String lastBadHtml;
    private AudioItem pendingItem;
    private TrackInfoTask pendingTask;
    private View trackInfoView;
    private Playlist playlist;
    private RecyclerView recyclerView;
    private AudioService audioService;
    private boolean serviceBound;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio440804.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio440804.this.audioService = null;
        }
    };

    /**
     * The receivers live as long as the screen, so a list the manager finishes while the screen
     * is stopped is still shown. A load already under way answers with its own broadcast.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio440804_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio440804));
        final String prefix = Audio440804_PlaylistManager.getActionPrefix();
        final IntentFilter intentFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        intentFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        intentFilter.addCategory("android.intent.category.DEFAULT");
        this.playlistManagerReceiver = new PlaylistManagerReceiver();
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        final IntentFilter intentFilter2 = new IntentFilter("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED");
        intentFilter2.addCategory("android.intent.category.DEFAULT");
        this.audioServiceReceiver = new AudioServiceReceiver();
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter2);
        if (!Audio440804_PlaylistManager.isLoading(this)) {
            // A saved list up to a day old is taken as it is.
            final Intent intent = new Intent(prefix + "action.LOAD", null, this, Audio440804_PlaylistManager.class);
            intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440804_playlist.json");
            intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            this.startService(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        final Intent intent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
        // 1 is BIND_AUTO_CREATE.
        this.serviceBound = this.bindService(intent, this.audioConnection, 1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
        }
        this.audioService = null;
    }

    /**
     * The running lookup is cancelled so its listener does not show dialogs on a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
        this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio440804.parentChecker.isReachable(this, "material");
    }

    /**
     * Hands the manager an empty playlist with this screen's id and storage key, then asks it to
     * fill it from the four track arrays and save it.
     */
    private void expandPlaylist() {
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio440804/playlist_866189_417767_440804";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.id = this.getClass().getName();
        Audio440804_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
        final Intent intent = new Intent(Audio440804_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio440804_PlaylistManager.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID", R.array.Audio440804_track_files);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio440804_track_titles);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio440804_track_descriptions);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio440804_track_types);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440804_playlist.json");
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
    }

    /**
     * The row's track plays from the start; the service is handed this playlist first.
     */
    @Override
    public final void onItemClick(final int n) {
        if (this.playlist == null || !this.playlist.isValidIndex(n) || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        this.audioService.setAutoResume(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", n);
        this.startService(intent);
    }

    /**
     * The index is passed as the item's id; group 6 is track info.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        final AudioItem item = this.playlist != null ? this.playlist.getItem(n) : null;
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        if (menuItem.getGroupId() != 6 || this.playlist == null) {
            return super.onContextItemSelected(menuItem);
        }
        this.pendingItem = this.playlist.getItem(menuItem.getItemId());
        if (this.pendingItem != null) {
            this.showDialog(3);
        }
        return true;
    }

    /**
     * 2 is the track info dialog and 3 the progress dialog shown while the info is read.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio440804.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio440804.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio440804.this.pendingTask != null) {
                            Audio440804.this.pendingTask.cancel(true);
                            Audio440804.this.pendingTask = null;
                        }
                        Audio440804.this.pendingItem = null;
                        Audio440804.this.removeDialog(3);
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    /**
     * Dialog 3 starts the lookup for pendingItem: a live stream's status (unless its server last
     * answered with HTML), an asset's tags or a remote clip's tags.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            this.applyTrackInfo();
            this.updateTrackViews();
            return;
        }
        if (n != 3) {
            return;
        }
        final AudioItem item = this.pendingItem;
        // Without a pending item (a screen made anew while dialog 3 was up) the dialog is removed
        // on the next loop turn rather than inside its own prepare call.
        if (item == null) {
            this.handler.post(new TrackInfoFailedTask(this));
            return;
        }
        if (item.type.isLiveStream()) {
            if (item.uri != null && !item.uri.equals(this.lastBadHtml)) {
                final MetadataTask metadataTask = new MetadataTask(new MetadataExpansionListener(this, item));
                this.pendingTask = metadataTask;
                metadataTask.execute(item.uri);
                return;
            }
            this.showTrackInfo(item, StreamMetadata.empty());
            return;
        }
        final TrackInfoListener listener = new TrackInfoListener(this, item);
        if (item.isAsset()) {
            final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
            this.pendingTask = assetInfoTask;
            try {
                assetInfoTask.execute(this.getAssets().openFd(this.playlist.folder + "/" + item.uri));
            }
            catch (IOException e) {
                e.printStackTrace();
                this.pendingTask = null;
                this.handler.post(new ShowTrackInfoTask(this, item));
            }
            return;
        }
        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
        this.pendingTask = remoteInfoTask;
        remoteInfoTask.execute(item.uri);
    }

    /**
     * A live stream's info: the song now playing goes under its title after a blank line, and
     * the status block lists online state, listeners, peak, maximum and bitrate, one per line.
     * Null or empty metadata leaves the item's title alone. Posted, since it is also called while
     * dialog 3 is being prepared.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                Audio440804.this.removeDialog(3);
                Audio440804.this.resetTrackInfo();
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    final String property = System.getProperty("line.separator");
                    Audio440804.this.trackTitle = metadata.getSongTitle().length() > 0
                            ? item.title + property + property + metadata.getSongTitle() : item.title;
                    Audio440804.this.trackShoutcast = Audio440804.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + property + Audio440804.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + property + Audio440804.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + property + Audio440804.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + property + Audio440804.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                else {
                    Audio440804.this.trackTitle = item.title;
                    Audio440804.this.trackShoutcast = "";
                }
                Audio440804.this.trackArtist = "";
                Audio440804.this.trackAlbum = "";
                Audio440804.this.trackYear = "";
                Audio440804.this.trackDescription = item.description;
                Audio440804.this.applyTrackInfo();
                Audio440804.this.showingTrackInfo = true;
                Audio440804.this.updateTrackViews();
                Audio440804.this.showDialog(2);
            }
        });
    }

    /**
     * The lookup is over: its task and item are let go, and the last track's info is cleared.
     */
    void resetTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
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
        if (this.trackInfoView == null) {
            return;
        }
        ((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(this.trackTitle != null && this.trackTitle.length() > 0
                ? this.trackTitle : this.getString(R.string.track_has_no_title));
        ((TextView) this.trackInfoView.findViewById(R.id.artist_text)).setText(this.trackArtist);
        ((TextView) this.trackInfoView.findViewById(R.id.album_text)).setText(this.trackAlbum);
        ((TextView) this.trackInfoView.findViewById(R.id.year_text)).setText(this.trackYear);
        ((TextView) this.trackInfoView.findViewById(R.id.shoutcast_text)).setText(this.trackShoutcast);
        ((TextView) this.trackInfoView.findViewById(R.id.description_text)).setText(this.trackDescription);
    }

    /**
     * Shows each row of dialog 2 (heading, line and text) whose value is non-empty and hides
     * (GONE) the others, once the dialog has been made.
     */
    void updateTrackViews() {
        if (this.trackInfoView == null) {
            return;
        }
        this.showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackArtist);
        this.showRow(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackAlbum);
        this.showRow(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackYear);
        this.showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackShoutcast);
        this.showRow(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackDescription);
    }

    private void showRow(final int heading, final int line, final int text, final String value) {
        final int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        this.trackInfoView.findViewById(heading).setVisibility(visibility);
        this.trackInfoView.findViewById(line).setVisibility(visibility);
        this.trackInfoView.findViewById(text).setVisibility(visibility);
    }

    /**
     * LOADED and EXPANDED both list the manager's playlist; a list that could not be loaded is
     * expanded anew.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ((Audio440804_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audio440804.this.expandPlaylist();
                return;
            }
            final Playlist playlist = Audio440804_PlaylistManager.getSharedPlaylist();
            if (playlist != null) {
                Audio440804.this.playlist = playlist;
                ((PlaylistAdapter) Audio440804.this.recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    }

    /**
     * While the service plays this playlist, its state marks the current row.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Audio440804.this.playlist == null || Audio440804.this.audioService == null
                    || Audio440804.this.audioService.getPlaylist() != Audio440804.this.playlist) {
                return;
            }
            Audio440804.this.playlist.playerState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.STATE"));
            Audio440804.this.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
