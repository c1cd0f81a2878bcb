/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and checks its
 * age. EXPAND builds a larger playlist from the current one plus string-array resources. SAVE
 * writes the current playlist to a file. Each step records its PlaylistStatus through setStatus
 * into shared preferences, so the static is… checks can answer from any context, and each step
 * reports its result with a local broadcast. The static currentPlaylist links the actions: LOAD
 * and EXPAND replace it while EXPAND and SAVE read it, and a CANCEL handled on the main thread in
 * onStartCommand flags the volatile fields that the worker checks after each step.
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

// IntentService that loads, expands and saves playlists and reports the outcome through local broadcasts.
// The last known status is also kept in shared preferences so other components can query it.
public class Audio440820_PlaylistManager extends IntentService {
    /**
     * Builder for the EXPAND in progress; volatile because the worker thread assigns it while
     * onStartCommand and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL in onStartCommand and read by the worker; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the current LOAD or SAVE; onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The ERROR and PLAYLIST_NOT_LOADED broadcasts send the name of this value. The static is…
     * checks read the persisted copy instead, since they have no instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent is handled, so the
     * broadcasts below can use it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives a service instance: an IntentService stops when its queue is empty,
     * yet a later EXPAND or SAVE still finds the playlist left here.
     */
    private static Playlist currentPlaylist;

    public Audio440820_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio440820_PlaylistManager");
    }

    /**
     * Builds the LOAD intent for a filename, to be queued with startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.action.LOAD", null, context, Audio440820_PlaylistManager.class);

        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);

        // A max age of zero disables the age check when the playlist is loaded.
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Prefix shared by the action and broadcast names in this class: for example, the ERROR
     * broadcast is this prefix plus "broadcast.ERROR". The extras use a different prefix without
     * Audio440820.
     */
    public static String getActionPrefix() {
        return "com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.";
    }

    /**
     * Read by other components after PLAYLIST_LOADED or PLAYLIST_EXPANDED; null until a load,
     * expansion or setCurrentPlaylist stores one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the persisted status, so they need no reference to the running
     * service and reflect the latest setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = loadStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = loadStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = loadStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist, or null when the load is cancelled, failed, stale, missing or
     * unreadable. The failed, stale, missing and unreadable cases each set a status that
     * onHandleIntent then reports.
     */
    private Playlist loadPlaylist(String filename, long max_age_millis) {
        Playlist playlist = null;
        // Set only by the catch blocks below; the success and early-return paths call setStatus
        // themselves.
        PlaylistStatus status = null;

        // Kept in the field rather than a local, so a CANCEL arriving on the main thread can mark
        // this loader cancelled while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Sampled before load, so the age below does not include the time spent loading.
                long nowMilli = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load returns null without a status; onHandleIntent detects it
                // through loader.isCancelled and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // For example, nowMilli 100000000 and timestamp 10000000 give an age of 90000000,
                // more than the one-day default of 86400000, so the playlist is STALE. A timestamp
                // after nowMilli gives a negative age, which is also STALE.
                long age = (nowMilli - loader.timestamp);

                // A positive max age rejects playlists that are older than it (or dated in the future).
                if (max_age_millis > 0) {
                    if (age < 0 || age > max_age_millis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // Reached only after a successful load that passed the age check; AudioService is
                // told after FRESH is stored.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Static so it works without the service; it reads the value setStatus writes with name() and
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Lets other components choose the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename and sends PLAYLIST_SAVED. If the input is missing or the
     * write throws IOException, it stores ERROR_SAVING and sends an ERROR broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Stored before the write, so isSavingOrExpanding is true while it runs and onDestroy
        // leaves this loader alone.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist); // The loader class also writes playlists.

        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcastIntent);
            // Returning here keeps the error path below for the IOException case only.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns the static status checks see newStatus.
     * All callers run on the worker thread, so the wait does not block the main thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the current status name, so setStatus must be called first; the filename and playlist
     * id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a running or pending load is marked
        // cancelled, along with a running or pending expansion below.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so a LOAD sent before an EXPAND has
     * finished when the EXPAND starts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.action.LOAD".equals(action)) {
                String filename;
                long max_age_millis;

                // Stored before the filename check, so isLoadingOrExpanding is true from the start
                // of the request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day and applies only when the extra is absent;
                // createLoadIntent sends 0, which skips the age check.
                max_age_millis = intent.getLongExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist whichPlaylist = loadPlaylist(filename, max_age_millis);

                // A cancelled load returns null without a status, so cancellation is checked here
                // before a null result is treated as a not-loaded outcome.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (whichPlaylist != null) {
                    // Publish the loaded playlist and announce it.
                    if (whichPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = whichPlaylist;
                        broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", whichPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if ("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.action.EXPAND".equals(action)) {
                // Stored before any check, so isExpanding and isLoadingOrExpanding report true for
                // the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);

                // The input is whatever the last LOAD, EXPAND or setCurrentPlaylist left. If it is
                // null, the else branch below reports ERROR_EXPANDING with no id.
                Playlist inPlaylist = currentPlaylist;
                if (inPlaylist != null) {
                    String playlist_id = inPlaylist.id;
                    // The four ids name string-array resources and default to 0. getStringArray
                    // throws Resources.NotFoundException for an id it cannot find, so callers must
                    // supply all four.
                    int files_resid = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_resid = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_resid = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypes_resid = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME");
                    // Saving needs the extra set to true and a filename that is not empty. A null
                    // filename passes this test, and savePlaylist then stores ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        return;
                    } else if (inPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks and build run.
                            expander = new Playlist.PlaylistBuilder(inPlaylist.id, inPlaylist.name);

                            if (expander != null) {
                                final String[] files = res.getStringArray(files_resid);
                                final String[] titles = res.getStringArray(titles_resid);
                                final String[] descriptions = res.getStringArray(descriptions_resid);
                                final String[] trackTypes = res.getStringArray(trackTypes_resid);

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build is detected only after they return, and
                    // any result is discarded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(inPlaylist);

                        // Publish the expanded playlist and announce it.
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the playlist is published before the broadcast so
                            // receivers read the expanded one.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; a null playlist or an empty or
                // missing filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop; its onDestroy repeats the cancellation for
                // any loader or expander still running or pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
