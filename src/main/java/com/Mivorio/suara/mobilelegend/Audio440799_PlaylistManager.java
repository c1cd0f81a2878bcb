/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-app local broadcasts. Each step sets a PlaylistStatus that
 * is held both in a volatile field and in shared preferences, so the static query helpers can read
 * progress without a service instance. A loaded or expanded playlist goes into a static field that
 * later expand and save requests read. Cancel requests are handled on the main thread in
 * onStartCommand: they flag the active loader or builder and stop the service, and onDestroy then
 * cancels remaining work but leaves the loader alone while saving.
 */
package com.Mivorio.suara.mobilelegend;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.Mivorio.suara.mobilelegend.Playlist.PlaylistBuilder;
import com.Mivorio.suara.mobilelegend.Playlist.PlaylistLoader;
import com.Mivorio.suara.mobilelegend.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio440799_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.Mivorio.suara.mobilelegend.Audio440799.PlaylistManager.";

    /**
     * The preferences file name is the action prefix without its trailing dot.
     */
    public static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Carries a PlaylistStatus name on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Default maximum playlist age for a load intent that has no max-age extra.
     */
    public static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Assigned in onCreate, so it is set before any intent is handled; its broadcasts reach only
     * receivers in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives a single service instance and is shared by every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio440799_PlaylistManager() {
        super("Audio440799_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio440799_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load finishes, is not cancelled, does not fail and is young
     * enough; otherwise it returns null and leaves NOT_FOUND, STALE or ERROR_LOADING as the status
     * (a cancelled load sets no status).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request, not from when reading ends.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    // An empty file leaves result null with status ERROR_LOADING.
                    if (loader.isFailed() == false) {
                        // Check the age of the playlist before deciding if we can use it.
                        long playlistAgeMillisecs = nowMillisecs - loader.timestamp;
                        // With a max age of 86400000 and a timestamp two hours old, the age is
                        // 7200000, so the playlist is FRESH; a timestamp in the future gives a
                        // negative age and is treated as STALE.
                        if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
                            result = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent sends the LOADED
                            // broadcast.
                            AudioService.onPlaylistLoaded(result);
                        }
                        else
                            setStatus(PlaylistStatus.STALE);
                    }
                    else
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is reported apart from other read errors, so callers can tell
                // "never saved" from "unreadable".
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted value, not the instance field, so it works from any context and gives
     * UNKNOWN when no status has been stored yet. valueOf needs a constant name; setStatus only
     * ever stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING before anything is
     * written. Otherwise the loader field is replaced by one wrapping the playlist, so
     * onStartCommand can flag this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first so broadcastError sends the new status. commit writes synchronously,
     * so the status is stored before the caller broadcasts.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever the status field holds, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted status, so they reflect the last value set by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so an ongoing write is not flagged as
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null && (loader.isRunning() || loader.isPending())))
                loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent always sends 0, which
                // accepts any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading: the service flag, the loader or a builder
                // left from an earlier expand. A cancelled request is reported as
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before broadcasting, so receivers that
                        // call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadIntent);
                    }
                }
                else {
                    Intent loadFailedIntent = new Intent();
                    loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell an outdated file from a missing one.
                    loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(loadFailedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the whole expansion on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylistCopy = currentPlaylist;
                if (currentPlaylistCopy == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = currentPlaylistCopy.id;
                Resources resources;
                // The resource ids default to 0, so callers must supply all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean savePlaylist = false;
                // An empty filename turns saving off. A null filename still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename))
                    savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                else if (currentPlaylistCopy == null ||  // Couldn't determine current playlist
                        (resources = getResources()) == null) // Couldn't retrieve resources
                    playlist = null;
                else {
                    // Expand the new tracks into the current playlist.
                    expander = new PlaylistBuilder(currentPlaylistCopy.id, currentPlaylistCopy.name);
                    if (expander != null) {
                        // The four arrays are parallel, one entry per track, and are passed to
                        // addTracks as read.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Checked after build, so a cancel during addTracks discards the expanded playlist
                // and reports CANCELLED_EXPANDING.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, while the
                    // static field below takes the newly built one.
                    AudioService.onPlaylistExpanded(currentPlaylistCopy);
                    if (playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadIntent);
                    }
                    // When saving follows, the final status becomes SAVED or ERROR_SAVING in place
                    // of EXPANDED.
                    if (savePlaylist) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                }
                else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds when this intent runs; savePlaylist
                // sets SAVING again itself.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which also cancels pending work; the cancel intent
                // is still passed to super below.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
