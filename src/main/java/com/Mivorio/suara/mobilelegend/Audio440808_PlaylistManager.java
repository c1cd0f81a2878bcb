/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by Intent action in onHandleIntent. Each step records a PlaylistStatus both in
 * a volatile field and in a private preferences file, so readStatus and the isLoading, isExpanding
 * and isSaving helpers can check progress from any ContextWrapper. Results go out as local
 * broadcasts carrying the file name, playlist id or status name. A loaded or expanded playlist
 * becomes the static current playlist, which a later expand or save reads, so an expand only works
 * after a successful load. Cancel requests skip the queue through onStartCommand.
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

public class Audio440808_PlaylistManager extends IntentService
{
	// Strings used to create an Intent filter for the broadcasts we send
	private final static String PREFIX_INTENT_ACTION = "com.Mivorio.suara.mobilelegend.Audio440808.";  
	private final static String INTENT_ACTION_PREFIX = PREFIX_INTENT_ACTION + "PlaylistManager.";
	/**
	 * The load, expand, save and cancel actions and every broadcast action all start with
	 * INTENT_ACTION_PREFIX, so one prefix covers all of them.
	 */
	private final static String BROADCAST_INTENT_ACTION_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
	
	// Name of the preferences file and key that hold the last status
	private final static String PREFS_NAME = PREFIX_INTENT_ACTION + "PlaylistManager";
	/**
	 * readStatus and setStatus both use this key, and its value is a PlaylistStatus enum name.
	 */
	private final static String PREFS_KEY_STATUS = "STATUS";
	
	// Strings used to create an Intent filter for the load and expand operations
	private final static String    INTENT_ACTION_LOAD      = INTENT_ACTION_PREFIX + "action.LOAD";
	private final static String    INTENT_ACTION_EXPAND    = INTENT_ACTION_PREFIX + "action.EXPAND";
	private final static String    INTENT_ACTION_SAVE      = INTENT_ACTION_PREFIX + "action.SAVE";
	private final static String    INTENT_ACTION_CANCEL    = INTENT_ACTION_PREFIX + "action.CANCEL";
	
	// Extra tags
	private final static String KEY_PREFIX = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.";
	/**
	 * These keys are read from request intents and written into the broadcasts sent back. For
	 * example, KEY_FILENAME is read by load, expand and save and echoed in the loaded, not-loaded,
	 * saved and error broadcasts.
	 */
	private final static String KEY_FILENAME = KEY_PREFIX + "FILENAME";
	private final static String KEY_FILES_RES_ID = KEY_PREFIX + "FILES_RES_ID";
	private final static String KEY_TITLES_RES_ID = KEY_PREFIX + "TITLES_RES_ID";
	private final static String KEY_DESCRIPTIONS_RES_ID = KEY_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String KEY_TRACK_TYPES_RES_ID = KEY_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String KEY_MAX_AGE_MILLISECS = KEY_PREFIX + "MAX_AGE_MILLISECS";
	private final static String KEY_SAVE_AFTER_EXPANDING = KEY_PREFIX + "SAVE_AFTER_EXPANDING";
	private final static String KEY_STATUS = KEY_PREFIX + "STATUS";
	private final static String KEY_PLAYLIST_ID = KEY_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Actions of the outgoing local broadcasts; each one is sent with CATEGORY_DEFAULT.
	 */
	private final static String    BROADCAST_INTENT_PLAYLIST_LOADED       = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_LOADED";
	private final static String    BROADCAST_INTENT_PLAYLIST_NOT_LOADED   = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String    BROADCAST_INTENT_PLAYLIST_EXPANDED     = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_EXPANDED"; 
	private final static String    BROADCAST_INTENT_PLAYLIST_SAVED        = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_SAVED"; 
	private final static String    BROADCAST_INTENT_ERROR                 = BROADCAST_INTENT_ACTION_PREFIX + "ERROR"; 
	

	// The loader that loads the playlist
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Written by onStartCommand on the main thread when a cancel arrives, and read by the worker
	 * thread in onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Builder of the most recent expand, kept in a field so that onStartCommand and onDestroy can
	 * cancel it from another thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Holds the last value passed to setStatus; the not-loaded and error broadcasts read it to
	 * report why a step ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives this service instance, which stops once its queue drains; expand and
	 * save read it as their input.
	 */
	private static Playlist currentPlaylist;
	
    // For broadcasting intents to Activities that include any playlist-related events
    private LocalBroadcastManager broadcaster;

	public Audio440808_PlaylistManager()
	{
		// IntentService takes the worker thread's name through its constructor.
		super("Audio440808_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a max age of 0, which makes loadPlaylist accept the file whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent (Context ctx, String playlistUrl)
	{
        Intent i = new Intent(INTENT_ACTION_LOAD, null, ctx, Audio440808_PlaylistManager.class);
        i.putExtra(KEY_FILENAME, playlistUrl);
        i.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
        return i;
	}

	/**
	 * Returns null if the loader is cancelled or failed, if the file is stale, missing or
	 * unreadable. A cancelled loader leaves the status at LOADING, as set by the caller; a failed one
	 * sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String playlistFileName, long maxPlaylistAgeMillis)
	{
		// Stored in the field so that a cancel from onStartCommand or onDestroy can mark this
		// loader while load runs.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null)
		{
			try
			{
				// The time is taken before load, so the time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(Audio440808_PlaylistManager.this, playlistFileName);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Example: with a limit of 1000 ms, a file stamped 1500 ms before now is
					// STALE. A negative age, meaning a timestamp after now, is also STALE unless
					// the limit is 0 or less.
					long playlistAge = now - loader.timestamp;
	
					// Don't load a playlist that is older than the maximum age
					if (maxPlaylistAgeMillis <= 0L || (playlistAge >= 0L && playlistAge <= maxPlaylistAgeMillis))
					{
						playlist = loader.readPlaylist(Audio440808_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass. It gives a missing file the NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key was never written. Enum valueOf throws IllegalArgumentException
	 * if the stored text is not a current PlaylistStatus name.
	 */
	static PlaylistStatus readStatus (ContextWrapper pwc)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = pwc.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREFS_KEY_STATUS))
		{
			String statusName = sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(statusName);
		}

		return readStatus;
	}

	static boolean isLoading (ContextWrapper pwc)
	{
		PlaylistStatus status = readStatus(pwc);

		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding (ContextWrapper pwc)
	{
		PlaylistStatus status = readStatus(pwc);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving (ContextWrapper pwc)
	{
		PlaylistStatus status = readStatus(pwc);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the same text as INTENT_ACTION_PREFIX, written as a literal, so it only matches
	 * while the prefix constants keep their current values.
	 */
	public static String getActionPrefix()
	{
		return "com.Mivorio.suara.mobilelegend.Audio440808.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{ 
		return currentPlaylist;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();

		// We broadcast our intent to alert subscribers that the playlist has been loaded. 
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy ()
	{
		// While a save is running, the loader field holds the saving loader and is left alone.
		// Otherwise a pending or running load is marked CANCELLED, and a pending or running
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		// Each request runs here on the worker thread in arrival order. A cancel is acted on
		// earlier, in onStartCommand.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (INTENT_ACTION_LOAD.equals(action))
			{
				// LOADING is set before the file name is checked, so an empty or missing name goes
				// LOADING, then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String playlistFileName = intent.getStringExtra(KEY_FILENAME);
				// The default only applies when the extra is absent; createLoadIntent always puts
				// 0.
				long maxPlaylistAgeMillis = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 86400000L);

				if (playlistFileName != null && !"".equals(playlistFileName))
				{
					Playlist playlist = loadPlaylist(playlistFileName, maxPlaylistAgeMillis);
				
					// If loading was cancelled, we are not going to take it any further.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// This is checked after loadPlaylist returns, so a cancel overrides even a
						// FRESH result and the loaded playlist is dropped.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
					else
					{
						// If we successfully loaded the playlist
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent theIntent = new Intent();
								theIntent.setAction(BROADCAST_INTENT_PLAYLIST_LOADED);
								theIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
								// The playlist is stored before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								Audio440808_PlaylistManager.this.setCurrentPlaylist(playlist);
								theIntent.putExtra(KEY_FILENAME, playlistFileName);
								theIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
								
								broadcaster.sendBroadcast(theIntent);
							}
						}
						// If it failed to load
						else
						{
							Intent theIntent = new Intent();
							theIntent.setAction(BROADCAST_INTENT_PLAYLIST_NOT_LOADED);
							theIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why nothing loaded: STALE,
							// NOT_FOUND or ERROR_LOADING.
							theIntent.putExtra(KEY_STATUS, status.name());
							theIntent.putExtra(KEY_FILENAME, playlistFileName);
							broadcaster.sendBroadcast(theIntent);
						}
					}
				}
				else
				{
					// Reached when the file name is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			}
			else if (INTENT_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = getCurrentPlaylist();
				Playlist newPlaylist = null;

				if (oldPlaylist != null)
				{
					String oldPlaylistId = oldPlaylist.id;
					// A missing extra gives id 0, for which Resources.getStringArray throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
					String playlistFileName = intent.getStringExtra(KEY_FILENAME);
					// Saving needs both the flag and a name that is not empty. A null name passes
					// this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					boolean save = (!"".equals(playlistFileName) && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false));

					// If they have canceled expanding, move on
					if (cancelled)
					{
						// Returns at once, so no expander is built and the current playlist stays
						// as it is.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					// Otherwise expand the playlist from the resource arrays
					else if (oldPlaylist != null)
					{
						// We need the Resources object to read the playlist arrays.
						Resources res = getResources();
						if (res != null)
						{
							// Note that this will never be null
					    	expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
					    	if (expander != null)
					    	{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Only these fields are copied from the old playlist. Its tracks
								// are not passed to the builder; the tracks come from the four
								// resource arrays.
								expander.author = oldPlaylist.author;
								expander.copyright = oldPlaylist.copyright;
								expander.description = oldPlaylist.description;
								expander.link = oldPlaylist.link;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					    	}
						}
					}
					
					// If they canceled the expansion while we were doing it, report an error and do nothing
					if (expander != null && expander.isCancelled())
					{
						// A cancel that reaches the builder while addTracks or build runs ends up
						// here, and the current playlist is not replaced.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					// If we successfully expanded the playlist
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the old playlist, not the new one, and is called
						// before the current playlist is replaced.
						AudioService.onPlaylistExpanded(oldPlaylist);

						// Make the newly expanded playlist the current playlist
						if (newPlaylist != null)
						{
							Intent m = new Intent();
							m.setAction(BROADCAST_INTENT_PLAYLIST_EXPANDED);
							m.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is stored before the broadcast, so receivers see the
							// expanded playlist as current.
							Audio440808_PlaylistManager.this.setCurrentPlaylist(newPlaylist);
							m.putExtra(KEY_PLAYLIST_ID, newPlaylist.id);

							broadcaster.sendBroadcast(m);
						}

						// Save the new playlist if that was requested
						if (save)
							savePlaylist(newPlaylist, playlistFileName);
					}
					// If we failed to create a new expanded playlist for some reason
					else
					{
						// Reached when getResources or build gave null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else
				{
					// No playlist has been loaded or set yet, so there is nothing to expand and
					// neither a file name nor an id goes in the error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (INTENT_ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again. It reports ERROR_SAVING when there is no current
				// playlist or the file name is null or empty.
				setStatus(PlaylistStatus.SAVING);

				Playlist curPlaylist = Audio440808_PlaylistManager.this.getCurrentPlaylist();
				String playlistFileName = intent.getStringExtra(KEY_FILENAME);
				savePlaylist(curPlaylist, playlistFileName);
			}
			else if (INTENT_ACTION_CANCEL.equals(action))
			{
				// Here, we don't do anything.  We catch the cancel intent in onStartCommand so that it is processed 
				// immediately instead of being enqueued.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy. The intent still goes to super and is queued, and onHandleIntent later
		// ignores it.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (INTENT_ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
				if (expander != null)
					expander.cancel();
				
				// stopSelf ends the service, which leads to onDestroy.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The save reuses the loader field, so during a save the field holds the saving loader and not
	 * the last load's.
	 */
	private void savePlaylist (Playlist playlist, String playlistFileName)
	{
		boolean saveFailed = true;

		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(Audio440808_PlaylistManager.this, playlistFileName);
					// SAVED is set only when save returns normally.
					setStatus(PlaylistStatus.SAVED);
					saveFailed = false;
				
					Intent m = new Intent();
					m.setAction(BROADCAST_INTENT_PLAYLIST_SAVED);
					m.addCategory(Intent.CATEGORY_DEFAULT);
					m.putExtra(KEY_FILENAME, playlistFileName);
					broadcaster.sendBroadcast(m);
				}
				catch (IOException e)
				{
					// The IOException leaves saveFailed true, so the block below reports
					// ERROR_SAVING.
					e.printStackTrace();
				}
			}
		}

		if (saveFailed)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}

	private void setStatus (PlaylistStatus value)
	{
		// The field is updated first so that broadcasts sent right after read the same status.
		// commit writes synchronously, so readStatus from another component sees the new value.
		status = value;

		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(PREFS_KEY_STATUS, value.name());
				spe.commit();
			}
		}
	}

	private void broadcastError (String playlistFileName, String playlistId)
	{
		Intent m = new Intent();
		m.setAction(BROADCAST_INTENT_ERROR);
		m.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included. The file name and playlist id are added only when
		// they are not null, so receivers must handle either one being absent.
		m.putExtra(KEY_STATUS, status.name());
			
		if (playlistFileName != null)
		{
			m.putExtra(KEY_FILENAME, playlistFileName);
		}

		if (playlistId != null)
		{
			m.putExtra(KEY_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(m);
	}
}
