/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a saved playlist
 * file and rejects it when too old, EXPAND rebuilds the current shared playlist with tracks from
 * four string-array resources, and SAVE writes the shared playlist to a file. Results go out as
 * local broadcasts whose extras carry the filename, playlist id or status name. LOAD and EXPAND
 * publish their result in the static shared playlist, which EXPAND and SAVE then read, so a
 * successful LOAD must come first. Each status change is also committed to private preferences, so
 * other components can poll it through the static readers.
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

public class Audio440804_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    /**
     * Holds the last status set; error and not-loaded broadcasts send its name to say why a job
     * ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared, so any later LOAD or EXPAND handled by this same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Passes a max age of 0, so a file loaded through this intent is accepted however old it is;
     * the one-day default (86400000 ms) applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440804.PlaylistManager.action.LOAD", null, ctx, Audio440804_PlaylistManager.class);
    	intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
    	return intent;
    }
    
	public Audio440804_PlaylistManager() {
		super("Audio440804_PlaylistManager");
	}

    @Override
    protected void onHandleIntent(Intent intent) {
       	
    	if (intent == null) return;
       	final String action = intent.getAction();
       	
       	if ("com.Mivorio.suara.mobilelegend.Audio440804.PlaylistManager.action.LOAD".equals(action)) {
       		
       		setStatus(PlaylistStatus.LOADING);
       		final String filename = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME");
       		final long maxAgeMillisecs = intent.getLongExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
       		
       		// A null or empty name fails at once with ERROR_LOADING; a null name means the error
       		// broadcast carries no FILENAME extra.
       		if (filename == null || "".equals(filename)) {
       			setStatus(PlaylistStatus.ERROR_LOADING);
       			broadcastError(filename, null);
       			return;
       		}
       		
       		final Playlist p = loadPlaylist(filename, maxAgeMillisecs);
       		
			// Checked after loading because a CANCEL can arrive mid-load; loadPlaylist returns
			// null on cancel without changing status, so CANCELLED_LOADING is set here. A
			// cancelled expander left from an earlier EXPAND in this instance also makes this LOAD
			// report cancelled.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
       		
       		if (p != null) {
       			if (p != null) {
           			Intent outIntent = new Intent();
           			outIntent.setAction( "com.Mivorio.suara.mobilelegend.Audio440804.PlaylistManager.broadcast.PLAYLIST_LOADED");
           			outIntent.addCategory(Intent.CATEGORY_DEFAULT);
           			// The shared playlist is set before sending, so a receiver can fetch it as
           			// soon as it sees the PLAYLIST_ID extra.
           			Audio440804_PlaylistManager.setSharedPlaylist(p);
           			outIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
           			outIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", p.id);
           			broadcastManager.sendBroadcast(outIntent);
       			}	
       			return;
       		}
			Intent outIntent = new Intent();
			outIntent.setAction( "com.Mivorio.suara.mobilelegend.Audio440804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			outIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
			outIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS", status.name());
			outIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(outIntent);
       		return;
       	}

       	if ("com.Mivorio.suara.mobilelegend.Audio440804.PlaylistManager.action.EXPAND".equals(action)) {
       		
       		setStatus(PlaylistStatus.EXPANDING);
       		
       		// EXPAND works on whatever a prior LOAD or EXPAND left in the shared playlist; with
       		// none it reports ERROR_EXPANDING.
       		final Playlist originalPlaylist = getSharedPlaylist();
       		if (originalPlaylist == null) {
       			setStatus(PlaylistStatus.ERROR_EXPANDING);
       			broadcastError(null, null);
       			return;
       		}
       		String originalPlaylistId = originalPlaylist.id;
       		// Any id not supplied defaults to 0 and is still passed as is to getStringArray.
       		final int filesResId = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID", 0);
       		final int titlesResId = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", 0);
       		final int descriptionsResId = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
       		final int trackTypesResId = intent.getIntExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
       		final String expandedFilename = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME");
       		// An empty filename forces no save; a null filename still reads the flag, and if it is
       		// true savePlaylist then reports ERROR_SAVING.
       		final boolean saveAfterExpanding = "".equals(expandedFilename) ? false : intent.getBooleanExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

       		Playlist expandedPlaylist = null;
       		
    		if (cancelled) {
    			expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
    		} else if (originalPlaylist != null) {
	       		final Resources resources = getResources();
		       	
		       	if (resources != null) {
		         	// The builder reuses the original id and name, so the expanded playlist takes
		         	// the original's place under the same id.
		         	playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
		         
		         	if (playlistExpander != null) {
		         		final String[] files = resources.getStringArray(filesResId);
	        	        final String[] titles = resources.getStringArray(titlesResId);
	        	        final String[] descriptions = resources.getStringArray(descriptionsResId);
	        	        final String[] track_types = resources.getStringArray(trackTypesResId);


		    			expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, track_types).build();
		         	}
		       	}
    		}
       		
    		// The builder may have been cancelled from the main thread while addTracks or build
    		// ran.
    		if (playlistExpander != null && playlistExpander.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, originalPlaylistId);
    			return;
    		}
    		
    		if (expandedPlaylist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		// AudioService is told with the original playlist, before the shared playlist is
        		// replaced by the expanded one.
        		AudioService.onPlaylistExpanded(originalPlaylist);
       			if (expandedPlaylist != null) {
           			Intent outIntent = new Intent();
           			outIntent.setAction( "com.Mivorio.suara.mobilelegend.Audio440804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
           			outIntent.addCategory(Intent.CATEGORY_DEFAULT);
           			setSharedPlaylist(expandedPlaylist);
           			outIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
           			broadcastManager.sendBroadcast(outIntent);
       			}	
           		// Saving happens after the EXPANDED broadcast, and sends its own SAVED or ERROR
           		// broadcast afterwards.
           		if (saveAfterExpanding) savePlaylist(expandedPlaylist, expandedFilename);
       		} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, originalPlaylistId);
       		}
       		return;
       	} 
       	
       	if ("com.Mivorio.suara.mobilelegend.Audio440804.PlaylistManager.action.SAVE".equals(action)) {
       		setStatus(PlaylistStatus.SAVING);
       		final Playlist p = Audio440804_PlaylistManager.getSharedPlaylist();
       		String filename = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME");
       		// savePlaylist sets SAVING again itself; a missing shared playlist or filename ends in
       		// ERROR_SAVING.
       		savePlaylist(p, filename);
       		return;
       	} 	
    }  
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is acted on here, on the main thread, so it takes effect while the worker is
			// busy; the intent is still queued by super, and onHandleIntent later ignores its
			// action.
			if ("com.Mivorio.suara.mobilelegend.Audio440804.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					// The loader is cancelled by writing its state directly, while the expander
					// has its own cancel call.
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
    public void onCreate() {
    	super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {
		// A loader is left alone while saving so a write in progress is not abandoned; a running
		// or pending expander is cancelled regardless.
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
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	
    	Playlist p = null;
    	
    	playlistLoader = new Playlist.PlaylistLoader();
    	
       	if (playlistLoader != null) {
          	
    		try {    
              	// Taken before load, so age is measured from when loading started.
              	final long now = System.currentTimeMillis();

              	playlistLoader.load(this, filename);
      			// Status stays LOADING here; onHandleIntent turns it into CANCELLED_LOADING.
      			if (playlistLoader.isCancelled()) return null;
      			if (playlistLoader.isFailed()) {
      				setStatus(PlaylistStatus.ERROR_LOADING);
      				return null;
      			}

      			// a max age of 0 or less disables the staleness check
      			final long age = now - playlistLoader.timestamp;
      			// Example: max age 86400000 and a file stamped 90000000 ms before now gives age
      			// 90000000 > 86400000, so STALE; a timestamp later than now gives a negative age,
      			// also STALE.
      			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
      				setStatus(PlaylistStatus.STALE);
      				return null;
      			}
        		
           		p = playlistLoader.readPlaylist(this); 
           		
           		setStatus(PlaylistStatus.FRESH);
           		
         		// AudioService hears only of playlists that passed the failure and age checks.
         		AudioService.onPlaylistLoaded(p);
           		
    		} catch (FileNotFoundException e) {
        		// This catch must stay before the IOException one, since FileNotFoundException is
        		// its subclass.
        		setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
    		}
       	}
       	
       	return p;
    }
    
    private void savePlaylist(Playlist p, String filename) {
    	
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

    	setStatus(PlaylistStatus.SAVING);
       	// Saving reuses the playlistLoader field, so CANCEL and onDestroy act on the saving loader
       	// too.
       	playlistLoader = new Playlist.PlaylistLoader(p);
       	
   		if (playlistLoader == null) return;
       	
    	try {            		
    		playlistLoader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);

   			Intent outIntent = new Intent();
   			outIntent.setAction( "com.Mivorio.suara.mobilelegend.Audio440804.PlaylistManager.broadcast.PLAYLIST_SAVED");
   			outIntent.addCategory(Intent.CATEGORY_DEFAULT);
   			outIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
   			broadcastManager.sendBroadcast(outIntent);
       		return;    		
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
       	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
		Intent outIntent = new Intent();
		outIntent.setAction("com.Mivorio.suara.mobilelegend.Audio440804.PlaylistManager.broadcast.ERROR");
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is whatever the caller set just before, so callers must call setStatus
		// first.
		outIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) outIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) outIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(outIntent);
    }
    
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is read
	 * by later intents and other classes.
	 */
	private static Playlist sharedPlaylist;
	
    static Playlist getSharedPlaylist() {
    	return sharedPlaylist; 
    }
    
    static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist; 
    }
    
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.Mivorio.suara.mobilelegend.Audio440804.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}		
		return status;
	}
	
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences("com.Mivorio.suara.mobilelegend.Audio440804.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows it.
				e.commit();
			}
		}		
	}
	
	/**
	 * Prefix of every action and broadcast string above; the extra keys use a different prefix
	 * without Audio440804.
	 */
	public static String getActionPrefix() {
		return "com.Mivorio.suara.mobilelegend.Audio440804.PlaylistManager.";
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		// EXPANDING counts for both isLoading and isSaving, as an EXPAND can end by saving its
		// result.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
}
