/*
 * Shows a fixed set of audio tracks, defined in resource arrays, as a list and drives a bound
 * playback service from that list. On creation the playlist is either built directly from the
 * arrays or requested from the playlist manager service, which answers by local broadcast;
 * PlaylistManagerReceiver then installs the result and passes it to the playback service. onStart
 * binds the playback and cache services and registers four local receivers, and onStop unbinds and
 * unregisters them, so service state reaches the UI only while the activity is started. Transport
 * buttons, the options menu and per-row context menus send intents to the services. Shuffle and
 * repeat modes live in shared preferences, and track-info dialog content survives recreation
 * through the saved instance state.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity handles its own control clicks, and it also serves as the row-click and
 * row-context-menu listener for PlaylistAdapter; refreshPlaylistView passes it to the adapter for
 * all three roles.
 */
public class Audio440820 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Used as the builder name both for the playlist built directly in onCreate and for the empty
	 * placeholder handed to the manager by expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio440820/playlist_866189_417767_440820";
	/**
	 * The first three keys go to this activity's private preferences through savePlaybackPosition;
	 * the repeat and shuffle keys go to the shared file from getAppPreferences. Changing any key
	 * string makes previously stored values unreachable.
	 */
	private static final String PREF_LAST_SELECTED_ITEM_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static boolean retainState = true;
    /**
     * The same file name goes with every load, save and expand request, so all three manager
     * actions work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio440820_playlist.json";

	/**
	 * -1 means not resolved yet; onCreate replaces it with the accent color, which later picks the
	 * label used as the fallback share text.
	 */
	int appColor = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * Start value only; applyToolbarColor overwrites both colors before they are applied to the
	 * controls.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. Several handlers
	 * compare it with the no_track string to decide whether a title may be overwritten, and it is
	 * saved in the instance state.
	 */
	private String statusText;
	/**
	 * serviceBound turns true in onServiceConnected, while serviceBinding marks a bind request in
	 * flight so onStart does not bind twice; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistLoader playlistLoader;
	/**
	 * Auto-play requests waiting for both a playlist and a bound service. Whichever of
	 * onServiceConnected and refreshPlaylistView sees both first consumes them; a track of -1
	 * means no specific track was requested.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;
	private Toast toast = null;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Hold a set-as request while a permission dialog, the system permission prompt or the
	 * write-settings screen is open. Codes 1, 2 and 3 stand for ringtone, notification and alarm,
	 * and -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;
	private boolean shareVisible = true;
	/**
	 * True when the track arrays need expanding by the playlist manager; it controls saving in
	 * onStop and reloading in onRestart, and it is kept in the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once the item is there.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item at all; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private boolean blinkVisible = false;
	private boolean retainingInstance;
	private View trackInfoView;
	/**
	 * Content of the track-info dialog (id 2), kept in fields so onPrepareDialog can fill the view
	 * and onSaveInstanceState can carry it across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; a non-null value in
	 * the saved state makes onCreate treat the track info as being restored.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata request failed or returned null.
	 * differsFromLastBadHtml checks it, and a matching stream is shown with empty metadata instead
	 * of being queried again.
	 */
	volatile String lastBad7Html;
	/**
	 * Created together with the activity, so posted runnables run on the thread that created it;
	 * the track-info code posts dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private CacheSyncTask cacheSyncTask;
	private int lastRotation = -1;
	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Each tick flips the current-time label between visible and invisible, so the time blinks
	 * while playback is paused; stopTitleBlink halts it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private MenuItem refreshMenuItem;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Refreshes seek bar and current-time label from the service, then posts itself again after
	 * 1000 ms, only while the service reports playing; once playback stops the loop ends until
	 * refreshPlaybackUi posts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int currentPosition = audioService.getPosition();
				// The service returns -1 when it has no position; the label then shows 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					String timeString = TimeFormatter.format(currentPosition);
					setCurrentTime(timeString);
				} else {
					seekBar.setProgress(currentPosition);
					String timeString = "0:00";
					setCurrentTime(timeString);
				}
				if (audioService.isPlaying()) {
					// Update every second while playing
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item: the title, then any non-empty artist, album and year in
	 * parentheses, then the uri for remote items. For example title T, no artist, album A and year
	 * Y gives "T (A, Y)". With no title the uri alone is used, and the result is formatted into
	 * the listening_to string.
	 */
	private String getListeningToText(AudioItem audioItem) {
		String listeningToText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one of the three parts is present,
				// so a bare title stays without brackets.
				if (haveArtist || haveAlbum || haveYear) {
					String titleString = title + " (";
					if (haveArtist) {
						titleString += artist;
						if (haveAlbum) {
							titleString += ", " + album;
						}
						if (haveYear) {
							titleString += ", " + year;
						}
					} else if (haveAlbum) {
						titleString += album;
						if (haveYear) {
							titleString += ", " + year;
						}
					} else if (haveYear) {
						titleString += year;
					}
					titleString += ")";
					title = titleString;
				}
				// Remote items get their address appended after a space, so the shared text points
				// to the stream.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				listeningToText = title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					listeningToText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningToText);
	}

	/**
	 * Receives the playlist manager's local broadcasts and installs the playlist it prepared in
	 * Audio440820_PlaylistManager's current-playlist slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// shouldPlay is worked out before the field is replaced, so it compares the service's
			// list with the old playlist: it is true when the service has no list or plays this
			// one.
			if ("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean shouldPlay = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					shouldPlay = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
				// Modes from preferences override those stored in the loaded playlist, so a loaded
				// file never changes the user's current choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio440820_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Sends the playlist back to the manager for saving, which stores it with the
					// modes from preferences.
					savePlaylist();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						// A paused service on this playlist gets the blinking time label back,
						// since the UI was just reset.
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the track arrays are expanded from scratch; the
				// outcome arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldPlay = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					shouldPlay = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio440820_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do here
			} else if ("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name and is parsed with valueOf, which throws on a
				// name it does not know. Only the expansion failure changes the UI, by stopping
				// the spinner.
				String statusString = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for both ringtone service broadcasts; neither action changes anything
	 * here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do here
			} else if ("com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do here
			}
		}
	}

	/**
	 * Applies playback broadcasts to the controls. Every broadcast is dropped while the service
	 * plays a different playlist, so another list's progress never shows here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.STATE");
				intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
				// The state travels as an enum name; valueOf throws when the extra is missing or
				// unknown.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
				switch (playerState) {
					// onStop sets seekBar to null, so it is looked up again here. The title is
					// cleared unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						String timeString = "0:00";
						setCurrentTime(timeString);
						updateControls(false);
						stopTitleBlink();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					// A new track is loading: its title is shown at once and the bar and time
					// restart from zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						timeString = "0:00";
						setCurrentTime(timeString);
						break;
					// refreshPlaybackUi sets the bar maximum from the new duration and restarts
					// the one-second progress loop.
					case Playing:
						refreshPlaybackUi();
						updateControls(true);
						stopTitleBlink();
						break;
					case Paused:
						updateControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}
				// Every state change redraws all rows so the row marking the playing track follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					setCurrentTime(timeString);
				}
			} else if ("com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do here
			} else if ("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, any other text is replaced with an
				// empty title unless no_track is showing: stopped, status "Song", text "Song"
				// gives "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.Mivorio.suara.mobilelegend.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Any cache broadcast (status change, download, delete, load) cancels a running sync pass and
	 * starts a new one, so only the newest pass updates the list.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}
	}

	/**
	 * Connection to the playback service, bound in onStart and in playTrack when not bound yet.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			// An empty service receives this playlist; a service playing the same playlist has its
			// instance adopted, so the activity, the adapter and the service share one object and
			// see the same current index. A service playing another list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A requested track index wins over the auto-play-first flag, and both are cleared
				// once used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Indicators are redrawn here because getShuffleMode and getRepeatMode can fall back
			// to the service's modes when preferences are unavailable.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service: it points the service at the shared cache file, merges this
	 * activity's own cache file into it, then runs a sync pass against the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio440820_cache.dat");
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Losing the cache service also drops the playlist loader reference.
			playlistLoader = null;
		}
	};

	// Hands the freshly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The identity check uses the playlist field, which both receiver callers set to
		// newPlaylist just before calling. If the service's list is the same object nothing is
		// carried over; if it is a different playlist the method returns without handing anything
		// over.
		if (audioService != null && newPlaylist != null) {
			Playlist currentServicePlaylist = audioService.getPlaylist();
			if (currentServicePlaylist != null) {
				Playlist.checkState();
				if (!currentServicePlaylist.isIdentical(playlist)) {
					if (!currentServicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = currentServicePlaylist.getCurrentIndex();
					// The current index is looked up again when the service's list has none, or
					// when its item at that index is not the item the service is playing; the
					// lookup tries the whole item first, then only its uri.
					if (currentIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						currentIndex = -1;
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
					}
					// An index not found in the new list (-1) is not applied, so the new playlist
					// keeps its own current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's playback state, so savePlaybackPosition
				// later stores the state the service really has.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, in which case the new list is handed
			// over unchanged.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void refreshPlaybackUi() {
		// Looked up on each call because onStop drops the seekBar reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Playback controls are live only when the service is bound and holds this playlist;
			// otherwise everything resets to the no_track state in the else branch.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is resolved yet or the status
					// is empty or no_track, so an error or now-playing text already on screen is
					// kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String timeString = TimeFormatter.format(currentPosition);
						setCurrentTime(timeString);
					} else {
						seekBar.setProgress(0);
						String timeString = "0:00";
						setCurrentTime(timeString);
					}
					int duration = audioService.getDuration();
					String durationString;
					if (duration != -1) {
						String timeString = TimeFormatter.format(duration);
						setTotalTime(timeString);
					} else {
						durationString = "0:00";
						setTotalTime(durationString);
					}
					// Starts the one-second progress loop, which keeps itself going while the
					// service plays.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set again on every call; only user drags seek, and only while
				// the service plays this playlist. Otherwise just the time label follows the
				// thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeString = TimeFormatter.format(progress);
							setCurrentTime(timeString);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				// Play and pause buttons are made to match the service's current playing flag.
				updateControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				String timeString = "0:00";
				setCurrentTime(timeString);
				setTotalTime(timeString);
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True when the bound service's playlist isSameAs this activity's playlist; it says nothing
	 * about whether audio is actually playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playing = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				playing = playlist.isSameAs(servicePlaylist);
			}
		}
		return playing;
	}

	/**
	 * Shows the progress view in the refresh item. If the menu has not been created yet,
	 * progressWhenReady records the request and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean startedAnimation = false;
		if (refreshMenuItem != null) {
			startedAnimation = true;
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		progressWhenReady = !startedAnimation;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}


	/**
	 * Asks the playlist manager to load the stored playlist file; maxAge is passed through as
	 * milliseconds, and the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent i = new Intent("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.action.LOAD", null, this, Audio440820_PlaylistManager.class);
		i.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}


	/**
	 * Gives "audio_event": the lower-cased prefix with a suffix appended.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Records the request first so a later permission result or dialog can find it. Without the
	 * storage write permission it either shows a rationale dialog or asks directly, and the answer
	 * reaches onRequestPermissionsResult with the same code. With the permission it starts the
	 * set-as for code 1, 2 or 3 at once and clears the pending state.
	 */
	private void setAsWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemPosition = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, which still holds the code
								// recorded above when the dialog's OK is pressed.
								ActivityCompat.requestPermissions(Audio440820.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}
		switch (requestCode) {
			case 1:
				startSetAs(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetAs(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetAs(position, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * -1 asks for the toolbar theme's primary color. When the theme attribute resolves to no
	 * style, primaryColor keeps its earlier value. secondaryColor is derived from the theme and
	 * the primary color, or equals the primary color when there is no theme style.
	 */
	private void applyToolbarColor(int foreColor) {
		if (foreColor == -1) {
			// In case the color isn't customized, use default toolbar text color
			int themeStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeStyleId != 0) {
				foreColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeStyleId));
				primaryColor = foreColor;
			}
		} else {
			primaryColor = foreColor;
		}
		// Shuffle and repeat icons start in the secondary color; the indicator updaters switch
		// them to the primary color when the mode is on.
		secondaryColor = primaryColor;
		int themeStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeStyleId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeStyleId), primaryColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(primaryColor);
		}

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(primaryColor);
		}
	}

	/**
	 * One Toast instance is reused, so quick successive mode changes replace the text shown
	 * instead of queuing several toasts; null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone radio for ringtones. Each failure ends in a toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the ringtone type, and reports
	 * back through SetRingtoneReceiver.
	 */
	private void startSetAs(int position, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String message = getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_ITEM", audioItem);
					i.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(i);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns a RingtoneManager type into the label shown in error toasts; any type other than
	 * ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getSetAsLabel(int type) {
		int labelResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelResId);
	}

	/**
	 * Exactly one of play and pause is visible. The playing flag is forced false unless the
	 * service holds this playlist, so another list's playback shows the play button here.
	 */
	private void updateControls(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on only re-tints the current icon with the primary color; sequential and any other
	 * mode reset the icon and use the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playMode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Repeat-all and off share the plain repeat icon and differ by tint, while repeat-one swaps in
	 * its own icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Stores the scroll position, the first fully visible row or 0 when none is, plus the
	 * playlist's player state and current index, in this activity's private preferences. commit
	 * writes synchronously, so the values are stored before onPause returns.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				// Fall back to the top when no item is fully visible
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(PREF_LAST_SELECTED_ITEM_INDEX, firstVisiblePosition);
					if (playlist != null) {
						ed.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Counts as available when the device reports any phone type other than none, and also when no
	 * TelephonyManager is returned.
	 */
	private boolean isPhoneAvailable() {
		boolean available = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			available = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return available;
	}

	/**
	 * Writing system settings needs a special grant only from API 23 on; below that this returns
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Sets the index, then proceeds only when the adapter has an item at it and the service is
	 * bound. The service gets this playlist and a play intent carrying the index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", trackIndex);
				startService(i);
				// Dropping the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				// When the service is not connected, the same play intent is used to bind, and
				// onServiceConnected then refreshes the UI; a bound service gets an immediate
				// refresh.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Make sure to update UI even if there is no change to tell listeners about
					refreshPlaybackUi();
				}
			}
		}
	}

	private void showTrackInfo(AudioItem item, StreamMetadata data, final TrackInfo info) {
		// Pending fetch state is cleared at once, so a save during the post below will not restore
		// a fetch that has finished.
		pendingInfoItem = null;
		trackInfoTask = null;
		if (handler != null) {
			final AudioItem itemRef = item;
			final StreamMetadata metadataRef = data;
			// Dialog changes are posted through the handler because this method runs from task
			// callbacks and from the asset failure path.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String title;
					String shoutcast;
					if (metadataRef != null) {
						// Metadata other than StreamMetadata.empty() extends the title with a
						// blank line and the stream's song title, and fills the stream block:
						// online or offline (status 0), listeners, peak, max and bitrate, each on
						// its own line.
						if (metadataRef != StreamMetadata.empty()) {
							String newLine = System.getProperty("line.separator");
							if (metadataRef.getSongTitle().length() > 0) {
								title = itemRef.title + newLine + newLine + metadataRef.getSongTitle();
							} else {
								title = itemRef.title;
							}
							shoutcast = getString(metadataRef.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
							shoutcast += newLine;
							shoutcast += getString(R.string.metadata_current_listeners, metadataRef.currentListeners, metadataRef.uniqueListeners);
							shoutcast += newLine;
							shoutcast += getString(R.string.metadata_peak_listeners, metadataRef.peakListeners);
							shoutcast += newLine;
							shoutcast += getString(R.string.metadata_max_listeners, metadataRef.maxListeners);
							shoutcast += newLine;
							shoutcast += getString(R.string.metadata_bitrate, metadataRef.bitrate);
						} else {
							shoutcast = "";
							title = itemRef.title;
						}
					} else {
						shoutcast = "";
						title = itemRef.title;
					}
					// Album, artist and year come from a file's tags; without them they are blank,
					// so onPrepareDialog hides those rows.
					trackInfoTitle = title;
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = itemRef.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(itemRef.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri that is not the last stream whose metadata request failed.
	 */
	private boolean differsFromLastBadHtml(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * Records the request, then offers the system screen for granting this package the right to
	 * change settings; the result arrives in onActivityResult with code 50.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemPosition = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.Mivorio.suara.mobilelegend"));
						startActivityForResult(i, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

    /**
     * The parent class names come from a string array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected boolean isParentReachable() {
    	return parentChecker.isReachable(this, "material");
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio440820_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A back color of -1 leaves the controls' background unchanged; the fore color is passed on as
	 * is, where -1 selects the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int backColor, int foreColor) {
		if (backColor != -1) {
			toolbarColor = backColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(foreColor);
	}

	/**
	 * The controls stub is inflated before the buttons are looked up, since those buttons live in
	 * the inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get the Intent that started this activity
		Intent i;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio440820_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1); // Keep the inflated layout's own id
			// A stub that fails to inflate is hidden so no empty space remains.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		// setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
		// which lets it skip a relayout on each notify.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only resolved when the field still holds the -1 start value.
		if (appColor == -1) {
			appColor = AppColors.getAccentColor(this);
		}
		boolean restoringTrackInfo = false;
		// Restores the dialog and status fields saved by onSaveInstanceState; a pending info item
		// alone counts as restoring the track info.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean autoPlayDisabled = false;
		i = getIntent();
		// Intent extras are read only on a fresh start, so a recreated activity does not auto-play
		// again; the fromNotification flag disables only the play-first default, not an explicit
		// AutoPlayTrack.
		if (i != null && savedInstanceState == null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			autoPlayDisabled = i.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = savedInstanceState == null && !autoPlayDisabled;
		// When the manager is already loading or expanding, no second request is sent; the flags
		// are recomputed on a fresh start and the spinner is shown if an expansion is running.
		boolean isLoadingPlaylist = Audio440820_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingPlaylist) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio440820_track_types, R.array.Audio440820_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 86400000 ms, that is 24 hours, on a normal start, and 0 when the
				// track-info dialog is showing or being restored.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_ID;
				builder = builder.addTracks(this, R.array.Audio440820_track_files, R.array.Audio440820_track_titles, R.array.Audio440820_track_descriptions, R.array.Audio440820_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio440820_track_types, R.array.Audio440820_track_files);
			}
			if (Audio440820_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation at creation is stored in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Theme colors are applied now; onToolbarSwatchReady may replace them later.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Id 2 is the track-info dialog; both its OK button and cancelling clear
			// showingTrackInfo, so a later save does not reopen it.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			// Id 3 is the progress dialog shown while info is fetched; its content is started from
			// onPrepareDialog, not here.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling aborts the running info task and forgets the pending item, but only
				// when a task has been started.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together, once; serviceBinding blocks another attempt until
		// onStop resets it.
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent i = new Intent("com.Mivorio.suara.mobilelegend.audio.action.START", null, this, AudioService.class);
				i.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
				bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
				bindService(new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Each receiver is created and registered only when its field is null, and onStop nulls
		// the fields after unregistering, so every start registers each receiver exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED");
			filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED");
			filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED");
			filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DELETED");
			filter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// Runs before the service connects on a fresh start, so the controls first show the
		// no_track state and are refreshed in onServiceConnected.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are re-checked: an EXPANDED status triggers a fresh expansion,
		// and a SAVED status triggers a load of the stored file with the 24-hour max age.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio440820_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Codes 1 to 3 come from setAsWithPermission; a grant starts the matching set-as for the
	 * remembered row, and a denial does nothing. The pending request is cleared for every code,
	 * including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetAs(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetAs(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetAs(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// Code 50 comes back from the write-settings screen. With the grant, a complete
				// pending request re-enters setAsWithPermission for the storage permission check;
				// without it the request is dropped.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1) {
						if (pendingItemPosition != -1) {
							setAsWithPermission(pendingRequestCode, pendingItemPosition);
						}
					}
				} else {
					pendingRequestCode = -1;
					pendingItemPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Applies the mode to the service, the playlist and the indicator, then stores it in the
	 * shared preferences. A toast appears only for non-null text, which the indicator button
	 * passes and the options menu does not.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String listeningToText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_REPEAT_MODE, repeatMode.name());
				ed.commit();
			}
		}
		if (listeningToText != null) {
			showToast(listeningToText);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll and playback position are saved on every pause, so refreshPlaylistView can
		// restore the scroll after a reload.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable) {
			if (!Audio440820_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both services are unbound together, matching the single bind in onStart.
		if (serviceBound) {
			unbindService(playbackConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// These view references are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Marks a configuration-change restart; onPause sets the flag back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from its live view only while the dialog is showing;
	 * otherwise the last stored offset is saved unchanged.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For id 2 each optional section (artist, album, year, stream info, description) has a
	 * heading, a divider and a text that are shown together when its value is non-empty and hidden
	 * together otherwise. For id 3 the info fetch for pendingInfoItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							// An empty or missing title falls back to the track_has_no_title
							// string.
							titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}
						View heading = null;
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							heading = trackInfoView.findViewById(R.id.artist_heading);
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							heading = trackInfoView.findViewById(R.id.artist_line);
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							heading = trackInfoView.findViewById(R.id.artist_heading);
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							heading = trackInfoView.findViewById(R.id.artist_line);
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							heading = trackInfoView.findViewById(R.id.artist_text);
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
						}
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							heading = trackInfoView.findViewById(R.id.album_heading);
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							heading = trackInfoView.findViewById(R.id.album_line);
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							heading = trackInfoView.findViewById(R.id.album_heading);
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							heading = trackInfoView.findViewById(R.id.album_line);
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							heading = trackInfoView.findViewById(R.id.album_text);
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
						}
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							heading = trackInfoView.findViewById(R.id.year_heading);
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							heading = trackInfoView.findViewById(R.id.year_line);
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							heading = trackInfoView.findViewById(R.id.year_heading);
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							heading = trackInfoView.findViewById(R.id.year_line);
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							heading = trackInfoView.findViewById(R.id.year_text);
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
						}
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							heading = trackInfoView.findViewById(R.id.shoutcast_heading);
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							heading = trackInfoView.findViewById(R.id.shoutcast_line);
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							heading = trackInfoView.findViewById(R.id.shoutcast_heading);
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							heading = trackInfoView.findViewById(R.id.shoutcast_line);
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							heading = trackInfoView.findViewById(R.id.shoutcast_text);
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
						}
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							heading = trackInfoView.findViewById(R.id.description_heading);
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							heading = trackInfoView.findViewById(R.id.description_line);
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									final ScrollView scrollViewRef = scrollView;
									// The scroll is posted so it runs after layout, when the
									// restored offset can be reached.
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollViewRef.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							heading = trackInfoView.findViewById(R.id.description_heading);
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							heading = trackInfoView.findViewById(R.id.description_line);
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							heading = trackInfoView.findViewById(R.id.description_text);
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				// Files are read for tag info, from the assets or from their uri; live streams are
				// queried for stream metadata instead.
				final AudioItem item = pendingInfoItem;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						pendingInfoItem = item;
						final TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public final void onTrackInfo(TrackInfo result) {
								showTrackInfo(item, StreamMetadata.empty(), result);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String trackFileName = item.uri;
								// A non-empty playlist folder is put in front of the uri, so
								// folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									trackFileName = audioFolder + "/" + trackFileName;
								}
								AssetManager am = getAssets();
								AssetFileDescriptor assetFileDescriptor = am.openFd(trackFileName);
								task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									final AudioItem itemRef = item;
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											showTrackInfo(itemRef, StreamMetadata.empty(), null);
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					} else {
						// A stream whose metadata failed before is not queried again and shows
						// empty metadata.
						if (differsFromLastBadHtml(item.uri)) {
							pendingInfoItem = item;
							final MetadataTask.ExpansionListener callback = new MetadataTask.ExpansionListener() {
								@Override
								public final void onMetadata(StreamMetadata result) {
									if (result != null) {
										showTrackInfo(item, result, null);
									} else {
										// A null result records the uri as failed, and the dialog
										// shows with empty metadata.
										lastBad7Html = item.uri;
										showTrackInfo(item, StreamMetadata.empty(), null);
									}
								}

								@Override
								public final void onError(String url, int code) {
									lastBad7Html = item.uri;
								}
							};
							MetadataTask task = new MetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty(), null);
						}
					}
				} else {
					// Without a pending item the progress dialog is removed in a post, after
					// onPrepareDialog has finished.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	private void savePlaylist() {
		Intent i = new Intent("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.action.SAVE", null, this, Audio440820_PlaylistManager.class);
		i.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager takes the playlist from its static slot, so the slot is set before the save
		// intent is sent.
		Audio440820_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Reads the mode from the shared preferences, with OFF as default; valueOf throws on a stored
	 * name it does not know. The playlist, the service and OFF are consulted only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode playMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			playMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.repeatMode;
			} else if (audioService != null) {
				playMode = audioService.getRepeatMode();
			} else {
				playMode = Playlist.RepeatMode.OFF;
			}
		}
		return playMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as default and the same fallback order.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Turning shuffle on reorders this playlist. The service's list is reordered only when its
	 * order differs from this one or no local playlist exists, so a shared instance just shuffled
	 * above is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String listeningToText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				ed.commit();
			}
		}
		if (listeningToText != null) {
			showToast(listeningToText);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// Show this menu item as icon always
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			// Both shuffle cases leave handled false, so the item is also passed to the superclass
			// after the mode has changed.
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			case R.id.share:
				// The share text is taken from the service's now-playing text plus the uri of a
				// remote item, else from the playlist's current item, and at last from the app
				// label.
				String listeningToText = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null) {
						if (trackTitle.length() > 0) {
							if (!trackTitle.equals(getString(R.string.no_track))) {
								listeningToText = getString(R.string.listening_to, trackTitle);
							}
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (listeningToText.length() > 0) {
								listeningToText += " ";
							}
							listeningToText += audioItem.uri;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						listeningToText = getListeningToText(audioItem);
					}
				}

				if (listeningToText.length() == 0) {
					listeningToText = getString(R.string.listening_to, AppColors.getLabel(this, appColor));
				}
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
				startActivity(i);
				break;
			// Stores the scroll position, then asks the manager to expand the track list again;
			// the spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			} else {
				handled = false;
			}
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Check marks come from getShuffleMode and getRepeatMode, so they match the stored
				// modes.
				int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(shuffleId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Check repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId;
				switch (repeatMode) {
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					default:
						repeatId = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(repeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Play starts at the playlist's current index, or 0 when there is no
						// playlist.
						int trackIndex = 0;
						if (playlist != null) {
							trackIndex = playlist.getCurrentIndex();
						}
						i.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", trackIndex);
						i.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
						startService(i);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;
				case R.id.prev:
					// When the service is not on this playlist, previous and next move only the
					// local current index and redraw the list; no playback starts.
					if (isPlayingCurrentPlaylist()) {
						Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(i);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(i);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Toggles between sequential and shuffle and shows a toast with the new state.
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						String listeningToText = getString(R.string.audio_shuffle_is_on);
						setShuffleMode(shuffleMode, listeningToText);
					} else {
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						String listeningToText = getString(R.string.audio_shuffle_is_off);
						setShuffleMode(shuffleMode, listeningToText);
					}
					break;
				case R.id.indicator_repeat:
					// Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					String listeningToText;
					switch (repeatMode) {
						case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							listeningToText = getString(R.string.repeating_current_song);
							setRepeatMode(repeatMode, listeningToText);
							break;
						case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							listeningToText = getString(R.string.repeating_all_songs);
							setRepeatMode(repeatMode, listeningToText);
							break;
						case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
							listeningToText = getString(R.string.repeat_is_off);
							setRepeatMode(repeatMode, listeningToText);
							break;
					}
					break;
			}
		}
	}

	@Override
	public final void onItemClick(int itemPosition) {
		// Negative positions are ignored; any other position starts playback of that row.
		if (itemPosition < 0) {
			return;
		}
		playTrack(itemPosition);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu entries come from onCreateItemContextMenu, where the item id is the row index and
		// the group id selects the action.
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			Intent i;
			boolean handled = true;
			switch (item.getGroupId()) {
				case 1:
					// Groups 1 to 3 set a row as ringtone, notification or alarm sound. Without
					// the write-settings grant the grant is requested first; otherwise
					// setAsWithPermission checks storage permission next.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setAsWithPermission(1, itemIndex);
						} else {
							requestWriteSettings(1, itemIndex);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setAsWithPermission(2, itemIndex);
						} else {
							requestWriteSettings(2, itemIndex);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setAsWithPermission(3, itemIndex);
						} else {
							requestWriteSettings(3, itemIndex);
						}
					}
					break;
				// Share uses the same text builder as the options menu's fallback; a missing
				// playlist or item gives an error toast instead of a share.
				case 4:
					if (shareEnabled) {
						int messageResId = 0;
						String listeningToText = "";
						i = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								listeningToText = getListeningToText(audioItem);
								if (listeningToText.length() == 0) {
									listeningToText = getString(R.string.listening_to, AppColors.getLabel(this, appColor));
								}
								i = new Intent(android.content.Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
							} else {
								messageResId = R.string.error_could_not_get_selected_item;
							}
						} else {
							messageResId = R.string.error_no_playlist;
						}
						if (messageResId != 0) {
							Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
						} else if (i != null) {
							startActivity(i);
						}
					}
					break;
				// Download-and-play builds a play intent for the row, wraps it in a PendingIntent
				// for the cache service to fire on completion, and includes a PendingIntent for
				// loading the playlist.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Fresh request codes from RequestCodes.next() keep these
							// PendingIntents apart, so one does not replace another with equal
							// intents.
							int requestCode = RequestCodes.next();
							String title = audioItem.title;
							Intent playIntent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_MANAGER_PREFIX", Audio440820_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TITLE", title);
							}
							Intent loadIntent = Audio440820_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent onCompleteIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (onCompleteIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								break;
							}
							// When the cache service is not bound, a DOWNLOAD intent to it carries
							// the same autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, onCompleteIntent);
							} else {
								i = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", true);
								i.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY_INTENT", onCompleteIntent);
								startService(i);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioItem.isCacheable()) {
								if (!audioItem.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.downloadAudio(audioItem.uri);
									} else {
										i = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										i.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
										i.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", false);
										startService(i);
									}
								}
							}
						}
					}
					break;
				case 13:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				// Plain play and play-cached both go through playTrack.
				case 14:
				case 15:
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when this row is the current track of the playlist the
				// service is playing.
				case 16:
					if (audioService != null) {
						if (playlist != null) {
							boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
							isPlaying = isPlaying && playlist.isCurrentIndex(itemIndex);
							if (isPlaying) {
								audioService.startIndex = 0;
								audioService.setAutoResume(false);
								i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(i);
								break;
							}
						}
					}
					break;
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
							isPlaying = isPlaying && playlist.isCurrentIndex(itemIndex);
							if (isPlaying) {
								audioService.startIndex = 0;
								audioService.setAutoResume(false);
								i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(i);
							}
						}
					}
					break;
				// Start over seeks to 0 when the row is current, and resets the stored progress
				// for the row's uri to 0 whenever the cache service is bound; the rows are redrawn
				// when something changed.
				case 18:
					if (audioService != null) {
						if (playlist != null) {
							boolean changed = false;
							boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
							isPlaying = isPlaying && playlist.isCurrentIndex(itemIndex);
							if (isPlaying) {
								audioService.startIndex = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
								}
								changed = true;
							} else {
								if (audioCacheService != null) {
									audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
									changed = true;
								}
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.uri);
							} else {
								i = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
								startService(i);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
				// Opens the progress dialog; onPrepareDialog for id 3 starts the fetch for the
				// item stored here.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
			}
			return handled;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(itemIndex)) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (isPhoneAvailable()) {
						menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
				}
				// Cache entries depend on the row's state: a cached row offers play-cached and
				// delete, a downloading row offers cancel, and any other row, including every row
				// while the cache service is unbound, offers download and download-and-play.
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
						menu.add(15, itemIndex, 0, R.string.audio_context_menu_play_cached);
						menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
					} else if (audioCacheService != null && audioCacheService.isDownloading(audioItem.uri)) {
						menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
					} else {
						menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
						menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
					}
				}
				// the current track of the service's playlist can be paused, stopped and started over
				if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					if (audioService.isPlaying()) {
						menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
						menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
					}
					menu.add(18, itemIndex, 0, R.string.audio_context_menu_start_over);
				}
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		// A fixed file name, so every activity that uses this name shares the repeat and shuffle
		// modes.
		return getSharedPreferences("com.Mivorio.suara.mobilelegend.AudioActivity", MODE_PRIVATE);
	}

	private void expandPlaylist() {
		Intent i = new Intent("com.Mivorio.suara.mobilelegend.Audio440820.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio440820_PlaylistManager.class);
		// An empty playlist carrying this activity's name, id and modes is put in the manager's
		// slot; the manager fills it from the four resource arrays and saves it after expanding.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio440820_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID", R.array.Audio440820_track_files);
		i.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio440820_track_titles);
		i.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio440820_track_descriptions);
		i.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio440820_track_types);
		i.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and later only given the new playlist, so scroll state and
		// row views are kept.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio440820));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll position saved by savePlaybackPosition is restored on every refresh.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItemIndex = prefs.getInt(PREF_LAST_SELECTED_ITEM_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItemIndex);
			}
		}
		// Auto-play here needs both a playlist and a bound service; otherwise the requests wait
		// for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play runs only when the service is stopped, or paused on another playlist,
				// so a reload does not interrupt playback.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(autoPlayTrack);
				}
				// A requested track is consumed even when playback did not start.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
			} else {
				// With no request pending, the return skips clearing autoPlayFirst, which is
				// already false.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Does nothing until the current-time view has been resolved, because the timer toggles that
	 * view.
	 */
	private void stopTitleBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String currentTitle) {
		// Stored before the view lookup, so the text survives in statusText even when the controls
		// layout is absent.
		statusText = currentTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void setTotalTime(String title) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(title);
		}
	}

	private void setCurrentTime(String title) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(title);
		}
	}

	/**
	 * Background pass that matches the cache service's records for each playlist item against
	 * files on disk and against the playback service, and returns whether any record changed;
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objs) {
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean keepCache = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSameAs(servicePlaylist);
					// Outside the current playlist the current item is AudioItem.empty(), which
					// matches collects no playlist item here, so no row counts as current.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = playlist.size(); i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String cacheUri = audioItem.uri;
							CacheItem.CacheState state = CacheItem.CacheState.NONE;
							boolean isCurrent = audioItem.matches(currentItem);
							if (audioCacheService.hasItem(cacheUri)) {
								CacheItem cacheItem = audioCacheService.getItem(cacheUri);
								// A cached record whose file is missing, or any cached record
								// while caching is disabled, loses its cached flag; with caching
								// off every cached row in the list is reset.
								if (cacheItem.cached) {
									boolean cacheFileExists = keepCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!cacheFileExists) {
										audioCacheService.setCached(cacheUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFileExists = keepCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (cacheFileExists) {
										audioCacheService.setCached(cacheUri, true);
									} else {
										audioCacheService.setStatus(cacheUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								state = cacheItem.state;
								// With auto download on, queued cacheable files that are not live
								// streams are sent to download.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable()) {
										if (!audioItem.type.isLiveStream()) {
											audioCacheService.downloadAudio(audioItem.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrent) {
										audioCacheService.setStatus(cacheUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current row's state follows the service: streaming or playing
							// while it plays, paused while it is paused.
							if (isCurrentPlaylist) {
								if (isCurrent) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											audioCacheService.setStatus(cacheUri, CacheItem.CacheState.STREAMING);
										} else {
											audioCacheService.setStatus(cacheUri, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (audioService.isPaused()) {
										audioCacheService.setStatus(cacheUri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound playback service only the file checks run; play states are
					// left as they are.
					for (int i = 0, n = playlist.size(); i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String cacheUri = audioItem.uri;
							if (audioCacheService.hasItem(cacheUri)) {
								CacheItem cacheItem = audioCacheService.getItem(cacheUri);
								if (cacheItem.cached) {
									boolean cacheFileExists = keepCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!cacheFileExists) {
										audioCacheService.setCached(cacheUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFileExists = keepCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (cacheFileExists) {
										audioCacheService.setCached(cacheUri, true);
									} else {
										audioCacheService.setStatus(cacheUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean changed = (Boolean)obj;
			// A cancelled pass posts nothing, so only the newest pass started by a broadcast or a
			// connection redraws the list.
			if (!isCancelled()) {
				if (changed && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
