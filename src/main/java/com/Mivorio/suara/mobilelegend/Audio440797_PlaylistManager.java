/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * outcome as a local broadcast. Cancel requests are caught on the main thread in onStartCommand,
 * so they can flag the loader or builder that the worker is using. Load and expand store their
 * result in a static current playlist, which later expand and save requests read. Every status
 * change is written to a field and to shared preferences, so the static query helpers can read the
 * state from any context.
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

public class Audio440797_PlaylistManager extends IntentService {
	/**
	 * Set only on the main thread by a cancel request and read by the worker, so it is volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last written to preferences under "STATUS" and is read when building
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so onStartCommand and onDestroy can reach, from another thread, whatever
	 * loader or builder the worker is using; saving also replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager; 
	
	/**
	 * Static, so it outlives a single service instance: load and expand set it, while expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	
	private static final String APP_PREFS_ID = "com.Mivorio.suara.mobilelegend.Audio440797.PlaylistManager";
	private static final String APP_ACTION_PREFIX = "com.Mivorio.suara.mobilelegend.Audio440797.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.Mivorio.suara.mobilelegend.PlaylistManager.";

	private static final String ACTION_LOAD = APP_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = APP_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = APP_ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = APP_ACTION_PREFIX + "action.EXPAND";
	
	private static final String PLAYLIST_SAVED = APP_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED = APP_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = APP_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = APP_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = APP_ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Value is in milliseconds; a value of zero or less disables the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	public Audio440797_PlaylistManager() {
		super("Audio440797_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING), and NOT_LOADED broadcasts that status so receivers can tell
					// a stale file from a missing one.
					Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancel can arrive during the load, so the service flag and both in-flight
					// objects are checked before any result is reported.
					if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled())
							&& ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist == null) {									
							Intent retIntent = new Intent();
							retIntent.setAction(PLAYLIST_NOT_LOADED);
							retIntent.addCategory(Intent.CATEGORY_DEFAULT);
							retIntent.putExtra(EXTRA_STATUS, status.name());
							retIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(retIntent);
						} else {
							if (playlist != null) {
								Intent retIntent = new Intent();
								retIntent.setAction(PLAYLIST_LOADED);
								retIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								setCurrentPlaylist(playlist);
								retIntent.putExtra(EXTRA_FILENAME, filename);
								retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(retIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = null;
					// Expansion builds on the current playlist, so a load or an earlier expand
					// must have set it first.
					Playlist expandedPlaylist = currentPlaylist;
					String playlistId = null;
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
					String filename;
					boolean saveAfterExpanding = false;
					
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					
					playlistId = expandedPlaylist.id;
					// A missing resource id defaults to 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off. With a null filename and the flag
					// set, saveAfterExpanding is true, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = ("".equals(filename)) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylist.id);
						return;
					} else if (expandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the current id, name, author and image URL,
							// and takes its tracks from four parallel string arrays.
							playlistExpander = new Playlist.PlaylistBuilder(expandedPlaylist
									.id, expandedPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlistExpander.author = expandedPlaylist.author;
								playlistExpander.imageUrl = expandedPlaylist.imageUrl;
								playlist = playlistExpander.addTracks(files, titles, descriptions, 
										trackTypes).build();
							}
						}
					}
					
					// Checked after build because a cancel may arrive while tracks are being
					// added.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylist.id);					
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
				
							if (playlist != null) {
								Intent retIntent = new Intent();
								retIntent.setAction(PLAYLIST_EXPANDED);
								retIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(retIntent);
							}
							
							if (saveAfterExpanding) {
								// Saving moves the status on from EXPANDED to SAVING, then to
								// SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or filename gives
				// ERROR_SAVING and an error broadcast.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		} 
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough. A stale, missing, failed or
	 * cancelled load returns null, and the status set here tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long loadingTime = System.currentTimeMillis();				
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: saved at 1000 and loaded at 5000 gives an age of 4000, which the
					// one-day default accepts. A timestamp later than the load time gives a
					// negative age, which is rejected unless maxAge is zero or less.
					long trackAge = loadingTime - playlistLoader.timestamp;
					// A non-positive max age accepts any saved playlist
					if ((maxAge <= 0) || ((trackAge >= 0) && (trackAge <= maxAge))) {
						playlist = playlistLoader.readPlaylist(this);					
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playList, String filename) {
		if ((playList == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader with one that wraps the playlist. While status is SAVING,
			// onDestroy does not flag this loader.
			playlistLoader = new Playlist.PlaylistLoader(playList);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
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
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(APP_PREFS_ID, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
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
	}
	
	/**
	 * Reads the persisted status, falling back to UNKNOWN when no status has been stored. valueOf
	 * throws IllegalArgumentException if the stored string does not name a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(APP_PREFS_ID, MODE_PRIVATE);
		String s;
		if ((prefs != null) && prefs.contains("STATUS")) {
			s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onDestroy() {
		// Outside a save, a loader that is running or pending is marked cancelled before the
		// service goes away.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio440797_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * These helpers read only the persisted status, so they work without a running service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Lets receivers build intent filters for the broadcast actions, which all begin with this
	 * prefix.
	 */
	public static String getActionPrefix() {
		return APP_ACTION_PREFIX;
	}
}
