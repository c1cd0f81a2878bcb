/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so static helpers such as readStatus and
 * isExpanding can query progress from other components without holding the service. A successful
 * load or expand replaces the static current playlist, and later expand and save requests work on
 * it, so they need a load or setCurrentPlaylist first. Cancel requests are caught in
 * onStartCommand on the main thread, which marks the active loader and builder cancelled; the
 * worker thread checks them after each stage.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio440809_PlaylistManager extends IntentService {

	/**
	 * Also prefixes the broadcast actions, and getActionPrefix exposes it so receivers can match
	 * them; extras use EXTRA_PREFIX, which lacks the Audio440809 segment.
	 */
	private static final String ACTION_PREFIX =
			"com.Mivorio.suara.mobilelegend.Audio440809.PlaylistManager.";

	private static final String EXTRA_PREFIX =
			"com.Mivorio.suara.mobilelegend.PlaylistManager.";

	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Drops the trailing dot, so the preferences file is named after the action prefix without its
	 * final separator.
	 */
	private static final String PREFS_NAME =
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	private static final String STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance of this service and by the static accessors, and
	 * it outlives each instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile	Playlist.PlaylistLoader		loader;
	private volatile	Playlist.PlaylistBuilder	expander;
	private volatile	boolean						cancelled;
	private				LocalBroadcastManager		broadcastManager;
	private volatile	PlaylistStatus				status	= PlaylistStatus.UNKNOWN;

	public Audio440809_PlaylistManager() {

		super("Audio440809_PlaylistManager");

	} // Audio440809_PlaylistManager

	/**
	 * A max age of 0 turns the age check off, because loadPlaylist only tests age when it is above
	 * 0; the 24-hour default in onHandleIntent applies only when the extra is absent.
	 */
	static final Intent createLoadIntent(Context context, String filename) {

		Intent intent;

		intent = new Intent(ACTION_LOAD, null, context, Audio440809_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0x0l);

		return intent;

	} // createLoadIntent

	/**
	 * Returns null on cancel, open failure, staleness, missing file or read error, and sets a
	 * matching status in every case except cancel. Only a fresh read gives a non-null result and
	 * sets FRESH.
	 */
	private final Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {

		Playlist result;

		result = null;

		final Playlist.PlaylistLoader thisLoader = new Playlist.PlaylistLoader();

		// Publishing the loader before load starts lets onStartCommand or onDestroy mark it
		// cancelled while it is still loading.
		loader = thisLoader;

		if (loader != null) {
			try {
				final long loadStartTimeMillis;
				boolean loadPlaylist;

				loadStartTimeMillis = System.currentTimeMillis();
				loadPlaylist = true;

				loader.load(this, filename);

				// If the open was cancelled or failed, nothing is read and null is returned; a
				// failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					loadPlaylist = false;
					if (!loader.isCancelled()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				}

				if (loadPlaylist) {

					/*
					 * First, check whether the playlist is too old and if so, don't use it.
					 */
					if (maxAgeMilliSecs > 0) {
						final long playlistAge;

						// With maxAgeMilliSecs 86,400,000 and a timestamp 90,000,000 ms before the
						// start, the age exceeds the limit and the result is STALE. A timestamp
						// later than the start gives a negative age, which is also treated as
						// STALE.
						playlistAge = loadStartTimeMillis - loader.timestamp;

						if (playlistAge < 0
								|| playlistAge > maxAgeMilliSecs) {
							updateStatus(PlaylistStatus.STALE);
							loadPlaylist = false;
						}
					}

					if (loadPlaylist) {

						// An IOException thrown while reading is caught below and gives
						// ERROR_LOADING, even though the loader opened without error.
						result = loader.readPlaylist(this);

						updateStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);

					}

				}

			} catch (final FileNotFoundException e) {
				// Must stay before the IOException catch, since FileNotFoundException is its
				// subclass; reversed, a missing file could not be reported as NOT_FOUND.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;

	} // loadPlaylist

	/**
	 * Gives UNKNOWN when nothing is stored yet. A stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	final static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus result;
		SharedPreferences prefs;

		result = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;

	} // readStatus

	public final static String getActionPrefix() {

		return ACTION_PREFIX;

	} // getActionPrefix

	final static void setCurrentPlaylist(final Playlist newPlaylist) {

		currentPlaylist = newPlaylist;

	} // setCurrentPlaylist

	/**
	 * A null playlist or a null or empty filename skips the save, so saveError stays true and
	 * ERROR_SAVING is broadcast. The playlist is wrapped in a new loader that replaces the field;
	 * onDestroy leaves it alone while status is SAVING.
	 */
	private final void savePlaylist(final Playlist playlist, final String filename) {

		boolean saveError;

		saveError = true;

		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {

			updateStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);

					saveError = false;
					updateStatus(PlaylistStatus.SAVED);

					Intent intent;

					intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);

				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (saveError) {
			updateStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}

	} // savePlaylist

	/**
	 * Callers must call this before broadcastError, because the error broadcast reports whatever
	 * status holds at that moment.
	 */
	private final void updateStatus(final PlaylistStatus newStatus) {

		status = newStatus;

		SharedPreferences prefs;

		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor edit;

			edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus on another thread sees the new
				// value once this returns.
				edit.commit();
			}
		}

	} // updateStatus

	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both extras
	 * as optional.
	 */
	private final void broadcastError(final String filename, final String playlistId) {

		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);

	} // broadcastError

	static final Playlist getCurrentPlaylist() {

		return currentPlaylist;

	} // getCurrentPlaylist

	static final boolean isExpanding(final ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;

	} // isExpanding

	/**
	 * Reads the persisted status, so it reflects the last value written and not whether a worker
	 * is running right now.
	 */
	static final boolean isLoadingOrExpanding(final ContextWrapper context) {

		final PlaylistStatus statusNow;

		statusNow = readStatus(context);

		return statusNow == PlaylistStatus.LOADING || statusNow == PlaylistStatus.EXPANDING;

	} // isLoadingOrExpanding

	static final boolean isSavingOrExpanding(final ContextWrapper context) {

		final PlaylistStatus statusNow;

		statusNow = readStatus(context);

		return statusNow == PlaylistStatus.SAVING || statusNow == PlaylistStatus.EXPANDING;

	} // isSavingOrExpanding

	@Override
	public void onCreate() {

		super.onCreate();

		// Set before any intent is handled; every broadcast in this class relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	} // onCreate

	@Override
	public void onDestroy() {

		/*
		 * Don't stop the loader while the playlist is being saved.
		 */
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();

	} // onDestroy

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action;

			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				final long	maxPlaylistAge;
				final String	filename;

				// LOADING is written first, and each outcome below overwrites it.
				updateStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist;

					loadedPlaylist = loadPlaylist(filename, maxPlaylistAge);

					// loadPlaylist returns null on cancel without setting a status, so the
					// cancellation is recorded here. A builder cancelled earlier in this instance
					// also counts.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent;

								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist see the new one.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent;

							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				updateStatus(PlaylistStatus.EXPANDING);

				final Playlist existingPlaylist;

				// Taken as a snapshot, so a load that replaces currentPlaylist later does not
				// change what this expand works on.
				existingPlaylist = currentPlaylist;

				if (existingPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String existingPlaylistId;

					existingPlaylistId = existingPlaylist.id;

					final String				filename;
					final boolean				saveAfterExpanding;
					final int					filesArrayId;
					final int					titlesArrayId;
					final int					descriptionsArrayId;
					final int					trackTypesArrayId;
					Playlist					loadedPlaylist;

					loadedPlaylist = null;
					filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Returns early, so no builder is created and the checks below do not run.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else {
						final Resources resources;

						if ((existingPlaylist != null) && ((resources = getResources()) != null)) {

							// The builder keeps the existing id and name and copies the other
							// metadata below. Tracks come from four parallel string arrays named
							// by resource ids from the intent.
							final Playlist.PlaylistBuilder thisExpander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);

							expander = thisExpander;

							if (expander != null) {
								final String[] files;
								final String[] titles;
								final String[] descriptions;
								final String[] trackTypes;

								files = resources.getStringArray(filesArrayId);
								titles = resources.getStringArray(titlesArrayId);
								descriptions = resources.getStringArray(descriptionsArrayId);
								trackTypes = resources.getStringArray(trackTypesArrayId);
								expander.author = (existingPlaylist.author);
								expander.imageUrl = (existingPlaylist.imageUrl);
								expander.description = (existingPlaylist.description);
								expander.copyright = (existingPlaylist.copyright);
								loadedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build so that a cancel arriving during addTracks or build wins
					// over the result.
					if ((expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
					} else {
						boolean errorExpanding;

						errorExpanding = true;

						if (loadedPlaylist != null) {
							updateStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(existingPlaylist);

							errorExpanding = false;

							if (loadedPlaylist != null) {
								Intent broadcastIntent;

								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the expanded broadcast, and it overwrites
							// EXPANDED with SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(loadedPlaylist, filename);
							}
						}
						if (errorExpanding) {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, existingPlaylistId);
						}
					}

				}

			} else if (ACTION_SAVE.equals(action)) {
				final String	filename;

				// SAVING is set here and again inside savePlaylist, and any error path there
				// replaces it.
				updateStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}

	} // onHandleIntent

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// This runs on the main thread when the request arrives, so a cancel takes effect during
		// the current work instead of waiting in the queue behind it. The intent is still passed
		// to super and queued, and onHandleIntent ignores it.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {

			// Stays set for the rest of this service instance, so load and expand requests already
			// queued to it report cancellation.
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);

	} // onStartCommand

} // Audio440809_PlaylistManager
