/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls,
 * and per-track context actions for track info, ringtone, notification and alarm sounds, sharing
 * and offline caching. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio440809_PlaylistManager, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers the four receivers; onStop saves the playlist, unbinds and
 * unregisters them, so the two callbacks must stay paired. Shuffle and repeat modes live in shared
 * preferences and are copied into both the local and the service playlist. Track info is loaded by
 * background tasks and shown through the managed dialogs 2 and 3.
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
 * The activity is its own click listener for the playback buttons and the item-click and
 * context-menu listener of PlaylistAdapter, so row taps and long presses arrive in onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio440809 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    // Context menu groups
    private static final int SHOW_TRACK_INFO = 6;
    /**
     * Cache and stream groups use ids from 11 upward, so they can never collide with the literal
     * groups 1 to 4 (ringtone, notification, alarm, share) or with SHOW_TRACK_INFO (6) that
     * onContextItemSelected switches on.
     */
    private static final int ACTION_CACHE_START_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_CACHE_DOWNLOAD = 12;
    private static final int ACTION_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_CACHE_PLAY = 14;
    private static final int ACTION_CACHE_PLAY_CACHED = 15;
    private static final int ACTION_CACHE_STREAM_PAUSE = 16;
    private static final int ACTION_CACHE_STREAM_STOP = 17;
    private static final int ACTION_CACHE_STREAM_RESET = 18;
    private static final int ACTION_CACHE_DELETE = 19;

    // Current activity playlist and track list for display
    private Playlist playlist;

    /**
     * The adapter on this view is always a PlaylistAdapter created in refreshPlaylistAdapter;
     * several methods cast getAdapter() to that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Toolbar support
    int themeColorId = -1;
    /**
     * Starting values for the control tints; applyToolbarColors replaces them when a color is
     * passed in or the toolbar theme attribute resolves to a theme.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Background color of the music controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady when one is available.
     */
    private int toolbarColor;

    // whether the refresh menu action is available
    private MenuItem refreshMenuItem;

    /**
     * True when the playlist can be refreshed; onCreateOptionsMenu keeps the refresh item only
     * while this is set, and the value survives recreation through the saved bundle.
     */
    private boolean needsRefresh;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean progressActive;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved, restored and compared with the no_track string.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * serviceBound is set by the playback connection; serviceBinding marks a bind already in
     * flight so onStart does not bind twice before onServiceConnected runs.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True when the playlist comes from Audio440809_PlaylistManager rather than being built
     * directly; onStop then saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Remember the ringtone request (1, 2 or 3) and track position while permission dialogs or the
     * system settings screen are open; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Inflated by onCreateDialog for dialog 2; onSaveInstanceState reads its scroll view to keep
     * the description's scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible; saved in the bundle and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    // Track info shown in the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info description; reset to 0 for new info and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being loaded; it is saved as a parcelable so a recreated activity knows a
     * load was under way and onPrepareDialog for dialog 3 knows what to fetch.
     */
    private AudioItem gettingTrackItem;
    /**
     * The running info loader; kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    // context menu controls
    private boolean ringtoneEnabled = true;
    /**
     * Flags that gate the ringtone, notification, alarm and share entries both when the context
     * menu is built and when a choice is handled.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // whether to show share menu item
    private boolean shareMenuVisible = true;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated taps replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    // playback controls
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // audio caching
    private PlaylistLoader cacheHelper;
    /**
     * Set when the cache service connection succeeds and cleared when it drops.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * At most one sync task is kept; every starter cancels the previous one first so only the
     * newest pass updates the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once,
     * by onServiceConnected or refreshPlaylistAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once the service and playlist are both ready; onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean resumedFromRetain;
    /**
     * Display rotation recorded in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;

    // Remember the last url for which track info load failed
    volatile String lastBadHtml;

    /**
     * Visibility state that the blink timer flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo
     * relies on this to touch views from loader callbacks.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent class runs first, so the layout set by setContentView is in place before any
        // findViewById below.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all receivers on this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio440809_activity_title);

        // Set up the playback controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be missing in some layouts; an inflated id of -1 lets the inflated root
        // keep the id from its own layout, and a failed inflate hides the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and null-checked because a layout may omit any of them;
        // updatePlayPauseButtons uses the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Becomes true when the restored bundle holds an item whose info was being loaded; it
        // shortens the playlist load age below.
        boolean gettingTrackInfo = false;

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Row size changes never resize the list itself, so the RecyclerView can skip relayout of
        // its own bounds on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme color has been chosen yet; the accent color label is later used as
        // share text when nothing else is available.
        if (themeColorId == -1) {
            themeColorId = AppColors.getAccentColor(this);
        }

        // Every key read here is written by onSaveInstanceState under the same name, including the
        // odd "LastBad7Html", so the two must change together.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view straight away instead of waiting
            // for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        // Intent extras are read only on first creation, so a rotation does not start the
        // requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Check whether the playlist manager is already busy with the playlist
        final boolean isLoadingOrExpanding = Audio440809_PlaylistManager.isLoadingOrExpanding(this);
        if (! isLoadingOrExpanding) {
            // isExpandable decides, from the track type and file arrays, whether the playlist must
            // go through the manager or can be built here directly.
            boolean loadedFromResources = Playlist.isExpandable(this,
                    R.array.Audio440809_track_types,
                    R.array.Audio440809_track_files);
            playlistExpandable = loadedFromResources;
            if (loadedFromResources) {
                needsRefresh = true;
                // Any age is accepted while track info is shown or being loaded
                long maxAge = 86400000L; // one day
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Direct path: the playlist is built synchronously from the resource arrays with
                // the same name and id that expandPlaylist uses, then shown at once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Audio440809/playlist_866189_417767_440809";
                Playlist.PlaylistBuilder resourceExpander = expander.addTracks(this,
                        R.array.Audio440809_track_files,
                        R.array.Audio440809_track_titles,
                        R.array.Audio440809_track_descriptions,
                        R.array.Audio440809_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With no saved state the flags are recomputed from resources; after recreation they
            // already came from the bundle.
            if (savedInstanceState == null) {
                boolean restored = Playlist.isExpandable(this,
                        R.array.Audio440809_track_types,
                        R.array.Audio440809_track_files);
                needsRefresh = playlistExpandable = restored;
            }
            // During an expansion the refresh spinner is requested; it is deferred through
            // progressActive until the menu exists.
            if (Audio440809_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get display rotation
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the tint from the toolbar theme.
        applyToolbarColors(-1); // uses default color
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        // -1 means no swatch color; the bar background is only changed when a real color arrives,
        // but the tint is applied in both cases.
        if (rgb != -1) {
            this.toolbarColor = rgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    /**
     * Apply the colors for views based on the toolbar theme.
     * @param tintColor the color to use, or -1 for the toolbar theme's color
     */
    private void applyToolbarColors(int tintColor) {
        // The parameter shadows the field; -1 falls back to the toolbar theme's primary color, and
        // if no toolbar theme resolves, accentColor keeps its previous value.
        if (tintColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.accentColor = tintColor;
            }
        } else {
            this.accentColor = tintColor;
        }

        // tintColor starts as the accent and, with a toolbar theme, becomes the secondary color
        // derived from it; it is used for the shuffle and repeat icons in their off state.
        this.tintColor = this.accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
        }

        // Play, pause, previous, next, the title and both time texts use accentColor, while the
        // shuffle and repeat indicators use tintColor until a mode turns them on.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }

        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(this.accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(this.accentColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Respond to a click on one of the playback control buttons.
     *
     * @param v the button that was clicked
     */
    @Override
    public void onClick(View v) {
        // Each branch needs audioService for service actions, so clicks before the service
        // connects do nothing except local previous/next on the playlist.
        if (v == null) {
            return;
        }
        int buttonId = v.getId();
        // Play hands the whole playlist to the service and starts it at the playlist's current
        // index, or 0 when there is no playlist.
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            // Previous and next go through the service only when it is playing this playlist;
            // otherwise only the local cursor moves and the list is redrawn to show it.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, showing a toast with the
            // new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * True when both references exist and the service's playlist isSameAs the local one; it says
     * nothing about whether audio is actually playing.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the code below checks audioService
            // for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times and buttons now that service state can be read.
            updateSeekAndControls();

            if (audioService != null) {
                if (isServicePlayingPlaylist()) {
                    // A paused service on this playlist makes the current time blink, the same cue
                    // the Paused broadcast gives.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }

            // Reconciles playlists: an empty service gets the local one; an equal one replaces the
            // local reference so both sides share one instance; a different playlist is left
            // alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track index from the intent wins over the pending "play from the
                // start" request, and both are consumed here so they run only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are set from the stored preferences, not from the service, so they match
            // what the menus show.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at its working file and merges this activity's cache file
            // into it, then starts a fresh sync pass to reconcile cache state with the playlist.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio440809_cache.dat");
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio440809.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheHelper is dropped with the connection; audioCacheService keeps its reference.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Returns "audio_event": the lower-cased "Audio" plus the "_event" suffix.
     */
    private static String getAnalyticsEvent() {
        String idSegment = "Audio".toLowerCase();
        return idSegment + "_event";
    }

    /**
     * Create the options menu.
     *
     * @param menu the menu to fill
     *
     * @return the result of the parent's menu creation
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The share item is pinned to the action bar or removed; the refresh item is kept only
        // when needsRefresh and stored so showRefreshProgress can swap its view.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts a spinner that was requested before the menu existed.
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            // Without a refresh item, showRefreshProgress falls back to deferring through
            // progressActive.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each mode submenu gets the entry for the stored mode checked, so the menu matches the
        // preferences every time it opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleMenuItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any other value fall back to the "off" entry.
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatMenuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Respond to selection of an item in the options menu.
     *
     * @param menuItem the menu item that was selected
     *
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handled stays false for items not matched here, which then go to the parent's handler.
        int itemId = menuItem.getItemId();
        boolean handled = false;
        // Share text is built in order of preference: the service's now-playing text plus a remote
        // track's uri, then the local current track, and finally the theme color label.
        if (itemId == R.id.share) {
            String text = "";
            String url = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is treated like an empty title so it is never shared.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.isRemote()) {
                    url = trackItem.uri;
                    // A space separates the title text from the uri only when both are present,
                    // e.g. "<listening_to title> <uri>".
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getListeningToText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                String colorText = AppColors.getLabel(this, themeColorId);
                text = this.getString(R.string.listening_to, colorText);
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.refresh)  {

            // Saves the scroll and playback state before the expansion replaces the playlist, so
            // refreshPlaylistAdapter can return to the same position.
            savePlaybackState();

            // Rebuild playlist and refresh activity
            expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (itemId == R.id.goto_current_track)  {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on)  {
            // The shuffle entries leave handled false, so the parent handler also receives them.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.shuffle_mode_off)  {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.repeat_mode_off)  {
            // Repeat entries count as handled only when a playlist exists; otherwise they pass to
            // the parent.
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single)  {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all)  {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        if (! handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    // Set the preference for repeat playing mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service, the local playlist and the indicator, then stores its
        // enum name under "REPEAT_MODE", where getRepeatMode reads it back.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a following getRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }
        // A null or empty message, as the options menu passes, means no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Set the preference for shuffle playing mode
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffling the local playlist happens only when switching to SHUFFLE; switching back to
        // SEQUENTIAL only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when it is not in the same order as the
                // local playlist, so a list already reordered above is not shuffled a second time.
                if (playlist == null || (! servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void expandPlaylist() {
        // The intent goes to the playlist manager with the EXPAND action; the reply arrives as a
        // PLAYLIST_EXPANDED broadcast handled in PlaylistManagerReceiver.
        Intent expandIntent = new Intent("com.Mivorio.suara.mobilelegend.Audio440809.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio440809_PlaylistManager.class);

        // Registers a playlist with no tracks but the right name, id and modes as the manager's
        // current playlist; the resource ids sent below say where tracks come from.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Audio440809/playlist_866189_417767_440809";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio440809_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resources the playlist is expanded from
        expandIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio440809_track_files);
        expandIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio440809_track_titles);
        expandIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio440809_track_descriptions);
        expandIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio440809_track_types);

        // Same file name that loadPlaylist and savePlaylist use, so an expanded playlist can later
        // be loaded from storage.
        expandIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME",
                "Audio440809_playlist.json");

        // Flag that the playlist should be saved after it is expanded
        expandIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the expansion now.
        startService(expandIntent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of activities allowed as parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio440809_activity_title);
    }

    /**
     * Save the list position and playback state when the activity is paused.
     */
    @Override
    protected void onPause() {

        // State is saved on every pause so the list position and current track survive leaving the
        // screen.
        super.onPause();

        savePlaybackState();

        // Cleared here so the flag only describes the pause caused by a configuration change.
        resumedFromRetain = false;
    }

    //Save instance state data.
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(bundle);
        if (gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog only while it is shown; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressActive);
        bundle.putBoolean("NeedRefreshAction", needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Flag that the activity is being restarted
        resumedFromRetain = true;

        // Runs during a configuration change, so the flag marks that the next instance replaces
        // this one.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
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
    protected void onStart() {
        // The player type is reread on each start in case preferences changed while the activity
        // was stopped.
        super.onStart();

        // Pick up player type if it changed
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Watch for changes in AudioService state
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;

            Intent audioIntent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.START", null,
                    this, AudioService.class);
            // Player type 0 is the same value the play button and download-and-play intents send.
            audioIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, keeping registration paired with start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.Audio440809.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440809.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440809.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Updates the controls at once; audioService may still hold the instance from an earlier
        // binding here.
        updateSeekAndControls();
    }

    // Save the playlist, unbind from the service and unregister the receivers
    @Override
    protected void onStop() {
        // The playlist is saved only when the manager owns it and is not already saving or
        // expanding, so a stop never races with the manager's own write.
        super.onStop();

        // Save the playlist if playlist is refreshable
        // and playlist manager is not currently saving or expanding it
        if (playlistExpandable) {
            if (! Audio440809_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task reads activity fields on a background thread, so it is cancelled before
        // the services are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound together, keyed on the playback connection's flag.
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

        // Dropping the cached views makes the next setTrackTitle and updateSeekAndControls look
        // them up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressActive, so a stopped activity does not start a spinner later.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Stops the blink ticks and any info loader so neither calls back into a destroyed
        // activity.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * From API 23 writing system settings needs explicit user consent; older versions grant it
     * with the app.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Private preference file shared by the shuffle and repeat getters and setters.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.Mivorio.suara.mobilelegend.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF; valueOf throws IllegalArgumentException for a name
     * that is not a RepeatMode. The playlist, service and OFF fallbacks apply only when no
     * preferences are returned.
     */
    private  Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            String repeatModeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with the "PLAYLIST_MODE" key and SEQUENTIAL as the default; a
     * stored "SHUFFLE" gives ShuffleMode.SHUFFLE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            String shuffleModeName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // 50 is the request code showWriteSettingsPermission uses for the system settings screen;
        // if write access is now allowed the pending ringtone request is retried, otherwise it is
        // dropped.
        if (requestCode == 50) {
            // back from settings intent
            boolean permissionGranted = false;
            if (canWriteSettings()) {
                permissionGranted = true;
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            }
            if (! permissionGranted) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4; code 3 (alarm) becomes type
        // 4, matching getRingtoneTypeName.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted proceed with action
                    setRingtoneForTrack(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted proceed with action
                    setRingtoneForTrack(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted proceed with action
                    setRingtoneForTrack(pendingTrackIndex, 4);
                }
                break;
            default:
                // other requests will be handled by superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending values are cleared in every case, including a denial or a request handled by the
        // parent.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Pending values are stored first so the rationale dialog and onRequestPermissionsResult can
     * find the request after the asynchronous prompt.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that a rationale should be shown, the user first sees the
            // confirm dialog; only OK sends the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user why we need to write to external storage
                DialogInterface.OnClickListener continueListener =  new DialogInterface.OnClickListener() {

                    /**
                     * Handle a click in one of the buttons on the dialog.
                     *
                     * @param dialog not used
                     * @param which the button that was clicked
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission using the stored code; Cancel or any other
                        // button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio440809.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Back or touching outside the dialog also drops the pending request.
                DialogInterface.OnCancelListener cancelListener =  new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, continueListener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Permission is already granted, so the ringtone is set at once with the same
                // 3-to-4 mapping and the pending state is cleared.
                case 1:
                    setRingtoneForTrack(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneForTrack(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneForTrack(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then offers the system write-settings screen; its result comes back to
     * onActivityResult with code 50.
     */
    private void showWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener continueListener =  new DialogInterface.OnClickListener() {

            /**
             * Handle a click in one of the buttons on the dialog.
             *
             * @param dialog not used
             * @param which the button that was clicked
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent changeWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri limits the settings screen to this app's package.
                        changeWriteSettingsIntent.setData(Uri.parse("package:com.Mivorio.suara.mobilelegend"));
                        startActivityForResult(changeWriteSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =  new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, continueListener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener continueListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the which argument; the
        // cancel listener covers dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, continueListener).setNegativeButton(android.R.string.cancel, continueListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    // Start the service that sets the track as ringtone, notification sound or alarm sound
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony for type 1; each failure shows a toast and returns.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams have no fixed file to assign, so they are rejected with the
                    // type's name in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the phone ringtone, which needs telephony.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the type; its
                    // outcome comes back as a SetRingtoneReceiver broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    // Create the track info and progress dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: each is created once here and refilled by onPrepareDialog
        // every time it is shown.
        Dialog dialog = null;
        switch(id) {
            // Track info dialog
            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its rows and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel clear the flag, so a saved state no longer asks
                                // for the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Progress dialog shown while the track info loads
            case 3: {
                // Indeterminate progress shown while a loader runs; cancelling it stops the loader
                // and removes the dialog, so the next showDialog(3) creates a fresh one.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    // Prepare the track info and progress dialogs
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called on every showDialog, so the info dialog always shows the latest fields and each
        // showDialog(3) starts a new load.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Rows are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set track title
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        // An empty or missing title is replaced with the track_has_no_title
                        // string.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    // Set artist line
                    {
                        // Each optional section (heading, line and text) is shown only when its
                        // value is non-empty and hidden with GONE otherwise; the album, year,
                        // shoutcast and description sections below follow the same rule.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (artistView != null) artistView.setVisibility(View.GONE);
                        }
                    }

                    // Set album line
                    {
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (albumView != null) albumView.setVisibility(View.GONE);
                        }
                    }

                    // Set year line
                    {
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (yearView != null) yearView.setVisibility(View.GONE);
                        }
                    }

                    // Set shoutcast line
                    {
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // Set description line
                    {
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // Scrolling is posted so it runs after layout, when the
                                // description's height is known; trackInfoScrollY restores a saved
                                // position or starts at 0 for new info.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                            if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Start the track info loader task
            case 3: {
                // Picks a loader by item kind: metadata for live streams, an asset file descriptor
                // for bundled files, and a remote task for other uris; each ends in showTrackInfo.
                AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        // Need to get some shoutcast info from URL
                        if (isDifferentFromLastBad(item.uri)) {
                            gettingTrackItem = item;
                            ItemLoadListener receiver = new ItemLoadListener(Audio440809.this, item);
                            MetadataTask task = new MetadataTask(receiver);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty(), null);
                        }
                    } else {
                        gettingTrackItem = item;
                        InfoLoadedCallback receiver = new InfoLoadedCallback(Audio440809.this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(receiver);
                            trackInfoTask = task;

                            try {
                                // Get the file descriptor for the file relative to the assets folder
                                String url = item.uri;
                                // Asset paths are relative to the playlist folder, e.g. folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or null
                                // folder leaves the uri unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                // Open up the file descriptor
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the info is shown without tags,
                                // posted to the main thread like the loaders' results.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(receiver);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to load, the posted task only closes the progress dialog.
                    if (handler != null) {
                        handler.post(new TrackInfoFailureTask(this));
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Check a url against the last one for which the track info load failed.
     * @param url the url to check
     * @return whether this url is different from the last failed one
     */
    private boolean isDifferentFromLastBad(String url) {
        // A null url counts as not different, so a stream without a uri skips the metadata
        // request.
        return (url != null) && ! url.equals(lastBadHtml);
    }

    // Save list position and playlist state when pausing so it doesn't always go to the beginning
    private void savePlaybackState() {
        // Uses the first fully visible row; -1, when no row is fully visible such as with an empty
        // list, becomes 0.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // getPreferences is the activity's own preference file, separate from
            // getAudioPreferences; refreshPlaylistAdapter reads "listIndex" from it.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current track are stored only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container that onCreate filled.
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved playlist file no older than maxAge; a PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast answers, and the latter triggers expandPlaylist.
        Intent loadIntent = new Intent("com.Mivorio.suara.mobilelegend.Audio440809.PlaylistManager.action.LOAD", null,
                this, Audio440809_PlaylistManager.class);
        loadIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440809_playlist.json");
        loadIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // Expand or reload the playlist when returning to the activity
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-owned playlists are refreshed: EXPANDED status starts a new expansion,
        // SAVED reloads the file with a one-day age, and any other status leaves the playlist as
        // it is.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio440809_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                // Saved playlist has data, simply restore it from file
                long maxAge = 86400000L;

                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Time and title views are looked up once and cached; onStop nulls trackTitleView so it is
     * found again after restart.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the saved and compared value
        // always follows the last call.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Update the seek bar, time texts and control buttons from the service state.
     */
    private void updateSeekAndControls() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only when the service plays this playlist; otherwise everything
            // resets to "0:00", the no_track title and the play button.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar range is the track duration, so progress values are positions in the
                    // same unit the service returns.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title is shown or the
                    // placeholder is, so an error message set earlier is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text = null;
                    int position = audioService.getPosition();
                    // A position or duration of -1 means unknown and shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // While playing, progressRunnable takes over and refreshes the position every
                    // second.
                    if (audioService.isPlaying()) {
                        // Update seekbar every second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // The list is redrawn so rows drop any playing state they showed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service is playing this playlist; then pause is visible and
        // play hidden, otherwise the opposite, so exactly one shows.
        if (playing && isServicePlayingPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any
        // other value restore the plain icon with the muted tint.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain icon with the
        // accent tint; OFF and others use the plain icon with the muted tint.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Update the shuffle and repeat indicators from the stored modes
    private void updateModeIndicators() {
        // Used after a playlist arrives, since modes come from preferences rather than from the
        // new playlist.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the row position;
        // onContextItemSelected decodes both, so positions must stay valid in the same playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(SHOW_TRACK_INFO,
                        position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneForTrack.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1,
                        position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,
                        position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries depend on the item's state: cached offers play and delete, downloading
            // offers cancel, anything else offers download and download-and-play; streams get
            // none.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    menu.add(ACTION_CACHE_PLAY_CACHED, position, 0, R.string.audio_context_menu_play_cached);
                    menu.add(ACTION_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete);
                } else if (audioCacheService != null && audioCacheService.isDownloading(item.uri)) {
                    menu.add(ACTION_CACHE_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(ACTION_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    menu.add(ACTION_CACHE_START_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                }
            }
            // the current track of the service's playlist can be paused, stopped and started over
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                // Only the service's current track of this playlist gets stream controls; pause
                // and stop appear only while playing, start over always.
                if (audioService.isPlaying()) {
                    menu.add(ACTION_CACHE_STREAM_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    menu.add(ACTION_CACHE_STREAM_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                menu.add(ACTION_CACHE_STREAM_RESET, position, 0, R.string.audio_context_menu_start_over);
            }
        }
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager the device counts as having telephony; PHONE_TYPE_NONE, as on
        // devices with no phone radio, counts as none.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    private void stopBlinking() {
        // Makes the time visible again on stop, so blinking never leaves it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time's visibility, so two ticks make one on-off blink.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // Reads the position, updates the bar and text, and reposts itself every 1000 ms while
            // the service plays; a pause ends the loop until updateSeekAndControls starts it
            // again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String text = null;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    // Continue updating the position if still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, so only those three may reach it.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameResId = 0;
        switch (ringtoneType) {
            case 1:
                typeNameResId = R.string.ringtone;
                break;
            case 2:
                typeNameResId = R.string.notification_sound;
                break;
            case 4:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameResId);
    }

    /**
     * Builds the share text: the title, then artist, album and year in parentheses,
     * comma-separated and skipping empty ones, e.g. "Song (Artist, Album)"; remote items add a
     * space and the uri.
     */
    private String getListeningToText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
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
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // Without a title the uri alone is used; a null item leaves the text empty before
                // formatting.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Handle selection of an option in a track's context menu.
     *
     * @param item the menu item that was selected
     *
     * @return true if the item was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int itemId = item.getItemId();
        // -1 means the item has no track position, so it goes to the parent handler.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackEvent = false;
        switch (item.getGroupId()) {
            // Stores the item and opens the progress dialog; onPrepareDialog for dialog 3 then
            // starts the matching loader.
            case SHOW_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;
            // Ringtone, notification and alarm first need write-settings access; with it the
            // storage permission path follows, without it the settings prompt does, both carrying
            // codes 1, 2 or 3.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, itemId);
                    } else {
                        showWriteSettingsPermission(1, itemId);
                    }
                }
            }
            break;
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, itemId);
                    } else {
                        showWriteSettingsPermission(2, itemId);
                    }
                }
            }
            break;
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, itemId);
                    } else {
                        showWriteSettingsPermission(3, itemId);
                    }
                }
            }
            break;
            case 4: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The share text for the chosen row is built the same way as for the
                            // options menu fallback.
                            String sharedText = getListeningToText(audioItem);

                            if (sharedText.length() == 0) {
                                String colorText = AppColors.getLabel(this, themeColorId);
                                sharedText = this.getString(R.string.listening_to, colorText);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            // Download-and-play builds a play intent for this track and playlist, plus a pending
            // intent that reloads the playlist file, and hands both to the cache service to fire
            // when the download completes.
            case ACTION_CACHE_START_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                        // Fresh request codes keep each PendingIntent distinct: with flags 0 an
                        // existing one with an equal intent and the same code would be reused with
                        // its old extras, such as another track index.
                        int requestCode = RequestCodes.next();
                        Playlist item1 = playlist;
                        String saveTitle = audioItem.title;
                        final Intent playIntent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                        if (item1 != null) {
                            playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_ID",
                                    item1.id);
                        }
                        playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio440809_PlaylistManager.getActionPrefix());
                        if (saveTitle != null && ! saveTitle.isEmpty()) {
                            playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TITLE", saveTitle);
                        }
                        Intent loadIntent = Audio440809_PlaylistManager.createLoadIntent(this,
                                "Audio440809_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0 );
                        playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent starts the service with the autoplay extras.
                            if (audioCacheService != null) {
                                // Register intent for ongoing download
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Service not yet bound so start the download process
                                Intent download = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", true);
                                download.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(download);
                            }
                            trackEvent = true;
                        } else {
                            // No pending intent could be created for this download request
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case ACTION_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && (! audioItem.type.isLiveStream())) {
                        // A plain download passes no autoplay intent, so nothing plays when it
                        // finishes.
                        if (audioCacheService != null) {
                            // Don't autoplay on download
                            audioCacheService.downloadAudio(audioItem.uri);
                        } else {
                            // Service not yet bound so start the download process
                            Intent download = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", false); // don't autoplay
                            startService(download);
                        }
                    }
                }
            }
            break;
            case ACTION_CACHE_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            case ACTION_CACHE_PLAY:
            case ACTION_CACHE_PLAY_CACHED: {
                playTrackAt(itemId);
                trackEvent = true;
                break;
            }
            // Pause and stop act only on the service's current track of this playlist, and clear
            // auto-resume so the service does not restart it.
            case ACTION_CACHE_STREAM_PAUSE:  {
                if (audioService != null && playlist != null) {
                    boolean bServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean bSameTrack = bServicePlaylist ? playlist.isCurrentIndex(itemId) : false;
                    if (bSameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent1);
                    }
                }
            }
            break;
            case ACTION_CACHE_STREAM_STOP: {
                if (audioService != null && playlist != null) {
                    boolean bServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean bSameTrack = bServicePlaylist ? playlist.isCurrentIndex(itemId) : false;
                    if (bSameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent1);
                    }
                }
            }
            break;
            // For the current track, start over seeks to 0 and clears the stored progress; for
            // another track it only clears the stored progress, which needs the cache service.
            case ACTION_CACHE_STREAM_RESET: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    boolean bServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean bSameTrack = bServicePlaylist ? playlist.isCurrentIndex(itemId) : false;
                    if (bSameTrack) {
                        // rewind the player
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        // Clear the stored progress
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deletes through the bound service, or with a DELETE intent when it is not bound.
            case ACTION_CACHE_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent1 = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
                            startService(intent1);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }

        // Every group handled here returns true, even when a guard skipped the action.
        return true;
    }

    /**
     * Setting the current index first lets the adapter and the service, which receives the whole
     * playlist, agree on the track.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, so nothing plays before the adapter exists.
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Nulling the view makes the next title update find it again.
                trackTitleView = null; // force update

                // If the playback connection is not up, binding with the play intent brings it
                // back and onServiceConnected updates the controls; otherwise they update now.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection,Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekAndControls();
                }
            }
        }
    }

    /**
     * With a refresh item the spinner replaces its view at once; without one the request waits in
     * progressActive for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        } else {
            // Start the progress once the refresh action is available
            progressActive = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    // Update the service's playlist with an incoming playlist, keeping the current track
    private void mergePlaylist(Playlist incoming) {
        // Gives the service the incoming playlist while trying to keep the track it is on; the
        // index logic runs only when the service playlist is not identical to the local one.
        if (audioService != null && incoming != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (! servicePlaylist.isIdentical((Object) playlist)) {
                    // A service playing a different playlist is left untouched.
                    if (! servicePlaylist.isSameAs(incoming)) {
                        return;
                    }
                    // If the service playlist's current index still points at the track the
                    // service is playing, that index is reused in the incoming playlist; otherwise
                    // the track is searched there first by object and then by uri.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    boolean findTrack = true;
                    if (servicePlaylistIndex != -1) {
                        AudioItem oldTrack = servicePlaylist.getItem(servicePlaylistIndex);
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        findTrack = ! AudioItem.areSame(oldTrack, serviceTrack);
                    }
                    if (findTrack) {
                        // Find current track in incoming, by object or url
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            servicePlaylistIndex = incoming.indexOf(serviceTrack);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = incoming.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index not valid in the incoming playlist, such as -1 when the track is
                    // missing, leaves its current index unchanged.
                    if (incoming.isValidIndex(servicePlaylistIndex)) {
                        incoming.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The new playlist takes over the service's playback state before it is handed
                // over.
                incoming.playerState = audioService.getState();
            }
            audioService.setPlaylist(incoming);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if (!"com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET".equals(event)) {
                "com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR".equals(event);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast restarts the sync pass, cancelling the old one so only the
            // newest result redraws the list.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio440809.this;
            cacheSyncTask.execute();
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this playlist.
            String event = intent.getAction();
            boolean servicePlayingPlaylist = isServicePlayingPlaylist();
            if (! servicePlayingPlaylist) {
                // Ignore the state if another playlist is playing
                return;
            }
            if ("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED".equals(event)) {
                String stateName = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.STATE");
                intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState bundleState = AudioService.PlaybackState.valueOf(stateName);
                switch (bundleState) {
                    // Preparing shows the pause button early and resets the position, so the
                    // controls respond before playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing goes through updateSeekAndControls, which also restarts the
                        // once-a-second progress updates.
                        updateSeekAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and starts the time blink.
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title, unless only the no_track placeholder is shown.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Notify the adapter so the list shows the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED".equals(event)) {

                // Position updates apply only when the seek bar has already been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                String text = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; in the stopped state real text is blanked,
                // unless the placeholder is showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Check for stopped state
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Clear the text unless no track is shown
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED".equals(event)) {
            } else if ("com.Mivorio.suara.mobilelegend.broadcast.ERROR".equals(event)) {
                String errorMessage = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors replace the title, so updateSeekAndControls keeps them until the
                    // placeholder returns.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.Mivorio.suara.mobilelegend.Audio440809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                // Computed before the local playlist is replaced, so it compares the service with
                // the old local playlist; a service without a playlist also counts.
                boolean playlistSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist restored = Audio440809_PlaylistManager.getCurrentPlaylist();
                if (restored != null) {
                    // The restored playlist takes the stored modes, is merged into the service,
                    // shown, and saved back to the file.
                    playlist = restored;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    // A service that had this playlist or none gets the new instance directly.
                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekAndControls();

                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                // A paused service on this playlist starts the time blink, as in
                                // onServiceConnected.
                                if (blinkTimer != null) blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.Mivorio.suara.mobilelegend.Audio440809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {

                // Nothing in storage yet to load so execute a new expansion now
                expandPlaylist();

            } else if ("com.Mivorio.suara.mobilelegend.Audio440809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {

                // Same steps as a load, without saving; the spinner is hidden even when no
                // playlist arrived.
                boolean playlistSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio440809_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.Mivorio.suara.mobilelegend.Audio440809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)) {
                // nothing to do here
            } else if ("com.Mivorio.suara.mobilelegend.Audio440809.PlaylistManager.broadcast.ERROR".equals(event)) {
                // The status name is turned into a PlaylistStatus, and valueOf throws for an
                // unknown name; only ERROR_EXPANDING changes the UI by hiding the spinner.
                String statusName = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_SAVING: {
                            // nothing to do here
                            break;
                        }
                        case ERROR_LOADING: {
                            // nothing to do here
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist is handed over as the manager's
     * current playlist before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.Mivorio.suara.mobilelegend.Audio440809.PlaylistManager.action.SAVE", null,
                this, Audio440809_PlaylistManager.class);
        saveIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440809_playlist.json");
        Audio440809_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio440809);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the row savePlaybackState recorded, defaulting to 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the playlist and the service; if either is missing the requests stay
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            // E.g. autoPlayTrack 2 with the service paused on another playlist plays track 2; the
            // index is reset to -1 whether or not it played.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                // Auto play starts only while the service is stopped, or while it is paused on
                // another playlist. Otherwise the requested track is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && (! isSame))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request nothing is played and the flag stays false.
                if (! autoPlayPending) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && (! isSame))) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shows the track info of a stream once its metadata has been loaded.
     */
    private class ItemLoadListener implements MetadataTask.ExpansionListener {
        Audio440809 target;
        AudioItem item;

        ItemLoadListener(Audio440809 target, AudioItem item) {
            this.target = target;
            this.item = item;
        }

        @Override
        public void onMetadata(StreamMetadata metadata) {
            target.showTrackInfo(item, metadata, null);
        }

        @Override
        public void onError(String url, int code) {
            // Only codes -3 and -1 (an HTML answer) keep the url, so it is not asked for again.
            if (code == -3 || code == -1) {
                target.lastBadHtml = url;
            }
        }
    }

    /**
     * Shows the track info of a file once it has been loaded.
     */
    private class InfoLoadedCallback implements TrackInfoCallback {
        Audio440809 target;
        AudioItem item;

        InfoLoadedCallback(Audio440809 target, AudioItem item) {
            this.target = target;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // Files have no stream metadata, so the empty instance is passed with the loaded tags.
            target.showTrackInfo(item, StreamMetadata.empty(), info);
        }
    }

    /**
     * Shows the track info without metadata.
     */
    private class ShowTrackInfoTask implements Runnable {
        /**
         * Shows the dialog with the item's own fields only, after an asset could not be opened.
         */
        Audio440809 target;
        AudioItem item;

        ShowTrackInfoTask(Audio440809 target, AudioItem item) {
            super();
            this.target = target;
            this.item = item;
        }

        @Override
        public void run() {
            target.showTrackInfo(item, StreamMetadata.empty(), null);
        }
    }

    /**
     * Closes the progress dialog when there is no track to get info for.
     */
    private class TrackInfoFailureTask implements Runnable {
        /**
         * Posted when dialog 3 has no item to load.
         */
        Audio440809 target;

        TrackInfoFailureTask(Audio440809 target) {
            this.target = target;
        }

        @Override
        public void run() {
            target.removeDialog(3);
        }
    }

    /**
     * Called with the loaded metadata, or with StreamMetadata.empty() when nothing could be loaded,
     * and with a file's tags, or null.
     * The view and dialog work is posted to the handler created with this activity on the main
     * thread, so callers on any thread can use it.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final TrackInfo info) {

        // The loader and item are cleared on the calling thread; the dialog work is posted so it
        // runs on the main thread.
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // Null metadata, or the instance returned by StreamMetadata.empty() (compared
                    // by reference), leaves the title plain and the shoutcast row empty.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // A song title from the stream goes after the item title on its own
                        // paragraph, e.g. "Radio", a blank line, then "Tune"; an empty song title
                        // leaves just "Radio".
                        String crlf = System.getProperty("line.separator");
                        String nowPlaying = metadata.getSongTitle();
                        if (nowPlaying.length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + nowPlaying;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The shoutcast row is one line each for online or offline (status
                        // non-zero is online), current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcastText =
                                (metadata.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        crlf +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) + crlf +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;

                    // A file's tags fill artist, album and year; without them, empty strings hide
                    // those rows in onPrepareDialog.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";

                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Showing dialog 2 runs onPrepareDialog, which copies these fields into the
                    // rows.
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Runs on a background thread and reads the owner's fields directly; it reconciles each
     * track's cache record with the files on disk and the service's playback, and reports whether
     * the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio440809 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean updateUi = false;
            // Nothing is checked without a playlist and a bound cache service.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // When caching is disabled, hasFileName always stays false, so every cached track
                // is marked not cached and every DOWNLOADED record is set back to NONE.
                boolean keep = CachePreferences.isCacheEnabled();
                boolean autoDownloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // On another playlist the service's item is replaced by the empty placeholder,
                    // so no track here is treated as the one playing.
                    AudioItem serviceAudioItem = isSamePlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on each track so a replaced task stops early.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameAudio = item.matches(serviceAudioItem);
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                CacheItem.CacheState downloadState = null;
                                // A cached record whose file is missing or unnamed is marked not
                                // cached.
                                if (cacheItem.cached) {
                                    boolean hasFileName = false;
                                    if (keep && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(filePath);
                                        if (cacheFile.exists()) {
                                            hasFileName = true;
                                        }
                                    }
                                    if (! hasFileName) {
                                        // item appears to be no longer cached
                                        owner.audioCacheService.setCached(url, false);
                                        updateUi = true;
                                    }
                                } else {
                                    // A DOWNLOADED record that is not yet marked cached becomes
                                    // cached when its file exists, and NONE when it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFileName = false;
                                        if (keep && owner.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(filePath);
                                            if (cacheFile.exists()) {
                                                hasFileName = true;
                                            }
                                        }
                                        if (hasFileName) {
                                            owner.audioCacheService.setCached(url, true);
                                        } else {
                                            // item appears to have vanished from the cache
                                            owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updateUi = true;
                                    }
                                }
                                downloadState = cacheItem.state;
                                // Queued downloads start only when queueing is on in
                                // CachePreferences, and never for streams or for items that are not
                                // cacheable.
                                if (autoDownloadQueued &&
                                        downloadState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && (!item.type.isLiveStream())) {
                                        owner.audioCacheService.downloadAudio(item.uri);
                                    }
                                } else if (downloadState == CacheItem.CacheState.PLAYING ||
                                        downloadState == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming for a track the
                                    // service is not on becomes STOPPED.
                                    if ((!isSamePlaylist) || (!isSameAudio)) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED when paused; other states leave it unchanged.
                            if (isSamePlaylist && isSameAudio) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updateUi = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                } else {
                    // No playlist being played
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean hasFileName = false;
                                    if (keep && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(filePath);
                                        if (cacheFile.exists()) {
                                            hasFileName = true;
                                        }
                                    }
                                    if (! hasFileName) {
                                        // item appears to be no longer cached
                                        owner.audioCacheService.setCached(url, false);
                                        updateUi = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFileName = false;
                                        if (keep && owner.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(filePath);
                                            if (cacheFile.exists()) {
                                                hasFileName = true;
                                            }
                                        }
                                        if (hasFileName) {
                                            owner.audioCacheService.setCached(url, true );
                                        } else {
                                            // item appears to have vanished from the cache
                                            owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updateUi = true;
                                    }
                                }
                            }
                        }
                    }

                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return updateUi;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            Boolean updateUI = result;
            if (!isCancelled() && updateUI &&
                    owner.recyclerView != null) {
                // Notify the adapter that download state information may have changed
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
