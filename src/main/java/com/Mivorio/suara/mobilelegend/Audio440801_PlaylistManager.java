/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast to receivers in the same process. Each job
 * moves a status value through states such as LOADING, FRESH or ERROR_SAVING, and setStatus writes
 * it to shared preferences so the static isLoading, isSaving and isExpanding checks can read it
 * without a service instance. Expand and save work from the static lastPlaylist, so it must first
 * be set, by a successful load or by setLastPlaylist. Cancel intents are caught in onStartCommand
 * on the main thread and set volatile flags that the running job checks.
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

public class Audio440801_PlaylistManager extends IntentService {
	public static final String KEY_PREFIX = "com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.";
	public static final String ACTION_PREFIX = "com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.action.";
	public static final String BROADCAST_PREFIX = "com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.broadcast.";
	public static final String PREFERENCES_NAME = "com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager";
	/**
	 * Preference key holding the PlaylistStatus name, stored inside the PREFERENCES_NAME file
	 * without KEY_PREFIX.
	 */
	private static final String KEY_STATUS = "STATUS";

	public static final String EXTRA_STATUS = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL_EXPANDING = ACTION_PREFIX + "CANCEL";

	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives each service instance and is shared by every intent handled in the
	 * process.
	 */
	private static Playlist lastPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent in onStartCommand; load and expand jobs check it before or after
	 * their main work.
	 */
	private volatile boolean cancelled;

	public Audio440801_PlaylistManager() {
		super("Audio440801_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
	 * maxAgeMillis > 0, unlike the 24-hour default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio440801_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only on the FRESH outcome; stale, missing, failed or cancelled loads
	 * return null and leave the reason in status for onHandleIntent to forward.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before loading, so the time spent in load does not count toward the
				// playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					long timeLoaded = loader.timestamp;
					long age = currentTime - timeLoaded;

					// Example: max age 86,400,000 ms and a timestamp 90,000,000 ms ago give age
					// 90,000,000, above the limit, so the status is STALE and nothing is read. A
					// timestamp later than now gives a negative age, also treated as stale.
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Yields UNKNOWN when no status has been stored yet; otherwise the enum whose name setStatus
	 * saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusName = prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getPrefix() {
		return KEY_PREFIX;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
	 * broadcast; otherwise replaces the loader field with one wrapping the playlist, so onDestroy
	 * sees the saving loader, and broadcasts PLAYLIST_SAVED with the filename on success.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Uses commit, a synchronous write, so the stored status is on disk before the call returns
	 * and the static readers see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so it must follow the setStatus call that records the
	 * failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio440801_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Also true while EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio440801_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio440801_PlaylistManager.readStatus(context);
		// Also true while EXPANDING, as an expand can end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; a pending or running load is marked cancelled, as
		// is a pending or running expander.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			long maxAgeMillis;

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default of 24 * 60 * 60 * 1000 = 86,400,000 ms when the intent carries no max
				// age.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60L * 60L * 1000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// A cancel intent arriving during the load may have set the flag or marked the
					// loader or expander, so all three are checked.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// Non-null only when loadPlaylist reached FRESH.
					if (playlist != null) // fresh, loaded ok
					{
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getLastPlaylist get this
							// playlist.
							setLastPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND, ERROR_LOADING or whatever status the load left
						// behind.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				Playlist playlist = null;
				// Expansion builds on the last loaded or expanded playlist; with none, it fails
				// with ERROR_EXPANDING and no ids.
				Playlist incompletePlaylist = getLastPlaylist();
				setStatus(PlaylistStatus.EXPANDING);

				if (incompletePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = incompletePlaylist.id;
				Resources res = null;
				String expandedFilename = null;
				boolean saveExpandedPlaylist = false;
				// Each resource id defaults to 0 when its extra is missing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int stringsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				expandedFilename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test; with the save flag set, savePlaylist then
				// rejects it with ERROR_SAVING.
				if (!"".equals(expandedFilename)) {
					saveExpandedPlaylist = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, incompletePlaylist.id);
					return;
				} else if ((res = getResources()) != null) {
					// The builder keeps the old playlist's id and name, so the broadcast id equals
					// incompletePlaylist.id.
					expander = new Playlist.PlaylistBuilder(
							incompletePlaylist.id,
							incompletePlaylist.name);

					if (expander != null) {
						// Four string arrays, one per resource id, are passed together to
						// addTracks.
						String[] resFilenames = res.getStringArray(filesResId);
						String[] resTitles = res.getStringArray(titlesResId);
						String[] resStrings = res.getStringArray(stringsResId);
						String[] resTrackTypes = res
								.getStringArray(trackTypesResId);
						// Copied so the expanded playlist keeps the shuffle and repeat settings
						// of the one it replaces.
						expander.shuffleMode = incompletePlaylist.shuffleMode;
						expander.repeatMode = incompletePlaylist.repeatMode;
						playlist = expander.addTracks(resFilenames, resTitles,
								resStrings, resTrackTypes).build();
					}
				}

				// Checked after build because a cancel from onStartCommand can mark the builder
				// while it runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Passed the playlist being replaced, not the newly built one.
					AudioService.onPlaylistExpanded(incompletePlaylist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist is replaced before the broadcast and before the optional
						// save, so later SAVE intents write the expanded playlist.
						setLastPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveExpandedPlaylist) {
						savePlaylist(playlist, expandedFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves lastPlaylist; if none is set, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLastPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_EXPANDING.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			// Handled here rather than in onHandleIntent so that a running job can be stopped.
			if (ACTION_CANCEL_EXPANDING.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent may be busy on the
				// worker thread; the volatile fields make these changes visible to the running
				// job.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which checks the loader and expander
				// again.
				stopSelf();
			}
		}

		// The cancel intent is still queued for onHandleIntent, where it has no effect.
		return super.onStartCommand(intent, flags, startId);
	}
}
