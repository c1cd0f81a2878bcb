/*
 * Shows one fixed audio playlist in a RecyclerView and drives its playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks. The
 * playlist is either built at once from resource arrays or arrives later from
 * Audio440796_PlaylistManager through local broadcasts. Each arrival gets the stored repeat and
 * shuffle modes, is handed to the service and is shown through a PlaylistAdapter. onStart binds
 * both services and registers four local receivers; onStop saves the playlist, unbinds and
 * unregisters, so service events reach the screen only between the two. Context-menu groups route
 * to ringtone setting, sharing, track info, caching and playback control.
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

public class Audio440796 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog calls: one for the
     * finished track info and one for the indeterminate progress dialog shown while it is fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 marks the accent color as not yet fetched; onCreate fills it, and the share fallbacks use
     * its label as the text.
     */
    int accentColor = -1;
    /**
     * Track info dialog text, filled by onTrackInfoReady or the tag callback and read by
     * onPrepareDialog. These strings are kept across recreation through onSaveInstanceState.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. onPrepareDialog for the progress dialog reads it to pick a
     * lookup, and it survives recreation as the "GettingTrackInfo" parcelable.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when its result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata lookup failed with code -3 or -1. isNewHtml
     * compares against it so that stream is not fetched again. volatile makes a write from the
     * task callback visible to the reading thread.
     */
    volatile String lastBadHtml;
    private int rotation = -1;
    /**
     * Status-bar swatch color, applied as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * True when the tracks must be expanded by the playlist manager; this decides between loading
     * and direct building in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private boolean configChanging;
    /**
     * Created along with the activity, so posted runnables run on the activity's thread; task
     * callbacks use it before touching dialogs.
     */
    final private Handler handler = new Handler();
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item, or null before the menu exists or after the item was removed;
     * the spinner methods check it.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh item stays in the options menu; saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    private boolean refreshPending;
    protected RecyclerView recyclerView;
    /**
     * Last text set as the track title, even when no view was found. Other code compares it with
     * the no_track string to decide whether a title may be overwritten.
     */
    private String statusText;
    private View trackInfoView;  // raw view of track info dialog box
    /**
     * A spinner request that could not be shown yet because the refresh item did not exist;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressActive;
    /**
     * Vertical scroll offset of the track info text, kept across recreation so the dialog reopens
     * where it was.
     */
    int trackInfoScrollY;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. It is
     * consumed once by the first code that plays it.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Tint for the active controls; applyTheme replaces it at creation and again when swatch
     * colors arrive.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * Pending ringtone request: the type (1 ringtone, 2 notification, 3 alarm, also the permission
     * request code) and its track, -1 when none. Both must outlive the permission dialog and the
     * write-settings screen.
     */
    private int permissionRequestCode = -1;
    private int permissionTrack = -1;
    /**
     * serviceBound is set by the connection callback; serviceBindRequested is set when binding
     * starts, so onStart does not bind a second time while the first connection is still on its
     * way.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean serviceBindRequested = false;
    private PlaylistLoader serviceLoader;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Feature switches read when building the context menu and acting on its choices.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Chooses between showing share as a toolbar action and removing it from the options menu.
     */
    private boolean shareActionVisible = true;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean titleBlinkOn = false;

    /**
     * True while the track info dialog should show its data; cleared when the dialog is closed by
     * OK or cancel, and saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * When the audio service connects, the screen is refreshed first, then this activity's
     * playlist and the service's are reconciled. A service playlist that isSameAs ours replaces
     * our object so both share one index and state, and an empty or missing one is replaced by
     * ours. A different non-empty one is not touched here. Any pending auto-play track then
     * starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the null checks on audioService
            // below still allow for get() returning nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the reconciliation below, so isPlayingPlaylist is judged against
            // whatever playlist the service held at connect time.
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                // A service already paused on our playlist when the activity returns gets the same
                // flashing time display that a Paused broadcast starts.
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // The reconciliation needs both a local playlist and the service; without a local
            // playlist only the icons below are updated.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Keep everything in sync
                        playlist = servicePlaylist;
                        // Every hand-over resets startIndex and turns auto-resume off, here and
                        // below.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the adopted object too, so the list reads
                        // positions from the same object the service advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set the playlist in the service to our information.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play if track is set.
                if (autoPlayTrack >= 0) {
                    // Clearing autoPlayTrack keeps refreshPlaylistView from starting the same
                    // track a second time. refreshPending is cleared as well, since the auto-play
                    // takes its place.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // Without an auto-play track, a pending refresh starts the first track
                    // instead.
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons follow the modes stored in preferences, not the service's own values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // code guarded by audioService != null can still reach it.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects it is given its current cache file, the saved entries for
     * this playlist are merged in, and a fresh CacheSyncTask checks every item's cache state
     * against the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio440796_cache.dat");
            // Cancelling the previous task means only the newest sync can trigger a redraw; the
            // loop in doInBackground also stops early once cancelled.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it has to
            // be set before execute.
            cacheTask.activity = Audio440796.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceLoader = null;
        }
    };

    /**
     * Runnable that BlinkTimer runs while playback is paused. Each run flips the current-time view
     * between visible and hidden, so a paused position flashes. It is started on Paused and
     * stopped by stopTitleBlink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Alternate the current time between shown and hidden
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                // With titleBlinkOn starting false, the first run hides the time and the next one
                // shows it again.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Updates the seekbar and current time every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none to report; SeekBar clamps the -1
                    // to its minimum of 0, and the label shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // check at 1 second intervals
                    if (audioService.isPlaying()) {
                        // The runnable reposts itself only while the service is playing, so the
                        // one-second chain ends on pause or stop. refreshPlaybackUi starts a new
                        // chain when playing is shown again.
                        seekBar.postDelayed(Audio440796.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from the item's tags: the title, then whichever of artist, album and year
     * are non-empty, comma-separated in brackets. For example title "Song", artist "Band", no
     * album and year "1999" give "Song (Band, 1999)", and with no tags it is just "Song". Remote
     * items get a space and their uri appended. Without a title only the uri is used, and a null
     * item gives an empty value; either way the result goes through the listening_to format
     * string.
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null &&
            item.title != null && item.title.length() > 0) {

            String track = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            if (haveArtist || haveAlbum || haveYear) {
                listeningTo = track + " (";
                if (haveArtist) {
                    listeningTo += artist;
                    if (haveAlbum) {
                        listeningTo += ", " + album;
                        if (haveYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (haveYear) {
                        listeningTo += ", " + year;
                    }
                } else if (haveAlbum) {
                    listeningTo += album;
                    if (haveYear) {
                        listeningTo += ", " + year;
                    }
                } else if (haveYear) {
                    listeningTo += year;
                }
                listeningTo += ")";
            } else {
                listeningTo = track;
            }
            if (item.isRemote()) {
                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }
                listeningTo += item.uri;
            }
        } else {
            String fileName = (item != null) ? item.uri : "";
            if (fileName != null && fileName.length() > 0) {
                listeningTo = item.uri;
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Records the request as pending, then sets the sound at once if storage write permission is
     * already held. The type doubles as the permission request code, so onRequestPermissionsResult
     * can tell which sound to set for permissionTrack. The pending pair is cleared when the sound
     * is set, when the rationale is declined or cancelled, or after the permission result.
     */
    private void requestWriteAndSetRingtone(int type, int track) {
        permissionRequestCode = type;
        permissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // A type other than 1 to 3 sets nothing here but still clears the pending request.
            switch (type) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrack = -1;
        } else {
            // The rationale dialog appears when the platform says an explanation is due, usually
            // after an earlier denial; only OK goes on to the system prompt, using the stored
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio440796.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // ignore request
                                        permissionRequestCode = -1;
                                        permissionTrack = -1;
                                        break;
                                    default:
                                        // ignore request
                                        permissionRequestCode = -1;
                                        permissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrack = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt appears directly; its answer arrives in
                // onRequestPermissionsResult with the type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved Audio440796_playlist.json, passing
     * maxAge as its maximum age extra. The answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.action.LOAD",
                null,
                this, Audio440796_PlaylistManager.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440796_playlist.json");
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    //
    // Track Info Tasks
    //

    private void onTrackInfoReady(final AudioItem item, final StreamMetadata metadata) {
        // Receives the result of a live-stream lookup. The task fields are cleared at once, and
        // the dialog work is posted to the handler so removeDialog and showDialog run on the
        // activity's thread. With metadata the title becomes the item title, a blank line and the
        // current song, and trackShoutcast gets status, listeners, peak, maximum and bitrate on
        // separate lines; without metadata only the item title is shown. Album, artist and year
        // are blanked for streams.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    // empty() is compared by reference, so only that shared instance counts as no
                    // data; a null from the asset error path takes the same else branch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        String listeningTo;
                        // A blank song title leaves just the item title, with no trailing blank
                        // lines.
                        if (metadata.getSongTitle().length() > 0) {
                            listeningTo = item.title +
                                newline + newline + metadata.getSongTitle();
                        } else {
                            listeningTo = item.title;
                        }
                        String shoutcast = "";
                        // Any non-zero status counts as online.
                        shoutcast += ((metadata.status != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackTitle = listeningTo;
                        trackAlbum = "";
                        trackArtist = "";
                        trackYear = "";
                        trackShoutcast = shoutcast;
                    } else {
                        trackTitle = item.title;
                        trackAlbum = "";
                        trackArtist = "";
                        trackYear = "";
                        trackShoutcast = "";
                    }
                    trackDescription = item.description;
                    // A fresh result starts scrolled to the top; a saved offset is kept only
                    // across recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Colors the shuffle indicator: sequential mode sets the plain shuffle icon in secondaryTint,
     * while shuffle mode keeps the current icon and tints it with primaryTint, so the active state
     * stands out.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    tint = secondaryTint;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    tint = primaryTint;
                    break;
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryTint;
                    button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's, reshuffling on SHUFFLE.
     * It then stores the mode under PLAYLIST_MODE, which getShuffleMode reads from then on and
     * later playlists inherit. Switching to SEQUENTIAL only changes the mode field here.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
        Playlist audioServicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service playlist is reshuffled only when hasSameOrder is false for
                    // the local one. When it is true, the order just made above is not replaced by
                    // a second random one.
                    if (!audioServicePlaylist.hasSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Save to prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat indicator: OFF shows the plain icon in secondaryTint, ONE_TRACK the repeat-one icon
     * in primaryTint, and ALL_TRACKS the plain icon in primaryTint. The colorPrimary filter set
     * for ALL_TRACKS is replaced by the primaryTint filter after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int tint = 0;
            switch (repeatMode) {
                case OFF:
                    tint = secondaryTint;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    tint = primaryTint;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    tint = primaryTint;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryTint;
                    button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on this activity's playlist, then updates the icon
     * and stores the mode under REPEAT_MODE. getRepeatMode reads that stored value, so the
     * preference is what later playlists and the options menu use.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        // Set service repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Set repeat icon
        updateRepeatIcon(mode);

        // Save to prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The same listener serves OK and Cancel, and callers tell the buttons apart by the id
     * argument. The cancel listener covers back press or a tap outside the dialog, where neither
     * button fires.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The pause button shows only when show is true and the service is on this activity's
     * playlist; in every other case the play button shows instead. Both views are looked up once
     * and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean visible = show && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                // Hide play button
                playButton.setVisibility(View.GONE);
            } else {
                // Show play button
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                // Show pause button
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path it gives for
     * fileName; a null or empty name is false without touching the disk. CacheSyncTask calls this
     * from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml, the last stream whose metadata lookup
     * failed, so that stream gets no second network attempt.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Used when the app may not yet modify system settings. After confirmation it opens the system
     * screen for this package and keeps the pending type and track; onActivityResult then resumes
     * the request. Declining or cancelling drops it.
     */
    private void requestWriteSettings(final int type, int track) {
        permissionRequestCode = type;
        permissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Mivorio.suara.mobilelegend"));
                                startActivityForResult(intent, REQUEST_CODE_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // ignore request
                                permissionRequestCode = -1;
                                permissionTrack = -1;
                                break;
                            default:
                                // ignore request
                                permissionRequestCode = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrack = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the current track where possible.
    private void setServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless the service is bound and a playlist arrived; if the service has
        // no playlist yet, the new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service playlist is a different object from this activity's, the new
                // playlist must be the same list (isSameAs) or the service keeps what it has.
                // Otherwise the service's current track is carried over. Its index is reused when
                // it still points at the service's current item; else the current item is looked
                // up in the new playlist, first as an item and then by uri, so finding it at
                // position 5 gives index 5.
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the new object reports the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex restarts at 0 on every hand-over, as in the other places that set a
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is reused with its text replaced, so quick successive messages update one
     * toast instead of queueing several.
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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets primaryTint and secondaryTint and applies them to the control views. A primaryColor of
     * -1 means no swatch color, so the primary is taken from the toolbar theme; with no toolbar
     * theme either, primaryTint keeps its previous value. secondaryTint starts equal to
     * primaryTint and is derived from the toolbar theme when one exists. Play, pause, previous,
     * next, title and both times get the primary tint; shuffle and repeat get the secondary.
     */
    private void applyTheme(int primaryColor) {
        if (primaryColor == -1) {
            int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                Context themed = ThemeUtils.getThemedContext(this, style);
                primaryColor = ThemeUtils.getPrimaryColor(themed);
                primaryTint = primaryColor;
            }
        } else {
            primaryTint = primaryColor;
        }
        secondaryTint = primaryTint;

        int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            Context themed = ThemeUtils.getThemedContext(this, style);
            secondaryTint = ThemeUtils.getSecondaryColor(themed, primaryTint);
        }

        // Set buttons
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryTint);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryTint);
        }
    }

    //
    // Ringtones
    //

    private void setRingtone(int track, int type) {
        // Checks in order that external storage is mounted, that there is a playlist with a valid
        // track, that the track is not a live stream and, for ringtones only, that the device has
        // telephony. Each failure shows a long toast, naming the sound type where it applies.
        // Otherwise SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type and does the work.
        String externalState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(track)) {
                item = playlist.getItem(track);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // can't set live stream
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    // can't currently set ringtone on wifi-only devices
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Let the ringtone service do the work.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass handles the delayed load, the content ad is loaded into
        // contentAdLayout.
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts trackIndex through the service. The local playlist's current index is set first, and
     * the item is fetched from the adapter to confirm the index exists. Only then is the playlist
     * handed to the service with a play intent carrying the index. Nothing plays when the adapter
     * has no such item or the service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        AudioItem trackItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Make sure this is a valid track
        PlaylistAdapter curAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (curAdapter != null) {
            trackItem = (AudioItem) curAdapter.getItem(trackIndex);
        }

        // Start/Resume playing service
        if (trackItem != null && audioService != null) {

            // Load the playlist to the service.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            // Start the service and set it to start playing the prescribed track.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this, audioService.getClass());
            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Don't override title
            titleView = null;

            // titleView was just cleared, so refreshPlaybackUi treats the title as unset and
            // writes the service's now-playing text. When not yet bound, binding with the same
            // play intent leads to the connection callback, which refreshes the screen itself.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Lower-cases the joined literal, so it always returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getTypeLabel(int type) {
        int labelId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * statusText is recorded even when no view is found, because refreshPlaybackUi and the Stopped
     * handling compare against it and it is saved as StatusText.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to build the full playlist from the four resource arrays and save
     * it to the JSON file that loadPlaylist reads. The manager is first given a playlist built
     * here with no tracks, carrying the name, source, stored modes and this class name as id. The
     * answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the refresh spinner
     * started here.
     */
    private void expandPlaylist() {
        // Kick off background service to expand the whole playlist.
        Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio440796_PlaylistManager.class);

        // Create the playlist structure
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.name = "Audio440796/playlist_866189_417767_440796";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio440796_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio440796_track_files);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio440796_track_titles);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio440796_track_descriptions);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio440796_track_types);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440796_playlist.json");
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and reusing it afterwards,
     * then scrolls to the listIndex saved by savePosition. A pending auto-play track, or track 0
     * when a refresh is pending, starts only when the service is stopped, or paused on another
     * playlist. If the service is playing anything, or paused on this list, playback is left
     * alone. Either way the pending request is cleared.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // Set new playlist in adapter
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this,
                                        playlist, R.layout.audio_list_row_audio440796);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // getPreferences is this activity's private file, separate from the shared file returned
        // by getPrefs.
        if (prefs != null) {
            int savedPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    // Auto-play this track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    // Auto-play first track
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, written by setPlaybackMode and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Mivorio.suara.mobilelegend.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. valueOf throws
     * IllegalArgumentException if the stored name matches no constant. The playlist, service and
     * OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when no row is fully visible. It
     * also stores the playlist's player state and current index in this activity's preferences.
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //
    // Miscellaneous methods
    //

    private boolean isPlayingPlaylist() {
        // True when the service is bound and its playlist isSameAs this activity's; receivers,
        // seeking and previous/next use it to act only on this list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23, writing system settings needs a separate user grant; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
     * hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh item exists, the spinner layout replaces its icon now and progressActive is
     * cleared. When the menu is not built yet, progressActive records the request, so
     * onCreateOptionsMenu starts the spinner once it finds the item.
     */
    private void startRefreshSpinner() {
        boolean wasNull = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            wasNull = true;
        }
        progressActive = wasNull;
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressActive = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A statusBarColor of -1 leaves the controls bar background alone. The primary color, -1
     * included, goes to applyTheme, which takes the theme color for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int primaryColor) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(primaryColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared by all instances, with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio440796_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings seek bar, times, title and play/pause buttons in line with the service. When the
     * service is on this playlist the bar is enabled and, once prepared, gets the duration as
     * maximum and the current position. Otherwise everything resets to 0:00 and the no_track
     * title. It is called on connect, on Playing broadcasts, after a playlist load, from playTrack
     * and from onStart.
     */
    private void refreshPlaybackUi() {
        // Handle seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up afresh on each call because onStop clears the field; without a
        // seek bar nothing in this method runs, buttons and title included.
        if (seekBar != null) {

            int duration;
            String timeText;

            // Can only use playlist if audio service is already bound.
            if (audioService != null && isPlayingPlaylist()) {
                // enable seekbar
                seekBar.setEnabled(true);

                // Duration and position come from the service only once it is prepared; before
                // that the bar is enabled but stays at 0.
                if (audioService.isPrepared()) {

                    // Set seekbar range
                    seekBar.setMax(audioService.getDuration());

                    // Set track title
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // The title is written only when nothing useful is shown: no cached view,
                        // no status, or the no_track text. An error message or now-playing text
                        // set by a broadcast is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set seekbar position
                    int seekPosition = audioService.getPosition();
                    // -1 from the service means no position yet, shown as 0 and 0:00; the duration
                    // below follows the same -1 rule.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    // Set track total time
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);

                    // Set timer to update the rest via runnable
                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater chain only while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {  // service not ready
                    seekBar.setProgress(0);
                }

                // register a seekHandler to seek when the slider is dragged
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Only user drags seek; progress set from code arrives with fromUser false
                        // and is ignored. The seek reaches the service only while it still plays
                        // this playlist, but the time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                });
                // The pause button shows only while the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {  // no service, disable entire seekbar
                // With no service playing this playlist the bar is disabled, times and title
                // reset, the blink stopped and the list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Update playlist view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot and starts a SAVE to the
     * shared JSON file. The slot is set before the service starts because the intent carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.action.SAVE",
                null,
                this,
                Audio440796_PlaylistManager.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440796_playlist.json");
        Audio440796_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and forces the time visible, so a stop during the hidden phase does not
     * leave it invisible. Nothing happens while the time view has not been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    //
    // Menus
    //

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the long-press menu for one track. Each entry's group id picks the action and its
        // item id carries the track index, which onContextItemSelected decodes. Track info needs
        // the item, and ringtone appears only on telephony devices. For cacheable non-stream
        // tracks, a cached file gives play-cached and delete, a running download gives cancel, and
        // anything else gives download and download-and-play.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                if (cacheService != null && cacheService.isCached(trackItem.uri)) {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play_cached);
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                } else if (cacheService != null && cacheService.isDownloading(trackItem.uri)) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                }
            }
            // the current track of the service's playlist can be paused, stopped and started over
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                // Pause and stop need the service to be playing; start over is offered while
                // paused or stopped as well.
                if (audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                }
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_start_over);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Handles the playlist manager's answers. A loaded playlist gets the stored modes, is handed
     * to the service, shown, saved and reflected in the controls. A missing saved playlist
     * triggers an expansion. An expanded playlist is handled like a loaded one without the save
     * and stops the spinner. Errors are decoded from the STATUS extra.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the service had no playlist or
                // one isSameAs the old local playlist, so the new object is pushed to the service
                // again below.
                boolean isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever the loaded or expanded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio440796_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Set repeat and shuffle icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right away writes the playlist with the stored modes applied.
                    savePlaylist();
                    // Pushes the new object when the service was on this list before the swap,
                    // whatever setServicePlaylist decided.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // We have no playlist, so expand one.
                expandPlaylist();
            } else if ("com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that nothing is saved here, since
                // expandPlaylist asked the manager to save after expanding, and the playback
                // controls are not refreshed.
                boolean isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio440796_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Set repeat and shuffle icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
                    // Only an expansion error stops the spinner; load and save errors change
                    // nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            // Unknown status, ignore.
                            break;
                    }
                }
            }
        }
    }


    // Intent receiver to set music ringtone, notification, etc.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR".equals(action)){
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls: state changes, position, now-playing text
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every event is dropped unless the service is playing this activity's playlist.
            if (!isPlayingPlaylist()) {  // Ignore all events if not our playlist.
                return;
            }
            if ("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.STATE");
                intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, stops any blink and clears the position
                    // while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        // Clear play position while we get started
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and flashes the current time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // After a stop, a real track title is blanked, while the no_track text
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Handle cache indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are applied only once the seek bar has been looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty one is blanked when the service is
                // stopped and a real title is showing, matching the Stopped handling.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    newTitle = "";
                }
                setTrackTitle(newTitle);
            } else if ("com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Mivorio.suara.mobilelegend.broadcast.ERROR".equals(action)) {
                // An error replaces the title, and refreshPlaybackUi keeps it afterwards, since it
                // only overwrites an unset or no_track title.
                String errorMessage = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Any cache status, download, delete or load broadcast restarts a CacheSyncTask, cancelling
     * the running one so states are rechecked against the new cache contents.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio440796.this;
            cacheTask.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Only the write-settings screen is handled here. If writing is now allowed and a request
        // is still pending, requestWriteAndSetRingtone resumes it and may still ask for storage
        // permission; otherwise the pending request is dropped. The superclass sees every result.
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_WRITE_SETTINGS:
                // Check settings rights, set ringtone if a request is still pending
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrack != -1) {
                        requestWriteAndSetRingtone(permissionRequestCode, permissionTrack);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //
    // Button actions
    //

    @Override
    public void onClick(View v) {
        // Routes control-bar taps by view id; pause and stop only send intents to the bound
        // service and do nothing without it.
        if (v != null) {
            int id = v.getId();
            // Play always hands this activity's playlist to the service and starts its current
            // index, even when the service was on another list.
            if (id == R.id.play) {
                // Play button
                if (audioService != null) {
                    // Always load playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this, audioService.getClass());
                    // Set track.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this list. Otherwise
                // they only move the local current index and redraw, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index set by onCreateItemContextMenu; the group id below
        // picks the action.
        int trackIndex = item.getItemId();
        // An id of -1 carries no track index, so the item goes to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean indexChanged = false;
        boolean logEvent = false;
        Intent intent = null;

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm first need the system write-settings grant.
            // requestWriteSettings obtains it, and onActivityResult resumes with the same type and
            // track.
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSetRingtone(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSetRingtone(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSetRingtone(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                    return true;
                }
                break;
            case 4: // share
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String listeningTo = getListeningText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(
                                    R.string.listening_to,
                                    AppColors.getLabel(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                break;
            // Track info only opens the progress dialog; onPrepareDialog for that id reads
            // pendingItem and starts the lookup.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;

            // Download and play: the cache service gets a PendingIntent that starts AudioService
            // with this track index, playlist id, manager prefix and title. A second PendingIntent
            // inside it starts a reload of the playlist file.
            case 11: // play
                if (playlist != null) {
                    // Make sure this is an allowed item to be downloaded
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        // Separate request codes keep the two PendingIntents apart, since
                        // PendingIntent matching ignores extras and would otherwise return an
                        // earlier one.
                        int requestCode = RequestCodes.next();
                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;
                        // Play intent the cache service fires once the download is ready.
                        Intent playIntent = new Intent(
                                "com.Mivorio.suara.mobilelegend.audio.action.PLAY",
                                null,
                                this, AudioService.class);
                        playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        playIntent.putExtra(
                            "com.Mivorio.suara.mobilelegend.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio440796_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TITLE", title);
                        }
                        Intent loaderIntent = Audio440796_PlaylistManager.createLoadIntent(this, "Audio440796_playlist.json");
                        playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loaderIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise it is started
                            // with a DOWNLOAD intent carrying the same autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Start the cache service and pass the autoplay intent.
                                Intent cacheIntent =
                                        new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download with no autoplay, again limited to cacheable non-stream tracks.
            case 12: // download
                if (playlist != null) {
                    // Make sure this is an allowed item to be downloaded
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadAudio(audioItem.uri);
                        } else {
                            // Start the cache service without autoplay.
                            Intent cacheIntent =
                                    new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Pause and stop act only when the track is the current one of the service's own
            // playlist, the same condition the menu used.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean result = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (result) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent1 = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent1);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean result = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (result) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent1 = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent1);
                    }
                }
                break;

            // Both play the track through playTrack, the same path as a row tap, and mark the
            // event for logging.
            case 14: // play
            case 15: // play stream
                playTrack(trackIndex);
                logEvent = true;
                break;

            // Start over: for the service's current track the player seeks to 0 and the cached
            // progress is zeroed, and for any other track only the cached progress is zeroed. The
            // list is redrawn when either happened.
            case 18: // clear position
                if (audioService != null && playlist != null) {
                    boolean result = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (result) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        // Clear the saved position for the track.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        indexChanged = true;
                    } else if (cacheService != null) {
                        // Clear the saved position for the track.
                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        indexChanged = true;
                    }

                    if (indexChanged) {
                        // Update playlist
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or by starting the service with a
            // DELETE intent.
            case 19: // delete file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Groups that reach here count as handled even when their checks skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters here. The controls stub is inflated before the buttons are looked up,
        // the recycler view exists before any playlist is shown, and saved state is read before
        // deciding how to obtain the playlist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the page name.
        setToolbarTitle(R.string.Audio440796_activity_title);

        // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
        // the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter changes need no full relayout
        // of it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Obtain accent color.
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }

        // Restore previous state if it exists.
        boolean screenInUse;
        if (savedInstanceState != null ) {
            // Restores the track info data and the menu flags; a pending lookup counts as the
            // screen being in use, which changes the load age below.
            screenInUse = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = screenInUse;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                screenInUse = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            screenInUse = false;
        }

        // Auto start playing a particular track.
        Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so a recreation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // If the manager is not already loading, an expandable playlist is loaded from file and
        // expanded later if that fails, and a plain one is built here from the resource arrays.
        // While a load is running, its broadcast will deliver the playlist, and a running
        // expansion shows the spinner.
        if (!Audio440796_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio440796_track_types,
                    R.array.Audio440796_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload a saved playlist that is less than a day old, or always while track info is in use.
                loadPlaylist(!showingTrackInfo && !screenInUse ? 86400000L : 0L);
            } else {
                // Create the playlist structure
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.name = "Audio440796/playlist_866189_417767_440796";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio440796_track_files,
                        R.array.Audio440796_track_titles,
                        R.array.Audio440796_track_descriptions,
                        R.array.Audio440796_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a restore the saved flags are kept; on a fresh start both come from whether
                // the tracks are expandable.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio440796_track_types,
                        R.array.Audio440796_track_files);
            }
            if (Audio440796_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Colors come from the theme at the end of onCreate until onToolbarSwatchReady
            // supplies swatch colors.
            rotation = display.getRotation();
        }

        // Set initial application colors
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused; removeDialog discards one so the
        // next showDialog builds it anew. The info dialog keeps its inflated view in trackInfoView
        // for onPrepareDialog, and closing it either way clears showingTrackInfo. Cancelling the
        // progress dialog cancels the running info task and clears the pending item.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the blinker and any info task and drops the service reference; unbinding and
        // receiver removal already happened in onStop.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        // Stop task if still running
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set handled return true; the shuffle entries and unknown ids fall through to
        // the superclass, and its answer is returned.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, then rebuilds the playlist through the
            // manager.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one they are passed on to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service: its now-playing text, unless empty or no_track,
                // plus the uri of a remote current item. Without a prepared service the local
                // playlist's current item is described. If both give nothing, the app label is
                // used.
                String listeningTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves scroll position and playback state whenever the activity leaves the foreground.
        super.onPause();
        savePosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog for these ids. For the info dialog it fills each section from
        // the stored fields, hiding header, separator and text together when a value is empty; an
        // empty title shows track_has_no_title instead. For the progress dialog it starts the
        // right lookup for pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView;
                TextView artistTextView;
                TextView albumTextView;
                TextView yearTextView;
                TextView shoutcastTextView;
                TextView descriptionTextView;
                View shoutcastHeader;
                View descriptionHeader;
                View artistHeader;
                View albumHeader;
                View yearHeader;
                View shoutcastSeparator;
                View descriptionSeparator;
                View artistSeparator;
                View albumSeparator;
                View yearSeparator;
                String value;

                // Title
                titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    value = trackTitle;
                    if (value == null || value.length() == 0) {
                        value = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(value);
                }

                // Artist
                artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                value = trackArtist;
                if (value == null || value.length() == 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(value);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Album
                albumHeader = trackInfoView.findViewById(R.id.album_heading);
                albumSeparator = trackInfoView.findViewById(R.id.album_line);
                albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                value = trackAlbum;
                if (value == null || value.length() == 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(value);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Year
                yearHeader = trackInfoView.findViewById(R.id.year_heading);
                yearSeparator = trackInfoView.findViewById(R.id.year_line);
                yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                value = trackYear;
                if (value == null || value.length() == 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(value);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Shoutcast
                shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                value = trackShoutcast;
                if (value == null || value.length() == 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(value);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Description
                descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                value = trackDescription;
                if (value == null || value.length() == 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(value);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, when the text height is
                            // known; a restored trackInfoScrollY returns the text to where it was.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // Live streams use MetadataTask unless their uri failed before, asset tracks read tags
            // from the bundled file, and all other tracks use RemoteInfoTask. Each path ends in
            // showDialog(TRACK_INFO_DIALOG_ID) through the handler.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        MetadataTask task =
                                new MetadataTask(new MetadataTask.ExpansionListener() {
                                    @Override
                                    public void onMetadata(StreamMetadata metadata) {
                                        onTrackInfoReady(audioItem, metadata);
                                    }

                                    @Override
                                    public void onError(String html, int result) {
                                        // Only result codes -3 and -1 (an HTML answer) keep the uri
                                        // as lastBadHtml; other codes are ignored.
                                        if (result == -3 || result == -1) {
                                            lastBadHtml = html;
                                        }
                                    }
                                });
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A stream whose uri failed before gets empty metadata at once, so only its
                    // title is shown.
                    onTrackInfoReady(audioItem, StreamMetadata.empty());
                    return;
                }
                pendingItem = audioItem;
                // The callback clears the task fields, then on the handler swaps the progress
                // dialog for the info dialog. A non-empty tag title wins over the playlist title.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info means the file could not be read, so no tags are shown.
                        final String title = info != null ? info.title : null;
                        final String artist = info != null ? info.artist : null;
                        final String album = info != null ? info.album : null;
                        final String year = info != null ? info.year : null;
                        infoTask = null;
                        pendingItem = null;

                        // Update UI thread.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                    trackTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                    trackArtist = artist;
                                    trackAlbum = album;
                                    trackYear = year;
                                    trackShoutcast = "";
                                    trackDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try {
                        String audioFile = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the uri, so folder "audio"
                        // and uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses the uri
                        // alone.
                        String path = folder != null && !"".equals(folder) ?
                                folder + "/" + audioFile :
                                audioFile;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor, and the catch below then shows the dialog with the
                        // playlist data only.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An error occurred reading metadata
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        // Update UI thread.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // onTrackInfoReady with null metadata fills the fields from
                                    // the playlist item alone.
                                    onTrackInfoReady(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                infoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Each time the menu opens, checks the submenu entries matching the stored shuffle and
        // repeat modes; any repeat value other than ALL_TRACKS or ONE_TRACK checks the off entry.
        MenuItem item;

        // The "shuffle_mode" submenu
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId =
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // The "repeat_mode" submenu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // requestCode equals the type 1, 2 or 3 passed by requestWriteAndSetRingtone, and an empty
        // grantResults means the request was interrupted. The sound is set for permissionTrack,
        // and the pending pair is cleared afterwards for every code.
        switch (requestCode) {
            case 1: // ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear permission info
        permissionRequestCode = -1;
        permissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        // Coming back from stopped, an expandable playlist follows the manager's last status:
        // EXPANDED reruns the expansion and SAVED reloads the saved file with the same age limit
        // as onCreate. Any other status does nothing, and playlists built directly need nothing
        // here.
        super.onRestart();
        // Expand any collapsed playlist and load any saved playlist
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio440796_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    //
    // Lifecycle
    //

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // The keys here must match those read in onCreate. The dialog's scroll offset is read from
        // the live view only while the dialog is showing; otherwise it is not written and onCreate
        // falls back to 0.
        super.onSaveInstanceState(outState);

        // Track info
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart(){
        // Reads the player type, binds both services once, registers the receivers not already
        // registered, and refreshes the controls. serviceBindRequested prevents a second bind
        // while the first connection is still pending.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent =
                    new Intent("com.Mivorio.suara.mobilelegend.audio.action.START",
                                    null,
                                    this,
                                    AudioService.class);
            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same block and released together with the audio
            // service in onStop, under the serviceBound flag.
            bindService(new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Register receiver for playlist updates.
            IntentFilter intentFilter = new IntentFilter(
                    "com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440796.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        // Handle title/status and button visibility
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: saves an expandable playlist, cancels the cache sync, unbinds both
        // services and unregisters all four receivers.
        super.onStop();
        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio440796_PlaylistManager.isSavingOrExpanding(this)) {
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
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Cached views are dropped and looked up again when next needed, and the spinner is
        // cleared along with any deferred request.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the options menu, shows share as an action when enabled, and keeps the refresh
        // item only when refreshNeeded. A spinner requested before the menu existed, recorded in
        // progressActive, starts now that refreshItem is known.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // Get refresh icon
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                // Set refresh progress spinner
                startRefreshSpinner();
            }
        } else {
            // Remove refresh item from menu
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    // Brings the cache state of each playlist item in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        Audio440796 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // filesUsable comes from the cache setting: with caching off, no cached file
                // counts as present.
                boolean filesUsable = CachePreferences.isCacheEnabled();
                boolean downloadsAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Compares the service's playlist with this activity's playlist. Only then is
                    // the service's current item used; otherwise AudioItem.empty() stands for no
                    // current item.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            // Rules for each known entry: a cached flag without a usable file is
                            // cleared, and a DOWNLOADED entry not yet flagged becomes cached when
                            // its file exists or goes back to NONE otherwise.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(filesUsable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (filesUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading when auto-download is on;
                                // PLAYING or STREAMING marks on anything but the service's current
                                // item become STOPPED.
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadAudio(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state it is
                            // left unchanged.
                            if (playingPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is checked; playback marks are
                    // left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (filesUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (filesUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The adapter is notified only for a task that was not cancelled and changed
            // something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
