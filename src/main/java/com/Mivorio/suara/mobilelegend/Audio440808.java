/*
 * Plays one fixed playlist, built from resource arrays, through a bound AudioService, and tracks
 * each track's download state through a bound AudioCacheService. onCreate either builds the
 * playlist directly or asks the playlist manager service to load or expand it; the result comes
 * back as a local broadcast and is handed to the player. onStart binds both services and registers
 * four local broadcast receivers, and onStop unbinds and unregisters them, so controls only follow
 * the player while the screen is started. Player, manager and cache broadcasts drive the seek bar,
 * time labels, title, play/pause buttons and list rows. Shuffle and repeat modes are persisted in
 * shared preferences and pushed to both the local playlist and the service's copy.
 */
package com.Mivorio.suara.mobilelegend;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen that also acts as the click listener for its control buttons and as the item-click and
 * context-menu listener that the playlist adapter calls back into, which is why `this` is passed
 * three times when the adapter is built.
 */
public class Audio440808
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings page opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume a pending ringtone, notification or alarm
     * assignment.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERM = 50;

    /**
     * Context menu group id for the track info entry. onContextItemSelected switches on the group
     * id, and the other entries use literal groups 1 to 4 and 11 to 19, so this value must stay
     * different from all of them.
     */
    private static final int CONTEXT_MENU_SHOW_TRACKINFO = 6;

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog; the wait dialog is shown first and is replaced by the info dialog once
     * the fetch finishes.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_WAIT_TRACKINFO = 3;

    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    
    private static boolean debugEnabled = true;
    
    /**
     * 0xffffffff is -1 as an int, so the defaultColor == -1 test in onCreate holds and the field
     * is replaced by the theme's accent color before it is used as the share-text fallback label.
     */
    int defaultColor = 0xffffffff;
    private int toolbarColor;
    /**
     * Both hold -1 when no sound assignment is pending. Despite the names, permissionRequestCode
     * receives the menu type (1 ringtone, 2 notification, 3 alarm) and pendingSoundType receives
     * the list row index; onRequestPermissionsResult and onActivityResult read them in that sense.
     */
    private int permissionRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track string to decide whether an error message on screen
     * may be cleared; it is also saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; most handlers test it
     * for null because playback controls can be used before the connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. They are filled before showDialog(DIALOG_TRACKINFO), read
     * in onPrepareDialog, and saved in onSaveInstanceState so a recreated dialog shows the same
     * text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched while the wait dialog is up; saved as a parcelable so a
     * recreated activity can restart the fetch when the managed wait dialog is prepared again.
     */
    AudioItem pendingItem;
    /**
     * Running details fetch; cancelled when the wait dialog is cancelled or the activity is
     * destroyed, and cleared whenever a result is delivered.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL remembered after a metadata fetch failed with code -1 or -3; a live stream whose
     * URI equals it skips the fetch and shows its dialog without stream metadata. Declared
     * volatile so a write made on one thread is seen by the others.
     */
    volatile String lastHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager service; then the
     * playlist arrives through PlaylistManagerReceiver instead of being built in onCreate, and
     * onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; onServiceConnected
     * or refreshPlaylistView consumes it once to start the first track.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * Local playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingServiceHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by toast(), so a new message replaces the one already showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both tints are recomputed by applyThemeColors from the theme or from the toolbar swatch; the
     * shuffle and repeat indicators switch between them per mode.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * serviceBound is set in onServiceConnected; serviceBindRequested covers the gap between
     * bindService and that callback so onStart or playTrackAt do not bind twice. onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    
    /**
     * Feature switches that decide which context menu entries and options menu share action are
     * offered; onContextItemSelected checks the same switches again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /*
     *  Current visibility state of the blinking time display.
     */
    private boolean titleBlinkOn = false;
    
    /**
     * Built with no Looper argument, so it posts to the thread that constructed the activity, the
     * main thread; task callbacks use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();

    /*
     * Display rotation recorded when the activity was created
     */
    private int displayRotation = -1;
    
    /*
     * Track index to auto-play once the service is connected
     */
    private int autoPlayTrack = -1;
    
    /**
     * Receives player broadcasts and updates the controls, but only while the service holds this
     * screen's playlist, so playback started from another playlist leaves these controls
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
      	@Override
    	public void onReceive(Context context, Intent intent) 
    	{
    		String action = intent.getAction();
    		
    		// Every action, including errors, is dropped when the service is unbound or plays a
    		// different playlist.
    		if (!isPlayingThisPlaylist()) {
    			return;
    		}
    		
    		if ("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED".equals(action))
    		{
    			String stateString = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.STATE");
    			intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
				// The state extra must hold the exact name of a PlaybackState constant;
				// Enum.valueOf throws for any other value, including null.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the pause button at once and resets the position to 0:00
					// before any POSITION_CHANGED broadcast arrives.
					case Preparing:
				        if (audioService != null) {
				        	setTrackTitle(audioService.getNowPlayingText());
				        }
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop clears the cached seek bar, so it is looked up again here before
						// resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The no_track text is left in place; any other text, such as an error set
						// by the ERROR branch, is blanked when playback stops.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle(""); // clear any error message
							}
						}
						break;
					case Playing:
					{
						// refreshControls reads duration and position from the service and
						// restarts the once-per-second progress updater.
						refreshControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					case Paused:
						updatePlayPauseButtons(false);
						// Paused starts the blink timer so the current time flashes; Preparing,
						// Stopped and Playing stop it again through stopTitleBlink.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
    			// update play buttons on list
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		}
    		else if ("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED".equals(action))
            {
    			// Position updates are ignored until the seek bar has been found; the same value
    			// drives the bar and, formatted, the time label.
    			if (seekBar != null) {
    				int position = intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.SEEK_POSITION", 0);
	    			seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
    			}
    		}
    		else if ("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
    		{
    			String title = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.NOW_PLAYING_TEXT");
    			// An empty or missing text becomes no_track. When the service is stopped and the
    			// screen shows something other than no_track, the new text is replaced by an empty
    			// title, so a stale message does not linger after playback ended.
    			if (title == null || title.length() == 0) {
    				title = getString(R.string.no_track);
    			}
    			else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    					title = ""; // clear any error message
    				}
    			}
    			setTrackTitle(title);
    		}
            else if ("com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED".equals(action))
    		{		
    		}
            else if ("com.Mivorio.suara.mobilelegend.broadcast.ERROR".equals(action)) {
	    		// The error message replaces the title; a later Stopped state or now-playing
	    		// broadcast may clear it again.
	    		String error = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.ERROR_MESSAGE");
	    		if (error != null) {
	    			setTrackTitle(error);
	    		}
            }
    	}      
    }
    
    /**
     * Any cache broadcast (status change, downloaded, deleted, loaded) restarts the sync pass. The
     * previous task is cancelled first; its loop checks isCancelled on each row and stops early.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
      	@Override
    	public void onReceive(Context context, Intent intent) 
    	{
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			// The task reads everything through this field, so it must be set before execute.
			cacheSyncTask.activity = Audio440808.this;
			cacheSyncTask.execute();
    	}
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
      	@Override
    	public void onReceive(Context context, Intent intent) 
    	{
        	String action = intent.getAction();
        	if ("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
        	}
        	else if ("com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR".equals(action)) {
        	}
    	}
    }
    
    /**
     * Handles the playlist manager's results; the loaded or expanded playlist is taken from the
     * manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
      	@Override
    	public void onReceive(Context context, Intent intent) 
    	{
        	String action = intent.getAction();
        	if ("com.Mivorio.suara.mobilelegend.Audio440808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// Computed before playlist is replaced, so it compares the service's list with the
        		// old local playlist. It is true when the service holds no playlist, false when
        		// the service is not bound.
        		boolean samePlaylist;
        		if (audioService != null) {
        			samePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
        		}
        		else {
        			samePlaylist = false;
        		}
        		// The modes saved in preferences override whatever modes the loaded playlist
        		// carried.
        		final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        		final Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				final Playlist savedPlaylist = Audio440808_PlaylistManager.getCurrentPlaylist();
	   		 	if (savedPlaylist != null) {
	        		playlist = savedPlaylist;
	        		
	        		playlist.repeatMode = savedRepeatMode;
	        		playlist.shuffleMode = savedShuffleMode;
	        		
	        		// Aligns the loaded playlist with the service's current track, then hands it
	        		// to the service when bound.
	        		syncServiceWithPlaylist(playlist);
	        		
	        		refreshPlaylistView();

	        		updateShuffleIndicator(getSavedShuffleMode());
	        		updateRepeatIndicator(getSavedRepeatMode());
	   			 
	        		// The loaded playlist is written back through the manager's SAVE action, which
	        		// also registers this instance as the manager's current playlist.
	        		savePlaylist();

	        		// When the service was on the old copy of this playlist or on none, it is
	        		// switched to the new instance, even where syncServiceWithPlaylist returned
	        		// early.
	        		if (samePlaylist) {
	    		 		audioService.setPlaylist(playlist);
	    		 		audioService.startIndex = 0;
	        		}
	        		
	        		// update the controls when the service state changes
	        		refreshControls();
	        		
	     			// start blinking if paused
	    			if (audioService != null) {
		    			 // A paused track of this playlist starts the blinking time, just as in
		    			 // onServiceConnected.
		    			 if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
		    					if (blinkTimer != null) {
		    						blinkTimer.start();
		    					}
		    			 }
	    			}
	   		 	}
        	}
        	else if ("com.Mivorio.suara.mobilelegend.Audio440808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// When the manager could not load a saved playlist, it is rebuilt by expansion
        		// from the resource arrays.
        		expandPlaylist();
        	}
        	else if ("com.Mivorio.suara.mobilelegend.Audio440808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		// Same flow as PLAYLIST_LOADED, except nothing is saved here, because
        		// expandPlaylist already asked the manager to save after expanding, and the
        		// refresh spinner is hidden.
        		boolean samePlaylist;
        		if (audioService != null) {
        			samePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
        		}
        		else {
        			samePlaylist = false;
        		}
        		final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        		final Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				final Playlist savedPlaylist = Audio440808_PlaylistManager.getCurrentPlaylist();
	   		 	if (savedPlaylist != null) {
	        		playlist = savedPlaylist;
	        		
	        		playlist.repeatMode = savedRepeatMode;
	        		playlist.shuffleMode = savedShuffleMode;
	        		
	        		syncServiceWithPlaylist(playlist);
	        		
	        		refreshPlaylistView();

	        		updateShuffleIndicator(getSavedShuffleMode());
	        		updateRepeatIndicator(getSavedRepeatMode());
	        		
	        		if (samePlaylist) {
	    		 		audioService.setPlaylist(playlist);
	    		 		audioService.startIndex = 0;
	        		}
	   		 	}
	   		 	
	       		// update button
	   		 	hideRefreshProgress();
        	}
        	else if ("com.Mivorio.suara.mobilelegend.Audio440808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        		;
        	}
        	else if ("com.Mivorio.suara.mobilelegend.Audio440808.PlaylistManager.broadcast.ERROR".equals(action)) {
        		String reason = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS");
        		if (reason != null) {
        			// The status extra must hold a PlaylistStatus constant name; valueOf throws
        			// otherwise.
        			PlaylistStatus status = PlaylistStatus.valueOf(reason);
        			switch (status) {
        				// Only an expansion error stops the spinner; load and save errors leave
        				// the screen as it is.
        				case ERROR_EXPANDING:
        					// update button
        			   		hideRefreshProgress();
        					break;
        				case ERROR_LOADING:
        					break;
        				case ERROR_SAVING:
        					break;
        				default:
        					break;
        			}
        		}
        	}
    	}
    }
    
    /*
     * Brings the service's playlist in line with a freshly loaded playlist and hands it to the service.
     */
    private void syncServiceWithPlaylist(Playlist loadedPlaylist) {
		// Does nothing until the service is bound. If the service holds another instance of the
		// same playlist, the loaded copy takes over the service's current track and player state,
		// so the list highlights what is really playing; if the service holds an unrelated
		// playlist, the method returns without handing anything over.
		if (audioService != null && loadedPlaylist != null) {
			final Playlist serviceList = audioService.getPlaylist();
	 		if (serviceList != null) {
	 			Playlist.checkState();
	 			// When the service's list is identical to the local playlist, no index needs
	 			// aligning; only the player state is copied below.
	 			if (!serviceList.isIdentical(playlist)) {
	 				// ignore stale contents that belong to another playlist
	 				if (!serviceList.isSameAs(loadedPlaylist)) {
	 					return;
	 				}
	 				// make sure the loaded playlist is in the same track position as the service
	 				int index = serviceList.getCurrentIndex();
	 				// The service list's index is trusted only if it points at the item the
	 				// service is playing. Otherwise that item is looked up in the loaded list,
	 				// first by item and then by URI; if both give -1, isValidIndex fails and the
	 				// loaded list keeps its own index.
	 				if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
 						AudioItem current = audioService.getCurrentItem();
	 					if (current != null) {
	 						index = loadedPlaylist.indexOf(current);
	 						if (index == -1) {
	 							// fallback to uri
	 							index = loadedPlaylist.indexOfUri(current.uri);
	 						}
	 					}
	 					else {
	 						index = -1;
	 					}
	 				}
	 				if (loadedPlaylist.isValidIndex(index)) {
	 					loadedPlaylist.setCurrentIndex(index);
	 				}
	 			}
	 			// Copying the service's state lets savePlaybackState store the real player state
	 			// for this playlist.
	 			loadedPlaylist.playerState = audioService.getState();
	 		}
	 		// startIndex is reset to 0 at every hand-over to the service in this class.
	 		audioService.setPlaylist(loadedPlaylist);
	 		audioService.startIndex = 0;
		}
    }
    
    /*
	 * Connection to the AudioService. onServiceConnected is where we populate the
	 * state of the UI controls.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			// The service comes from the binder's reference; the null checks below cover a null
			// result.
			audioService = (AudioService) b.serviceRef.get();
			serviceBound = true;
			// update the controls when the service state changes
			refreshControls();
     		// start blinking if paused
			if (audioService != null) {
				 if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
				 }
			}
			// If the service already holds a non-empty list that is the same playlist, the screen
			// adopts the service's instance so indexes and states agree. If the service is empty,
			// it gets this playlist. A different non-empty playlist in the service is left
			// playing.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
		  			if (playlist.isSameAs(serviceList)) {
		  				playlist = serviceList;
		  				audioService.startIndex = 0;
		  				audioService.setAutoResume(false);
		  				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		  				if (adapter != null) {
		  					adapter.setPlaylist(serviceList);
		  				}
		  			}
				}
				else {
			  		// set up the new player
			  		audioService.setPlaylist(playlist);
			  		audioService.startIndex = 0;
		  			audioService.setAutoResume(false);
				}
				// An explicit AutoPlayTrack from the intent wins over the default first track;
				// both markers are cleared so auto-play happens at most once per launch.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
     		updateShuffleIndicator(getSavedShuffleMode());
     		updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the old instance until
			// onDestroy.
			serviceBound = false;
		}

	};
    
	/*
	 * Connection to the AudioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			cacheService = (AudioCacheService) b.serviceRef.get();
			cacheBound = true;
			
			// The service is pointed at the shared cache file first, then this screen's own cache
			// file is merged into it, and only then is the sync task started, so it sees the
			// merged entries.
			cacheService.setCurrentFile("audio_cache.dat");
        	// merge this activity's previous cache file into the service
        	cacheService.loadAndMerge("Audio440808_cache.dat");
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio440808.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingServiceHandle = null;
		}

	};

	/**
	 * Background task to sync the cache state of the playlist items with the files
	 * and the playback state known to the services.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Audio440808 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean modified = false;
			if (list != null && activity.cacheService != null) {
				// When file checking is off, every cached entry counts as missing and is marked
				// uncached below. When auto-download is on, queued entries are submitted again.
				boolean checkCachedFiles = CachePreferences.isCacheEnabled();
				boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// current playing track may be flagged as playing or streaming.
					AudioItem currentItem;
					// For another playlist no item is treated as current: the stale-state check
					// below resets PLAYING or STREAMING for any item, and the current-item block
					// is skipped, because both test isCurrentList.
					boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (isCurrentList) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}
		    		int count = activity.playlist.size();
		    		for (int index = 0; index < count; ++index) {
		    			if (isCancelled()) {
		    				break;
		    			}
		    			AudioItem item = activity.playlist.getItem(index);
		    			if (item != null) {
			    			String url = item.uri;
			    			boolean itemIsCurrent = item.matches(currentItem);
							if (activity.cacheService.hasItem(url)) {
				    			// sync item state with file presence
								CacheItem cacheEntry = activity.cacheService.getItem(url);
								// An entry flagged cached whose file is gone is marked uncached.
								// An entry in state DOWNLOADED but not flagged becomes cached if
								// its file exists, and otherwise goes back to NONE; either case
								// counts as a change.
								if (cacheEntry.cached) {
						    		boolean itemCached = checkCachedFiles && activity.isCachedFile(cacheEntry.fileName);
						    		if (!itemCached) {
										activity.cacheService.setCached(url, false);
				    					modified = true;
				    				}
				    			}
				    			else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
						    		boolean itemCached = checkCachedFiles && activity.isCachedFile(cacheEntry.fileName);
						    		if (itemCached) {
										activity.cacheService.setCached(url, true);
				    				}
				    				else {
				    					activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
				    				}
			    					modified = true;
			    				}
				    			// if we are supposed to auto-download a queued item, resubmit it now
								CacheItem.CacheState state = cacheEntry.state;
				    			// Only cacheable, non-live items are submitted again; a queued
				    			// entry skips the stale-state reset below.
				    			if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
				    				if (item.isCacheable() && !item.type.isLiveStream()) {
				    					activity.cacheService.downloadAudio(item.uri);
				    				}
				    			}
				    			else {
						    		// erase any lingering streaming or playing state
						    		if (state == CacheItem.CacheState.PLAYING ||
						    				state == CacheItem.CacheState.STREAMING) {
						    			// A PLAYING or STREAMING mark left over from earlier
						    			// playback becomes STOPPED unless this is the service's
						    			// current item of this playlist.
						    			if (!isCurrentList || !itemIsCurrent) {
						    				activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
						    				modified = true;
						    			}
						    		}
				    			}
							}
			    			// The service's current item is marked STREAMING or PLAYING according
			    			// to isStreaming, or PAUSED; a stopped player leaves its status
			    			// unchanged.
			    			if (isCurrentList && itemIsCurrent) {
								// sync current item state with effective playback state 
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState cacheState;
									if (activity.audioService.isStreaming()) {
							    		cacheState = CacheItem.CacheState.STREAMING;
							    	}
							    	else {
							    		cacheState = CacheItem.CacheState.PLAYING;
							    	}
									activity.cacheService.setStatus(url, cacheState);
		    						modified = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
		    						modified = true;
								}
			    			}
		    			}
		    		}
				}
				else {
		    		// Without the player service only the file-presence reconciliation runs;
		    		// playback marks are left alone.
		    		int count = activity.playlist.size();
		    		for (int index = 0; index < count; ++index) {
		    			if (isCancelled()) {
		    				break;
		    			}
		    			AudioItem item = activity.playlist.getItem(index);
		    			if (item != null) {
			    			String url = item.uri;
							if (activity.cacheService.hasItem(url)) {
				    			// sync item state with file presence
								CacheItem cacheEntry = activity.cacheService.getItem(url);
								if (cacheEntry.cached) {
						    		boolean itemCached = checkCachedFiles && activity.isCachedFile(cacheEntry.fileName);
						    		if (!itemCached) {
										activity.cacheService.setCached(url, false);
				    					modified = true;
				    				}
				    			}
				    			else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
						    		boolean itemCached = checkCachedFiles && activity.isCachedFile(cacheEntry.fileName);
						    		if (itemCached) {
										activity.cacheService.setCached(url, true);
				    				}
				    				else {
				    					activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
				    				}
			    					modified = true;
			    				}
				    		}
		    			}
		    		}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cache = activity.cacheService;
			}
			// false also when there is no playlist or no cache service, so no redraw happens.
			return Boolean.valueOf(modified);
		}
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean modified = (Boolean)result;
			// The list is redrawn only when the task was not cancelled, something changed and the
			// list still exists.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				// list is designed to show dynamic cache status
    			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
			}
		}
	}
	
	/**
	 * Maps ringtone type codes 1 (ringtone), 2 (notification) and 4 (alarm) to their labels; any
	 * other value throws. Menu type 3 is turned into 4 before it reaches this method.
	 */
	private String getSoundTypeName(int type) {
		int resId;
    	switch (type) {
    		case 1: {
    			resId = R.string.ringtone;
    			break;
    		}
    		case 2: {
    			resId = R.string.notification_sound;
    			break;
    		}
    		case 4: {
    			resId = R.string.alarm_sound;
    			break;
    		}
    		default: {
    			throw new IllegalArgumentException("Invalid type: " + type);
    		}
    	}
		return getString(resId);
	}
	
    private boolean hasPhoneService()
    {
        // Starts as true, so a device that returns no telephony manager is treated as having phone
        // service.
        boolean hasService = true;
    	final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
        	hasService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }
    
	private void setRingtoneSound(int index, int type) {
    	// Setting a sound needs mounted external storage, a playlist, a valid row, a non-live item
    	// and, for a ringtone only, phone service; each failing check shows its own long toast
    	// instead of starting SetRingtoneService.
    	final String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		if (playlist != null) {
    			AudioItem item = null;
    			if (playlist.isValidIndex(index)) {
    				item = playlist.getItem(index);
    			}
    	    	if (item != null) {
    	    		if (item.type.isLiveStream()) {
            	    	Toast.makeText(this, 
            	    			getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
            	    			Toast.LENGTH_LONG).show();
    	    		}
    	    		else {
    	    			// Type 1 needs phone service, types 2 and 4 always pass. For example, an
    	    			// alarm on a device without telephony still reaches the service.
    	    			if (hasPhoneService() || type != 1) {
    	    				// The item, the playlist folder and the sound type travel as extras;
    	    				// the service reports back with RINGTONE_SET or ERROR broadcasts.
    	    				Intent intent = new Intent(this, SetRingtoneService.class);
    	    				intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_ITEM", item);
    	    				intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    	    				intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_TYPE", type);
    	    				startService(intent);
    	    			}
    	    			else {
	    		    		// 	No ringtones on devices without telephony service
	    		    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    	    			}
	    			}
    	    	}
    	    	else {
    	    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    	    	}
    		}
    		else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
    	else {
    		Toast.makeText(this, 
    				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 
    				Toast.LENGTH_LONG).show();
    	}
	}
	
    /**
     * Builds an empty playlist shell with the saved modes, registers it as the manager's current
     * playlist, then sends the resource array ids for the manager to fill it. The manager answers
     * with PLAYLIST_EXPANDED or ERROR, and saves the result to the JSON file because of
     * SAVE_AFTER_EXPANDING.
     */
    private void expandPlaylist()
    {
		Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440808.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio440808_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio440808/playlist_866189_417767_440808";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		// The id is the class name, the same id onCreate gives a directly built playlist.
		builder.id = getClass().getName();
		Audio440808_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID", R.array.Audio440808_track_files);
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio440808_track_titles);
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio440808_track_descriptions);
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio440808_track_types);
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440808_playlist.json");
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		// update button
    	showRefreshProgress();
    }
    
	/**
	 * Asks the manager to read the saved JSON playlist if it is no older than expireTime
	 * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass
	 * 86400000 (24 hours) or 0.
	 */
	private void loadPlaylist(long expireTime) {
		Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440808.PlaylistManager.action.LOAD", null, this, Audio440808_PlaylistManager.class);
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440808_playlist.json");
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTime);
		startService(intent);
	}
	
	/**
	 * Moves the local playlist to the row, then plays only if the adapter returns an item for that
	 * row and the service is bound; otherwise only the local index changes.
	 */
	private void playTrackAt(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			track = (AudioItem)adapter.getItem(itemIndex);
		}
		if (track != null) {
			if (audioService != null) {
				// set up the new player
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				// The play intent carries the row index, and the service is started with it rather
				// than called directly.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", itemIndex);
				startService(intent);
				// Clearing the cached title view makes the next setTrackTitle look the view up
				// again.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					// When the connection is not up, binding with the same play intent makes
					// onServiceConnected run and refresh the controls.
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshControls();
				}
			}
		}
	}
	
	private void setShoutcastTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastInfo;
		// StreamMetadata.empty() is compared by identity. With metadata, a non-empty song title is
		// appended after a blank line, for example item title T and song S give T, a blank line,
		// then S; without it only the item title is used and the stream section stays empty.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String EOL = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title  +  EOL + EOL + metadata.getSongTitle() : item.title;
			// A status of 0 reads offline; any other value reads online.
			shoutcastInfo = 
					getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +  EOL + 
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +  EOL + 
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) +  EOL + 
					getString(R.string.metadata_max_listeners, metadata.maxListeners) +  EOL + 
					getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Stream items never show artist, album or year, so those sections are hidden by
		// onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clears the fetch state at once; the dialog switch is posted to the handler so it runs on
		// the main thread, whichever thread the callback arrived on.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAIT_TRACKINFO);
					setShoutcastTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// fills the view only in that case.
					showDialog(DIALOG_TRACKINFO);
					differsFromLastHtml(item.uri);
				}
			} );
		}
	}
	
	/*
	 * SeekBar progress updates are handled through this Runnable, which
	 * reschedules itself every 1000ms while music is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 reads as 0:00 on the time label.
					if (currentPosition != -1) {
						final int fposition = currentPosition;
						seekBar.setProgress(fposition);
						setCurrentTime(TimeFormatter.format(fposition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	/*
	 * Toggles the visibility of the current time display while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	private static String getAnalyticsEventName() {
		String appTitle = "Audio";
		return appTitle.toLowerCase() + "_" + "event";
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row saved by savePlaybackState. A pending auto-play runs only when the player is
	 * stopped, or paused on another playlist, so playback of this list is not restarted; the
	 * markers are cleared even when nothing is played.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio440808));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// position list to saved index
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
       	if (playlist != null && audioService != null) {
    		if (autoPlayTrack >= 0) {
    			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
    			// For example, if the service is playing another playlist, nothing starts and the
    			// auto-play request is still discarded.
    			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
    				playTrackAt(autoPlayTrack);
    			}
    			autoPlayTrack = -1;
    			autoPlayPending = false;
    		}
    		else if (autoPlayPending) {
    			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
    				playTrackAt(0);
    			}
    			autoPlayPending = false;
    		}
       	}
	}
    
    private void stopTitleBlink() {
    	// The timer is stopped only once the time view has been looked up.
    	if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    private void updatePlayPauseButtons(boolean service) {
   	 	// The pause button is shown only when the caller says playback is active and the service
   	 	// holds this playlist; the play button is shown in every other case. The two buttons are
   	 	// always in opposite states.
   	 	boolean show = service && isPlayingThisPlaylist();
   	 	if (playButton == null) {
   	 		playButton = (ImageButton)findViewById(R.id.play);
   	 	}
	   	 if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
	   	 }
	   	 if (pauseButton == null) {
	   	 	pauseButton = (ImageButton)findViewById(R.id.pause);
	   	 }
		 if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
    	 }
    }
    
    /**
     * Saves the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state name and current index to this activity's own preferences; commit writes them
     * before returning.
     */
    private void savePlaybackState() {
    	// find the top visible index and save it
    	if (layoutManager != null) {
	    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (listIndex == RecyclerView.NO_POSITION) {
	    		listIndex = 0;
	    	}
	       	SharedPreferences prefs = getPreferences(0);
	       	if (prefs != null) {
	    	   SharedPreferences.Editor editor = prefs.edit();
	    	   if (editor != null) {
	    		   editor.putInt("listIndex", listIndex);
	    		   if (playlist != null) {
	    			   editor.putString("playerState", playlist.playerState.name());
	    			   editor.putInt("currentTrack", playlist.getCurrentIndex());
	    		   }
	    		   editor.commit();
	    	   }
	       	}
       	}
    }
    
    /**
     * The text views are looked up lazily and cached, and the setters do nothing while a view
     * cannot be found.
     */
    private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
    }

    private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
    }
    
    private void setTrackTitle(String title) {
    	// statusText is recorded even when the view is missing, so later comparisons and saved
    	// state still see the latest text.
    	statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
    }
    
    /**
     * True when the service holds this screen's playlist, whether or not it is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
   	 	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    private void refreshControls() {
   	 	// Looked up on every call because onStop clears the cached seek bar.
   	 	seekBar = (SeekBar) findViewById(R.id.seekbar);
   	 	
		if (seekBar != null) {
			// Enabled controls only while the service holds this playlist; otherwise the else
			// branch resets everything to the no_track state.
			if (audioService != null && isPlayingThisPlaylist()) {
	    		boolean loaded = audioService.isPrepared();
	    		seekBar.setEnabled(true);
	    		if (loaded) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is replaced only when nothing meaningful is shown, so an error
					// message set by a broadcast survives a refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					String totalTime = "0:00";
					// Duration is read again for the total-time label; -1 shows 0:00.
					duration = audioService.getDuration();
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTime(totalTime);
					// reschedule the updater if it's still playing
					if ( audioService.isPlaying()) {
						// Restarts the one-second progress loop while the track is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
	    		}
	    		else {
					seekBar.setProgress(0);
	    		}
	    		// handle only seeks originating in the user interface
	    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
	
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
	
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; progress set from code reports fromUser
						// false and is ignored. The service is asked to seek only for this
						// playlist, while the label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
	
	    		});
	    		// Buttons reflect whether the service is actually playing, not just whether it
	    		// holds this playlist.
	    		updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
	    		// update play buttons on list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    }

    private void savePlaylist()
    {
		Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440808.PlaylistManager.action.SAVE", null, this, Audio440808_PlaylistManager.class);
		intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440808_playlist.json" );
		// The playlist must be registered as the manager's current playlist before the SAVE action
		// starts, because the manager saves that instance.
		Audio440808_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
    /*
     * 	Set the shuffle & repeat state
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The local playlist is shuffled first. The service's list is shuffled only when its order
		// differs from the local one; when both are the same instance, as after onServiceConnected
		// adopts the service's list, it is not shuffled a second time. The mode is saved under
		// PLAYLIST_MODE and the message toasted.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			toast(message);
		}
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Repeat mode goes to the service, the local playlist and the preferences under
		// REPEAT_MODE, and the indicator is updated.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			toast(message);
		}
    }
    
    private Playlist.ShuffleMode getSavedShuffleMode() {
    	// Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws if the stored name is not
    	// a constant. The fallbacks to the playlist, the service and SEQUENTIAL apply only when no
    	// preferences object is returned.
    	SharedPreferences prefs = getAudioPrefs();
    	Playlist.ShuffleMode mode = null;
    	if (prefs != null) {
    		mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    	}
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.shuffleMode;
    		}
    		else if (audioService != null) {
    			mode = audioService.getShuffleMode();
    		}
    		else {
    			mode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
    	// Same lookup as getSavedShuffleMode for REPEAT_MODE, with OFF as both default and last
    	// fallback.
    	SharedPreferences prefs = getAudioPrefs();
    	Playlist.RepeatMode mode = null;
    	if (prefs != null) {
    		mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    	}
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.repeatMode;
    		}
    		else if (audioService != null) {
    			mode = audioService.getRepeatMode();
    		}
    		else {
    			mode = Playlist.RepeatMode.OFF;
    		}
    	}
    	return mode;
    }
    
    /**
     * Shared preferences file for the audio modes, separate from the activity-private preferences
     * that savePlaybackState and refreshPlaylistView use.
     */
    private SharedPreferences getAudioPrefs() {
    	return getSharedPreferences("com.Mivorio.suara.mobilelegend.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private boolean canWriteSettings() {
    	// From API 23 writing system settings is a special permission granted on a settings page;
    	// older versions always allow it.
    	if (Build.VERSION.SDK_INT >= 23) {
    		return Settings.System.canWrite(this);
    	}
    	else {
    		return true;
    	}
    }
    
    /**
     * One listener serves both buttons and tells them apart through the button id it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * First step of the sound permission chain: stores the type and row, then asks the user to
     * open the system write-settings page. Declining or cancelling clears the pending pair;
     * accepting resumes in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
    	permissionRequestCode = type;
    	pendingSoundType = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	                case DialogInterface.BUTTON_POSITIVE:
	                	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                	// The package URI opens the settings page for this app only.
	                	intent.setData(Uri.parse("package:com.Mivorio.suara.mobilelegend"));
	                	startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERM);
	                    break;
	                case DialogInterface.BUTTON_NEGATIVE:
	                default:
	                	permissionRequestCode = -1;
	                	pendingSoundType = -1;
	                    break;
	            }
	        }
	    };
	    
	    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingSoundType = -1;
			}
	    	
	    };
	    String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
    }
    
    private void applySoundWithPermission(int type, int index) {
    	// Second step: needs WRITE_EXTERNAL_STORAGE. The menu type (1, 2 or 3) doubles as the
    	// permission request code, so onRequestPermissionsResult knows which sound to set; type 3
    	// becomes alarm type 4 when the sound is set.
    	permissionRequestCode = type;
    	pendingSoundType = index;
    	int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        	        @Override
        	        public void onClick(DialogInterface dialog, int which) {
        	            switch (which){
        	                case DialogInterface.BUTTON_POSITIVE:
        	                	ActivityCompat.requestPermissions(Audio440808.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        	                            permissionRequestCode);
        	                    break;
        	                case DialogInterface.BUTTON_NEGATIVE:
        	                default:
        	                	permissionRequestCode = -1;
        	                	pendingSoundType = -1;
        	                    break;
        	            }
        	        }
        	    };
        	    
        	    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingSoundType = -1;
					}
        	    	
        	    };
        	    String message = getString(R.string.file_save_permission_request);
        		showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Returning leaves the pending type and row in place for onRequestPermissionsResult.
            return;
        }
    	switch (type) {
    		case 1:
    			setRingtoneSound(index, 1);
    			break;
    		case 2:
    			setRingtoneSound(index, 2);
    			break;
    		case 3:
    			setRingtoneSound(index, 4);
    			break;
    		default:
    			break;
    	}
    	// Cleared right away when the permission was already granted and the sound has been
    	// requested.
    	permissionRequestCode = -1;
    	pendingSoundType = -1;
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 mirror the menu types and pendingSoundType holds the row. For
        // example, an alarm on row 5 arrives as code 3 and, if granted, calls setRingtoneSound(5,
        // 4). An empty result array means the request was cancelled and nothing is set.
        switch (requestCode) {
    		case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtoneSound(pendingSoundType, 1);
                }
                break;
    		case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtoneSound(pendingSoundType, 2);
                }
                break;
    		case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtoneSound(pendingSoundType, 4);
                }
                break;
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the outcome.
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }
    
    private void showRefreshProgress() {
		// Replaces the refresh icon with a progress view, or, when the menu item does not exist
		// yet, leaves a marker that onCreateOptionsMenu turns into the spinner later.
		boolean deferred = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
		else {
			deferred = true;
		}
		progressPending = deferred;
	}
	
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL resets the icon and uses the inactive tint, SHUFFLE keeps the icon and uses
		// the active tint.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int tint;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = inactiveTint;
					break;
				case SHUFFLE:
					tint = activeTint;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK switches to the repeat-one icon; OFF uses the inactive tint and both repeat
		// modes the active tint.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int tint;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = inactiveTint;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = activeTint;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					tint = activeTint;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}
    
    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio440808_activity_title);
	}

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Up navigation is offered only when the parent check passes for the given key.
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

   @Override
	protected boolean isDetailActivity() {
	   return false;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	switch (requestCode) {
	        case REQUEST_CODE_WRITE_SETTINGS_PERM:
	            // The settings page returns no useful result code, so the permission is checked
	            // again. If it was granted, the flow continues with the storage permission;
	            // otherwise the pending pair is dropped.
	            if (canWriteSettings()) {
	            	if (permissionRequestCode != -1 && pendingSoundType != -1) {
	            		applySoundWithPermission(permissionRequestCode, pendingSoundType);
	            	}
	            }
	            else {
	            	permissionRequestCode = -1;
	            	pendingSoundType = -1;
	            }
	    		break;
	    	default:
	    		break;
        }
        
    	super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
	@Override
	public void onClick(View view) {
		// Play hands this playlist to the service and plays its current index (0 without a
		// playlist). Previous and next go to the service only when it holds this playlist;
		// otherwise they move the local index and redraw the rows.
		if (view != null) {
			Intent intent;
			switch (view.getId()) {
				case R.id.play:
				{
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
						startService(intent);
				     	getAnalyticsEventName();
				     	getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
				{
					if (isPlayingThisPlaylist()) {
						intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
				        // update play buttons on list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next:
				{
					if (isPlayingThisPlaylist()) {
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
				        // update play buttons on list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					// Toggles from the saved mode, not from the local playlist's field.
					Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat:
				{
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
					// toast.
					Playlist.RepeatMode repeatMode = getSavedRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							return;
						default:
							return;
					}
					break;
				}
			}
		}
	}
    
	// Start of playlist adapter integration

    @Override
    public void onItemClick(int position) {
       	final int index = position;
        // Negative positions, such as a row without a position, are ignored.
        if (index < 0) {
        	return;
        }
 		playTrackAt(index);
     	getAnalyticsEventName();
     	getActivityTitleForAnalytics();
    }
    
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
    	// The group id carries the action and the item id carries the row, which
    	// onContextItemSelected reads back. Download entries depend on the cache state: a cached
    	// item offers play cached and delete, a downloading one offers cancel, and any other
    	// offers download and download-and-play.
    	if (playlist != null && playlist.isValidIndex(pos)) {
    		AudioItem item = playlist.getItem(pos);
    		if (item != null) {
		    	menu.setHeaderTitle(item.title);
		    	menu.add(CONTEXT_MENU_SHOW_TRACKINFO, pos, 0, R.string.audio_context_menu_track_info);
    		}
    		else {
    	    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
	    	// The ringtone entry appears only with phone service, matching the check in
	    	// setRingtoneSound.
	    	if (ringtoneEnabled && hasPhoneService()) {
	    		menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
	    	}
	    	if (notificationEnabled) {
	    		menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
	    	}
	    	if (alarmEnabled) {
	    		menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
	    	}
	    	if (shareEnabled) {
	    		menu.add(4, pos, 0, R.string.audio_context_menu_share);
	    	}
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				if (cacheService != null && cacheService.isCached(item.uri)) {
					menu.add(15, pos, 0, R.string.audio_context_menu_play_cached);
					menu.add(19, pos, 0, R.string.audio_context_menu_delete);
				}
				else if (cacheService != null && cacheService.isDownloading(item.uri)) {
					menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
				}
				else {
					menu.add(12, pos, 0, R.string.audio_context_menu_download);
					menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
				}
			}
			// the current track of the service's playlist can be paused, stopped and started over
			if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
				if (audioService.isPlaying()) {
					menu.add(16, pos, 0, R.string.audio_context_menu_pause);
					menu.add(17, pos, 0, R.string.audio_context_menu_stop);
				}
				menu.add(18, pos, 0, R.string.audio_context_menu_start_over);
			}
    	}
    }
    
	private boolean isCachedFile(String cacheFileName) {
		// True only when the cache service is bound and the named file exists under the service's
		// path for it.
		return cacheService != null && cacheFileName != null && cacheFileName.length() > 0
				&& new File(cacheService.getFilePath(cacheFileName)).exists();
	}
	
    private boolean differsFromLastHtml(final String url) {
    	// True for a URL that differs from the last one that failed; a null URL gives false.
    	return url != null && ! url.equals(lastHtml);
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row; -1 goes to the superclass. Known groups that break out of the
		// switch still return true at the end.
		int pos = item.getItemId();
		if (pos != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_MENU_SHOW_TRACKINFO: {
					if (playlist != null) {
						AudioItem info = playlist.getItem(pos);
						if (info != null) {
				    		info.type.isLiveStream();
				    		// Showing the wait dialog runs onPrepareDialog, which starts the fetch
				    		// for pendingItem.
				    		pendingItem = info;
				    		showDialog(DIALOG_WAIT_TRACKINFO);
						}
					}
					break;
				}
				case 1: {
					if (ringtoneEnabled) {
						// Without write-settings access the settings page comes first; with it the
						// storage permission step runs directly.
						if (canWriteSettings()) {
							applySoundWithPermission(1, pos);
						}
						else {
							requestWriteSettingsPermission(1, pos);
						}
						return true;
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							applySoundWithPermission(2, pos);
						}
						else {
							requestWriteSettingsPermission(2, pos);
						}
						return true;
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							applySoundWithPermission(3, pos);
						}
						else {
							requestWriteSettingsPermission(3, pos);
						}
						return true;
					}
					break;
				}
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(pos);
							if (track != null) {
								String text = describeItem(track);
								if (text.length() == 0) {
									// Fallback share text built from the default color's label.
									text = getString(R.string.listening_to,
											AppColors.getLabel(this, defaultColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								int errorId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
							}
						}
						else {
							int errorId = R.string.error_no_playlist;
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				case 11: {
					// download and play as soon as the download is done
					if (playlist != null) {
						AudioItem info = playlist.getItem(pos);
						if (info != null && info.isCacheable() && !info.type.isLiveStream()) {
				    		final int requestCodePlay = RequestCodes.next();
							Playlist playlist1 = playlist;
					    	String title = info.title;
							Intent receiver = new Intent("com.Mivorio.suara.mobilelegend.audio.action.PLAY", null, this, AudioService.class);
						    receiver.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", pos);
							receiver.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
						    if (playlist1 != null) {
							 	receiver.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_ID", playlist1.id);
						    }
							receiver.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_MANAGER_PREFIX", Audio440808_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
							 	receiver.putExtra("com.Mivorio.suara.mobilelegend.extra.TITLE", title);
							}
							Intent loader = Audio440808_PlaylistManager.createLoadIntent(this, "Audio440808_playlist.json");
							receiver.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loader, 0));
							PendingIntent pendingPlay = PendingIntent.getService(this, requestCodePlay, receiver, 0);
							if (pendingPlay != null) {
								if (cacheService != null) {
									// Bound: call the cache service directly. Unbound: start it
									// with a DOWNLOAD action carrying the same autoplay intent.
									cacheService.download(info.uri, false, true, pendingPlay);
								}
								else {
						     		Intent intent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						     		intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", info.uri);
						     		intent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", true);
						     		intent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY_INTENT", pendingPlay);
						     		startService(intent);
								}
						     	getAnalyticsEventName();
						     	getActivityTitleForAnalytics();
								return true;
							}
							int errorId = R.string.error_unable_to_start_audio_service;
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				}
	            case 12: {
					// Plain download without playback, through the bound service or a DOWNLOAD
					// intent.
					if (playlist != null) {
						AudioItem info = playlist.getItem(pos);
						if (info != null && info.isCacheable() && !info.type.isLiveStream()) {
					    	if (cacheService != null) {
					    		cacheService.downloadAudio(info.uri);
					    		return true;
					    	}
				    		Intent intent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    		intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", info.uri);
				    		intent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", false);
				    		startService(intent);
				    		return true;
						}
					}
					break;
	            }
	            case 13: {
					// Cancelling needs the bound cache service; without it the item falls through
					// and is still reported handled.
					if (playlist != null && cacheService != null) {
						AudioItem info = playlist.getItem(pos);
						if (info != null) {
							cacheService.cancelDownload(info.uri);
							return true;
						}
					}
					break;
	            }
				case 14:
				case 15: {
					// Both play entries go through the normal play path with the row index.
					playTrackAt(pos);
			     	getAnalyticsEventName();
			     	getActivityTitleForAnalytics();
					return true;
				}
				case 16:
					// The same current-track test as when the menu was built is repeated, since
					// playback may have moved on in the meantime.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
			    		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    		startService(intent);
					    return true;
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
			    		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    		startService(intent);
					    return true;
					}
					break;
				case 18: {
					// restart the track from the beginning
					if (audioService != null && playlist != null) {
						boolean updated = false;
						boolean isPlayingIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
						if (isPlayingIndex) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(pos), 0);
							}
							updated = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(pos), 0);
							updated = true;
						}
						if (updated) {
		    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
	            case 19: {
					// Delete the cached file through the bound service, or with a DELETE intent
					// when unbound.
					if (playlist != null) {
						AudioItem info = playlist.getItem(pos);
						if (info != null) {
							if (cacheService != null) {
								cacheService.deleteCached(info.uri);
								return true;
							}
				    		Intent intent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				    		intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", info.uri);
				    		startService(intent);
				    		return true;
						}
					}
					break;
	            }
				default:
					return super.onContextItemSelected(item);
			}			
		}
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}
    
	// End of playlist adapter integration
	 
	@Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and kept until removeDialog; onPrepareDialog
        // fills them on each showing. The info view is kept in trackInfoView so it can be filled
        // there.
        switch (id) {
        	case DIALOG_TRACKINFO:
        		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        		return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				// Both the OK button and cancelling clear the flag, so a recreated
        				// activity does not reopen the dialog.
        				showingTrackInfo = false;
        			}
        		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
        			@Override
        			public void onCancel(DialogInterface dialog) {
        				showingTrackInfo = false;
        			}
        		}).create();
        	case DIALOG_WAIT_TRACKINFO: {
	        	ProgressDialog progress = new ProgressDialog(this);
	        	progress.setMessage(getString(R.string.getting_track_info));
	        	progress.setIndeterminate(true);
	        	progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the wait dialog cancels the running fetch and forgets the
						// item, so no result opens the info dialog afterwards.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_WAIT_TRACKINFO);
						}
					}
	        		
	        	});
	        	return progress;
        	}
            default:
            	return super.onCreateDialog(id);
        }
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Runs on every showDialog and when managed dialogs are restored after recreation. The
    	// info dialog is filled from the trackInfo fields; the wait dialog starts the fetch.
    	super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO) {
        	// Each section below (artist, album, year, stream data, description) shows its
        	// heading, divider and text only when its field is non-empty, and hides all three
        	// otherwise.
        	if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or missing title shows track_has_no_title.
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View headingArtist = trackInfoView.findViewById(R.id.artist_heading);
				View lineArtist = trackInfoView.findViewById(R.id.artist_line);
				TextView artistLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingArtist != null) {
						headingArtist.setVisibility(View.VISIBLE);
					}
					if (lineArtist != null) {
						lineArtist.setVisibility(View.VISIBLE);
					}
					if (artistLabel != null) {
						artistLabel.setText(trackInfoArtist);
						artistLabel.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingArtist != null) {
						headingArtist.setVisibility(View.GONE);
					}
					if (lineArtist != null) {
						lineArtist.setVisibility(View.GONE);
					}
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
				}
				View headingAlbum = trackInfoView.findViewById(R.id.album_heading);
				View lineAlbum = trackInfoView.findViewById(R.id.album_line);
				TextView albumLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingAlbum != null) {
						headingAlbum.setVisibility(View.VISIBLE);
					}
					if (lineAlbum != null) {
						lineAlbum.setVisibility(View.VISIBLE);
					}
					if (albumLabel != null) {
						albumLabel.setText(trackInfoAlbum);
						albumLabel.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingAlbum != null) {
						headingAlbum.setVisibility(View.GONE);
					}
					if (lineAlbum != null) {
						lineAlbum.setVisibility(View.GONE);
					}
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
				}
				View headingYear = trackInfoView.findViewById(R.id.year_heading);
				View lineYear = trackInfoView.findViewById(R.id.year_line);
				TextView yearLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingYear != null) {
						headingYear.setVisibility(View.VISIBLE);
					}
					if (lineYear != null) {
						lineYear.setVisibility(View.VISIBLE);
					}
					if (yearLabel != null) {
						yearLabel.setText(trackInfoYear);
						yearLabel.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingYear != null) {
						headingYear.setVisibility(View.GONE);
					}
					if (lineYear != null) {
						lineYear.setVisibility(View.GONE);
					}
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
				}
				View headingShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
				View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingShoutcast != null) {
						headingShoutcast.setVisibility(View.VISIBLE);
					}
					if (lineShoutcast != null) {
						lineShoutcast.setVisibility(View.VISIBLE);
					}
					if (shoutcastLabel != null) {
						shoutcastLabel.setText(trackInfoShoutcast);
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingShoutcast != null) {
						headingShoutcast.setVisibility(View.GONE);
					}
					if (lineShoutcast != null) {
						lineShoutcast.setVisibility(View.GONE);
					}
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
				}
				View headingDesc = trackInfoView.findViewById(R.id.description_heading);
				View lineDescription = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingDesc != null) {
						headingDesc.setVisibility(View.VISIBLE);
					}
					if (lineDescription != null) {
						lineDescription.setVisibility(View.VISIBLE);
					}
					if (descriptionLabel != null) {
						descriptionLabel.setText(trackInfoDescription);
						descriptionLabel.setVisibility(View.VISIBLE);
						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the view has been laid out with
							// its new text.
							scrollView.post(new Runnable() { 
								@Override
							    public void run() { 
							    	scrollView.scrollTo(0, trackInfoScrollY); 
							    } 
							});
						}
					}
				}
				else {
					if (headingDesc != null) {
						headingDesc.setVisibility(View.GONE);
					}
					if (lineDescription != null) {
						lineDescription.setVisibility(View.GONE);
					}
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
				}
			}
        }
        else if (id == DIALOG_WAIT_TRACKINFO) {
	    	// The fetch has three paths: live streams use MetadataTask unless their URL failed
	    	// before, assets use AssetInfoTask on a file descriptor, and everything else uses
	    	// RemoteInfoTask. Each result is posted to the handler, which swaps the wait dialog
	    	// for the info dialog.
	    	final AudioItem item = pendingItem;
	    	if (item != null) {
	    		if (item.type.isLiveStream()) {
	    			if (differsFromLastHtml(item.uri)) {
			    		pendingItem = item;
			    		MetadataTask shoutcastTask = new MetadataTask(new MetadataTask.ExpansionListener() {
							@Override
							public void onMetadata(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
							@Override
							public void onError(String url, int code) {
								// Remember the url only for error codes -1 and -3
								if (code == -1 || code == -3) {
									lastHtml = url;
								}
							}
						});
			    		infoTask = shoutcastTask;
			    		shoutcastTask.execute(new String[]{item.uri});
			    		return;
	    			}
					// A stream that failed before shows at once with empty metadata: title only
					// and no stream section.
					showTrackInfo(item, StreamMetadata.empty());
					return;
	    		}
	    		pendingItem = item;
			    TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post( new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_WAIT_TRACKINFO);
									// The fetched title wins when non-empty, otherwise the item's
									// own; a null result leaves artist, album and year blank, and
									// the description always comes from the item.
									trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACKINFO);
								}
							} );
						}
					}
				};
			    if (item.isAsset()) {
			    	AssetInfoTask loadFileTask = new AssetInfoTask(listener);
			    	infoTask = loadFileTask;
			    	try {
				    	String path = item.uri;
				    	String playlistFolder = playlist != null ? playlist.folder : null;
				    	// The playlist folder is prefixed unless it is null or empty; for example,
				    	// folder tracks and URI a.mp3 give tracks/a.mp3.
				    	String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + path : path;
						loadFileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the fetch state is cleared, the wait
						// dialog is removed and the title is shown as a toast.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_WAIT_TRACKINFO);
									toast(item.title);
								}
							});
						}
						return;
					}
			    }
		    	RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
		    	infoTask = remoteTask;
		    	remoteTask.execute(new String[]{item.uri});
		    	return;
	    	}
	    	// Without a pending item, for example after a restore with nothing saved, the wait
	    	// dialog is removed.
	    	if (handler != null) {
				handler.post( new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_WAIT_TRACKINFO);
					}
				} );
			}
        }
    }
    
    private void toast(String msg) {
    	// Null or empty messages are ignored.
    	if (msg != null && msg.length() > 0) {
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
    			toast.setText(msg);
    			toast.show();
    		}
    	}
    }
    
    private String describeItem(AudioItem item) {
    	// Builds the share text: title, then artist, album and year in parentheses, then the URI
    	// for remote items, all wrapped in listening_to. For example, title Song with artist A and
    	// album B gives Song (A, B). Without a title the URI is used alone, and without either the
    	// title is empty.
    	String title = "";
    	if (item != null) {
    		title = item.title;
    		if (title == null || title.length() == 0) {
    			title = item.uri;
    			if (title != null && title.length() > 0) {
    				title = item.uri;
    			}
    			else {
    				title = "";
    			}
    		}
    		else {
	    		String artist = item.artist;
	    		String album = item.album;
	    		String year = item.year;
	    		boolean hasArtist = artist != null && artist.length() > 0;
	    		boolean hasAlbum = album != null && album.length() > 0;
	    		boolean hasYear = year != null && year.length() > 0;
	    		if (hasArtist || hasAlbum || hasYear) {
	    			title += " (";
		    		if (hasArtist) {
		    			title += artist;
			    		if (hasAlbum) {
			    			title += ", " + album;
			    		}
			    		if (hasYear) {
			    			title += ", " + year;
			    		}
		    		}
		    		else if (hasAlbum) {
		    			title += album;
			    		if (hasYear) {
			    			title += ", " + year;
			    		}
		    		}
		    		else if (hasYear) {
		    			title += year;
		    		}
	    			title += ")";
	    		}
	    		if (item.isRemote()) {
	    			if (title.length() > 0) {
	    				title += " ";
	    			}
	    			title += item.uri;
	    		}
    		}
    	}
		return getString(R.string.listening_to, title);
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	 	// Checks the submenu entry matching the saved shuffle and repeat modes each time the menu
	 	// is shown; an unknown repeat mode checks the off entry.
	 	final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
	    if (shuffle != null) {
			final SubMenu submenu = shuffle.getSubMenu();
			if (submenu != null) {
				final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				final MenuItem item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
			        item.setChecked(true);
			    }
			}
	    }
	 	final MenuItem repeat = menu.findItem(R.id.repeat_mode);
	    if (repeat != null) {
			final SubMenu submenu = repeat.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int itemId;
				switch (repeatMode) {
					case OFF: itemId = R.id.repeat_mode_off; break;
					case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
					default: itemId = R.id.repeat_mode_off; break;
				}
				final MenuItem item = submenu.findItem(itemId);
				if (item != null) {
			        item.setChecked(true);
			    }
			}
	    }
        return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
    	// When sharing is enabled, the share action stays always visible with its icon; otherwise
    	// it is removed.
    	if (shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
		    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
    	}
    	else {
            menu.removeItem(R.id.share);
    	}

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed is applied now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
	    	if (progressPending) {
	    	    showRefreshProgress();
	    	}
		}
		else {
			refreshItem = null;
	        menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
	    // Menu commands. The shuffle entries set the mode and then report unhandled, so the
	    // superclass also receives them; the repeat entries need a playlist and are left to the
	    // superclass without one.
	    switch (item.getItemId())
	    {
		    case R.id.refresh:
		    {
				// find the top index and save it
				savePlaybackState();
				expandPlaylist();
		     	getAnalyticsEventName();
		     	getActivityTitleForAnalytics();
				handled = true;
				break;
		    }
			case R.id.share: {
				String text = "";
				// A prepared service supplies the now-playing text (skipped when it is no_track)
				// plus the URI of a remote item; otherwise the local current item is described,
				// with the default-color label as last fallback.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							AppColors.getLabel(this, defaultColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF; 
					setRepeatMode(mode, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS; 
					setRepeatMode(mode, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK; 
					setRepeatMode(mode, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}
			default:
				handled = false;
				break;
	    }
        if (!handled) {
        	boolean isHandled = super.onOptionsItemSelected(item);
        	if (isHandled) {
        		handled = true;
        	}
        }
        return handled;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
		// -1 means no swatch color, so the controls keep their background; the foreground color
		// always goes through applyThemeColors.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout framelayout = (LinearLayout)findViewById(R.id.music_controls);
			if (framelayout != null) {
				framelayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	private void applyThemeColors(int activeIconColor) {
		// -1 derives the active tint from the toolbar theme's primary color, when the theme
		// attribute exists. The inactive tint starts equal to it and is replaced by the theme's
		// secondary color when possible. Indicators start inactive; their mode-specific tints are
		// applied later by the indicator updates.
		if (activeIconColor == -1) {
			int hostTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (hostTheme != 0) {
				activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, hostTheme));
			}
		}
		else {
			activeTint = activeIconColor;
		}
		inactiveTint = activeTint;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView labelView = (TextView)findViewById(R.id.track_title);
		if (labelView != null) {
			labelView.setTextColor(activeTint);
		}
		labelView = (TextView)findViewById(R.id.time_current);
		if (labelView != null) {
			labelView.setTextColor(activeTint);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		labelView = (TextView)findViewById(R.id.time_total);
		if (labelView != null) {
			labelView.setTextColor(activeTint);
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are re-synced: if the manager's status is EXPANDED the
		// playlist is expanded again, and if it is SAVED it is loaded when no older than 24 hours.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio440808_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and player state every time the screen leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Each key here is read back in onCreate; the scroll offset is taken from the live dialog
		// view only while the info dialog is showing.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds both services once per start cycle, registers the four receivers that onStop
		// removes, then refreshes the controls, which stay disabled until the service connects.
		streamType = PodcastPreferences.getPlayerType(this);
		// bind to the audio service so the controls can follow its state
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound in the same guarded block, so both bindings happen
			// together.
			bindService(new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when not already present; broadcastManager is created
		// in onCreate, which must run first.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED");
			filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED");
			filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED");
			filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Mivorio.suara.mobilelegend.Audio440808.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Mivorio.suara.mobilelegend.Audio440808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Mivorio.suara.mobilelegend.Audio440808.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Mivorio.suara.mobilelegend.Audio440808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Mivorio.suara.mobilelegend.Audio440808.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DELETED");
			filter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.LOADED");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Until onServiceConnected runs, this shows the disabled no_track state.
		refreshControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager reports that a save is
		// already running.
		if (playlistExpandable) {
			// Saves on stop unless the manager reports it is saving the playlist already.
			if (!Audio440808_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		// A running sync is cancelled so it does not redraw the list after the screen stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        // release any use of the service connection
		if (serviceBound) {
			// Unbinding resets both flags so the next onStart binds again.
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
    	// no need to receive notice of state changes while stopped
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached views are cleared so the controls look them up again after restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle arguments) {
		super.onCreate(arguments);
		
		// Must be created before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio440808_activity_title);
		
		// see if music controls present in layout
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		// The controls layout is inflated from the stub; NO_ID lets the inflated view keep the id
		// set in its own layout.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View layout = musicControls.inflate();
			if (layout == null ) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
	   	 	playButton = (ImageButton)findViewById(R.id.play);
		}
		 if (playButton != null) {
		 	playButton.setOnClickListener(this);
		 }
		 if (pauseButton == null) {
	   	 	pauseButton = (ImageButton)findViewById(R.id.pause);
		 }
		 if (pauseButton != null) {
		    pauseButton.setOnClickListener(this);
		 }
		 ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		 if (prevButton != null) {
			prevButton.setOnClickListener(this);
		 }
		 ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		 if (nextButton != null) {
			nextButton.setOnClickListener(this);
		 }
		 ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		 if (shuffleButton != null) {
			 shuffleButton.setOnClickListener(this);
		 }
		 ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		 if (repeatButton != null) {
			 repeatButton.setOnClickListener(this);
		 }
		 
	    // The list uses a linear layout manager; savePlaybackState and refreshPlaylistView read
	    // and restore its position.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // See defaultColor: its initial value is -1 as an int, so the accent color is always taken
        // here.
        if (defaultColor == -1) {
            defaultColor = AppColors.getAccentColor(this);
        } 
        boolean wasShowingDialog = false;
   		// Restores dialog and status state saved in onSaveInstanceState. wasShowingDialog becomes
   		// true when either the info dialog or a pending fetch was active, and the saved playlist
   		// is then loaded with a maximum age of 0 instead of 24 hours.
   		if (arguments != null) {
   	   	 	showingTrackInfo = arguments.getBoolean( "ShowingTrackInfo");
   	   	 	wasShowingDialog = showingTrackInfo;
        	lastHtml = arguments.getString( "LastBad7Html");
        	pendingItem = (AudioItem) arguments.getParcelable( "GettingTrackInfo");
        	if (pendingItem != null) {
        		wasShowingDialog = true;
        	}
       		trackInfoTitle = arguments.getString( "TrackInfoTitle");
       		trackInfoAlbum = arguments.getString( "TrackInfoAlbum");
       		trackInfoArtist = arguments.getString( "TrackInfoArtist");
       		trackInfoYear = arguments.getString( "TrackInfoYear");
       		trackInfoShoutcast = arguments.getString( "TrackInfoShoutcast");
	   	 	trackInfoDescription = arguments.getString( "TrackInfoDescription");
	   	 	trackInfoScrollY = arguments.getInt( "TrackInfoScrollY", 0);
       		statusText = arguments.getString( "StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
       		progressPending = arguments.getBoolean( "StartProgressWhenActionReady");
       		refreshNeeded = arguments.getBoolean( "NeedRefreshAction");
       		playlistExpandable = arguments.getBoolean( "PlaylistIsExpandable");
   		}
		Intent parent = getIntent();
		boolean launchedFromNotification = false;
		// Intent extras are read only on a fresh create, not after recreation.
		if (parent != null && arguments == null) {
			autoPlayTrack = parent.getIntExtra("AutoPlayTrack", -1);
			launchedFromNotification = parent.getBooleanExtra("fromNotification", false);
		}
		// For example, a fresh launch from the launcher auto-plays, while a launch from the
		// notification or any recreation does not.
		autoPlayPending = arguments == null && !launchedFromNotification;
		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// file and any other playlist is built here from the resource arrays. When it is loading,
		// the screen waits for its broadcast and only restores the flags and the spinner.
		if (!Audio440808_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio440808_track_types, R.array.Audio440808_track_files);
			if (playlistExpandable) {
       			refreshNeeded = true;
				// 86400000 milliseconds is 24 hours; 0 is passed when a dialog was showing.
				loadPlaylist(!showingTrackInfo && !wasShowingDialog ? 86400000L : 0L);
			}
			else {
				// create playlist data for this activity
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio440808/playlist_866189_417767_440808";
				builder = builder.addTracks(this, R.array.Audio440808_track_files, R.array.Audio440808_track_titles, R.array.Audio440808_track_descriptions, R.array.Audio440808_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
	   		 	refreshPlaylistView();
			}
        }
        else {
           	// A restored bundle already holds these flags, so they are derived only on a fresh
           	// create.
           	if ( arguments == null) {
    			playlistExpandable = Playlist.isExpandable(this, R.array.Audio440808_track_types, R.array.Audio440808_track_files);
    			refreshNeeded = playlistExpandable;
           	}
    		if (Audio440808_PlaylistManager.isExpanding(this)) {
       			// activity recreated during expansion, so make sure we display the progress
       			showRefreshProgress();
    		}
        }
        
        // hook the music volume keys to this activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		View contentadlayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, (LinearLayout)contentadlayout);
		
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        
        // Sets the initial tints from the theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		// Stops the blink timer, cancels any details fetch and drops the service reference before
		// the superclass tears the activity down.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
        audioService = null;
        
		super.onDestroy();
	}
}
