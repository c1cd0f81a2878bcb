/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file with an optional
 * age limit, expanding the current playlist with tracks from string-array resources, and saving
 * it. Each step records a PlaylistStatus both in a field and in SharedPreferences, so the static
 * readStatus, isLoading, isExpanding and isSavingOrExpanding queries can read it from elsewhere.
 * Outcomes go out as local broadcasts carrying the status, filename or playlist id. The static
 * currentPlaylist links the actions: a load or expand replaces it, and expand and save read it. A
 * cancel intent is caught in onStartCommand on the main thread, which flags the running loader or
 * builder and stops the service.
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

public class Audio440819_PlaylistManager extends IntentService {
	private LocalBroadcastManager bManager;
	/**
	 * Name of the private preferences file that holds the persisted status under the key "STATUS";
	 * getPreferencesPrefix returns it with a trailing dot.
	 */
	private static final String PREFERENCES = "com.Mivorio.suara.mobilelegend.Audio440819.PlaylistManager";
	
    // Name of an action specific to this class
    public static final String ACTION_LOAD =
        "com.Mivorio.suara.mobilelegend.Audio440819.PlaylistManager.action.LOAD";
    
    public static final String ACTION_EXPAND =
        "com.Mivorio.suara.mobilelegend.Audio440819.PlaylistManager.action.EXPAND";
    
    public static final String ACTION_CANCEL =
        "com.Mivorio.suara.mobilelegend.Audio440819.PlaylistManager.action.CANCEL";
    
    public static final String ACTION_SAVE =
        "com.Mivorio.suara.mobilelegend.Audio440819.PlaylistManager.action.SAVE";
    
    public static final String NOTIFICATION =
        "com.Mivorio.suara.mobilelegend.Audio440819.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String NOTIFICATION_ERROR =
        "com.Mivorio.suara.mobilelegend.Audio440819.PlaylistManager.broadcast.ERROR";
    
    public static final String NOTIFICATION_NOT_LOADED =
    	"com.Mivorio.suara.mobilelegend.Audio440819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String NOTIFICATION_SAVED =
    	"com.Mivorio.suara.mobilelegend.Audio440819.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    public static final String NOTIFICATION_EXPANDED =
    	"com.Mivorio.suara.mobilelegend.Audio440819.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    	
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS";
        
    public static final String EXTRA_FILENAME =
    	"com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME";
    
    public static final String EXTRA_PLAYLIST_ID =
        	"com.Mivorio.suara.mobilelegend.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String EXTRA_STATUS =
    	"com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_FILES_RES_ID =
        "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID =
        "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    	"com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Static, so it outlives each service instance. ACTION_EXPAND and ACTION_SAVE both act on
     * whatever it holds, so a load or a setCurrentPlaylist call has to come first, or they end in
     * an error status.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true, by a cancel intent in onStartCommand on the main thread, and read on
     * the worker thread; volatile makes that write visible there.
     */
    private volatile boolean cancelled;
    
    /**
     * Loader and expander are replaced by the worker thread for each load, save or expand, and
     * read by onStartCommand and onDestroy on the main thread to cancel the work in flight.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status =  PlaylistStatus.UNKNOWN; 
    
    public Audio440819_PlaylistManager() {
        super("Audio440819_PlaylistManager");
    }
 
    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist; without this
     * extra, the load action defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audio440819_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }
    
    /**
     * Returns null on cancel, failure, staleness, missing file or read error. Status says which,
     * except after a cancel in load, where status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist p = null;
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	    	try {
	    		// Taken before the load, so the file's age is measured against the moment loading
	    		// began.
	    		long now = System.currentTimeMillis();
	    		loader.load(this,  filename);
	    		if (loader.isCancelled() || loader.isFailed()) {
	    			if (!loader.isCancelled()) {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
				    return p;
	    		}
	    		if (maxAge>0) {
		    		// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
		    		// exceeds maxAge and the result is STALE. A timestamp later than now gives a
		    		// negative age and is rejected too.
		    		long age = now - loader.timestamp;
		    		if (age<0 || age>maxAge) {
		    			//stale, don't reuse
		    			setStatus(PlaylistStatus.STALE);
		    			return null;
		    		}
	    		}

	    		p =  loader.readPlaylist(this);
	    		setStatus( PlaylistStatus.FRESH);
	    		// AudioService is told here, before onHandleIntent checks for cancellation, so it
	    		// can receive a playlist whose load then ends as CANCELLED_LOADING.
	    		AudioService.onPlaylistLoaded(p);
	        	
			} catch (final java.io.FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
    	return p;
    }
    
    /**
     * Falls back to UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a
     * stored string that is not a PlaylistStatus name; setStatus only writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences _sharedPreferences = context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
        if (_sharedPreferences!=null && _sharedPreferences.contains("STATUS")) {
        	status =  PlaylistStatus.valueOf(_sharedPreferences.getString("STATUS", 
        			PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getPreferencesPrefix() {
    	return PREFERENCES+".";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    
    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING and an error
     * broadcast that carries the filename only when it is non-null. Otherwise it saves through a
     * loader wrapping the playlist and, on success, broadcasts NOTIFICATION_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist==null || filename==null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }
    	
    	// While the status is SAVING, onDestroy leaves the loader alone, so stopping the service
    	// does not cancel a save.
    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist);
        if (loader==null) {
        	return;
        }

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
            intent.setAction(NOTIFICATION_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);

            bManager.sendBroadcast(intent);
            
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 						    		
    }
    
    /**
     * Sets the field first, so a following broadcastError reports this status. It then writes the
     * status with commit(), which is synchronous, so a readStatus call made after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences _sharedPreferences = getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
    	if (_sharedPreferences!=null) {
			SharedPreferences.Editor editor = _sharedPreferences.edit();
			if (editor!=null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
    	}
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through bManager, so it has to exist before any intent is handled;
		// the IntentService lifecycle runs onCreate before onHandleIntent.
		bManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The expander is cancelled in every case, but the loader only when the status is not
		// SAVING.
		if (status != PlaylistStatus.SAVING) { // it's ok to stop while loading,
 											   // but not while saving
		  if (loader!=null && (loader.isRunning() || loader.isPending())) {
	          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	  }
		}
	      
	      if (expander!=null && (expander.isRunning() || expander.isPending())) {
	          expander.cancel();
	      }
		super.onDestroy();
	}
 
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread; a null intent or an unknown
        // action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before the filename is checked, so isLoading is true from
            	// the start of this branch.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 24*60*60*1000 = 86,400,000 ms.
                // createLoadIntent sends 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                		24L*60L*60L*1000L);
                if (filename==null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                Playlist p = loadPlaylist(filename, maxAgeMillisecs);
            	// Any cancel turns the result into CANCELLED_LOADING plus an error broadcast, even
            	// when a playlist was read. The expander check also catches a builder cancelled
            	// during an earlier expand on this instance.
            	if (cancelled 
            		|| (loader!=null && loader.isCancelled()) 
            		|| (expander!=null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
            		return;
            	}
                
                if (p!=null) {
                	if (p!=null) {
	                    Intent loaded = new Intent();
	                    loaded.setAction(NOTIFICATION);
	                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Set before sending, so receivers that call getCurrentPlaylist see the
	                    // new playlist.
	                    currentPlaylist = p;
	        			loaded.putExtra(EXTRA_FILENAME, filename);
	        			loaded.putExtra(EXTRA_PLAYLIST_ID,  p.id);
	                    bManager.sendBroadcast(loaded);
                	}
                	
                	return;
                }
                // A null result without a cancel is reported with the status loadPlaylist left,
                // such as NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell the cases
                // apart.
                Intent failed = new Intent();
                failed.setAction(NOTIFICATION_NOT_LOADED);
                failed.addCategory(Intent.CATEGORY_DEFAULT);
    			failed.putExtra(EXTRA_STATUS, status.name());
    			failed.putExtra(EXTRA_FILENAME, filename);
                bManager.sendBroadcast(failed);
                return;
            } 
            
            if (ACTION_EXPAND.equals(action)) {
            	// Builds a new playlist with the current one's id, name, shuffle mode, repeat mode
            	// and image URL, and with tracks taken from four string arrays whose resource ids
            	// come in the extras.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist p = null;
            	Playlist current = currentPlaylist;
            	String currentId = null;
            	if (current!=null) {
            		currentId = current.id;
	            	int expandedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int expandedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int expandedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int expandedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A missing filename passes the empty-string test, so with the flag set the
	            	// save still runs and savePlaylist ends it in ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(savedFilename) && intent.getBooleanExtra(
	            			EXTRA_SAVE_AFTER_EXPANDING, false);
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, current.id);
		            	return;
	            	} else
	            	if (current!=null) {
		            	Resources res = getResources();
		            	if (res!=null) {
		            		expander =  new Playlist.PlaylistBuilder(current.id, current.name);
		            		if (expander!=null) {
			            		String[] expandedFiles = res.getStringArray(expandedFilesResId);
			            		String[] expandedTitles = res.getStringArray(expandedTitlesResId);
			            		String[] expandedDescriptions = res.getStringArray(expandedDescriptionsResId);
			            		String[] expandedTrackTypes = res.getStringArray(expandedTrackTypesResId);
			            		
			            		expander.shuffleMode = current.shuffleMode;
			            		expander.repeatMode = current.repeatMode;
			            		expander.imageUrl = current.imageUrl;
			            		
			            		p = expander
			            			.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes)
			            			.build();
			            	}
		            	}
	            	}
	            	// Cancellation is checked after build, so a builder cancelled midway yields
	            	// CANCELLED_EXPANDING whatever build returned.
	            	if (expander!=null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, currentId);            		
	            	} else
                	if (p!=null) {
                		setStatus(PlaylistStatus.EXPANDED);	
                		// AudioService receives current, the playlist as it was before expansion;
                		// currentPlaylist becomes p just below.
                		AudioService.onPlaylistExpanded(current);
                    	if (p!=null) {
        	                Intent expanded = new Intent();
        	                expanded.setAction(NOTIFICATION_EXPANDED);
        	                expanded.addCategory(Intent.CATEGORY_DEFAULT);
        	                currentPlaylist = p;
        	    			expanded.putExtra(EXTRA_PLAYLIST_ID,  p.id);
        	                bManager.sendBroadcast(expanded);
                    	}
                    	// Saving runs after the EXPANDED broadcast and moves the status on to
                    	// SAVING, then SAVED or ERROR_SAVING.
                    	if (saveAfterExpanding) {
                    		savePlaylist(p, savedFilename);
                    	}
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, currentId);
                    }
                	return;
            	}
        		// Reached only when there is no current playlist, so neither a filename nor an id
        		// is attached.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            } 

            if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            	return;
            } 

            // Cancel intents are still queued here by super.onStartCommand and arrive after the
            // work they cancelled, so nothing is left to do.
            if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            	return;
            } 
            
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// Runs on the main thread as each intent arrives, so a cancel reaches a load or expand
		// still running on the worker thread. The intent is then passed on to super, which queues
		// it for onHandleIntent.
		if (intent!=null && Audio440819_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
		    cancelled = true;
    		if (loader!=null) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		      
		    if (expander!=null) {
		          expander.cancel();
		    }

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startid);
    }    

	/**
	 * Always carries the current status name; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(NOTIFICATION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        bManager.sendBroadcast(error);
    }    
	
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Also true while EXPANDING. Because the status is persisted, these checks return the last
     * state written, which can outlast the service.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
}
