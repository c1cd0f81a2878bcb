/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND adds tracks from string-array resources to the playlist held in
 * lastPlaylist, and SAVE writes lastPlaylist to a file. Each step writes its PlaylistStatus to
 * private SharedPreferences, so the static helpers can read progress from any ContextWrapper
 * without a reference to the service. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. A CANCEL intent is handled early in onStartCommand on the main
 * thread, which flags the running loader or expander so the worker sees the cancellation when its
 * current step returns.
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

public class Audio440800_PlaylistManager extends IntentService {
    /**
     * Kept in memory as well as in preferences so broadcastError can read the latest status
     * without a preferences lookup; volatile because the worker thread writes it and onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and read by the worker, so it must be volatile
     * like loader and expander.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance: LOAD and EXPAND replace it, while EXPAND
     * and SAVE read it as their input.
     */
    private static Playlist lastPlaylist;

    public static String getPrefix() {
        return "com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.";
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that
     * follows, and a receiver calling getStatus sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * With no STATUS key yet the result is UNKNOWN; otherwise the stored enum name is parsed back
     * with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String savedStatus = prefs.contains("STATUS")
                    ? prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                    : null;
            if (savedStatus != null) {
                status = PlaylistStatus.valueOf(savedStatus);
            }
        }
        return status;
    }
    
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built with this
     * intent is never reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.action.LOAD", null,
                context, Audio440800_PlaylistManager.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }
    
    public Audio440800_PlaylistManager() {
        super("Audio440800_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so only receivers in the same app process get
        // the results.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.action.LOAD".equals(action)) {
                // Status becomes LOADING before the filename is checked, so an empty name still
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is one day. It applies only when the intent has no
                // max-age extra.
                final long maxAge = intent.getLongExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading returns: the cancelled flag, a cancelled loader or a
                    // cancelled expander all turn the result into CANCELLED_LOADING, even if a
                    // playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) 
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is updated before the broadcast, so a receiver that
                                // calls getLastPlaylist gets the new playlist.
                                lastPlaylist = playlist;
                                playlistLoaded.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
                                playlistLoaded.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(playlistLoaded);
                            }
                        } else {
                            // A null result with no cancellation carries the status that
                            // loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING, so
                            // receivers can tell the reasons apart.
                            Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoaded.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS", status.name());
                            playlistNotLoaded.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(playlistNotLoaded);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever LOAD or an earlier EXPAND left in lastPlaylist. With
                // none there it goes straight to ERROR_EXPANDING with no ids.
                Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off. A null filename still reads the
                    // extra, and if it is true savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            ? intent.getBooleanExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                            : false;
                    Playlist expanded = null;

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                // The builder takes only id and name, so title, author,
                                // description and image URL are copied over by hand to keep them
                                // on the expanded playlist.
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expanded = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during addTracks shows up here as a cancelled expander and gives
                    // CANCELLED_EXPANDING instead of a result.
                    if (expander == null || !expander.isCancelled()) {
                        if (expanded != null) {
                            // EXPANDED is stored before the broadcast and before any save, so the
                            // save that follows moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (expanded != null) {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = expanded;
                                playlistExpandedIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever lastPlaylist holds at that moment, which may be null;
                // savePlaylist then reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME"));
            } else if ("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) { // Only used for expanding
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left running during teardown; a loader that is loading is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * The status extra is read from the field, so callers set the status before calling this; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the field, so a later CANCEL or onDestroy acts on this save
            // instead of on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Returns null on any failure, with status set to the reason. On a failed load the status is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from the start of the read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    playlist = null;
                    // A cancelled load leaves the status at LOADING; onHandleIntent then sees the
                    // cancelled loader and sets CANCELLED_LOADING.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
                    // 90000000 and the playlist is STALE. A timestamp in the future gives a
                    // negative age and is also STALE.
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) { // Too old.
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else { // Loaded successfully.
                        // Only the fresh path reads the playlist data and notifies AudioService;
                        // the stale path returns before reading it.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // The FileNotFoundException catch must come before the IOException one because it
                // is a subclass. It gives NOT_FOUND instead of ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
}
