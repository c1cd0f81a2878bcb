/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome through local broadcasts. Every step writes its PlaylistStatus both to
 * a field and to SharedPreferences, so the static helpers at the bottom can report progress from
 * any context without a service instance. The static currentPlaylist links the requests: a
 * successful LOAD sets it, EXPAND rebuilds it from string-array resources and may save it, and
 * SAVE writes whatever it holds. A CANCEL intent is handled on the main thread in onStartCommand,
 * so it can reach the loader or builder of a request that is already running.
 */
package com.Mivorio.suara.mobilelegend;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio440793_PlaylistManager extends IntentService
{
    /**
     * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast copy this value,
     * so callers set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Loader and builder of the most recent operation, kept in fields so the main thread can
     * cancel them while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder builder = null;
    /**
     * Set only by a CANCEL intent; nothing in this class sets it back to false, so it stays true
     * for the rest of this instance's requests.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate, which the framework runs before any command, so every broadcast below
     * relies on it being non-null.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

	public Audio440793_PlaylistManager ( )
	{
		// The name passed to IntentService names its worker thread.
		super("Audio440793_PlaylistManager");
	}

    public static String actionPrefix()
    {
        // Shared by the action strings below; for example the load action becomes this prefix
        // followed by "action.LOAD".
        return "com.Mivorio.suara.mobilelegend" + ".Audio440793.PlaylistManager.";
    }
    private static final String INTENT_ACTION_LOAD = actionPrefix() + "action.LOAD";
    private static final String INTENT_ACTION_SAVE = actionPrefix() + "action.SAVE";
    private static final String INTENT_ACTION_CANCEL = actionPrefix() + "action.CANCEL";
    private static final String INTENT_ACTION_EXPAND = actionPrefix() + "action.EXPAND";

    /**
     * Broadcast actions that receivers register for; every one is sent with CATEGORY_DEFAULT.
     */
    private static final String INTENT_ACTION_PLAYLIST_LOADED = actionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String INTENT_ACTION_PLAYLIST_EXPANDED = actionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_ACTION_PLAYLIST_SAVED = actionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String INTENT_ACTION_ERROR = actionPrefix() + "broadcast.ERROR";

    /**
     * Extras use a shorter prefix than the actions, without the Audio440793 segment.
     */
    private static final String INTENT_EXTRA_FILES_RES_ID = "com.Mivorio.suara.mobilelegend"
            + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = "com.Mivorio.suara.mobilelegend"
            + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.Mivorio.suara.mobilelegend"
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.Mivorio.suara.mobilelegend"
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.Mivorio.suara.mobilelegend"
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.Mivorio.suara.mobilelegend"
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String INTENT_EXTRA_PLAYLIST_ID = "com.Mivorio.suara.mobilelegend"
            + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String INTENT_EXTRA_FILENAME = "com.Mivorio.suara.mobilelegend"
            + ".PlaylistManager.extra.FILENAME";
    private static final String INTENT_EXTRA_STATUS = "com.Mivorio.suara.mobilelegend"
            + ".PlaylistManager.extra.STATUS";

    /**
     * Name of the preferences file; the status itself is stored under the key STATUS.
     */
    private static final String PREF_KEY_STATUS = "com.Mivorio.suara.mobilelegend" + ".Audio440793.PlaylistManager";
    private static final String PREF_KEY_PLAYLIST_STATUS = "STATUS";

    /**
     * A maximum age of 0 makes loadPlaylist accept the saved file however old it is, because it
     * treats any value at or below zero as no limit.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio440793_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus loadStatus(ContextWrapper cw)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences s = cw.getSharedPreferences(PREF_KEY_STATUS, MODE_PRIVATE);
        if (s != null)
        {
            if (s.contains(PREF_KEY_PLAYLIST_STATUS))
            {
                result = PlaylistStatus.valueOf(
                        s.getString(PREF_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * commit writes synchronously, so a loadStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences s = getSharedPreferences(PREF_KEY_STATUS, MODE_PRIVATE);
        if (s != null)
        {
            SharedPreferences.Editor edit = s.edit();
            if (edit != null)
            {
                edit.putString(PREF_KEY_PLAYLIST_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status field, plus the filename or playlist id only when they are
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
        return;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        return;
    }

    /**
     * Runs on the main thread while onHandleIntent may still be busy, so cancelling here
     * interrupts the running request; the intent is still queued by super, where onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader is not cancelled while SAVING, so a save in progress is allowed to finish when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
        return;
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String action;
        if (intent != null)
        {
            action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action))
            {
                // Stored before any work so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Without the extra the limit is 24 hours, 86,400,000 ms; createLoadIntent always
                // supplies 0 instead.
                long maxAgeMilliSecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
                        24 * 3600 * 1000);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after loading, so a cancellation from any source outweighs a loaded
                    // playlist; a cancelled builder left from an earlier expansion also counts
                    // here.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction(INTENT_ACTION_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a load succeeds; a stale,
                            // missing or failed file leaves the previous one in place.
                            currentPlaylist = playlist;
                            intent2.putExtra(INTENT_EXTRA_FILENAME, filename);
                            intent2.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                    else
                    {
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent intent2 = new Intent();
                        intent2.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(INTENT_EXTRA_STATUS, status.name());
                        intent2.putExtra(INTENT_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            }
            else if (INTENT_ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist set by an earlier load; without one it fails
                // at once with ERROR_EXPANDING.
                Playlist p = currentPlaylist;
                int fileListId, titleListId, descListId, typeListId;
                boolean saveAfterExpanding;
                // A missing resource extra also reads as 0 below, which is not a valid resource
                // id, so getStringArray would throw Resources.NotFoundException for it.
                fileListId = titleListId = descListId = typeListId = 0;
                saveAfterExpanding = false;
                String filename = null;
                String oldPlaylistId = null;
                if (p != null)
                {
                    Playlist expandedPlaylist = null;
                    oldPlaylistId = p.id;
                    fileListId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    titleListId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    descListId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typeListId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else if (p != null)
                    {
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The new builder keeps the old id and name and copies the metadata,
                            // while the tracks come entirely from the four string arrays.
                            builder = new Playlist.PlaylistBuilder(p.id, p.name);
                            if (builder != null)
                            {
                                String[] files = resources.getStringArray(fileListId);
                                String[] titles = resources.getStringArray(titleListId);
                                String[] descriptions = resources.getStringArray(descListId);
                                String[] trackTypes = resources.getStringArray(typeListId);
                                builder.description = p.description;
                                builder.author = p.author;
                                builder.imageUrl = p.imageUrl;
                                builder.copyright = p.copyright;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled build reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives p, the playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(p);

                        if (expandedPlaylist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that call
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // Saving runs in the same worker call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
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
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, oldPlaylistId);
                }
            }
            else if (INTENT_ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(INTENT_EXTRA_FILENAME));
            }
            else if (INTENT_ACTION_CANCEL.equals(action))
            {

            }
        }
        return;
    }

    /**
     * Succeeds only with a playlist and a non-empty filename; a missing argument or an IOException
     * leads to ERROR_SAVING and an error broadcast, and only success returns early.
     */
    private void savePlaylist(Playlist p, String filename)
    {
        if (p != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it; the SAVING status set just above keeps
            // onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent2 = new Intent();
                    intent2.setAction(INTENT_ACTION_PLAYLIST_SAVED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(INTENT_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent2);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist only when it is fresh. With a limit of 86,400,000 ms and a file stamped
     * 90,000,000 ms ago, the age exceeds the limit, so the status becomes STALE and null is
     * returned; a timestamp in the future gives a negative age and is also stale unless the limit
     * is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist p = null;
        PlaylistStatus status;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load, so the time spent reading the file is not counted in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long ageMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
                    {
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                    else
                    {
                        p = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!loader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                status = PlaylistStatus.NOT_FOUND;
                p = null;
                setStatus(status);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                p = null;
                setStatus(status);
            }
        }
        return p;
    }

    /**
     * Static access to the shared playlist for other classes in the package, with no service
     * instance needed.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p)
    {
        Audio440793_PlaylistManager.currentPlaylist = p;
        return;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any context
     * and in any process state.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = loadStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = loadStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = loadStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }
}
