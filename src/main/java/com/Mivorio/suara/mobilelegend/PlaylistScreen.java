/*
 * Coordinates three parties: a PlaylistManager service reached by intents and local broadcasts,
 * AudioService reached through a bound connection, and the list adapter. On create the screen
 * registers its receivers and asks the manager to load. A NOT_LOADED broadcast starts an
 * expansion, whose EXPANDED broadcast, like LOADED, hands the manager's playlist to the adapter.
 * Taps play only once that playlist has arrived and while the service is bound between onStart and
 * onStop. Track info passes through pendingItem and pendingTask: the menu choice stores the item,
 * preparing the progress dialog starts a task, and subclass callbacks end in the info dialog.
 */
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
 * A screen's playlist, shared by the screens whose playlist managers expand the same four track
 * arrays: its PlaylistManager loads the list it saved within the last day, or else expands the
 * arrays anew and saves them. A tapped row plays through AudioService. A row's context menu shows
 * the track info: dialog 3 while it is read, then dialog 2. Each screen names its manager, its
 * resources and its four track-info files, and keeps the track info under its own field names.
 */
public abstract class PlaylistScreen extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every screen subclass and instance.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set by onContextItemSelected and read when dialog 3 is prepared. It is cleared by endLookup
     * or by cancelling the progress dialog.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, if any, kept so that cancelling dialog 3 or destroying the screen can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Dialog 2's content view, null until dialog 2 is first created; fillTrackInfoViews does
     * nothing before then.
     */
    View trackInfoView;
    /**
     * Null until a manager broadcast delivers a list. Taps, menus and state broadcasts are ignored
     * while it is null.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * onServiceConnected fills this some time after bindService returns, so it can still be null
     * right after onStart.
     */
    private AudioService audioService;
    /**
     * Records whether bindService succeeded, so onStop unbinds only a connection that was made.
     */
    private boolean serviceBound;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Made while the activity is constructed on the main thread, so the runnables it posts run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    private final Class<?> managerClass;
    private final int titleResId;
    private final int rowLayoutResId;
    /**
     * Read at indexes 0 to 3 as files, titles, descriptions and track types; an array shorter than
     * four throws ArrayIndexOutOfBoundsException in expandPlaylist.
     */
    private final int[] trackArrayResIds;
    private final String playlistFilename;
    private final String playlistName;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The service is taken from the ServiceBinder's serviceRef; a binder of any other
            // class fails the cast.
            PlaylistScreen.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // With this null, onItemClick and AudioServiceReceiver ignore events until the service
            // connects again.
            PlaylistScreen.this.audioService = null;
        }
    };

    /**
     * A screen names its PlaylistManager, its toolbar title, its row layout, its four track arrays
     * (files, titles, descriptions and track types), the file its playlist is saved in and the
     * playlist's name.
     */
    protected PlaylistScreen(final Class<?> managerClass, final int titleResId, final int rowLayoutResId,
            final int[] trackArrayResIds, final String playlistFilename, final String playlistName) {
        this.managerClass = managerClass;
        this.titleResId = titleResId;
        this.rowLayoutResId = rowLayoutResId;
        this.trackArrayResIds = trackArrayResIds;
        this.playlistFilename = playlistFilename;
        this.playlistName = playlistName;
    }

    /**
     * The receivers live as long as the screen, so a list the manager finishes while the screen
     * is stopped is still shown. A load already under way answers with its own broadcast.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(this.titleResId);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts without a playlist, so the list stays empty until the manager
        // broadcasts.
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, this.rowLayoutResId));
        // Manager actions and broadcasts carry the subclass's prefix, so screens with different
        // managers do not receive each other's broadcasts.
        final String prefix = this.getActionPrefix();
        final IntentFilter intentFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        intentFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // An intent with no category, or with DEFAULT only, still matches this filter.
        intentFilter.addCategory("android.intent.category.DEFAULT");
        this.playlistManagerReceiver = new PlaylistManagerReceiver();
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        final IntentFilter intentFilter2 = new IntentFilter("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED");
        intentFilter2.addCategory("android.intent.category.DEFAULT");
        this.audioServiceReceiver = new AudioServiceReceiver();
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter2);
        // The receivers are registered before this check, so a result from a load already running,
        // or from the one started here, is not missed.
        if (!this.isManagerBusy()) {
            // A saved list up to a day old is taken as it is.
            final Intent intent = new Intent(prefix + "action.LOAD", null, this, this.managerClass);
            intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", this.playlistFilename);
            // 86,400,000 ms is 24 × 60 × 60 × 1000.
            intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            this.startService(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // bindService does not deliver this intent to onStartCommand; its action and extras reach
        // only the service's onBind.
        final Intent intent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
        // 1 is BIND_AUTO_CREATE.
        this.serviceBound = this.bindService(intent, this.audioConnection, 1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Without this flag, unbindService would be called for a connection that was never made,
        // which throws IllegalArgumentException.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
        }
        // Cleared here as well, because onServiceDisconnected is not called on a normal unbind.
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
        // The receivers registered in onCreate are removed only here, matching their screen-long
        // lifetime.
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
        return PlaylistScreen.parentChecker.isReachable(this, "material");
    }

    /**
     * Hands the manager an empty playlist with this screen's id and storage key, then asks it to
     * fill it from the four track arrays and save it.
     */
    private void expandPlaylist() {
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = this.playlistName;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The id is the concrete screen class's name, so each subclass gets its own id even when
        // managers share code.
        playlistBuilder.id = this.getClass().getName();
        // The empty playlist goes to the manager before the EXPAND intent is sent, because the
        // expansion fills the playlist the manager holds.
        this.setManagerPlaylist(playlistBuilder.build());
        final Intent intent = new Intent(this.getActionPrefix() + "action.EXPAND", null, this, this.managerClass);
                intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID", this.trackArrayResIds[0]);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", this.trackArrayResIds[1]);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", this.trackArrayResIds[2]);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", this.trackArrayResIds[3]);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", this.playlistFilename);
        // After expanding, the manager saves to the same file that LOAD reads, so a start within
        // the next day loads it instead of expanding again.
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
    }

    /**
     * The row's track plays from the start; the service is handed this playlist first.
     */
    @Override
    public final void onItemClick(final int n) {
        // The index is checked against the current playlist, since the row's position was read at
        // tap time and may be -1.
        if (this.playlist == null || !this.playlist.isValidIndex(n) || this.audioService == null) {
            return;
        }
        // The playlist and settings are set on the service directly, before the intent is sent, so
        // they are in place when it handles the play action.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        this.audioService.setAutoResume(false);
        // The play action string comes from the service itself, not from a constant here.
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
            // onContextItemSelected gets only the MenuItem back, so the item id is what carries
            // the row index to it.
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        if (menuItem.getGroupId() != 6 || this.playlist == null) {
            return super.onContextItemSelected(menuItem);
        }
        // getItemId gives back the index from onCreateItemContextMenu. If the list changed in
        // between, getItem may return another track or null.
        this.pendingItem = this.playlist.getItem(menuItem.getItemId());
        if (this.pendingItem != null) {
            this.showDialog(3);
        }
        // true marks the choice as handled even when the item is gone, so nothing else acts on
        // group 6.
        return true;
    }

    /**
     * 2 is the track info dialog and 3 the progress dialog shown while the info is read.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                // Kept in trackInfoView because onPrepareDialog refills it on each show; the
                // managed dialog is created once and reused until removed.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                this.onTrackInfoViewCreated(this.trackInfoView);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // OK and back (through the cancel listener below) both end in
                        // trackInfoClosed.
                        PlaylistScreen.this.trackInfoClosed();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        PlaylistScreen.this.trackInfoClosed();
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
                        if (PlaylistScreen.this.pendingTask != null) {
                            PlaylistScreen.this.pendingTask.cancel(true);
                            PlaylistScreen.this.pendingTask = null;
                        }
                        PlaylistScreen.this.pendingItem = null;
                        // Removing, rather than just dismissing, makes the next showDialog(3)
                        // create and prepare the dialog afresh.
                        PlaylistScreen.this.removeDialog(3);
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
        // Refilled from getTrackInfo on every show, because the same dialog 2 is reused for
        // different items.
        if (n == 2) {
            this.fillTrackInfoViews();
            return;
        }
        if (n != 3) {
            return;
        }
        final AudioItem item = this.pendingItem;
        // Without a pending item (a screen made anew while dialog 3 was up) the dialog is removed
        // on the next loop turn rather than inside its own prepare call.
        if (item == null) {
            this.handler.post(this.newNoTrackRunnable());
            return;
        }
        if (item.type.isLiveStream()) {
            // A null uri, or the URL that last answered with HTML, skips the network and shows the
            // item with empty metadata.
            if (item.uri != null && !item.uri.equals(this.getLastBadUrl())) {
                final MetadataTask metadataTask = new MetadataTask(this.newMetadataListener(item));
                this.pendingTask = metadataTask;
                metadataTask.execute(item.uri);
                return;
            }
            // showTrackInfo compares against StreamMetadata.empty() by identity, so this shows the
            // bare title and an empty status.
            this.showTrackInfo(item, StreamMetadata.empty());
            return;
        }
        final TrackInfoCallback listener = this.newTrackInfoListener(item);
        if (item.isAsset()) {
            final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
            this.pendingTask = assetInfoTask;
            try {
                // The asset path joins the playlist's folder and the item's uri with "/"; openFd
                // throws IOException when the asset cannot be opened as a file descriptor.
                assetInfoTask.execute(this.getAssets().openFd(this.playlist.folder + "/" + item.uri));
            }
            catch (IOException e) {
                e.printStackTrace();
                // pendingTask is cleared because the task never ran. The fallback is posted so
                // dialog 3 is not removed inside its own prepare call.
                this.pendingTask = null;
                this.handler.post(this.newItemOnlyRunnable(item));
            }
            return;
        }
        // Anything neither live nor an asset is read from its uri by the remote task.
        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
        this.pendingTask = remoteInfoTask;
        remoteInfoTask.execute(item.uri);
    }

    /**
     * A live stream's info: the song now playing goes under its title after a blank line, and
     * the status block lists online state, listeners, peak, maximum and bitrate, one per line.
     * Null or empty metadata leaves the item's title alone. Posted, since it is also called while
     * dialog 3 is being prepared; the screen then stores and shows it (showStreamInfo).
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Removed first, so the next showDialog(3) rebuilds and prepares it instead of
                // reusing it.
                PlaylistScreen.this.removeDialog(3);
                String title = item.title;
                String status = "";
                // Null metadata or the shared empty instance leaves the title as item.title and
                // the status as "".
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    final String property = System.getProperty("line.separator");
                    // For a title "Radio" and a song "X", the text is "Radio", two line
                    // separators, then "X". An empty song title keeps just "Radio".
                    title = metadata.getSongTitle().length() > 0
                            ? item.title + property + property + metadata.getSongTitle() : item.title;
                    // A status of 0 shows offline and any other value online; the listener counts
                    // fill the format arguments in the order given.
                    status = PlaylistScreen.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + property + PlaylistScreen.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + property + PlaylistScreen.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + property + PlaylistScreen.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + property + PlaylistScreen.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                PlaylistScreen.this.showStreamInfo(item, title, status);
            }
        });
    }

    /**
     * Fills dialog 2, once it has been made, from getTrackInfo(): each row (heading, line and
     * text) shows when its value is non-empty and is hidden (GONE) otherwise.
     */
    void fillTrackInfoViews() {
        // Before dialog 2 exists there is no view to fill; onPrepareDialog calls this again when
        // the dialog is shown.
        if (this.trackInfoView == null) {
            return;
        }
        final String[] info = this.getTrackInfo();
        ((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(info[0] != null && info[0].length() > 0
                ? info[0] : this.getString(R.string.track_has_no_title));
        this.showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, info[1]);
        this.showRow(R.id.album_heading, R.id.album_line, R.id.album_text, info[2]);
        this.showRow(R.id.year_heading, R.id.year_line, R.id.year_text, info[3]);
        this.showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, info[4]);
        this.showRow(R.id.description_heading, R.id.description_line, R.id.description_text, info[5]);
    }

    /**
     * The lookup dialog 3 stood for is over: its task and item are let go.
     */
    void endLookup() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    private void showRow(final int heading, final int line, final int text, final String value) {
        // For example, a value of "" has length 0, so the heading, line and text all become GONE.
        final int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        this.trackInfoView.findViewById(heading).setVisibility(visibility);
        this.trackInfoView.findViewById(line).setVisibility(visibility);
        ((TextView) this.trackInfoView.findViewById(text)).setText(value);
        this.trackInfoView.findViewById(text).setVisibility(visibility);
    }

    /** The prefix of its manager's actions and broadcasts. */
    protected abstract String getActionPrefix();

    /** Whether its manager is loading or expanding the playlist already. */
    protected abstract boolean isManagerBusy();

    /** The playlist its manager holds. */
    protected abstract Playlist getManagerPlaylist();

    /** Hands its manager the playlist to expand. */
    protected abstract void setManagerPlaylist(Playlist playlist);

    /** The live stream URL whose server last answered with HTML, if any. */
    abstract String getLastBadUrl();

    /** Takes a live stream's status for an item. */
    abstract MetadataTask.ExpansionListener newMetadataListener(AudioItem item);

    /** Takes a file's tags for an item. */
    abstract TrackInfoCallback newTrackInfoListener(AudioItem item);

    /** Shows an item alone when its asset cannot be opened. */
    abstract Runnable newItemOnlyRunnable(AudioItem item);

    /** Ends dialog 3 when no track is pending. */
    abstract Runnable newNoTrackRunnable();

    /** Stores a live stream's title and status block, with the item's description, and shows dialog 2. */
    abstract void showStreamInfo(AudioItem item, String title, String status);

    /** Title, artist, album, year, status block and description, as dialog 2 shows them. */
    abstract String[] getTrackInfo();

    /** Dialog 2 was closed. */
    abstract void trackInfoClosed();

    /** Dialog 2's view was made. */
    void onTrackInfoViewCreated(final View view) {
    }

    /**
     * LOADED and EXPANDED both list the manager's playlist; a list that could not be loaded is
     * expanded anew.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // NOT_LOADED leads to expandPlaylist, whose EXPANDED broadcast comes back through this
            // same receiver.
            if ((PlaylistScreen.this.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                PlaylistScreen.this.expandPlaylist();
                return;
            }
            final Playlist playlist = PlaylistScreen.this.getManagerPlaylist();
            // A null manager playlist leaves the current list in place.
            if (playlist != null) {
                // The screen and the adapter hold the same Playlist object, so a playerState set
                // on it later shows on the next bind.
                PlaylistScreen.this.playlist = playlist;
                ((PlaylistAdapter) PlaylistScreen.this.recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    }

    /**
     * While the service plays this playlist, its state marks the current row.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The playlists are compared by identity: while the service plays another playlist,
            // its state broadcasts are ignored here.
            if (PlaylistScreen.this.playlist == null || PlaylistScreen.this.audioService == null
                    || PlaylistScreen.this.audioService.getPlaylist() != PlaylistScreen.this.playlist) {
                return;
            }
            // Enum.valueOf throws IllegalArgumentException for a name outside PlaybackState, and
            // NullPointerException when the STATE extra is missing.
            PlaylistScreen.this.playlist.playerState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.STATE"));
            // The whole list is rebound, since the current row is found again only during binding.
            PlaylistScreen.this.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
