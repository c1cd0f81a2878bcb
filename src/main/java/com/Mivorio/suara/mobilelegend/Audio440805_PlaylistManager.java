/*
 * Background Android service that loads a saved playlist from a file, rebuilds the current
 * playlist with extra tracks from string-array resources, and saves it. It handles one request
 * intent at a time on its worker thread. onHandleIntent dispatches on the action, records each
 * outcome with setStatus, and announces results through local broadcasts carrying the filename,
 * playlist id or status name. The loaded or expanded playlist is kept in a static field shared
 * with the rest of the process through getCurrentPlaylist and setCurrentPlaylist. A CANCEL request
 * is handled in onStartCommand on the main thread, where it flags the loader or builder the worker
 * is running.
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

// Load an existing playlist with
//   startService(Audio440805_PlaylistManager.buildLoadIntent(this, playlistFileName));
// or expand the current playlist from string-array resources with the EXPAND action.

public class Audio440805_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of this service and by other classes in the process; written only
	 * after a successful load or expansion, or through setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist = null;

	/**
	 * Common prefix for the broadcast actions sent here; receivers register for it followed by
	 * names such as broadcast.PLAYLIST_LOADED or broadcast.ERROR.
	 */
	static public String getPrefix() {
        return "com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.";
    }

	/**
	 * Mirrors the last value stored by setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Also reused for saving, which is why onDestroy checks for SAVING before cancelling it; held
	 * in a field so onStartCommand and onDestroy can reach the loader the worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader; // For the LOAD action (generic)
	/**
	 * Set by a CANCEL request in onStartCommand and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistBuilder expander; // For the EXPAND action (resource-style)
	
	/**
	 * Obtained in onCreate, so broadcasts can be sent only after the service has been created.
	 */
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Builds a LOAD request whose max-age extra is 0, so a playlist loaded this way is accepted at
	 * any age; an intent without that extra gets the 24-hour limit in onHandleIntent.
	 */
	static Intent buildLoadIntent(Context context, String pathnameOfPlaylistToLoad) {
		Intent result = new Intent("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.action.LOAD", 
				null, context, Audio440805_PlaylistManager.class);
		result.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", pathnameOfPlaylistToLoad);
		result.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0); // Zero (or negative) means accept any age
		return result;
	}

	// Loads the playlist from the given file; when maxSecsOld_ms is positive, a playlist
	// saved longer ago than that (or in the future) is rejected as stale
	private Playlist loadPlaylist(String pathnameOfPlaylistToLoad, long maxSecsOld_ms) {
		Playlist result = null;
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// Age is measured from when loading starts, not when it ends.
				long msTimeAtStart = System.currentTimeMillis();
				loader.load(this, pathnameOfPlaylistToLoad);

				// A cancelled load leaves the status alone so onHandleIntent can report
				// CANCELLED_LOADING instead of an error.
				if (loader.isCancelled() || loader.isFailed()) { // No point parsing if we don't have a finished stream
					if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				else {
					// Example: a start at 1,000,000 ms and a saved timestamp of 900,000 give
					// 100,000 ms, under the 86,400,000 ms default; a timestamp of 1,100,000 gives
					// -100,000 and, with a positive limit, STALE.
					long msOldest = msTimeAtStart - loader.timestamp;
					if ((maxSecsOld_ms > 0) && ((msOldest < 0) || (msOldest > maxSecsOld_ms))) {
						// Too old (or negative); callers check the status to see this
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND); // Not an error, just not cached yet
				result = null;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		return result;
	}

	/**
	 * Saves the playlist and broadcasts PLAYLIST_SAVED with the pathname; a null playlist, a null
	 * or empty pathname, or an IOException ends instead in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String pathname) {
		if ((playlist == null) || (pathname == null) || "".equals(pathname))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			setStatus(PlaylistStatus.SAVING);
			try {
				if ((loader = new Playlist.PlaylistLoader(playlist)) != null)
					loader.save(this, pathname);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
			    broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", pathname);
			    broadcastManager.sendBroadcast(broadcast);
				// Returning here keeps the success path from reaching the error broadcast below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
			}
		}
		// Ok so we didn't save. We can't throw so we just broadcast the failure status to the client
	    // (Hopefully the client was registered properly to receive our error broadcasts)
		broadcastError(pathname, null);
	}

	// Sets the status and stores it in the private shared preferences,
	// so the Activity or Application can see the status
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, so a readStatus call made
		// right after sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	// Reads the status last stored by setStatus; UNKNOWN if none was stored
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager", 0);
		if ((prefs != null) && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * These helpers read the persisted status, so any component with a Context can use them
	 * without reaching the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (Audio440805_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus psValue = Audio440805_PlaylistManager.readStatus(context);
		return ((psValue == PlaylistStatus.LOADING) || (psValue == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus psValue = Audio440805_PlaylistManager.readStatus(context);
		return ((psValue == PlaylistStatus.SAVING) || (psValue == PlaylistStatus.EXPANDING));
	}

	public Audio440805_PlaylistManager() {
		super("Audio440805_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Saving uses the same loader field, so a save in progress is left to finish even when the
		// service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // But not if in the middle of saving
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// 86,400,000 ms, used only when a LOAD intent carries no max-age extra.
		int savedStateTTL = 24 * 60 * 60 * 1000; // Default maximum age: 24 hours
	    if (intent != null) {
	        final String action = intent.getAction();
	        if ((intent != null) && ("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.action.LOAD".equals(action))) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME");
				long maxSecsOld_ms = intent.getLongExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", savedStateTTL);
				if ((filename != null) && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxSecsOld_ms);
					// Any cancellation flag wins over the result, so a playlist loaded just before
					// a CANCEL is discarded rather than announced.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null) {
						// Broadcast success; servicing activity is listening for this
				        if (pl != null) {
						    Intent broadcast = new Intent();
						    broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						    currentPlaylist = pl;
					        broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
						    broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", pl.id);
						    broadcastManager.sendBroadcast(broadcast);
				        }
					}
					else {
						// Broadcast that nothing was loaded, with the status saying why
				        Intent broadcast = new Intent();
					    broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
				        // ERROR_LOADING.
				        broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS", status.name());
			        	broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
					    broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); // filename may be null
				}

	        } else if ((intent != null) && ("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.action.EXPAND".equals(action))) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist; without one the request ends in
				// ERROR_EXPANDING with no id.
				Playlist plp = currentPlaylist;
				Playlist pl = null;
				String playlistId = null;
				if (plp != null) {
					playlistId = plp.id;
					// A missing resource id stays 0, and getStringArray throws
					// Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID", 0); // ensures defaults
					int titlesResId = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String focusInitiallyOnArtistResponseFilename = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
					// other than ""; a missing filename also passes this test, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(focusInitiallyOnArtistResponseFilename)
						&& intent.getBooleanExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
					Resources resources;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plp.id);
						return;
					}
					else if ((plp != null) && ((resources = getResources()) != null)
							&& ((expander = new Playlist.PlaylistBuilder(plp.id, plp.name)) != null)) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.folder = plp.folder; // Keep the settings of the playlist being expanded
						expander.description = plp.description;
						expander.title = plp.title;
						pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}

					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the previous playlist plp, while the shared
						// field is switched to the newly built pl just below.
						AudioService.onPlaylistExpanded(plp);
						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", pl.id);
						    broadcastManager.sendBroadcast(broadcast);
						}
						// Saving comes after the EXPANDED broadcast, so receivers hear of the
						// expansion before PLAYLIST_SAVED or a save error.
						if (saveAfterExpanding)
							savePlaylist(pl, focusInitiallyOnArtistResponseFilename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // didn't have a file/id to broadcast
				}
	        } else if ((intent != null) && ("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.action.SAVE".equals(action))) {
				// Saves the current playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this queued request runs, which may come
				// from an earlier load or expansion.
				String filename = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
	        } else if ((intent != null) && ("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.action.CANCEL".equals(action))) {
	        	; // Cancelling is handled in onStartCommand
			}
	    }
	}

	// Handles CANCEL at once instead of queueing it behind the work in progress
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onHandleIntent one intent at a time on a worker thread, so a queued
        // CANCEL would wait behind the work it must stop; here the volatile flags are set at once.
        if ((intent != null) && "com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued afterwards, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Callers set the status first, since its name goes in the STATUS extra; filename and id are
     * each added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) // Permit both playlistId and filename to be specified
    	    broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
    	    broadcast.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    broadcastManager.sendBroadcast(broadcast);
    }

	/**
	 * Returns null until a load or expansion has succeeded or setCurrentPlaylist has been called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
}
