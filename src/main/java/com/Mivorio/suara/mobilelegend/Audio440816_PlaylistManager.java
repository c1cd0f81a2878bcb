/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and may reject it as stale. An expand rebuilds the shared current
 * playlist with tracks from four string-array resources through Playlist.PlaylistBuilder, and can
 * chain into a save. Progress is kept in a volatile field and in SharedPreferences, so static
 * helpers can query it from any ContextWrapper without a service instance. Cancel requests take
 * effect in onStartCommand on the main thread, which flags the running loader or builder.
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

public class Audio440816_PlaylistManager extends IntentService {

	/**
	 * Actions are matched in onHandleIntent and onStartCommand. Broadcast actions go out only
	 * through the local broadcast manager, and extras carry filenames, status names, playlist ids
	 * and resource ids.
	 */
	private static final String ACTION_PREFIX = "com.Mivorio.suara.mobilelegend.Audio440816.PlaylistManager.";
	private static final String BROADCAST_PREFIX = "com.Mivorio.suara.mobilelegend.Audio440816.PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.";

	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file holding the last status under SHARED_PREF_STATUS, which getStatus reads
	 * back, so a status persists across service instances until the next setStatus call.
	 */
	private static final String SHARED_PREFS_NAME = "com.Mivorio.suara.mobilelegend.Audio440816.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	/**
	 * Static so the loaded or expanded playlist outlives this service instance; expand and save
	 * requests use whatever it holds when they run.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	public Audio440816_PlaylistManager() {
		super("Audio440816_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
	 * this intent is accepted however old its timestamp is.
	 */
	static Intent buildLoadIntent(Context c, String fileName) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, c, Audio440816_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A
	 * cancelled load leaves the status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		PlaylistStatus s;
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started rather than after a slow read.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long timeSinceLastUpdate = now - playlistLoader.timestamp;
					// Example: with max age 1000 and a timestamp 1500 ms before now, 1500 > 1000
					// gives STALE; a timestamp later than now gives a negative age and is also
					// treated as stale.
					if (maxAgeMilliSecs > 0L && (timeSinceLastUpdate < 0 || timeSinceLastUpdate > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						// Only a playlist that passed the age check is read and handed to
						// AudioService, and FRESH is set only if readPlaylist returns without
						// throwing.
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				s = PlaylistStatus.NOT_FOUND;
				setStatus(s);
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				s = PlaylistStatus.ERROR_LOADING;
				setStatus(s);
				result = null;
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing was stored. The value round-trips through name() and valueOf,
	 * so a stored string that is not a PlaylistStatus name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (settings != null && settings.contains(SHARED_PREF_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		boolean save_ok = false;

		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Reassigning playlistLoader lets onDestroy see the save's loader, which it leaves
			// alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			} else {
				try {
					playlistLoader.save(this, fileName);
					save_ok = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (save_ok) {
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, fileName);
			localBroadcastManager.sendBroadcast(i);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so the status is stored before any broadcast that follows and
	 * the static query helpers see it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the status first for receivers
	 * to learn which failure happened.
	 */
	private void broadcastError(String filename, String playlistIdentifier) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistIdentifier != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifier);
		}
		localBroadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any broadcast; IntentService calls onCreate before delivering intents to
		// onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cut short when the service is destroyed; loads and expands still
		// in progress are flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; buildLoadIntent always sets
				// 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// A cancel can come from the service flag, the loader state set by
					// onStartCommand or onDestroy, or a cancelled expander left from an earlier
					// expand. Any of these yields CANCELLED_LOADING, even if a playlist was read.
					if ((cancelled // Cancelled?
							|| (playlistLoader != null && playlistLoader.isCancelled())) // Cancelled?
							|| (playlistExpander != null && playlistExpander.isCancelled())) // Cancelled?
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) // Loaded a new playlist?
							{
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, fileName);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(localIntent);
							}
						} else {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status names the reason: STALE, NOT_FOUND or ERROR_LOADING, or
							// FRESH if readPlaylist itself returned null.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, fileName);
							localBroadcastManager.sendBroadcast(localIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist operatingPlaylist = null;
				// Copied to a local so a later replacement of currentPlaylist does not change
				// which playlist this request expands.
				if ((operatingPlaylist = currentPlaylist) != null) {
					String playlistId = operatingPlaylist.id;
					Playlist result = null;
					boolean saveAfterExpanding = false;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String saveFilename = null;

					// All four ids must be supplied: one left at the default 0 reaches
					// getStringArray, which throws Resources.NotFoundException for an id with no
					// resource.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables save-after-expanding. A null one still lets the
					// flag be read, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, operatingPlaylist.id);
						return;
					} else if (operatingPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistBuilder(operatingPlaylist.id, operatingPlaylist.name);
							if (playlistExpander != null) {
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;

								files = r.getStringArray(filesResId);
								titles = r.getStringArray(titlesResId);
								descriptions = r.getStringArray(descriptionsResId);
								trackTypes = r.getStringArray(trackTypesResId);
								playlistExpander.author = operatingPlaylist.author;
								playlistExpander.description = operatingPlaylist.description;
								playlistExpander.copyright = operatingPlaylist.copyright;
								playlistExpander.imageUrl = operatingPlaylist.imageUrl;
								result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that reached the builder wins over any result, and the shared
					// playlist is left unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(operatingPlaylist);
						}

						if (result != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, for the same reason as on load.
							currentPlaylist = result;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}

						// With saving, the status moves from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING; without saving, it stays EXPANDED.
						if (result != null && saveAfterExpanding) {
							savePlaylist(result, saveFilename);
						} else if (result == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Expanding needs a playlist already loaded or set through setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist there ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each start request, before IntentService queues the intent, so a
	 * cancel reaches work already running on the worker thread instead of waiting behind it. The
	 * cancel intent is still passed to super and queued, and onHandleIntent ignores it there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
