/*
 * Plays a playlist of audio tracks through a bound AudioService and shows the list, transport
 * buttons, seek bar and timings for it. The playlist is built straight from resource arrays, or,
 * when those arrays need expanding, handed off to Audio440797_PlaylistManager, which loads,
 * expands and saves a JSON file and answers through local broadcasts that replace the activity's
 * playlist. onStart binds the playback and cache services and registers four local receivers;
 * onStop saves the playlist, unbinds and unregisters them in turn. Cache entries are reconciled
 * with files and the player by a CacheSyncTask started on each cache connection or broadcast. A
 * per-track context menu covers track info dialogs, sharing, downloads and setting a track as
 * ringtone, notification or alarm sound after two permission steps.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Serves as the click listener for every transport button and as the adapter's row-click and
 * context-menu listener, so onClick, onItemClick and onCreateItemContextMenu all dispatch by view
 * id or row position.
 */
public class Audio440797 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Set from the binder in playbackConnection.onServiceConnected and cleared only in onDestroy,
     * so it can still be non-null between onStop and a later rebind; callers check it for null
     * before use.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; when it is null, the download, download-and-play and delete actions
     * fall back to starting AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * The single running cache sync; each new start cancels the previous task first, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * True while the track info dialog (id 2) is meant to be visible; the dialog's OK and cancel
     * handlers clear it, and it is saved so the dialog text can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog; reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts the info dialog shows; fillTrackInfo or the file-info
     * callback writes them, and onPrepareDialog hides every section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; it survives
     * rotation through the "GettingTrackInfo" key and is compared by identity in onMetadata to
     * drop results for an older request.
     */
    AudioItem trackInfoItem;
    /**
     * The fetch in flight; callbacks ignore their result when it is null, which is how cancelling
     * the progress dialog or destroying the activity discards late answers.
     */
    TrackInfoTask infoTask;
    private View trackInfoView;
	/**
	 * Uri of the last stream whose metadata fetch ended in an HTML or HTTP error;
	 * differsFromLastBad returns false for it, so the next info request for that stream shows
	 * empty metadata without fetching again.
	 */
	volatile String lastBadHtml;

    /**
     * True when the track arrays need the playlist manager; it decides whether the refresh menu
     * item appears, whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set while the service and playlist are both available, refreshPlaylistAdapter and
     * onServiceConnected play track 0; onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Sound type awaiting permission: 1 ringtone, 2 notification, 3 alarm, matching the
     * context-menu group ids; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track to be set as a sound, despite the name; -1 means
     * nothing is pending, and both pending fields are cleared together.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One reused Toast, so repeated mode changes replace the text on screen instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * The playlist rows; its adapter is created once by refreshPlaylistAdapter and later only
     * handed new playlists.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used to save the first fully visible row in savePlaylistState and to scroll back to it
     * in refreshPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean restoreEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity and used by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing; it is saved
     * in state and compared with the no_track string to decide whether service text may overwrite
     * it.
     */
    private String statusText;
    /**
     * -1 means not resolved yet; onCreate fills it with the accent colour, and it is the argument
     * to AppColors.getLabel for the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Default icon colours are white with 0xDF alpha, that is 223 of 255; applyToolbarTheme
     * replaces them from the toolbar theme or a swatch.
     */
    private int primaryIconColor = 0xDFFFFFFF;
    private int secondaryIconColor = 0xDFFFFFFF;
    /**
     * Background for the music controls, set only when onToolbarSwatchReady receives a colour
     * other than -1.
     */
    private int toolbarColor;
	/**
	 * The refresh action, or null before the menu is built and when the item was removed because
	 * needRefresh is false.
	 */
	private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was asked for while no menu item existed; onCreateOptionsMenu
     * starts it once refreshItem is found, and it is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; it is true exactly for expandable playlists when
     * set in onCreate.
     */
    private boolean needRefresh;
    /**
     * serviceBound is set by the playback connection; serviceBinding marks a bind already
     * requested, so onStart does not bind twice before the connection reports back.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    //Enable/disable menu items
    private boolean ringtoneEnabled = true;
    /**
     * The enable flags gate both adding the context-menu entries and acting on them in
     * onContextItemSelected.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Blink phase for the current time view, flipped by titleBlinker on each tick.
     */
    private boolean titleVisible = false;

    /**
     * The activity's playlist; onServiceConnected may swap it for the service's own instance when
     * both describe the same playlist, so both then share index and order.
     */
    private Playlist playlist;

    /**
     * Each receiver is non-null only while registered, between onStart and onStop, which keeps
     * registering and unregistering balanced.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;
    private boolean cacheBound;

    /**
     * All four receivers go through this in-process broadcast manager, so only broadcasts sent
     * within the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Built with the thread that constructs the activity, the main thread, and used to move dialog
     * changes from task callbacks onto it.
     */
    private final Handler handler = new Handler();
    /**
     * View references are looked up lazily; onStop nulls trackTitleView and seekBar so the next
     * use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Display rotation read in onCreate; -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch; -1 means none, and it is reset
     * to -1 once consumed so a track auto-plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Wires the controls and list, restores saved dialog and refresh state, then either builds the
     * playlist from resources at once or asks the playlist manager to load it, leaving playback to
     * begin once the service connects in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This local copy also treats a pending track-info fetch as showing, while the field keeps
        // only the saved flag; the local value is used only to choose the load age below.
        boolean showingTrackInfo = false;

        // Needed before onStart, which registers every receiver through this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        /*
         *  Toolbar setup
         */
        setToolbarTitle(R.string.Audio440797_activity_title);

        // Inflate the music controls section of the main layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // Layouts without the stub skip this; NO_ID as inflated id lets the inflated root keep the
        // id from its own layout, and a null result hides the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Button click handlers for the playback controls
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons toggles their
            // visibility later; the other buttons only need the shared onClick listener.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        /*
         *  Recycler view setup
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the recycler can skip relayout of itself when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance, since only -1 triggers the lookup.
        if (defaultColor == -1) {
            defaultColor = AppColors.getAccentColor(this);
        }

        // Keys here mirror those written in onSaveInstanceState, including the "LastBad7Html"
        // spelling, so both sides must change together.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch item counts as showing info, which below drops the playlist load age
            // to 0.
            showingTrackInfo = showingTrackInfo || trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title goes back on screen before the service reconnects, so it does not
            // flash the no_track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Process intent to see if we should play at startup
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When a load or expansion from an earlier instance is still running, its broadcast
        // delivers the playlist, so no new load is started here.
        if (!Audio440797_PlaylistManager.isLoadingOrExpanding(this)) {
            //Expandable playlists use the playlist manager
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio440797_track_types, R.array.Audio440797_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000; with track info showing or pending the age
                // limit sent to the manager becomes 0.
                long maxAge = 86400000L;//24 hours
                if (showingTrackInfo || this.showingTrackInfo) {
                    maxAge = 0L;
                }

                loadPlaylistFromFile(maxAge);
            } else {
                // The name and id here equal those in expandPlaylist, so isSameAs can match this
                // playlist with one the service already holds.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio440797/playlist_866189_417767_440797";
                builder = builder.addTracks(this,
                    R.array.Audio440797_track_files,
                    R.array.Audio440797_track_titles,
                    R.array.Audio440797_track_descriptions,
                    R.array.Audio440797_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleModePref();
                builder.repeatMode = this.getRepeatModePref();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                // audioService is still null at this point, so the auto-play branch in
                // refreshPlaylistAdapter is skipped and onServiceConnected handles autoPlayTrack
                // instead.
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they came from the
            // bundle and are left as they are.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio440797_track_types,
                        R.array.Audio440797_track_files);
                needRefresh = playlistExpandable;
            }

            // refreshItem is still null, so this only sets refreshAnimating for
            // onCreateOptionsMenu to pick up.
            if (Audio440797_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream used for playback rather than the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        //Remember the current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive the icon colours from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    //Apply color to items that can't reasonably look good with more than one color
    private void applyToolbarTheme(int color) {
        // With -1 the primary colour comes from the toolbar theme, and stays at its previous value
        // when the attribute is missing (resource id 0). The secondary colour is derived from the
        // primary through the theme, or equals it. Transport icons and texts get the primary
        // colour, the shuffle and repeat indicators the secondary one. Views are looked up by id
        // on each call, so this works before the button fields are filled.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryIconColor = color;
            }
        } else {
            primaryIconColor = color;
        }

        secondaryIconColor = primaryIconColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, themeResId), primaryIconColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryIconColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryIconColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Called when a toolbar colour is chosen; color -1 leaves the controls background as it is,
     * while colorToApply goes to applyToolbarTheme, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorToApply) {
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

       applyToolbarTheme(colorToApply);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        Resources resources = getResources();
        String[] parentClassNames = resources.getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared by all instances of this activity.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio440797_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Saves everything onCreate restores; the scroll position is read from the live dialog view
     * only while info is showing, otherwise its key is left out and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The field alone is saved; a pending fetch is stored separately under "GettingTrackInfo"
        // and merged back in onCreate.
        boolean showingTrackInfo = this.showingTrackInfo;
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
		outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed: an EXPANDED status
     * leads to a new expansion, a SAVED status to a load accepting a file up to 24 hours old, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio440797_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);//24 hours
            }
        }
    }

    /**
     * Binds both services once, registers the four receivers and refreshes the controls; each step
     * is guarded so a second onStart without an onStop does not register or bind twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The type read here is stored, while both bind intents below pass the constant 0 as
        // PLAYER_TYPE.
        playbackType = PodcastPreferences.getPlayerType(this);

        // The playback and cache services are bound together here and unbound together in onStop
        // under serviceBound, which only the playback connection sets.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts cover state, now-playing text, position, track and error changes;
        // AudioServiceReceiver ignores all of them unless the service is playing this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Manager results for this activity's playlist file arrive here; LOADED, NOT_LOADED,
        // EXPANDED and ERROR are acted on by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.Audio440797.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440797.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Any of these four cache events restarts the cache sync task.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Uses whatever service reference is held now; onServiceConnected calls it again once the
        // binding completes.
        updatePlaybackUi();
    }

    /**
     * Stores the list scroll position and player state on every pause, so refreshPlaylistAdapter
     * can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Persists an expandable playlist, cancels background cache work, unbinds, unregisters
     * receivers and drops view references, undoing onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // An expansion already saves its result because it is started with
            // SAVE_AFTER_EXPANDING, so no second save is queued while the manager is saving or
            // expanding.
            if (!Audio440797_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding, since the task reads the activity's service references from
        // its background thread.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled, which lets the next onStart register a fresh
        // one.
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

        // The next setTrackTitle or progress update looks these views up again.
        trackTitleView = null;
        seekBar = null;

        // Clears refreshAnimating as well, so a spinner is not restarted when the menu is next
        // built.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Stops the blink timer and cancels any info fetch; clearing infoTask makes a late
        // callback drop its result.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Builds the options menu; share is forced into the toolbar with its icon or removed, and the
     * refresh item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in a field so start and stop of the spinner can replace its
        // action view; a spinner requested earlier starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload belongs to the base activity class.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads a content ad into the same layout used in onCreate once the base class reports a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    /**
     * Dispatches every transport button by view id; null views are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Hands the activity's playlist to the service and starts playing at the playlist's
            // current index, or at 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // startIndex is set to 0 before each hand-over or play request throughout this
                // class.
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service is playing this playlist, the service moves to the previous track;
            // otherwise only the local selection moves and the rows are redrawn, and with no
            // playlist a toast is shown.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances when it owns this playlist, otherwise
            // the local playlist moves with reason MANUAL.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
            // off.
            if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (getRepeatModePref()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the menu items of this activity and returns true for them; the shuffle items, and
     * repeat items when there is no playlist, leave handled false so the base class also gets
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position and player state are stored before the playlist is replaced
                // by the expansion result.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Only shows a toast; no scrolling to a track happens here.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text comes from the service when it is prepared: the now-playing title unless
            // it equals no_track, followed by the item uri for remote items. Otherwise it is built
            // from the playlist's current item through describeItem.
            case R.id.share:
                handled = true;
                String text = "";
                if (this.audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentMedia = this.audioService.getCurrentItem();
                    if (currentMedia != null && currentMedia.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentMedia.uri;
                    }
                } else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = describeItem(this.playlist.getCurrentItem());
                    }
                }

                // With nothing collected, the text falls back to listening_to formatted with the
                // label from AppColors.getLabel for defaultColor.
                if (text.length() == 0) {
                    String about = AppColors.getLabel(this, this.defaultColor);
                    text = getString(R.string.listening_to, about);
                }

                //Broadcast it to other apps
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // Sent as plain text with ACTION_SEND and started directly, so the system decides
                // how to present the receiving apps.
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                break;
        }

        // Items handled here report true; everything else returns whatever the base class returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Asks the playlist manager to expand the track arrays into a full playlist. A playlist with
     * this activity's name, id and saved modes, built without adding tracks, is stored as the
     * manager's current playlist first, then the EXPAND action carries the four array ids and the
     * file name. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, which also stops
     * the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440797.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio440797_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio440797/playlist_866189_417767_440797";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleModePref();
        builder.repeatMode = this.getRepeatModePref();
        builder.id = this.getClass().getName();
        Playlist currentPlaylist = builder.build();
        // The playlist travels through a static field of the manager, not through the intent, so
        // it must be set before the service starts.
        Audio440797_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio440797_track_files);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio440797_track_titles);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio440797_track_descriptions);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio440797_track_types);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME",
                "Audio440797_playlist.json");
        // The manager saves the expanded playlist itself, which is why onStop skips saving while
        // an expansion runs.
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshAnimation();
    }

    /**
     * Writes the first fully visible row, the player state and the current track into the
     * activity's own preferences.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is wholly visible, for
            // example with an empty list, so 0 is saved instead.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can stop.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist to save is handed over through the manager's static field, then the SAVE action
     * names the same JSON file used for loading.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.Mivorio.suara.mobilelegend.Audio440797.PlaylistManager.action.SAVE", null, this,
            Audio440797_PlaylistManager.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440797_playlist.json");
        Audio440797_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a load of the saved file no older than maxAge milliseconds; the reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver answers by expanding.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440797.PlaylistManager.action.LOAD", null, this,
                Audio440797_PlaylistManager.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME",
                "Audio440797_playlist.json");
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Row taps play that track; negative positions, such as -1 for a row no longer bound, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at index: the playlist selection moves first, then, only if the adapter has
     * an item there and the service is bound, the service gets the playlist and a PLAY request for
     * that index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto-resume is turned off before an explicit play.
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the title view reference makes the next setTrackTitle find the view again.
            trackTitleView = null;
            // Without a bound service the play intent itself is used to bind; otherwise the
            // controls refresh straight away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the per-track menu. Group ids encode the action and item ids hold the row position,
     * which onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info, 11 download and play, 12 download, 13 cancel, 15 play cached, 16 pause, 17 stop, 18
     * start over, 19 delete.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions and a missing playlist give an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry is offered only on devices with telephony, as judged by
                // hasPhoneService.
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries exist only for cacheable items that are not live streams, and
            // depend on the cache state: cached gives play and delete, downloading gives cancel,
            // anything else gives download and download-and-play.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play_cached);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                } else if (audioCacheService != null && audioCacheService.isDownloading(audioItem.uri)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                }
            }
            // the current track of the service's playlist can be paused, stopped and started over
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                // Pause and stop are offered only while playing; start over is offered for the
                // service's current track in any state.
                if (audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                menu.add(18, position, 0, R.string.audio_context_menu_start_over);
            }
        }
    }

    /**
     * Acts on a context-menu choice: the group id selects the action and the item id is the row
     * position. Handled groups return true; unknown groups and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int id = aItem.getItemId();
        if (id != -1) {
            int position = id;
            switch (aItem.getGroupId()) {
                // Setting a sound needs two permissions in turn: WRITE_SETTINGS first, then
                // storage in setSoundWithPermission. The group number doubles as the pending
                // request code.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the chosen row's describeItem text; a missing item or playlist shows an
                // error toast instead.
                case 4:
                    if (shareTrackEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Create the mime message
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    String about = AppColors.getLabel(this, defaultColor);
                                    text = getString(R.string.listening_to, about);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // the progress dialog reads it to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play: a PLAY request for AudioService is wrapped in a PendingIntent
                // and handed to the cache service, which can send it once the file is downloaded.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                            // Two separate request codes from RequestCodes.next keep the play and
                            // load PendingIntents distinct, so one does not replace the other.
                            int requestCode = RequestCodes.next();

                            Playlist playlist = this.playlist;
                            AudioItem currentItem = audioItem;
                            String trackTitle = currentItem.title;
                            Intent playIntent = new Intent(
                                "com.Mivorio.suara.mobilelegend.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra(
                                    "com.Mivorio.suara.mobilelegend.extra.PLAYLIST_ID", playlist.id);
                            }

                            // The manager's action prefix and a pending LOAD intent for the saved
                            // playlist file go along, so the service can get hold of the playlist
                            // without this activity.
                            playIntent.putExtra(
                                "com.Mivorio.suara.mobilelegend.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio440797_PlaylistManager.getActionPrefix());
                            // The title extra is added only for a non-empty title.
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio440797_PlaylistManager.createLoadIntent(this, "Audio440797_playlist.json");
                            playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playIntentPending =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                            // Without a pending intent nothing is downloaded and a toast reports
                            // that audio could not start.
                            if (playIntentPending == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                                break;
                            }

                            // With the service bound the download starts directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    audioItem.uri,
                                    false,
                                    true,
                                    playIntentPending);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY_INTENT",
                                    playIntentPending);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                // Plain download, with AUTOPLAY false on the intent path.
                                audioCacheService.downloadAudio(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound service. There is no intent
                    // fallback, so without it nothing happens.
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the row through the normal playTrackAt path.
                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // The row must still be the service's current track of this playlist, since
                    // playback may have moved on while the menu was open.
                    if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean refresh = false;
                        // For the current track, playback seeks to 0 and the stored cache progress
                        // resets; for any other row only the stored progress resets, and only when
                        // the cache service is bound.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(
                                    this.playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                                this.playlist.getUri(position), 0);
                            refresh = true;
                        }

                        // Rows are redrawn only when something was reset.
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the bound service or with a DELETE
                // intent otherwise.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent stopAndDeleteIntent = new Intent(
                                    "com.Mivorio.suara.mobilelegend.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                stopAndDeleteIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
                                this.startService(stopAndDeleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(aItem);
            }
            return true;
        }

        return super.onContextItemSelected(aItem);
    }

    /**
     * Reports whether the app may change system settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        // From API 23 (M) the WRITE_SETTINGS grant must be checked at runtime; earlier releases
        // grant it with the manifest, so true is returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Records the pending sound type and row, then asks the user to open the system page for
     * WRITE_SETTINGS; OK opens it with request code 50, while Cancel or dismissing clears the
     * pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.Mivorio.suara.mobilelegend"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                               pendingRequestCode = -1;
                               pendingRingtoneType = -1;
                               break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Resumes a pending sound change after returning from the settings screen, only if the
     * permission is now granted and both pending fields are set; otherwise they are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the storage permission answer: request codes 1 to 3 are the sound types and
     * pendingRingtoneType holds the row. A denied or empty result sets nothing, and the pending
     * fields are cleared after every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Second permission stage: WRITE_EXTERNAL_STORAGE. The pending fields are stored first so the
     * rationale dialog and onRequestPermissionsResult can reach them. When storage is already
     * granted the sound is set at once and the pending state cleared.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When the platform advises explaining the request, OK in this dialog requests the
                // permission with pendingRequestCode; Cancel or dismissing drops the pending
                // sound.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                            .requestPermissions(Audio440797.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            int type;
            // Maps the group id to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm;
            // other values set nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(itemIndex, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(itemIndex, type);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Counts a device as having phone service unless TelephonyManager reports PHONE_TYPE_NONE; a
     * null manager is treated as having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the two managed dialogs: id 2 shows track info, id 3 shows progress while the info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int whichButton) {
                                     showingTrackInfo = false;
                                 }
                             }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            // The indeterminate progress dialog is cancellable; cancelling stops the fetch,
            // forgets the item and removes the dialog, so the next showDialog(3) builds a fresh
            // one.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                return progress;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For id 2 it fills the info texts; for id 3 it starts the info
     * fetch each time the progress dialog appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Only filled while info is meant to be visible and the view exists.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows track_has_no_title instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider and text only for a
                    // non-empty value and hides all three otherwise; album, year, shoutcast and
                    // description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scroll =(ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Scrolling is posted so it runs after the new description text is
                                // laid out; done right away, the scroll view would not yet have
                                // its full height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Works on a final local copy so the listener callbacks below compare against the
                // item of this request.
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
						// Live streams fetch stream metadata unless the uri matches lastBadHtml,
						// in which case empty metadata is shown straight away.
						if (differsFromLastBad(trackInfoItem.uri)) {
							this.trackInfoItem = trackInfoItem;

							MetadataTask.ExpansionListener listener = new MetadataTask.ExpansionListener() {
								private boolean badResult;

								@Override
								public void onMetadata(StreamMetadata info) {
									// A result counts only while infoTask is set and the activity
									// still holds this very item, compared by identity; a
									// cancelled or newer request drops it.
									if (infoTask != null && trackInfoItem == Audio440797.this.trackInfoItem) {
										// badResult is set in onError, so the uri is remembered as
										// bad only when onError runs before onMetadata; otherwise
										// lastBadHtml is cleared.
										lastBadHtml = badResult ? trackInfoItem.uri : null;
										showTrackInfo(trackInfoItem, info != null ? info : StreamMetadata.empty());
									}
								}

								@Override
								public void onError(String url, int code) {
									badResult = code == MetadataTask.ERROR_HTML || code == MetadataTask.ERROR_HTTP;
								}
							};

							MetadataTask metadataTask = new MetadataTask(listener);
							infoTask = metadataTask;
							metadataTask.execute(new String[]{trackInfoItem.uri});
						} else {
							// Empty metadata makes fillTrackInfo show only the item title and
							// description.
							StreamMetadata metadata = StreamMetadata.empty();
							showTrackInfo(trackInfoItem, metadata);
						}
                    } else {//File
                        this.trackInfoItem = trackInfoItem;
						// Local assets and remote files share this callback, which turns file tags
						// into the info dialog's texts.
						TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A null infoTask means the progress dialog was cancelled
                                // meanwhile, so the result is dropped. A null info only removes
                                // the progress dialog; no track info is shown.
                                if (infoTask != null) {//Could be cancelled while we're getting it
                                    infoTask = null;
                                    Audio440797.this.trackInfoItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                if (info != null) {
                                                    // Title and description come from the item, artist,
                                                    // album and year from the file tags, and the
                                                    // shoutcast section is emptied for files.
                                                    trackInfoTitle = trackInfoItem.title;
                                                    trackInfoArtist = info.artist;
                                                    trackInfoAlbum = info.album;
                                                    trackInfoYear = info.year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = trackInfoItem.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        if (trackInfoItem.isAsset()) {//Asset
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            this.infoTask = assetInfoTask;
                            try {
                                // Asset paths get the playlist folder as prefix when it is
                                // non-empty: folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                                String filename = trackInfoItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath = folder != null && !"".equals(folder) ?
                                    folder + "/" + filename : filename;

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                            } catch (IOException e) {
                                // A missing or unreadable asset clears the fetch state and removes
                                // the progress dialog.
                                e.printStackTrace();
                                this.infoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {//Remote file
                            RemoteInfoTask remoteFileInfoTask = new RemoteInfoTask(listener);
                            this.infoTask = remoteFileInfoTask;
                            remoteFileInfoTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the progress dialog is
                    // removed; the removal is posted so it runs after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; a null url counts as bad, so it
     * gets empty metadata.
     */
    private boolean differsFromLastBad(String url) {
        boolean different = url != null && !url.equals(lastBadHtml);
        return different;
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for a
     * filled info dialog scrolled to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Fills the text fields before showDialog(2), since onPrepareDialog reads
                    // them.
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

					differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcastText;
        // empty() is compared by identity, so only the object it returns counts as no metadata. A
        // stream title goes under the item title after a blank line: "Station" and "Song" give
        // "Station", a blank line, then "Song". The shoutcast text holds five lines: status,
        // current and unique listeners, peak, maximum and bitrate.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // The platform line separator builds the multi-line title and shoutcast text.
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
                    audioItem.title;

            shoutcastText = getString(metadata.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline) +
                lineSeparator +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                lineSeparator +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                lineSeparator +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied for streams so no text from an earlier file remains.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shuffle on tints the indicator with the primary colour and keeps its current icon; off or
     * any other mode resets the shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Resources resources = getResources();
                    Drawable icon = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(icon);
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    resources = getResources();
                    icon = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(icon);
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's. SHUFFLE reorders the
     * activity's playlist; the service's playlist is reordered only when there is no activity
     * playlist or hasSameOrder reports a different order. The mode name is saved under
     * PLAYLIST_MODE, and a non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {

        if (this.playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE &&
                (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffle);

        // getPrefs is a named preferences file, separate from getPreferences used for the list
        // position.
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
     * primary colour, ALL_TRACKS the repeat icon in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:

                    Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);

                    indicator.setImageDrawable(repeatIcon);
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(repeatIcon);
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(repeatIcon);
                    // The later setColorFilter call replaces this one, so the primary icon colour
                    // is what shows.
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(repeatIcon);
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the playlist, updates the icon, stores the name
     * under REPEAT_MODE and shows a non-empty message as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Indicators follow the stored preferences, not whichever playlist happens to be loaded.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModePref());
        updateRepeatIndicator(getRepeatModePref());
    }

    /**
     * Builds share text as the title followed by album, artist and year in parentheses, skipping
     * the empty ones: title "Intro", album "Live", artist "Band" give "Intro (Live, Band)". Remote
     * items add the uri after a space; with no title the uri alone is used, or an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                if (audioItem.uri == null || audioItem.uri.length() <= 0) {
                    text = "";
                } else {
                    text = audioItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format, even when text is empty.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences(
                "com.Mivorio.suara.mobilelegend.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL by default; valueOf throws on a stored name the
     * enum lacks. The playlist and service fallbacks apply only when no preferences are returned.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = prefs != null ?
            Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                    : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else {
                mode = this.audioService != null ?
                    this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup for repeat mode under REPEAT_MODE, with OFF as default.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = (prefs != null ?
            Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                    : null);
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else {
                mode = (this.audioService != null ?
                    this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
            }
        }

        return mode;
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuItem != null) {
            SubMenu shuffleSubmenu = shuffleSubmenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int id = getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleSubmenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatModePref();
                int id = R.id.repeat_mode_off;
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //region Audio

    private static String formatTime(int milliseconds) {
        // Milliseconds to display text, as also used for position and duration.
        return TimeFormatter.format(milliseconds);
    }

    /**
     * The time views are found lazily and stay cached; a layout without them makes these setters
     * do nothing.
     */
    private void setCurrentTimeText(String time_current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time_current);
        }
    }

    private void setTotalTimeText(String time_total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time_total);
        }
    }

    /**
     * Puts the bar at 0 and the current time text at "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Ticks once a second while the service plays: each run updates bar and time, then posts
     * itself again through the seek bar. It stops rescheduling when playback stops or when the bar
     * or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        // A position of -1 shows "0:00" and hands -1 to the bar, which clamps it
                        // to its range.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Starts blinking the current time view; used while playback is paused.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops blinking and forces the time view visible so it is not left hidden mid-blink; it acts
     * only once the view is known.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time view while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Shows or hides the time view from titleVisible and then flips it, so successive
                // ticks alternate.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Records the text in statusText first so it is saved and compared even when the title view is
     * not available.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Creates the adapter once with this activity as context and both listeners, later only
     * swapping in the current playlist, then scrolls to the saved list position and starts any
     * requested auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter =
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio440797);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from savePlaylistState; 0 when none has been saved.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager!= null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both the playlist and the service; with either missing, nothing is
        // consumed and a later call or onServiceConnected can still start it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                // Reads as stopped, or paused on another playlist; a service playing or paused on
                // this playlist is left alone.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isSame) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested index is consumed whether or not it was played.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
            } else {
                // Neither request is pending, so the final reset is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shows an OK/Cancel dialog; the same listener gets both buttons and tells them apart by the
     * which argument.
     */
    private void showConfirmDialog(
        String message,
        final DialogInterface.OnClickListener onClickListener,
        final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    private boolean isPlayingCurrentPlaylist() {//Current playlist, not current track necessarily
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service maps it to.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
            && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has phone service. Only then
     * is SetRingtoneService started with the item, the playlist folder and the RingtoneManager
     * type; each failed check shows its own toast.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex)
                                              ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();

                        return;
                    }

                    boolean phoneService = hasPhoneService();
                    if (!phoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException, and setAsSound only passes the three handled types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeNameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeNameResId);
    }

    /**
     * Ignores null or empty text; the single Toast is created on first use and then reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * With the refresh item present, its action view becomes the progress layout; otherwise the
     * request is remembered in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			this.refreshAnimating = false;
		} else {
			this.refreshAnimating = true;
		}
	}

    /**
     * Removes the progress view from the refresh item if there is one and always clears the
     * pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItem item = refreshItem;
            android.support.v4.view.MenuItemCompat.setActionView(item, (View) null);
        }
        this.refreshAnimating = false;
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Refreshes the controls. When the service is missing or plays another playlist, the bar is
     * disabled and reset, times read "0:00", the title shows no_track and blinking stops.
     * Otherwise the bar follows the service's position and duration and the progress ticker starts
     * while playing.
     */
    private void updatePlaybackUi() {
        final AudioService audioService = this.audioService;
        // Looked up on each call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                this.stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the current one only when the view is missing
                    // or it still shows no_track, so an error message shown earlier stays.
                    if (trackTitleView == null ||
                        (statusText == null ||
                            statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Position or duration of -1 shows "0:00".
                    int position = audioService.getPosition();
                    String timeStr = "";
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeStr = "0:00";
                    }

                    setCurrentTimeText(timeStr);

                    int duration = audioService.getDuration();
                    timeStr = "";
                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    } else {
                        timeStr = "0:00";
                    }

                    setTotalTimeText(timeStr);

                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek the service only while it still plays this playlist; the current
                // time text follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            AudioService audioService = Audio440797.this.audioService;
                            if (audioService != null) {
                                if (Audio440797.this.isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is shown: pause only while playing and the service owns this
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentMedia = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrentMedia) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentMedia) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Moves the selection of the given playlist onto the service's current track and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service is unbound or the new playlist is null. With no service
        // playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds the activity's own playlist object, the index
                // search is skipped and only the player state is copied.
                if (!servicePlaylist.isIdentical((Object) this.playlist)) {
                    // A service playing some other playlist is left untouched and keeps it.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is kept when it still points at the service's
                    // current item; otherwise that item is searched in the new playlist, first by
                    // item, then by uri.
                    if (servicePlaylistTrackIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            servicePlaylistTrackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (servicePlaylistTrackIndex == -1) {
                                servicePlaylistTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            servicePlaylistTrackIndex = -1;
                        }
                    }

                    // A search that found nothing, -1, leaves the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(servicePlaylistTrackIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistTrackIndex);
                    }
                }
                // Carries the service's playback state over, so the new playlist reports the same
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls,
     * reconciles playlists and runs any pending auto-play; on disconnect it clears only
     * serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, final IBinder binder) {
            // The binder is the app's ServiceBinder; serviceRef.get() may yield null, which the
            // checks below tolerate.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                // Resumes blinking when the service is paused on this playlist.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                //Playlist matching
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist that is the same as ours wins: the activity
                // adopts the service's instance so index and shuffle order follow the service. A
                // service with no or an empty playlist gets ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Start playback requested at startup
                if (autoPlayTrack >= 0) {
                    // A track requested at launch takes precedence over the pending play of track
                    // 0; both requests are cleared once started.
                    playTrackAt(Audio440797.this.autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed after the playlist swap so they match the stored modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The audioService reference is kept; only serviceBound is cleared.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects the cache file, merges this
     * activity's cache data and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The common cache file is made current, then the entries saved in this activity's own
            // file are merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio440797_cache.dat");
            // A sync already running is cancelled before a new one replaces it.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio440797.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // Disconnect clears cacheBound and playlistLoader, leaving the service reference as it
            // is.
            playlistLoader = null;
        }
    };

    /**
     * Reflects AudioService broadcasts in the controls, but only while the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.STATE");
                intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing shows the service's title and the pause button, stops blinking and
                    // resets the bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the progress ticker.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their per-track state matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek broadcasts move the bar and time to the given position, 0 when the extra is
                // missing.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(formatTime(newPosition));
                }
            } else if ("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; while the service is stopped, non-empty text is
                // treated as stale and replaced by blank unless the title reads no_track.
                String text = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped) {//Check for stale metadata
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.Mivorio.suara.mobilelegend.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each cache broadcast starts a new sync of the entries with the files and the player
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio440797.this;
            cacheTask.execute();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and the playing item. The
     * activity field must be set before execute, since every read goes through it. The result
     * tells onPostExecute whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio440797 activity;

        @Override
        protected final Object doInBackground(Object [] params) {
            Playlist playlist = this.activity.playlist;
            boolean didUpdateUrls = false;
            if (playlist != null && this.activity.audioCacheService != null) {//Sync cache with playlist
                // isCacheEnabled governs whether cached files still count; isAutoDownloadEnabled
                // governs whether queued entries are started.
                boolean allowDownload = CachePreferences.isCacheEnabled();
                boolean clearQueuedWhenMediaStopped = CachePreferences.isAutoDownloadEnabled();

                // With the playback service, entries are also reconciled with the playing item;
                // without it, only with files.
                if (this.activity.audioService != null) {
                    boolean currentPlaylistIsPlaying =
                        this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // The service's current item is compared only when it plays this playlist;
                    // otherwise the AudioItem.empty() placeholder is compared instead.
                    AudioItem currentItem = currentPlaylistIsPlaying ?
                        this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int totalItems = this.activity.playlist.size();
                    // Stops early once cancelled.
                    for (int i = 0; i < totalItems && !isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url =  audioItem.uri;
                            boolean currentUrlIsPlaying = audioItem.matches(currentItem);

                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A cached entry is unmarked when caching is off or its file is
                                // gone.
                                if (cacheItem.cached) {//Cached online media
                                    if (!(allowDownload && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setCached(url, false);
                                        didUpdateUrls = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {//Cached local files
                                    // A downloaded entry is marked cached when caching is on and
                                    // the file exists, and reset to NONE otherwise.
                                    if (allowDownload && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    didUpdateUrls = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries start downloading when auto download is on, for
                                // cacheable items that are not live streams.
                                if (clearQueuedWhenMediaStopped &&
                                    status == CacheItem.CacheState.QUEUED) {//Queued for download
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadAudio(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                    (!currentPlaylistIsPlaying || !currentUrlIsPlaying)) {
                                    // PLAYING or STREAMING entries that are not the current item
                                    // become STOPPED.
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    didUpdateUrls = true;
                                }
                            }

                            // The current item of this playlist becomes STREAMING or PLAYING while
                            // playing, or PAUSED while paused.
                            if (currentPlaylistIsPlaying && currentUrlIsPlaying) {//Current item in current playlist
                                if (this.activity.audioService.isPlaying()) {
                                    this.activity.audioCacheService.setStatus(
                                        url,
                                        this.activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                    didUpdateUrls = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    didUpdateUrls = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the cached flags are checked against the
                    // files.
                    int totalItems = this.activity.playlist.size();
                    for (int i = 0; i < totalItems && !isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url =  audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A cached entry whose file is still usable is skipped; any other
                                // is unmarked.
                                if (cacheItem.cached) {//Cached online media
                                    if (allowDownload && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCached(url, false);
                                } else {
                                    // Entries that are neither cached nor downloaded are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowDownload && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                didUpdateUrls = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return new Boolean(didUpdateUrls);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean didUpdateUrls = (Boolean) result;
            // Rows are redrawn only after a change and when the task was not cancelled.
            if (!isCancelled() && didUpdateUrls && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the activity's, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistCurrentlyPlaying;

            if ("com.Mivorio.suara.mobilelegend.Audio440797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service holds no playlist
                // or one matching the current playlist, false when the service is unbound.
                isPlaylistCurrentlyPlaying = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(Audio440797.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                // The loaded playlist takes the stored repeat and shuffle modes, not the ones
                // saved in the file.
                Playlist currentPlaylist = Audio440797_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first moves the new playlist's selection to the service's current
                    // track before the adapter shows it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // The loaded playlist is saved again right away.
                    savePlaylist();

                    // A service that was idle or playing this playlist takes the new instance.
                    if (isPlaylistCurrentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the swap the controls and the pause blink are refreshed for the new
                    // instance.
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            } else if ("com.Mivorio.suara.mobilelegend.Audio440797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, for example one older than the age limit, leads to a full
                // expansion.
                expandPlaylist();
            } else if ("com.Mivorio.suara.mobilelegend.Audio440797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, without saving, since an expansion started with
                // SAVE_AFTER_EXPANDING is saved by the manager.
                isPlaylistCurrentlyPlaying = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(Audio440797.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist currentPlaylist = Audio440797_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (isPlaylistCurrentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.Mivorio.suara.mobilelegend.Audio440797.PlaylistManager.broadcast.ERROR".equals(action)) {
                String messageStatus = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS");
                if (messageStatus != null) {
                    // valueOf throws for a status name PlaylistStatus does not have.
                    PlaylistStatus status = PlaylistStatus.valueOf(messageStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error stops the spinner; save and load errors change
                        // nothing here.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
