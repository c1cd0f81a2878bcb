/*
 * A background service that loads, expands and saves a playlist, one request at a time on its
 * worker thread, and reports each result through local broadcasts. onHandleIntent dispatches on
 * the action. LOAD reads a file through a PlaylistLoader and checks the file's age, EXPAND builds
 * a new playlist from string-array resources on top of the shared one, and SAVE writes the shared
 * playlist to a file. The current PlaylistStatus is kept in a field and also written to private
 * shared preferences, so the static isLoading, isExpanding and isSaving helpers can read it from
 * other components. A static sharedPlaylist carries the loaded or expanded playlist on to the next
 * request, while CANCEL is handled in onStartCommand on the main thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio440821_PlaylistManager extends IntentService {
    @Override
	public void onCreate() {
        super.onCreate();
        // Every result path sends through broadcastManager, and onHandleIntent runs only after
        // onCreate, so it is always set by then.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // While status is SAVING, loader holds the loader built by savePlaylist, and it is left
        // untouched here; otherwise an unfinished load is marked cancelled by setting its state
        // directly.
        if ( status != PlaylistStatus.SAVING && loader != null ) {
        	if ( loader.isRunning() || loader.isPending() )
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // The builder is stopped through its own cancel method rather than by setting a state
        // field.
        if ( expander != null ) {
        	if ( expander.isRunning() || expander.isPending() )
        		expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Name of the private preferences file that holds the status; setStatus and readStatus must
     * both use it with the STATUS key.
     */
    private final static String PREFS_NAME = "com.Mivorio.suara.mobilelegend.Audio440821.PlaylistManager";
    private final static String STATUS = "STATUS";

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Audio440821_PlaylistManager() {
        super("Audio440821_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action LOAD with the given
     * parameters. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Max age is set to 0, which loadPlaylist treats as no age limit. Without this extra,
        // onHandleIntent would default to one day.
        Intent intent = new Intent(context, Audio440821_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status is updated in the field and in preferences; commit writes before returning, so a
     * readStatus call from elsewhere right afterwards sees the new name.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the status before calling
     * this. Filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name() );
        if ( filename != null )
            intent.putExtra(EXTRA_FILENAME, filename);
        if ( playlistId != null )
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The playlist is returned only when the load succeeds and the file is fresh enough; every
     * other path returns null. The loader is kept in the field so onStartCommand or onDestroy can
     * cancel it while load runs.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if ( loader == null )
    	    return null;

        PlaylistStatus newStatus;
    	try {
    		// The clock is read before load, so time spent loading is not added to the file's age.
    		long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, fileName);
            // On a cancel the status is left as it was, so the caller's cancel check decides what
            // is reported.
            if ( loader.isCancelled() || loader.isFailed() ) {
            	if ( !loader.isCancelled() )
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	return null;
            }
            
            long fileAge = currentTimeMillis - loader.timestamp;
            // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, fileAge
            // exceeds the limit and the file is STALE. A negative age, meaning a timestamp in the
            // future, is also STALE, and a limit of 0 or less skips this check.
            if ( maxAgeMillis > 0L && ( fileAge < 0 || fileAge > maxAgeMillis ) ) {
	    		setStatus(PlaylistStatus.STALE);
	    		return null;
            }
            playlist = loader.readPlaylist(this);
	    	setStatus(PlaylistStatus.FRESH);
	    	// AudioService receives the playlist here, before onHandleIntent stores it in
	    	// sharedPlaylist and broadcasts it.
	    	AudioService.onPlaylistLoaded(playlist);
	    	return playlist;
    	} catch ( FileNotFoundException ex ) {
    	    // A missing file is reported as NOT_FOUND, apart from other read errors. This catch
    	    // must come before the IOException one because it catches a subclass.
    	    newStatus = PlaylistStatus.NOT_FOUND;
    	} catch ( IOException ex ) {
    	    ex.printStackTrace();
    	    newStatus = PlaylistStatus.ERROR_LOADING;
    	}
    	setStatus(newStatus);
        
        return playlist;
    }
    
    /**
     * * Static Utilities
     */

    static Playlist getSharedPlaylist() {
        // This holds the playlist last loaded or expanded. Being static, it stays across instances
        // of this service within the process.
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // When nothing has been stored yet, the status is UNKNOWN; valueOf throws
        // IllegalArgumentException if the stored string is not a constant name.
        if ( prefs != null && prefs.contains(STATUS) ) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here as well as LOADING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand may end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.Mivorio.suara.mobilelegend.Audio440821.PlaylistManager.";
    }

    private static String ACTION(String signature) {
        return getActionPrefix() + "action." + signature;
    }

    private static String BROADCAST(String signature) {
        return getActionPrefix() + "broadcast." + signature;
    }

    private static String EXTRA(String signature) {
        // Extra keys use their own prefix rather than getActionPrefix, so senders should use the
        // EXTRA constants instead of rebuilding keys from the action prefix.
        return "com.Mivorio.suara.mobilelegend.PlaylistManager.extra." + signature;
    }

    /**
     * Action Signatures
     */

    /**
     * Starts this service to perform action LOAD with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static final String ACTION_LOAD = ACTION("LOAD");

    /**
     * Starts this service to perform action EXPAND with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static final String ACTION_EXPAND = ACTION("EXPAND");

    /**
     * Starts this service to perform action SAVE with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static final String ACTION_SAVE = ACTION("SAVE");

    /**
     * Cancels the running load, expand or save task and stops this service.
     *
     * @see IntentService
     */
    public static final String ACTION_CANCEL = ACTION("CANCEL");

    /**
     * Broadcast Signatures
     */

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST("PLAYLIST_LOADED");
    /**
     * This is sent when a load ends without a playlist and without a cancel. Its EXTRA_STATUS
     * tells STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST("PLAYLIST_NOT_LOADED");
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST("PLAYLIST_EXPANDED");
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST("PLAYLIST_SAVED");
    public static final String BROADCAST_ERROR = BROADCAST("ERROR");

    /**
     * Extra Signatures
     */

    public static final String EXTRA_FILENAME = EXTRA("FILENAME");
    public static final String EXTRA_PLAYLIST_ID = EXTRA("PLAYLIST_ID");
    /**
     * The value is in milliseconds. When absent it defaults to one day in onHandleIntent, and a
     * value of 0 turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA("MAX_AGE_MILLISECS");
    public static final String EXTRA_STATUS = EXTRA("STATUS");
    /**
     * This is read only by EXPAND, together with EXTRA_FILENAME, to save the result once it has
     * been built.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA("SAVE_AFTER_EXPANDING");
    /**
     * These four ids must each name a string-array resource; 0, the default when an extra is
     * absent, names none.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA("FILES_RES_ID");
    public static final String EXTRA_TITLES_RES_ID = EXTRA("TITLES_RES_ID");
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA("DESCRIPTIONS_RES_ID");
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA("TRACK_TYPES_RES_ID");

    /**
     * LOAD and EXPAND write this; EXPAND and SAVE read it as their input.
     */
    private static Playlist sharedPlaylist = null;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is set only in onStartCommand and is never reset, so once it is set, every later LOAD
     * and EXPAND on this instance reports a cancel.
     */
    private volatile boolean cancelled ;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms, used only when the extra is
                // absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
                // A missing or empty name is an error before any loader is created.
                if ( fileName == null || "".equals(fileName) ) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancel is checked first, so a cancel during the load is reported as
                // CANCELLED_LOADING even if a playlist came back. && binds tighter than ||.
                if ( cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled() ) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if ( loadedPlaylist != null ) {
                	if ( loadedPlaylist != null ) {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // sharedPlaylist is set before the broadcast goes out, so receivers
	                    // calling getSharedPlaylist get the new playlist.
	                    sharedPlaylist = loadedPlaylist;
	                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	                    broadcastManager.sendBroadcast(broadcastIntent);
                	}
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// EXPAND works on whatever sharedPlaylist holds, so a LOAD must have succeeded
            	// before it; with none, it ends with ERROR_EXPANDING.
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sharedPlaylist;
                if ( playlist == null ) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null fileName still passes this test when the flag is set; savePlaylist then
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point stops here, before any builder is made.
                if ( cancelled ) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlist.id);
	                return;
                } else if ( playlist != null ) {
                	Resources resources = getResources();
                	if ( resources != null ) {
                		// The builder is kept in the field so CANCEL can cancel it while addTracks
                		// runs. It takes the old id and name, and imageUrl and description are
                		// copied below.
                		expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                		if ( expander != null ) {
	                		String [] files = resources.getStringArray(filesResId);
	                		String [] titles = resources.getStringArray(titlesResId);
	                		String [] descriptions = resources.getStringArray(descriptionsResId);
	                		String [] trackTypes = resources.getStringArray(trackTypesResId);
	                		expander.imageUrl = playlist.imageUrl;
	                		expander.description = playlist.description;
		                    expandedPlaylist = expander
		                            .addTracks(files, titles, descriptions, trackTypes)
		                            .build();
                		}
                	}
                }
                // The builder's own cancel state decides, so a cancel that lands after build
                // returns still gives CANCELLED_EXPANDING and skips the save.
                if ( expander != null && expander.isCancelled() ) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistId);
                } else if ( expandedPlaylist != null ) {
            		setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if ( expandedPlaylist != null ) {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The expanded playlist replaces the shared one, so a later SAVE writes
	                    // the expanded version.
	                    sharedPlaylist = expandedPlaylist;
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                    broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if ( saveAfterExpanding ) {
                    	// The save runs in the same request after the EXPANDED broadcast. Status
                    	// then moves to SAVING and then to SAVED or ERROR_SAVING.
                    	savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVE writes whatever sharedPlaylist holds; a null playlist gives ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                Playlist playlist = sharedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
        }
    }

	private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty name, is rejected before any loader is built.
        if ( playlist == null || fileName == null || "".equals(fileName) ) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        
        // Status is set again here because the EXPAND path arrives with status EXPANDED. While it
        // is SAVING, onDestroy leaves the loader alone.
        setStatus(PlaylistStatus.SAVING);

        PlaylistStatus newStatus;
        
        // The save loader replaces any load loader in the field, so a CANCEL during the save marks
        // this loader instead.
        loader = new Playlist.PlaylistLoader(playlist);
        if ( loader == null )
            return;

        try {
        	// On success, status becomes SAVED and the saved filename is broadcast. An IOException
        	// gives ERROR_SAVING and an error broadcast instead.
        	loader.save(this, fileName);
        	newStatus = PlaylistStatus.SAVED;
        	setStatus(newStatus);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch ( IOException ex ) {
            ex.printStackTrace();
        	newStatus = PlaylistStatus.ERROR_SAVING;
        	setStatus(newStatus);
            broadcastError(fileName, null);
        }
	}

	/**
	 * StartCommand handles Cancellation of current activities
	 */
    @Override public int onStartCommand(Intent intent, int flags, int startId){
        // This runs on the main thread for each start, before super queues the intent for the
        // worker, which is why cancelled, loader and expander are volatile. onHandleIntent has no
        // branch for CANCEL, so if a cancel intent reaches the worker it does nothing.
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action) ) {
            	cancelled = true;
                if ( loader != null ) {
                	// Unlike onDestroy, this marks the loader cancelled even while a save is
                	// running.
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null ) {
                	expander.cancel();
                }
                stopSelf();
	        }
        }
        return super.onStartCommand(intent,flags,startId);
    }

}
