/*
 * Shows a fixed list of audio tracks built from resource arrays and plays them through a bound
 * AudioService, with per-track context actions: set as ringtone, notification or alarm sound;
 * share; download to or delete from a cache; show track info. onStart binds the audio and cache
 * services and registers four local broadcast receivers, and onStop undoes all of it, so every
 * service call first checks that the service reference is set. When the arrays need expanding,
 * Audio440793_PlaylistManager loads, expands and saves the playlist in the background and reports
 * back through PlaylistManagerReceiver, which hands the result to the service via
 * syncServicePlaylist. Shuffle and repeat modes live in shared preferences and are copied into
 * both the activity's and the service's playlist. CacheSyncTask checks the cache index against
 * files on disk off the main thread and redraws the list when anything changed.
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
 * Acts as the click listener for the player buttons and as the adapter's row-click and
 * context-menu listener; refreshTrackList passes this instance to the PlaylistAdapter for all
 * three roles.
 */
public class Audio440793 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means the accent is not yet known; onCreate fills it from AppColors, and the share
     * actions use it to pick a fallback label when there is no listening text.
     */
    int defaultAccent = -1;

    /**
     * Set only in onServiceConnected and cleared in onDestroy; binding is asynchronous, so it is
     * null for a while after onStart and callers must check it.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; while it is null, the download and delete actions start
     * AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcast;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and is
     * unregistered and nulled in onStop; the null check keeps a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * True between onServiceConnected and onStop; onStop unbinds both connections only when this
     * is set, and playTrackAt binds again when it is false.
     */
    private boolean serviceBound = false;
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * The list shown in the RecyclerView; built from the arrays in onCreate, or replaced by the
     * manager's list when a load or expansion finishes. Null until one of those happens.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable says the track arrays need expanding; it decides whether
     * onCreate loads the saved JSON, onStop saves it, onRestart reloads it, and whether the
     * refresh menu item is kept.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * Asks for the first track to be played as soon as both the playlist and the service are
     * available; onServiceConnected and refreshTrackList consume and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Keeps the refresh menu item in onCreateOptionsMenu; survives recreation through the
     * instance-state bundle.
     */
    private boolean refreshNeeded;
    /**
     * Records a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it once the item is created.
     */
    private boolean refreshAnimating;
    private MenuItem refreshItem;

    /**
     * Display rotation at creation time, or -1 when no display was returned.
     */
    private int lastRotation = -1;


    private static boolean firstRun = true;

    /**
     * One Toast is reused, so toggling modes quickly replaces the text shown instead of queueing a
     * new toast per tap.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Placeholder colours that applyThemeColors overwrites at the end of onCreate and again in
     * onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set when bindService is called and cleared in onStop; with serviceBound it keeps onStart
     * from binding a second time while a bind is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Feature switches: each gates both the context-menu entry in onCreateItemContextMenu and its
     * handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True while the track-info dialog (id 2) is meant to be visible; saved in instance state and
     * cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog; captured in onSaveInstanceState and applied again
     * after onPrepareDialog fills the description.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog; showTrackInfo fills them and
     * onSaveInstanceState/onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is shown; it is saved as a
     * parcelable, and a non-null value after recreation makes onCreate treat the info view as
     * active.
     */
    AudioItem pendingItem;
    /**
     * URL compared by isNewBadHtml; a live stream whose URL equals it gets no metadata request and
     * shows empty metadata instead.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored.
     */
    private String statusText;

    /**
     * Remembered across permission dialogs and callbacks: the request code (1 ringtone, 2
     * notification, 3 alarm) and the playlist position, despite the field name; -1 means nothing
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Inflated in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to reach
     * the dialog's fields and scroll view.
     */
    private View trackInfoView;
    /**
     * Running info task; cancelled when progress dialog 3 is cancelled and in onDestroy, and
     * nulled by every completion callback.
     */
    TrackInfoTask infoTask;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Builds the share text for one item. Example: title "Song", artist "Band", no composer, album
     * "LP" gives "Song (Band, LP)"; a remote item then gets " " plus its URI. A null item or one
     * with neither title nor URI formats listening_to with "".
     */
    private String buildListeningText(final AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String performer = audioItem.artist;
                final String composer = audioItem.composer;
                final String album = audioItem.album;
                final boolean hasPerformer = performer != null && performer.length() > 0;
                final boolean hasComposer = composer != null && composer.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                // The parenthesis lists the non-empty parts among performer, composer and album in
                // that order, separated by ", "; with all three empty no parenthesis is added.
                if (hasPerformer || hasComposer || hasAlbum) {
                    title = title + " (";
                    if (hasPerformer) {
                        title += performer;
                        if (hasComposer) {
                            title += ", " + composer;
                        }
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                    }
                    else {
                        if (hasComposer) {
                            title += composer;
                            if (hasAlbum) {
                                title += ", " + album;
                            }
                        }
                        else {
                            if (hasAlbum) {
                                title += album;
                            }
                        }
                    }
                    title += ")";
                }
                // Remote items carry their URI so the recipient of the share can open the stream.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                str = title;
            }
            else {
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    str = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Stores the request and position first, because the rationale dialog and
     * onRequestPermissionsResult run later and read them from the fields. With storage permission
     * already granted the sound is set at once and the pending values cleared; otherwise the
     * result arrives in onRequestPermissionsResult.
     */
    private void requestSoundPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingSoundType = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after an earlier denial; the dialog explains the need
            // and only OK goes on to the system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio440793.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            // Cancel or any other button clears the pending values so a later
                            // callback cannot act on a stale position.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };

                // Back or tapping outside the dialog also clears the pending request.
                final DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), buttonClick, cancelClick);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Codes 1 to 3 match context-menu groups 1 to 3; any other code sets nothing, but the
            // pending values are still cleared below.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * On connection it refreshes the player controls, restarts blinking if this list is paused,
     * reconciles the activity's playlist with the service's, runs any pending autoplay and redraws
     * the shuffle and repeat indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef.get() can yield null, which is why the steps below test audioService
            // again before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            isDebugLogging();
            if (audioService != null && isPlayingThisPlaylist()) {
                // A paused track of this list makes the current time blink, as the Paused
                // broadcast does.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist isPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one simply receives the activity's list,
                // starting at index 0 without auto resume.
                if (isPlaylist == null || isPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // When the service already holds an equivalent list and differs from it
                    // otherwise, the list and adapter keep the activity's own playlist; the
                    // service's instance is adopted only in the equivalent case so the row marked
                    // current matches what is playing.
                    if (playlist.isSameAs(isPlaylist)) {
                        // the playlist that our service has is equivalent
                        // to the playlist that the player is currently
                        // using, so use the one from the service
                        playlist = isPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        isCacheLogging();
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(isPlaylist);
                        }
                    }
                }
                isCacheLogging();
                // An explicit AutoPlayTrack index from the intent wins over autoPlayPending; both
                // are cleared so a later reconnect does not start playback again.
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
            // Indicators are redrawn here because the bind can complete after onCreate drew them
            // with the service still absent.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * On connection it points the service at its cache file, merges this screen's own cache file
     * into it, and restarts CacheSyncTask so the list reflects the cache state; any earlier task
     * is cancelled first so two never run together.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio440793_cache.dat");
            isCacheLogging();
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio440793.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheTarget is dropped together with the service.
            cacheTarget = null;
            isCacheLogging();
        }
    };
    private PlaylistLoader cacheTarget;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    /**
     * Created on the main thread at construction, so runnables posted from task callbacks touch
     * views on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no autoplay request.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick flips the current-time label between visible and invisible; stopBlinking stops the
     * timer and forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs once a second while playing: it shows the service position on the seek bar and label
     * and reposts itself only while isPlaying is true, so pausing or stopping ends the loop. A
     * position of -1 shows "0:00"; a null seekBar also ends the loop, as it then never reposts.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    isDebugLogging();
                }
            }
        }
    };

    // Fixed flags; callers do not use their results.
    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean isDebugLogging() {
        return false;
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    private static boolean isCacheLogging() {
        return false;
    }

    /**
     * Inflates the controls, wires buttons and the list, restores saved state, reads autoplay
     * extras on a fresh start only, then builds or loads the playlist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showingInfo = false;
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio440793_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only before its first inflation; NO_ID lets the inflated view keep the
        // id from its own layout, and a null result hides the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached because updatePlayPauseButtons toggles them often;
        // the other buttons only need their listener.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // recyclerView is assumed present; the methods below use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccent == -1) {
            defaultAccent = AppColors.getAccentColor(this);
        }
        // Restores what onSaveInstanceState wrote, under the same keys; a non-null pendingItem
        // means an info request was in flight, so showingInfo is forced true.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status line is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its saved JSON, with max age
        // 0 while track info is shown or fetched and otherwise 86400000 ms, that is 24 hours; the
        // answer arrives in PlaylistManagerReceiver. A plain list is built here from the arrays
        // and shown right away.
        if (!Audio440793_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio440793_track_types, R.array.Audio440793_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad(showingTrackInfo || showingInfo ? 0 : 86400000);
            }
            else {
                // Name, id and modes match those set in expandPlaylist, so lists built either way
                // are configured alike.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio440793/playlist_866189_417767_440793";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio440793_track_files,
                        R.array.Audio440793_track_titles, R.array.Audio440793_track_descriptions,
                        R.array.Audio440793_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                refreshTrackList();
            }
        }
        else {
            // The manager is already busy from an earlier instance; on a fresh start the flags are
            // recomputed, after recreation they came from the bundle. Its result still arrives
            // through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio440793_track_types, R.array.Audio440793_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress shows the refresh animation again.
            if (Audio440793_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows exactly one of play and pause: pause only when the service is playing and the playlist
     * it plays is this one, so a different list playing still shows play here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                // hide
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-finds the seek bar every time, since onStop clears it. When the service plays this list
     * it enables seeking and shows title, position, duration and the right button; otherwise it
     * resets the controls to "0:00" and no_track, stops blinking and redraws the list.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Before the player is prepared only the bar's progress is reset; max, times and
                // title are set on a later refresh, such as the Playing broadcast.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when none is shown or it reads
                    // no_track, so an error text or a broadcast title stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String time = TimeFormatter.format(duration);
                        setTotalTimeText(time);
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second updater; progressUpdater keeps itself going only while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the programmatic setProgress calls pass fromUser
                        // false, so they never feed back into seekTo. The label follows the drag
                        // even when this list is not playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Play and pause, stop, previous and next are sent to the service as intents; when the service
     * is not playing this list, previous and next only move the local current index and redraw.
     * Shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the intent so TRACK_INDEX refers to this
                    // list; example: current index 4 sends 4, a null playlist sends 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = analyticsEventName();
                    String playlist = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingThisPlaylist being true guarantees audioService is non-null for the
                // getPreviousAction call.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // not playing this playlist
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycle order: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF,
                // each with its toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String eventName = analyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * OK and Cancel share one listener that branches on the button; the cancel listener covers
     * back and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClick, DialogInterface.OnCancelListener cancelClick) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClick)
                .setNegativeButton(android.R.string.cancel, buttonClick)
                .setOnCancelListener(cancelClick)
                .create()
                .show();
    }

    /**
     * On API 23 and later, setting a sound needs WRITE_SETTINGS, which only the system settings
     * screen grants. OK opens that screen for this package with request code 50; onActivityResult
     * then checks again and continues with the stored request and position.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingSoundType = position;
        final DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Mivorio.suara.mobilelegend"));
                        Audio440793.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), buttonClick, cancelClick);
    }

    /**
     * Null or empty messages show nothing; the single toast is created lazily and its text
     * replaced on each call.
     */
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the scroll position and playback state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable lists are checked: EXPANDED means the expansion finished while stopped and
     * it is run again, and SAVED reloads the saved JSON with the 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Check whether the playlist finished expanding or saving while we were away
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio440793_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
    }

    /**
     * Every key written here is read in onCreate under the same name. The scroll offset is written
     * only while the info dialog is visible, so otherwise onCreate reads its default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the list's player state and
     * current index, in this activity's private preferences; refreshTrackList scrolls back to the
     * stored row. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * False when the service or the playlist is missing; otherwise Playlist.isSameAs decides
     * whether both refer to the same list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int res;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    /**
     * Checks, in order, that external storage is mounted, there is a playlist, the position is
     * valid, the item is not a live stream and, for ringtones, that the device has telephony. Only
     * then is SetRingtoneService started with the item, the playlist folder and the sound type;
     * each failed check shows its own toast.
     */
    private void setAsSound(final int position, final int ringtoneType) {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                // An invalid position, such as a pending value of -1, yields null and the "could
                // not get item" toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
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
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted with the app, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none, which
     * hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Menu entries carry the playlist position as item id and the action as group id, as added in
     * onCreateItemContextMenu. Each known group returns true even when its condition fails and it
     * does nothing; unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Sound groups need WRITE_SETTINGS first; without it the settings detour runs, and
                // either path ends in requestSoundPermission with the same code and position.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, index);
                        }
                        else {
                            requestWriteSettingsThenSet(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, index);
                        }
                        else {
                            requestWriteSettingsThenSet(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, index);
                        }
                        else {
                            requestWriteSettingsThenSet(3, index);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Shares the item's listening text as plain text; a missing item or
                        // playlist shows an error toast instead of the chooser.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String listeningText = buildListeningText(selectedItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppColors.getLabel(this, defaultAccent));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            }
                            else {
                                final int errorId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Group 15 is the "play cached" entry; both groups just play the position, leaving
                // the choice of source to the service.
                case 14:
                case 15:
                    playTrackAt(index);
                    String eventName = analyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    return true;

                // Stores the item and shows progress dialog 3; its onPrepareDialog starts the
                // actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            boolean isStream = item1.type.isLiveStream();
                            pendingItem = item1;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download only: a bound cache service is called directly, otherwise
                // AudioCacheService is started with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(item1.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Delete uses the bound cache service or, when unbound, a DELETE intent to
                // AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(item1.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound service; without it the group falls through and
                // nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                            return true;
                        }
                    }
                    break;
                // Download, then play: a PendingIntent wrapping a PLAY intent for AudioService
                // carries the track index, playlist id, manager prefix, title and a nested
                // PendingIntent that loads the saved playlist JSON. The cache service fires it
                // once the download completes.
                case 11:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // PendingIntents are matched by request code and an intent comparison
                            // that ignores extras, so a fresh code per request keeps one track's
                            // pending play from replacing another's.
                            final int requestCode = RequestCodes.next();
                            // The local copy shadows the field for the extras below.
                            final Playlist playlist = this.playlist;
                            final String title = selectedItem.title;
                            final Intent autoplayIntent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoplayIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", index);
                            autoplayIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoplayIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoplayIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_MANAGER_PREFIX", Audio440793_PlaylistManager.actionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TITLE", title);
                            }

                            final Intent playlistIntent = Audio440793_PlaylistManager.createLoadIntent(this, "Audio440793_playlist.json");
                            autoplayIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                            // A null PendingIntent shows the "unable to start audio service" toast
                            // instead of downloading.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    // start the service, tell it to download selected file then trigger pendingIntent
                                    final Intent intent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", true);
                                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                String downloadEvent = analyticsEventName();
                                String downloadTitle = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                // Stop and pause act only on the current track of the list the service is playing;
                // both also reset startIndex and turn auto resume off first.
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // On the current track, playback restarts at 0 and the track's stored
                        // progress is reset. For other tracks only the progress is reset,
                        // and only with a bound cache service. The list is redrawn when either
                        // happened.
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                        }
                        else {
                            // From here isCurrentTrack means "progress was reset", so the redraw
                            // below happens only when the cache service was there to reset it.
                            isCurrentTrack = cacheService != null;
                            if (isCurrentTrack) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                        }
                        if (isCurrentTrack) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        return true;
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the row position as item id and an
     * action number as group id, which onContextItemSelected reads back. Cache entries follow the
     * item's state: cached gives play-cached and delete, downloading gives cancel, and otherwise
     * download and download-and-play; live streams and non-cacheable items get none.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Track info is offered only when the position resolves to an item; otherwise the
            // header falls back to the generic title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the refusal in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                if (cacheService != null && cacheService.isCached(item.uri)) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play_cached);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
                else if (cacheService != null && cacheService.isDownloading(item.uri)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                }
            }
            // the current track of the service's playlist can be paused, stopped and started over
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                if (audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                menu.add(18, position, 0, R.string.audio_context_menu_start_over);
            }
        }
    }

    /**
     * The share item is pinned to the action bar when enabled and removed otherwise. The refresh
     * item is kept only when refreshNeeded, and an animation requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // refreshItem is stored so startRefreshAnimation and stopRefreshAnimation can swap its
            // action view.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Preferences win: with a preferences object present the stored name, default SEQUENTIAL,
     * always yields a value, so the playlist and service fallbacks apply only when getPlayerPrefs
     * returns null. A stored name that is not a constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode val = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            val = Playlist.ShuffleMode.valueOf(name);
        }
        if (val == null) {
            if (playlist != null) {
                val = playlist.shuffleMode;
            }
            else if (audioService != null) {
                val = audioService.getShuffleMode();
            }
            else
                val = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return val;
    }

    /**
     * Same lookup as getShuffleMode, under REPEAT_MODE with default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode val = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            val = Playlist.RepeatMode.valueOf(name);
        }
        if (val == null) {
            if (playlist != null) {
                val = playlist.repeatMode;
            }
            else if (audioService != null) {
                val = audioService.getRepeatMode();
            }
            else {
                val = Playlist.RepeatMode.OFF;
            }
        }
        return val;
    }

    /**
     * Refresh saves the list position and expands the playlist again. Share prefers the service's
     * now-playing text; mode items set the chosen mode; stop sends a stop intent. Items left
     * unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                String event = analyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String listeningText = "";
                // With a prepared player the text comes from the service, e.g. now-playing "Tune"
                // gives listening_to("Tune"), and a remote item appends " " and its URI; a
                // no_track title is skipped.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += item1.uri;
                    }
                }
                else {
                    // Without a prepared player the local current item is described, if the list
                    // has one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        listeningText = buildListeningText(audioItem);
                    }
                }
                // An empty result falls back to listening_to with the app label for defaultAccent.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppColors.getLabel(this, defaultAccent));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Repeat items need a playlist; without one they stay unhandled and reach the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to a static checker shared by every instance of this class.
        return parentChecker.isReachable(this, "material");
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A colour of -1 means no swatch colour; otherwise the controls bar takes the toolbar colour.
     * The accent is then applied, with -1 again meaning "derive from theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout ml = (LinearLayout) findViewById(R.id.music_controls);
            if (ml != null) {
                ml.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio440793_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Configures a template playlist (name, modes, id) on the manager, then asks it to expand the
     * track arrays and save the result to the JSON file, so a later LOAD can read it. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440793.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio440793_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio440793/playlist_866189_417767_440793";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The template is stored before startService so the manager finds it when it handles the
        // intent.
        Audio440793_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID", R.array.Audio440793_track_files);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio440793_track_titles);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio440793_track_descriptions);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio440793_track_types);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440793_playlist.json");
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON no older than maxAge ms; it answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void startPlaylistLoad(final long maxAge) {
        Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440793.PlaylistManager.action.LOAD", null, this, Audio440793_PlaylistManager.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440793_playlist.json");
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the current playlist, creating the adapter once and swapping the list on later calls,
     * scrolls to the saved row and then runs any pending autoplay.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio440793));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts when the service is stopped, or paused on a different list; a
            // service paused on this list or already playing is left alone. The requested index is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                }
                else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                }
                else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrackAt(0);
                    }
                }
            }
            // The pending flag is cleared only when both list and service exist; otherwise
            // onServiceConnected handles it once the bind completes.
            autoPlayPending = false;
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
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
     * The time views are looked up lazily and cached; each setter does nothing when its view is
     * missing.
     */
    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the mode on the activity's list, shuffling it for SHUFFLE, then on the service's list,
     * which is shuffled only when its order differs from the local one, so a shared instance is
     * not shuffled twice. Then redraws the indicator, persists the mode and shows the toast if
     * given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist isPlaylist = null;
        if (audioService != null) {
            isPlaylist = audioService.getPlaylist();
        }
        if (isPlaylist != null) {
            isPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !isPlaylist.hasSameOrder(playlist)) {
                    isPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode through the service's setter and to the local list, redraws the indicator
     * and persists the mode name; a null or empty toast message shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE tints the icon with activeColor; SEQUENTIAL resets the icon and uses inactiveColor;
     * any other constant gets the default icon and inactiveColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * activeColor at the end; OFF and any other value use the plain icon with inactiveColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Holds the persisted PLAYLIST_MODE and REPEAT_MODE; the list position goes to the separate
     * store from getPreferences.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.Mivorio.suara.mobilelegend.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Binds both services unless bound or binding, registers the receivers that are missing, then
     * refreshes the controls; until the bind completes this shows the idle state, and
     * onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent audioIntent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so the bind alone is
            // enough to reach it.
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED");
            filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED");
            filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED");
            filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Mivorio.suara.mobilelegend.Audio440793.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Mivorio.suara.mobilelegend.Audio440793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Mivorio.suara.mobilelegend.Audio440793.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Mivorio.suara.mobilelegend.Audio440793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Mivorio.suara.mobilelegend.Audio440793.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DELETED");
            filter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(audioCacheServiceReceiver, filter);
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters every receiver and drops the cached views so the next
     * refresh looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio440793_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // With seekBar null the progress updater no longer reposts itself the next time it runs.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stops the timer and forces the label visible so a pause does not leave the time hidden
     * mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores this list on the manager before the SAVE intent, which writes it to the JSON file
     * used by LOAD.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440793.PlaylistManager.action.SAVE", null, this, Audio440793_PlaylistManager.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440793_playlist.json");
        Audio440793_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and cancels any info fetch before the activity goes away, and clears the
     * item and service references.
     */
    @Override
    protected void onDestroy() {
        if (blinker != null) {
            blinker.stop();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * With the menu item present the progress view is installed and the flag cleared; otherwise
     * the flag stays set so onCreateOptionsMenu starts it later. The flag also survives recreation
     * via the bundle.
     */
    private void startRefreshAnimation() {
        boolean startNow = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startNow = false;
        }
        refreshAnimating = startNow;
    }

    /**
     * Always clears the flag, even when there is no menu item to reset.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track if it is the same list.
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        // A service without a list just receives the loaded one. If the service's list differs
        // from the activity's and is not equivalent to the loaded one, the service is left alone.
        // Otherwise the playing item is located in the loaded list, first through the service's
        // current index and then by item or URI, e.g. playing index 2 found at 3 becomes current
        // index 3. The playback state is copied over before the hand-off.
        if (audioService != null && loadedPlaylist != null) {
            final Playlist isPlaylist = audioService.getPlaylist();
            if (isPlaylist != null) {
                Playlist.checkState();
                if (!isPlaylist.isIdentical(playlist)) {
                    if (!isPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int trackIndex = isPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item actually
                    // playing; otherwise the search runs, and no playing item gives -1.
                    if (trackIndex == -1 || !AudioItem.areSame(isPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = loadedPlaylist.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found leaves the loaded list's current index unchanged.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reacts to the manager: LOADED and EXPANDED adopt the manager's list with the stored modes,
     * pass it to the service and redraw; LOADED also saves it back and restarts blinking for a
     * paused track. NOT_LOADED starts an expansion; an ERROR with status ERROR_EXPANDING stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Mivorio.suara.mobilelegend.Audio440793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no list or
                // still holds the activity's previous one, in which case the service is switched
                // to the new list below.
                boolean isOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio440793_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();
                    if (isOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldRefreshOnPlay();
                    refreshPlayerUi();
                    isDebugLogging();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                    isCacheLogging();
                }
            }
            else if ("com.Mivorio.suara.mobilelegend.Audio440793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.Mivorio.suara.mobilelegend.Audio440793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio440793_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheLogging();
                }
                stopRefreshAnimation();
            }
            else if (!"com.Mivorio.suara.mobilelegend.Audio440793.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Mivorio.suara.mobilelegend.Audio440793.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Any cache broadcast restarts the sync task, cancelling a running one so only the newest
     * result redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheLogging();
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio440793.this;
            cacheTask.execute();
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * Walks the playlist off the main thread and brings the cache index in line with the files on
     * disk and the player state. The activity field must be set before execute. It returns whether
     * any entry changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio440793 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            // Without both a playlist and a cache service there is nothing to reconcile and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                final boolean keepCached = CachePreferences.isCacheEnabled();
                final boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The empty item keeps matches() from ever seeing null when the service plays
                    // a different list.
                    AudioItem playingItem = AudioItem.empty();
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String sourceUri = audioItem.uri;
                            final boolean isCurrentTrack = audioItem.matches(playingItem);
                            // A cached entry loses its cached flag when caching is off, its file
                            // name is empty, or its file is gone.
                            if (activity.cacheService.hasItem(sourceUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                                if (cacheItem.cached) {
                                    if ((!keepCached || activity.cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists())) {
                                        // the file doesn't exist, but the cache url index still
                                        // has it as downloaded, so treat it now as a removed file
                                        activity.cacheService.setCached(sourceUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((!keepCached || activity.cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists())) {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        // add the file as a downloaded file
                                        activity.cacheService.setCached(sourceUri, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when auto-download is
                                // enabled and the item is cacheable and not a live stream.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadAudio(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // item is marked as playing in the cache index,
                                    // but it either isn't in the current playlist,
                                    // or it isn't the current track
                                    activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped player leaves it as it
                            // was. This runs whether or not the index already had the URI.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run; queue handling and
                    // play status are skipped.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String sourceUri = audioItem.uri;
                            if (activity.cacheService.hasItem(sourceUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                                if (cacheItem.cached) {
                                    if ((!keepCached || activity.cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists())) {
                                        // the file doesn't exist, but the cache url index still
                                        // has it as downloaded, so treat it now as a removed file
                                        activity.cacheService.setCached(sourceUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!keepCached || activity.cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        // add the file as a downloaded file
                                        activity.cacheService.setCached(sourceUri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged index leaves the list as it
         * is.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changedResult = (Boolean) result;
            if (!isCancelled()) {
                if (changedResult && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Moves the local current index, then plays the adapter's item at that position. Nothing is
     * sent when the adapter has no such item or the service is missing. The title view is dropped
     * so the next refresh looks it up again, and when not bound the play intent is used to bind as
     * well.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if (serviceBound) {
                    refreshPlayerUi();
                }
                else {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * -1 derives the active colour from the toolbar theme's primary colour; without a toolbar
     * theme attribute the previous activeColor stays. The inactive colour is the theme's secondary
     * colour for it, or the active colour itself. Transport buttons and texts get the active tint,
     * the shuffle and repeat indicators the inactive one.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                final Context themeContext = ThemeUtils.getThemedContext(this, theme);
                accentColor = ThemeUtils.getPrimaryColor(themeContext);
                activeColor = accentColor;
            }
        }
        else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            final Context themeContext = ThemeUtils.getThemedContext(this, theme);
            final int themeColorSecondary = ThemeUtils.getSecondaryColor(themeContext, activeColor);
            inactiveColor = themeColorSecondary;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Dialog 3 is the indeterminate "getting info" progress; cancelling it cancels the task and
     * removes the dialog, so the next showDialog(3) builds it afresh and its preparation runs
     * again. Dialog 2 is the track-info view, and closing it either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
                case 3: {
                    ProgressDialog modalProgressDialog = new ProgressDialog(this);
                    modalProgressDialog.setMessage(getString(R.string.getting_track_info));
                    modalProgressDialog.setIndeterminate(true);
                    modalProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                Audio440793.this.removeDialog(3);
                            }
                        }
                    });
                    dialog = modalProgressDialog;
                    break;
                }
                case 2: {
                    trackInfoView = LayoutInflater.from(this)
                            .inflate(R.layout.audio_track_info, null);
                    dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                            .setTitle(R.string.audio_context_menu_track_info)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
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
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills the info fields, showing each optional section's heading, divider and
     * text only when its value is non-empty. For dialog 3 it starts the fetch for pendingItem,
     * choosing the task by the item's kind; each outcome closes the progress dialog and calls
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2:{
                // Nothing is filled when the dialog is not meant to be shown or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (txtView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        txtView.setText(trackInfoTitle);
                    }
                    else {
                        txtView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoArtist);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoAlbum);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoYear);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoShoutcast);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoDescription);
                        txtView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the view has been laid
                            // out with the new text.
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3:
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem.type.isLiveStream()) {
                        // Live streams get a metadata request unless their URL matches
                        // lastBadHtml; success with empty metadata and errors both show the item
                        // without stream data.
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            infoTask = new MetadataTask(
                                    new MetadataTask.ExpansionListener() {
                                        @Override
                                        public void onMetadata(final StreamMetadata o) {
                                            final StreamMetadata metadata = o;
                                            infoTask = null;
                                            pendingItem = null;
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // update track info
                                                        removeDialog(3);
                                                        showTrackInfo(audioItem, (metadata != null && metadata != StreamMetadata.empty()) ? metadata : null, null);
                                                    }
                                                });
                                            }
                                        }
                                        @Override
                                        public void onError(String url, int code) {
                                            infoTask = null;
                                            pendingItem = null;
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // update track info
                                                        removeDialog(3);
                                                        showTrackInfo(audioItem, null, null);
                                                    }
                                                });
                                            }
                                        }
                                    });
                            infoTask.execute(new String[] { audioItem.uri });
                        }
                        else {
                            // don't send a request, the last one we did sent back invalid (HTML) info
                            showTrackInfo(audioItem, StreamMetadata.empty(), null);
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo o) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, null, o);
                                        }
                                    });
                                }
                            }

                            public void onCancelled(AsyncTask task) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, null, null);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are read through their file descriptor; other items go to
                        // RemoteInfoTask with the URI.
                        if (audioItem.isAsset()) {
                            infoTask = new AssetInfoTask(listener);
                            try {
                                String sourceId = audioItem.uri;
                                // A non-empty folder is prefixed, e.g. folder "sounds" and uri
                                // "a.mp3" opens "sounds/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    sourceId = playlist.folder + "/" + sourceId;
                                }
                                ((AssetInfoTask) infoTask).execute(new AssetFileDescriptor[] { getAssets().openFd(sourceId) });
                            } catch (IOException e) {
                                // openFd throws for a missing asset; the progress dialog is then
                                // closed and the info shows the item's own fields only.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, null, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            infoTask = new RemoteInfoTask(listener);
                            ((RemoteInfoTask) infoTask).execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else {
                    // With no pending item, as after a cancel, the progress dialog is just
                    // removed.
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

            default:
                break;
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // set the menu option text according
        // to the current shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestSoundPermission; a grant sets the sound for the remembered
     * position, and a denial or empty result does nothing. The pending values are cleared for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Request 50 is the return from the write-settings screen: if writing is now allowed and a
     * request is still pending, the storage-permission step follows; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingSoundType != -1) {
                        requestSoundPermission(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts to the main thread, fills the dialog fields from the item and, for live streams, from
     * the stream metadata, then shows dialog 2. Artist, album and year come from a file's tags,
     * and are cleared without them.
     * Example: item title "Radio" with song "Song" gives "Radio", a blank line, then "Song".
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata meta, final TrackInfo info) {
        // The fetch is over, so its task and pending item are cleared before the dialog is
        // rebuilt.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // update track info
                    removeDialog(3);
                    // Empty metadata counts as none: the title is the item's and the stream status
                    // text is empty.
                    if (meta != null && meta != StreamMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (meta.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + meta.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline by status, then current and unique
                        // listeners, peak, maximum and bitrate, joined with the platform line
                        // separator.
                        trackInfoShoutcast = getString(meta.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        meta.currentListeners, meta.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        meta.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        meta.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        meta.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are "" whenever no file info was supplied, so their
                    // sections hide in onPrepareDialog.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = audioItem.description;
                    // A new info view starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; with lastBadHtml null, any non-null
     * URL counts as new.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null
                && !url.equals(lastBadHtml);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
     * onReceive only checks the action and takes no further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the service's broadcasts only while it plays this list; others are ignored. State
     * changes update buttons, blinking, seek bar and title, then redraw the list; position changes
     * move the bar; text changes update the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.STATE");
                final int playerType = intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                switch (playbackState) {
                    // Preparing already shows the pause button and resets progress to zero before
                    // playback starts.
                    case Preparing:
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

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A stopped player blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        shouldRefreshOnPlay();
                        // refreshPlayerUi sets the duration and restarts the one-second progress
                        // updater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    isDebugLogging();
                }
            }
            else if ("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateNowPlaying();
                String text = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped and a title is shown,
                // new text is replaced by "" so the stopped state stays blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Mivorio.suara.mobilelegend.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets audio_main as this activity's layout.
        setContentView(R.layout.audio_main);
    }

}
