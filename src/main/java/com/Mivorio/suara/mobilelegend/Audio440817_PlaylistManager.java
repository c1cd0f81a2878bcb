/*
 * Runs playlist work (load, expand, save) one request at a time as an Android IntentService, with
 * each request handled on its worker thread by onHandleIntent. Every step records a PlaylistStatus
 * through setStatus, which keeps it in a field and also commits it to SharedPreferences, so the
 * static getStatus, isLoading, isSaving and isExpanding can read it from any context. Results go
 * out as local broadcasts carrying the filename, the playlist id or the status. The static
 * currentPlaylist is set by a successful load or expand and is what expand and save work on, so
 * they need a load or setCurrentPlaylist first. Cancel requests are caught in onStartCommand on
 * the main thread, which flags the running loader or expander and stops the service.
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

public class Audio440817_PlaylistManager extends IntentService
{

    private static final String PLAYLIST_ACTION_PREFIX = "com.Mivorio.suara.mobilelegend.Audio440817.PlaylistManager.";
    private static final String PLAYLIST_EXTRA_PREFIX = "com.Mivorio.suara.mobilelegend.PlaylistManager.";
    /**
     * Name of the SharedPreferences file holding the single "STATUS" key that setStatus writes and
     * getStatus reads.
     */
    private static final String PREFS_NAME = "com.Mivorio.suara.mobilelegend.Audio440817.PlaylistManager";

    /**
     * LOAD, SAVE and EXPAND are dispatched in onHandleIntent; CANCEL takes effect in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = PLAYLIST_ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PLAYLIST_ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PLAYLIST_ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PLAYLIST_ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string, so no save is attempted.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PLAYLIST_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance and is shared by all of them.
     */
    private static Playlist currentPlaylist;
    /**
     * These three are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
     * for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio440817_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio440817_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent, so it reaches only this service.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio440817_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, which applies only when the
        // age limit is above 0.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when loading is cancelled or stopped, the copy is stale, the file is missing,
     * or reading fails. A cancelled load leaves the status at LOADING; a stopped one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Kept in a field so a cancel in onStartCommand or onDestroy can mark this loader
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            Playlist playlist = null;
            try
            {
                // Time is taken before load, so age is measured from when the request began.
                long t = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed())
                {
                    // A cancelled load leaves the status as it is; a failed one is ERROR_LOADING.
                    if (!loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    long age = t - loader.timestamp;
                    // Example with the one-day default of 86,400,000 ms: a timestamp 90,000,000 ms
                    // before t gives age 90,000,000, which is over the limit, so STALE. A negative
                    // age, meaning a timestamp later than t, is also STALE.
                    if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Read only after the freshness test passes; FRESH is recorded and
                        // AudioService is told before onHandleIntent broadcasts the result.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // Null on every path except a fresh, successful read.
            return playlist;
        }
        return null;
    }

    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        // UNKNOWN is returned when no status has been stored yet, for example before any request
        // has run.
        PlaylistStatus nameToReturn = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
            PREFS_NAME, 0);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // Relies on the stored string being an enum constant name, which is what setStatus
            // writes.
            nameToReturn = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return nameToReturn;
    }

    public static String getActionPrefix()
    {
        return PLAYLIST_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Replaces the playlist that later expand and save requests operate on.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Set here as well as by the SAVE branch, because the expand branch calls this with
            // the status still EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                // Returns early so the error tail below runs only when the input was rejected or
                // save threw IOException.
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus value)
    {
        this.status = value;
        // commit() writes synchronously, so the stored value is updated before setStatus returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("STATUS", value.name());
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        // Load and save errors carry the filename and expand errors carry the playlist id; absent
        // values are left out so receivers can tell which extra applies.
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus ps = getStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expand both
        // return true.
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus ps = getStatus(ctx);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while the status is SAVING; otherwise a running or pending loader
        // is marked CANCELLED, as is a running or pending expander.
        if (this.status != PlaylistStatus.SAVING && loader != null
            && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before any checks so isLoading reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filenameArg = intent
                    .getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000
                // ms.
                final long maxAgeMilliSecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A null or empty filename ends the request as ERROR_LOADING without touching the
                // file system.
                if (filenameArg == null || "".equals(filenameArg))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameArg, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filenameArg,
                        maxAgeMilliSecs);
                    // Cancellation wins over a returned playlist: the request ends as
                    // CANCELLED_LOADING, no loaded broadcast goes out, and currentPlaylist keeps
                    // its old value.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameArg, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filenameArg);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, this.status.name());
                        i.putExtra(EXTRA_FILENAME, filenameArg);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist workingPlaylist = Audio440817_PlaylistManager.getCurrentPlaylist();
                if (workingPlaylist != null)
                {
                    // Captured so the later error broadcasts carry the id of the playlist being
                    // expanded.
                    final String oldPlaylistId = workingPlaylist.id;
                    final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameArg = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename does not stop autoSave; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean autoSave = "".equals(filenameArg) ? false
                        : intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    // A cancel that already arrived stops the expand before any resources are
                    // read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workingPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (workingPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The builder reuses the working playlist's id and name, and the
                                // lines below copy its description, image URL, author and link, so
                                // the expanded playlist keeps that identity.
                                expander = new Playlist.PlaylistBuilder(
                                    workingPlaylist.id,
                                    workingPlaylist.name);
                                if (expander != null)
                                {
                                    String files[] = resources
                                        .getStringArray(filesResId);
                                    String titles[] = resources
                                        .getStringArray(titlesResId);
                                    String descriptions[] = resources
                                        .getStringArray(descriptionsResId);
                                    String trackTypes[] = resources
                                        .getStringArray(trackTypesResId);
                                    expander.description = workingPlaylist.description;
                                    expander.imageUrl = workingPlaylist.imageUrl;
                                    expander.author = workingPlaylist.author;
                                    expander.link = workingPlaylist.link;
                                    // The four resource arrays are passed in the order files,
                                    // titles, descriptions, track types.
                                    playlist = expander.addTracks(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                                }

                            }
                        }
                    }
                    // Checked after build, so a cancel that lands during the build overrides its
                    // result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    if (playlist != null)
                    {
                        PlaylistStatus statusToSave = PlaylistStatus.EXPANDED;
                        // EXPANDED is stored before currentPlaylist is replaced and the expanded
                        // broadcast goes out.
                        setStatus(statusToSave);
                        AudioService.onPlaylistExpanded(workingPlaylist);
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Runs after the expanded broadcast; savePlaylist moves the status on to
                        // SAVED or ERROR_SAVING.
                        if (autoSave == true)
                        {
                            savePlaylist(playlist, filenameArg);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else
                {
                    // With no current playlist there is neither a filename nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filenameArg = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static currentPlaylist holds; null ends as ERROR_SAVING.
                savePlaylist(Audio440817_PlaylistManager.getCurrentPlaylist(), filenameArg);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent joins the queue, so a cancel
        // takes effect without waiting behind the request being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which again cancels any running or pending loader or
            // expander.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
