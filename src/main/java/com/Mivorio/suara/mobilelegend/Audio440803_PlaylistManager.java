/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast (loaded, not loaded, expanded, saved or error).
 * Each step records a PlaylistStatus both in the status field and in private shared preferences
 * under "STATUS", so other components can poll progress through readStatus and the is* helpers
 * even when the service is not running. A successful load or expand is kept in the static
 * currentPlaylist, which EXPAND extends and SAVE writes out, so those two need an earlier LOAD or
 * setPlaylist. CANCEL is handled in onStartCommand on the main thread: it raises a flag and
 * cancels the loader and expander while a request may still be running.
 */
package com.Mivorio.suara.mobilelegend;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio440803_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every service instance and by callers of setPlaylist/getPlaylist;
     * it outlives each started service.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while onHandleIntent is using them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Nothing resets this to false, so once CANCEL arrives it stays true for the life of this
     * instance.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    public Audio440803_PlaylistManager() {
        super(Audio440803_PlaylistManager.class.getSimpleName());
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist (anything <= 0 accepts any timestamp);
     * without this extra, onHandleIntent would default to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context applicationContext, String playlistFilename) {
        Intent load_intent = new Intent(Audio440803_PlaylistManager.getActionPrefix()+"action.LOAD", null, applicationContext, Audio440803_PlaylistManager.class);
        load_intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", playlistFilename);
        load_intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load_intent;
    }

    /**
     * Returns the playlist only when the loader finished and the file is young enough. Example:
     * max age 3600000 and loader.timestamp two hours before now gives age 7200000, so the status
     * becomes STALE and null is returned; a timestamp after now gives a negative age and is also
     * STALE under a positive limit.
     */
    private Playlist loadPlaylist(String playlistFilename, long playlistMaxAgeMilliSecs) {
        Playlist playlist = null;

        // Stored in the field, not a local, so onStartCommand and onDestroy can cancel it while
        // load() is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // If the loader was cancelled, status stays LOADING and null is returned; if it
                // failed, status is ERROR_LOADING. The caller then decides between
                // CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAgeMilliSecs = now - loader.timestamp;
                    if (playlistMaxAgeMilliSecs <= 0 || ( playlistAgeMilliSecs >= 0 && playlistAgeMilliSecs <= playlistMaxAgeMilliSecs)) {
                        playlist = loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation or sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored value is turned back into the enum with
     * valueOf, so it must be a name written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret_val = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.Mivorio.suara.mobilelegend.Audio440803.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ret_val = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret_val;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.Mivorio.suara.mobilelegend.Audio440803.PlaylistManager.";
    }

    static void setPlaylist(final Playlist newPlaylist) {
        Audio440803_PlaylistManager.currentPlaylist = newPlaylist;
    }

    static Playlist getPlaylist() {
        return Audio440803_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call from any instance, not
     * only a running one.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current_status = readStatus(contextWrapper);
        return (current_status == PlaylistStatus.LOADING || current_status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current_status = readStatus(contextWrapper);
        return (current_status == PlaylistStatus.SAVING || current_status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while SAVING so that a save already in progress is not marked
     * cancelled; the expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Cancel loader if still running
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Cancel expander if still running
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for each queued intent in turn, so a LOAD
     * never overlaps an EXPAND or SAVE.
     */
    @Override
    protected void onHandleIntent(Intent intent_) {
        if (intent_ != null) {
            final String action = intent_.getAction();
            if ((Audio440803_PlaylistManager.getActionPrefix()+"action.LOAD").equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                this.setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent_.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME");
                final long   playlistMaxAgeMilliSecs = intent_.getLongExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
                // A null or empty filename skips loading entirely and ends in ERROR_LOADING with
                // an error broadcast.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, playlistMaxAgeMilliSecs);
                    // Cancellation is checked before success, so a playlist that finished loading
                    // just before CANCEL is neither stored in currentPlaylist nor announced as
                    // loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFilename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast if playlist loaded successfully
                            Intent loaded_intent = new Intent();
                            loaded_intent.setAction(Audio440803_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later EXPAND and SAVE intents work on this stored playlist.
                            currentPlaylist = playlist;
                            loaded_intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME",playlistFilename);
                            loaded_intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
                            broadcastManager.sendBroadcast(loaded_intent);
                        }
                    } else {
                        Intent not_loaded_intent = new Intent();
                        not_loaded_intent.setAction(Audio440803_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        not_loaded_intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS",this.status.name());
                        not_loaded_intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME",playlistFilename);
                        broadcastManager.sendBroadcast(not_loaded_intent);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFilename, null);
                }
            } else if ((Audio440803_PlaylistManager.getActionPrefix()+"action.EXPAND").equals(action)) {
                // EXPAND builds a new playlist from the current one plus tracks from four
                // string-array resources; with no current playlist it ends in ERROR_EXPANDING with
                // no filename or id.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String failed_playlist_id = oldPlaylist.id;
                    // The four ids must name string-array resources; their arrays are handed
                    // together to addTracks.
                    int filesId = intent_.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent_.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent_.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent_.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent_.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME");
                    // Saving is off for an empty filename; a null filename still reads the flag,
                    // and savePlaylist then rejects the null with ERROR_SAVING.
                    boolean save_after_expanding = "".equals(playlistFilename) ? false : intent_.getBooleanExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder keeps the old id and name, and the next lines copy
                            // description, author and imageUrl, so only the tracks change.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id,oldPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                playlist = expander.addTracks(files,titles,descriptions,trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over a built playlist, the same order as in the
                    // LOAD branch.
                    if (this.expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, failed_playlist_id);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the old playlist here, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (playlist != null) {
                            Intent expanded_intent = new Intent();
                            expanded_intent.setAction(Audio440803_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expanded_intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
                            broadcastManager.sendBroadcast(expanded_intent);
                        }
                        // Saving changes the persisted status from EXPANDED to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            this.savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, failed_playlist_id);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ((Audio440803_PlaylistManager.getActionPrefix()+"action.SAVE").equals(action)) {
                // SAVE writes whatever currentPlaylist holds; when it is null, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent_.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio440803_PlaylistManager.getPlaylist(), playlistFilename);
            } else if ((Audio440803_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, which is what lets
     * CANCEL reach work already in progress. super still queues the CANCEL intent, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (Audio440803_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (this.loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING plus an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        boolean error = false;

        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means CANCEL and onDestroy act on this saver; onDestroy
            // leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    this.setStatus(PlaylistStatus.SAVED);

                    Intent saved_intent = new Intent();
                    saved_intent.setAction(Audio440803_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    saved_intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", playlistFilename);
                    broadcastManager.sendBroadcast(saved_intent);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        } else {
            error = true;
        }

        if (error) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFilename, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is in preferences before the caller goes on
     * to broadcast or start the next step.
     */
    private void setStatus(PlaylistStatus status_) {
        status = status_;
        final SharedPreferences prefs = this.getSharedPreferences("com.Mivorio.suara.mobilelegend.Audio440803.PlaylistManager",MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefs_ed = prefs.edit();
            if (prefs_ed != null) {
                prefs_ed.putString("STATUS", status.name());
                prefs_ed.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the failing status first.
     * Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent error_intent = new Intent();
        error_intent.setAction(Audio440803_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
        error_intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error_intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME",filename);
        }
        if (playlist_id != null) {
            error_intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        broadcastManager.sendBroadcast(error_intent);
    }
}
