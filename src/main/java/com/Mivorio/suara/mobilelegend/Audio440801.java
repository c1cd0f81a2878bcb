/*
 * Shows one fixed audio playlist as a scrolling list, with play, pause, previous, next, shuffle
 * and repeat controls and a seek bar, and drives playback, caching and ringtone setting through
 * separate services. The playlist is built in one of two ways. It is either built straight from
 * resource arrays in onCreate, or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio440801_PlaylistManager, which hands it back through its static last-playlist slot and a
 * local broadcast. onStart binds AudioService and AudioCacheService and registers four local
 * receivers; onStop saves, unbinds when bound and unregisters them. Control clicks become intents
 * sent to the audio service, and its state, position and now-playing broadcasts flow back into the
 * seek bar, time labels and title. Track info is fetched by a background task behind progress
 * dialog 3 and shown in dialog 2.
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
import android.graphics.Color;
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
 * Acts as the click target for its own control buttons and as the item-click and context-menu
 * listener of PlaylistAdapter. Row taps, long-press menus and button presses therefore all end in
 * methods of this class, and those methods read and change the shared playlist and audioService
 * fields.
 */
public class Audio440801 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The info task that onPrepareDialog starts for dialog 3. showTrackInfo clears it when a
     * result arrives, and the progress dialog's cancel listener and onDestroy cancel it. A
     * non-null value therefore means a fetch is still outstanding.
     */
    TrackInfoTask pendingTask;
    /**
     * Text for the track info dialog (id 2). showTrackInfo fills these fields and onPrepareDialog
     * copies them into the view. onSaveInstanceState and onCreate carry them across recreation, so
     * the dialog can be rebuilt without fetching again. A null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfo shows dialog 2 until that dialog's OK button or cancel
     * clears it. It is saved in instance state, and onCreate uses it to pass a playlist max age of
     * 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched behind dialog 3. It is saved as the "GettingTrackInfo"
     * parcelable, so a recreated activity still knows which item the progress dialog belongs to.
     * onPrepareDialog reads it to choose the kind of fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The uri that isDifferentFromLastBad compares live-stream items against. A stream whose uri
     * equals it gets empty metadata instead of a MetadataTask. It is restored from and saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the track info text. onSaveInstanceState reads it from the live
     * ScrollView and onPrepareDialog reapplies it after layout. showTrackInfo resets it to 0 for
     * each new track.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private Playlist playlist;
    /**
     * When true, the list comes from Audio440801_PlaylistManager broadcasts, is saved on stop and
     * may be reloaded or re-expanded in onRestart. When false, onCreate builds it directly and
     * onRestart does nothing more.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    private PlaylistLoader trackLoader;
    private boolean retainedConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts as white and is replaced by the app accent color in onCreate. Both share actions turn
     * it into a label with AppColors.getLabel when no track text is available.
     */
    int defaultColor = Color.WHITE;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
     * playlists, and it is carried through instance state.
     */
    private boolean refreshNeeded;
    /**
     * The refresh menu item, or null while the menu is not built or refresh has been removed.
     * showRefreshSpinner and hideRefreshSpinner act on it.
     */
    private MenuItem refreshItem;
    private String statusText;
    /**
     * Records that the spinner was asked for before refreshItem existed. onCreateOptionsMenu shows
     * the spinner once the item is found. The flag survives recreation through instance state.
     */
    private boolean refreshPending;
    /**
     * Permission request id waiting on a dialog, the system settings screen or the permission
     * result: 1 ringtone, 2 notification, 3 alarm, -1 none. pendingRingtoneType, despite its name,
     * holds the track index. The two are always set and reset together.
     */
    private int pendingPermRequest = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One static checker shared by every instance of this activity. isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    private Toast toast = null;
    /**
     * Both tint colors start at the same constant. applyToolbarColors replaces them, except that a
     * white argument with no toolbar theme leaves accentColor as it was.
     */
    private int accentColor = -536870913;
    private int toolbarColor = -536870913;
    private int swatchColor;

    /**
     * serviceBinding marks a bindService call in flight, so onStart does not bind again while
     * waiting. serviceBound is set once the connection arrives. onStop clears both, but only when
     * serviceBound is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;

    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Taken from the binder on connection and null until then. It is set back to null only in
     * onDestroy, so the reference outlives an unbind in onStop; callers check it for null before
     * use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Toggles the current time label on and off while playback is paused. It is started by the
     * connection callback, the Paused state broadcast and a freshly loaded playlist. stopBlink and
     * onDestroy stop it.
     */
    private BlinkTimer blinker;
    private boolean blinkVisible;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The single running cache reconciliation. Any code that starts a new one cancels this first,
     * and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Bound to the looper of the thread that constructs the activity, which the framework does on
     * the main thread. Used to post dialog results and fallbacks onto that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. Whichever of onServiceConnected or refreshList first finds both the playlist
     * and the service consumes it and resets it to -1.
     */
    private int autoPlayTrack;

    /**
     * Sets defaults and builds the blink runnable and both service connections before onCreate
     * runs, so they exist by the time onStart binds. Every feature flag starts enabled, and the
     * rotation and autoplay index start at -1.
     */
    public Audio440801()
    {
        super();

        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        displayRotation = -1;
        autoPlayTrack = -1;

        // Each tick shows or hides the label from the current flag and then flips the flag. With
        // the flag starting false, the first tick hides the time, the second shows it, and so on.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                    blinkVisible = !blinkVisible;
                    currentTimeView.setVisibility(vis);
                }
            }
        });
        blinkVisible = false;

        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // serviceRef.get() may yield null, and the checks below allow for that.
                // serviceBound is still set, which is what lets onStop unbind later.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;
                updateControls();
                // A paused track from this playlist starts the blinking label right away, without
                // waiting for the next state broadcast.
                if (audioService != null)
                    if (isPlayingThisPlaylist())
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            if (blinker != null)
                                blinker.start();

                // Reconciles the two lists. A missing or empty service list is replaced by ours
                // with autoresume off. If the service already holds the same playlist, its
                // instance is adopted here, keeping its current index and state, and the adapter
                // is pointed at it. A different playlist in the service is left alone.
                if (playlist != null && audioService != null) {
                    Playlist newList = audioService.getPlaylist();
                    if (newList == null || newList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    } else
                        if (playlist.isSameAs(newList)) {
                            playlist = newList;
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(newList);
                        }
                    // An explicit track from the launch intent wins over a pending start from
                    // track 0. Either one is consumed here, so a later reconnection does not play
                    // it again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // The indicators follow the stored preferences rather than the service, because
                // getShuffleMode and getRepeatMode read SharedPreferences first.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The cache service is given its working file and merges this playlist's saved
                // cache file into it. A fresh CacheSyncTask then reconciles each track of the
                // playlist against the merged state. Any running sync is cancelled first, so only
                // one runs at a time.
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio440801_cache.dat");
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio440801.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                trackLoader = null;
            }
        };
    }

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshes the seek bar and current time once. It re-posts itself on the seek bar every 1000
     * ms for as long as the service reports playing. It returns silently when the service or the
     * seek bar is gone, and onStop causes that by clearing seekBar. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int pos;

            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    /**
     * Builds share text from the item: the title, followed by whichever of album, artist and genre
     * are non-empty, in that order, comma-separated in parentheses. Title "Intro" with album "A"
     * and genre "G" gives "Intro (A, G)"; with only artist "B" it gives "Intro (B)"; with none,
     * just "Intro". An item without a title falls back to its uri and a null item to an empty
     * string. The result is then formatted into R.string.listening_to.
     */
    private String describeTrack(final AudioItem item)
    {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasGenre = genre != null && genre.length() > 0;

                if (hasAlbum || hasArtist || hasGenre) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasGenre)
                            title += ", " + genre;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasGenre)
                            title += ", " + genre;
                    } else
                        if (hasGenre)
                            title += genre;
                    title += ')';
                }

                // For a remote item, a space and the uri follow, as in "Intro (X) <uri>".
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += ' ';
                    title += item.uri;
                }
                result = title;
            } else {
                if (item.uri != null && item.uri.length() > 0)
                    result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Taps with a negative position are ignored; any other tapped row starts playing through
     * playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * If storage write permission is already granted, the sound is set at once and the pending
     * values are cleared. Otherwise the id and track index are parked in the pending fields. The
     * system request, shown after a rationale dialog when the platform asks for one, then reports
     * back through onRequestPermissionsResult under the same id. That method sets the sound from
     * the parked index.
     */
    private void requestStoragePermission(int permissionId, int trackIndex) {
        boolean check = true;
        pendingPermRequest = permissionId;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            check = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The positive button reads the request id from the field, not from the
                        // parameter, so the field must still hold it when the user answers. Any
                        // other button leaves nothing pending.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio440801.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio440801.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionId);
            }
        }

        // check is still true here only when the permission was already granted on entry. Ids 1, 2
        // and 3 map to ringtone, notification and alarm; any other id sets nothing but still
        // clears the pending state.
        if (check) {
            switch (permissionId) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Audio440801_playlist.json", passing the max age
     * in milliseconds. PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the list and
     * PLAYLIST_NOT_LOADED by expanding it from resources instead.
     */
    private void loadPlaylist(final long maxAge)
    {
        String intentAction = "com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.action.LOAD";
        Intent intent = new Intent(intentAction, null, this, Audio440801_PlaylistManager.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440801_playlist.json");
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives a track's fetched metadata, which may be empty. The pending task and item are
     * cleared at once, so a late cancel of dialog 3 has nothing to stop. The dialog work is posted
     * to the handler so it runs on the handler's thread whichever thread calls this. Progress
     * dialog 3 is removed, the info fields are filled, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String description;
                    removeDialog(3);
                    // Compares by identity with the shared empty instance. Only real metadata adds
                    // the song title and listener lines; otherwise the item title alone is shown
                    // and the stream section stays empty.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // A non-empty song title goes below the item title after a blank line. For
                        // example, "Radio" and "Song" give "Radio", two line separators, then
                        // "Song".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Builds five lines joined with the platform line separator. They are
                        // online or offline (by a non-zero status), current with unique listeners,
                        // peak listeners, maximum listeners, and bitrate.
                        description = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        description += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep;
                        description += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep;
                        description += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep;
                        description += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    trackInfoShoutcast = description;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every track shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track starts at the top of the description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Sequential and any unlisted mode reset the plain shuffle icon in the toolbar tint. Shuffle
     * keeps whatever icon is set and only switches to the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling where
     * needed. It then redraws the indicator, stores the mode name under "PLAYLIST_MODE" for
     * getShuffleMode, and shows a toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled separately only when there is no local list or its
            // order differs from the local one. When both already share an order, it is left as it
            // is.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        // commit writes the preference before returning, so the next getShuffleMode call, such as
        // the next tap on the indicator, sees the new mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null to change the mode without a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Off and any unlisted mode show the plain repeat icon in the toolbar tint. One-track swaps to
     * the repeat-one icon, and all-tracks uses the plain icon. Both repeating modes end up in the
     * accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null)
            return;

        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, redraws the indicator, and stores
     * the mode name under "REPEAT_MODE", which getRepeatMode reads back. A toast follows only when
     * a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers a dialog that is cancelled rather than answered, so each way out
     * resets or continues the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When both buttons exist, exactly one is visible. Pause shows only while playing and while
     * the service's playlist is this one; play shows otherwise. Each button is looked up once and
     * then cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null uri counts as not different, so callers treat it like the last bad uri.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Parks the id and track index, then shows a rationale dialog. Its OK opens the system screen
     * for changing settings for this package under request code 50. onActivityResult continues
     * from the parked values, and any other answer clears them.
     */
    private void requestWriteSettingsPermission(int permissionId, int trackIndex)
    {
        String message;

        pendingPermRequest = permissionId;
        pendingRingtoneType = trackIndex;
        message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Mivorio.suara.mobilelegend"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingPermRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermRequest = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the place of a
     * track already playing. If the service holds a different instance of the same playlist, the
     * current index is carried over. It is kept from the service list when that still points at
     * the service's current item; otherwise the item is looked up in the new list, then by uri.
     * The service's player state is copied and the new list replaces the service's. A service
     * holding some other playlist is left untouched.
     */
    private void adoptPlaylist(final Playlist incoming)
    {
        if (audioService == null || incoming == null)
            return;

        Playlist current = audioService.getPlaylist();
        if (current != null) {
            Playlist.checkState();
            if (!current.isIdentical(playlist)) {
                if (!current.isSameAs(incoming))
                    return;

                // Example: the service list points at index 3 and that item is the service's
                // current one, so 3 is kept. If it pointed elsewhere or at -1, the service's
                // current item is searched for, first as an item and then by uri, giving -1 when
                // neither finds it. An invalid index is never applied to the incoming list.
                int curIndex = current.getCurrentIndex();
                if (curIndex == -1 || !AudioItem.areSame(current.getItem(curIndex), audioService.getCurrentItem())) {
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null) {
                        curIndex = incoming.indexOf(curItem);
                        if (curIndex == -1)
                            curIndex = incoming.indexOfUri(curItem.uri);
                    } else
                        curIndex = -1;
                }
                if (incoming.isValidIndex(curIndex))
                    incoming.setCurrentIndex(curIndex);
            }
            incoming.playerState = audioService.getState();
        }

        audioService.setPlaylist(incoming);
        audioService.startIndex = 0;
    }

    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the one
     * already shown. Null and empty messages are dropped.
     */
    private void showToast(final String msg)
    {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * White means "use the theme". If the activity theme names a toolbar theme, that theme's
     * primary color becomes the accent; otherwise the accent keeps its previous value. Any other
     * color becomes the accent directly. The toolbar tint is the toolbar theme's secondary color
     * for that accent, or the accent itself when there is no toolbar theme. Play, pause, previous,
     * next and the three text labels get the accent, while the shuffle and repeat indicators get
     * the toolbar tint.
     */
    private void applyToolbarColors(int color)
    {
        ImageView iv;
        TextView tv;

        if (color == Color.WHITE) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themeCtx = ThemeUtils.getThemedContext(this, themeId);
                color = ThemeUtils.getPrimaryColor(themeCtx);
                accentColor = color;
            }
        }
        else
            accentColor = color;
        toolbarColor = accentColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarCtx = ThemeUtils.getThemedContext(this, toolbarThemeId);
            toolbarColor = ThemeUtils.getSecondaryColor(toolbarCtx, accentColor);
        }

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    /**
     * Checks run in order, and each failure ends in a long toast: external storage must be
     * mounted, a playlist must exist, the index must be valid, the track must not be a live
     * stream, and a ringtone needs a phone. Only then does SetRingtoneService start, with the
     * item, the playlist folder and the RingtoneManager type as extras.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        String message;
        String itemName;
        AudioItem item;
        Intent intent;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            itemName = getRingtoneTypeName(ringtoneType);
            message = getString(R.string.unable_to_set_no_external_storage, itemName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhone = isPhone();
                        // Only the ringtone type requires telephony; notification and alarm sounds
                        // are allowed on any device.
                        if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Caches the label on first lookup; until the layout contains it, the call does nothing.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Marks the track current in the local playlist first. Then, only when the adapter has an item
     * at that position and the service reference exists, it gives the service this playlist and
     * sends its play action with the index. titleView is cleared so the next setTrackTitle looks
     * the label up again. When serviceBound is false, as after onStop, the same intent is bound
     * and onServiceConnected refreshes the controls; otherwise they are refreshed here.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Dereferences playlistView, which onCreate assigns, so this must not run before onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else
                updateControls();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event": the prefix in lower case joined with "_event".
     */
    private static String getEventName()
    {
        String appPrefix = "Audio";

        return (appPrefix.toLowerCase() + "_" + "event");
    }

    /**
     * Accepts only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Also remembers the text in statusText. That value is saved across recreation and compared
     * against R.string.no_track, which decides whether a title is still missing or should be
     * blanked.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Builds an empty playlist holding only the name, id and stored modes, and leaves it in the
     * manager's static slot. It then asks the manager to fill it from the four track resource
     * arrays and save it to the same JSON file. The spinner stays until a PLAYLIST_EXPANDED
     * broadcast, an ERROR carrying ERROR_EXPANDING, or onStop hides it.
     */
    private void expandPlaylist()
    {
        String intentAction = "com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.action.EXPAND";
        Context ctx = getApplicationContext();
        Intent intent = new Intent(intentAction, null, ctx, Audio440801_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio440801/playlist_866189_417767_440801";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the id, the same one onCreate uses when it builds the list
        // directly.
        String id = getClass().getName();
        builder.id = id;
        Playlist playlist = builder.build();
        Audio440801_PlaylistManager.setLastPlaylist(playlist);

        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID", R.array.Audio440801_track_files);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio440801_track_titles);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio440801_track_descriptions);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio440801_track_types);

        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440801_playlist.json");
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row that savePosition stored. A pending autoplay starts only when the service is
     * stopped, or paused on another playlist, so a paused track of this playlist is not restarted.
     * The explicit track index is consumed even when nothing plays.
     */
    private void refreshList()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter adapter;
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio440801);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences opens this activity's own file, separate from the shared file that
        // getPrefs opens for the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index;
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Autoplay waits until both the playlist and the service exist; whichever of this method
        // and onServiceConnected sees both first performs it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending)
                return;
            else {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The named preferences file that holds "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.Mivorio.suara.mobilelegend.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF. The fallbacks to the playlist, then the service,
     * then OFF apply only when no preferences object is returned. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs;
        Playlist.RepeatMode mode = null;

        prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * The same lookup for shuffle, under "PLAYLIST_MODE" and defaulting to SEQUENTIAL, with the
     * same valueOf rule for unknown names.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs;
        Playlist.ShuffleMode mode = null;

        prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under "listIndex", using 0 when the layout manager
     * reports -1 because no row is fully visible. When a playlist exists, its player state name
     * and current index are stored with it.
     */
    private void savePosition()
    {
        int pos;
        if (layoutManager == null)
            return;

        pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == -1)
            pos = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Compares playlists only. It is true while the service holds this playlist, even if it is
     * paused or stopped, and false when either side is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playing;
        playing = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the result
     * is true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as having no phone; a
     * missing manager counts as a phone.
     */
    private boolean isPhone()
    {
        TelephonyManager tm;
        boolean isPhone;

        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        isPhone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isPhone;
    }

    /**
     * Puts the progress layout into the refresh item's action view. When the menu is not built
     * yet, it sets refreshPending instead, so onCreateOptionsMenu can apply it later.
     */
    private void showRefreshSpinner()
    {
        MenuItem item;

        item = refreshItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.setActionView(item, R.layout.refresh_progress);
            refreshPending = false;
        } else
            refreshPending = true;
    }

    /**
     * Clears the action view and any deferred request, so a spinner asked for before the menu
     * existed is dropped as well.
     */
    private void hideRefreshSpinner()
    {
        MenuItem item = refreshItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.setActionView(item, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Looks the seek bar up on every call, because onStop drops it. When the service is missing or
     * holds another playlist, everything returns to idle: disabled bar, play button, zero times,
     * the no-track title and no blinking. Otherwise, once the service is prepared, the bar's
     * maximum is the duration, the times are formatted, and the progress loop starts while
     * playing. The change listener seeks only on user drags while this playlist is in the service,
     * but it always updates the time label.
     */
    private void updateControls()
    {
        int duration;
        int pos;
        String track = "";

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            duration = audioService.getDuration();
            seekBar.setMax(duration);

            // The service's now-playing text is used only when no title is shown yet or it still
            // reads no track, so a title set by broadcasts is not overwritten.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                track = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
                track = "0:00";
            }
            setCurrentTime(track);

            duration = audioService.getDuration();
            if (duration != -1)
                track = TimeFormatter.format(duration);
            else
                track = "0:00";
            setTotalTime(track);

            // The progress loop starts only while playing; from then on progressRunnable re-posts
            // itself.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
        else
            seekBar.setProgress(0);

        // A new listener replaces the old one on each call, and it reads audioService at the time
        // of each change.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String track;
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);
                    track = TimeFormatter.format(progress);
                    setCurrentTime(track);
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

    /**
     * Leaves the current playlist in the manager's static slot and asks the manager to write it to
     * "Audio440801_playlist.json". The resulting PLAYLIST_SAVED broadcast needs no action in the
     * receiver.
     */
    private void savePlaylist()
    {
        String intentAction = "com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.action.SAVE";
        Intent intent = new Intent(intentAction, null, this, Audio440801_PlaylistManager.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440801_playlist.json");
        Audio440801_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stopping the timer alone could leave the label hidden mid-blink, so it is forced visible.
     * Nothing happens until the label has been found.
     */
    private void stopBlink()
    {
        if (blinker != null)
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Each menu item's group id names the action and its item id is the row position, which
     * onContextItemSelected reads back. The groups are 6 info, 1 ringtone, 2 notification, 3 alarm
     * and 4 share. By cache state they are 15 play cached with 19 delete, 13 cancel download, or
     * 12 download with 11 download and play. For the service's current track, 16 pause and 17 stop
     * are added while playing, plus 18 start over. Rows outside the playlist get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is offered only on phones, which is the same test setRingtone
            // applies.
            if (ringtoneEnabled && isPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries appear only for cacheable, non-live items. Which entries appear
            // depends on whether the bound cache service reports the uri as cached or downloading;
            // with the cache service unbound, the download entries appear.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play_cached);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                } else if (audioCacheService != null && audioCacheService.isDownloading(item.uri)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio440801_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activities come from the activity_000_classes resource array.
        String[] result = getResources().getStringArray(R.array.activity_000_classes);

        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 belongs to the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is ignored and the grant is checked
     * directly. If granted, a parked request moves on to the storage permission step; otherwise
     * the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingRingtoneType != -1)
                    requestStoragePermission(pendingPermRequest, pendingRingtoneType);
            } else {
                pendingPermRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts at the playlist's current index, or 0
     * without a playlist. Pause and stop forward the matching action whenever the service
     * reference exists. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            String action;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                int index = 0;
                if (playlist != null)
                    index = playlist!=null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", index);
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            String action;
            if (audioService != null) {
                action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            String action;
            if (audioService != null) {
                action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only while it holds this playlist.
            // Otherwise they just move the local current index and redraw the list, so the
            // highlighted row changes without any playback.
            if (isPlayingThisPlaylist()) {
                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current mode comes from preferences, and anything other than SEQUENTIAL switches
            // shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex;

        // The item id is the track position given in onCreateItemContextMenu. -1 goes to super.
        trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId())
            {
                // Only parks the item and opens progress dialog 3. onPrepareDialog then starts the
                // fitting fetch, and showTrackInfo later swaps the progress dialog for dialog 2.
                case 6: {
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Shares the describeTrack text as plain text through an ACTION_SEND activity.
                // When sharing is disabled, the case does nothing.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        String title;
                        AudioItem audioItem;

                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                title = describeTrack(audioItem);
                                if (title.length() == 0) {
                                    String colorName = AppColors.getLabel(this, defaultColor);
                                    title = getString(R.string.listening_to, colorName);
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                        break;
                    }
                    break;
                }

                // On Android 6.0 and later, each sound type first needs the write-settings grant
                // and then storage permission. Both paths use the group id as the request id, so
                // the chosen type survives the detour through dialogs and settings screens.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;
                }

                // Downloads without playing. The download goes straight to the cache service when
                // it is bound; otherwise the cache service is started with a DOWNLOAD intent and
                // AUTOPLAY set to false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Prepares a play request that fires only after the download. A PLAY intent for
                // AudioService carries the track index, playlist id, manager prefix, an optional
                // title, and a pending service intent that reloads the playlist file. It is
                // wrapped in a PendingIntent handed to the cache service. Separate
                // RequestCodes.next values keep the two pending intents distinct, since
                // PendingIntent.getService returns an existing one for the same request code and
                // an equal intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist list = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                                if (list != null)
                                    playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_ID", list.id);
                                playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio440801_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TITLE", title);
                                Intent loadIntent = Audio440801_PlaylistManager.createLoadIntent(this, "Audio440801_playlist.json");
                                playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // Without a pending intent there is nothing to fire after the
                                // download, so the action ends with an error toast.
                                if (pendingPlay == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                                } else {
                                    Intent intent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", true);
                                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both groups play the track the same way a row tap does.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, the same test that decided whether onCreateItemContextMenu
                // offered them.
                case 16: {
                    boolean ok = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    if (ok)
                        ok = playlist.isCurrentIndex(trackIndex);
                    if (ok) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {
                    boolean ok = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    if (ok)
                        ok = playlist.isCurrentIndex(trackIndex);
                    if (ok) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // For the service's current track this seeks to 0 and resets the cached progress.
                // For any other track it only resets the cached progress, which needs the cache
                // service. The list is redrawn only when something changed.
                case 18: {
                    boolean dirty = false;
                    boolean ok = (audioService != null && playlist != null);
                    if (ok) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(trackIndex);
                                audioCacheService.setProgress2(uri, 0);
                            }
                            dirty = true;
                        } else {
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(trackIndex);
                                audioCacheService.setProgress2(uri, 0);
                                dirty = true;
                            }
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file through the bound cache service, or otherwise through a
                // DELETE intent sent to that service.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                String action = "com.Mivorio.suara.mobilelegend.AudioCache.action.DELETE";
                                Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Restores state, wires up the controls and gets the playlist under way. Binding the services
     * and registering receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio440801_activity_title);

        // The music_controls stub is inflated from R.layout.music_controls. NO_ID keeps the
        // inflated root's own id, and the buttons looked up below can only be found after this
        // inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton ib;
        ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);

        // playlistView is expected in audio_main; several later methods use it without a null
        // check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Resolves the placeholder white to the accent color that the share fallback labels.
        if (defaultColor == Color.WHITE)
            defaultColor = AppColors.getAccentColor(this);

        boolean showingTrack = false;
        // Restores what onSaveInstanceState wrote. A pending info fetch counts like a showing
        // dialog when the playlist max age is chosen below.
        if (savedInstanceState != null) {
            showingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrack;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingTrack = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay index is read only on a fresh start, so a recreation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading, no second request is sent. In that case the flags are
        // recomputed only on a fresh start, and the spinner reappears while expansion runs.
        // Otherwise an expandable playlist is loaded with max age 0 while track info is shown or
        // being fetched, and 86400000 ms (24 hours) otherwise. A plain playlist is built from the
        // four resource arrays with the stored modes and shown at once.
        if (!Audio440801_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio440801_track_types, R.array.Audio440801_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = (showingTrack || showingTrackInfo ? 0 : 86400000);
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio440801/playlist_866189_417767_440801";
                builder = builder.addTracks(this, R.array.Audio440801_track_files, R.array.Audio440801_track_titles,
                        R.array.Audio440801_track_descriptions, R.array.Audio440801_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                builder.shuffleMode = shuffle;
                Playlist.RepeatMode repeat = getRepeatMode();
                builder.repeatMode = repeat;
                String id = getClass().getName();
                builder.id = id;
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio440801_track_types, R.array.Audio440801_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio440801_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Passes contentAdLayout to AdLoader.loadContentAd; onDelayedAdLoad repeats the same call.
        AdLoader.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White makes applyToolbarColors take its colors from the toolbar theme.
        // onToolbarSwatchReady repaints with its own colors when it is called.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView, which onPrepareDialog fills
     * and onSaveInstanceState reads the scroll offset from; its OK button and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate spinner. Its cancel stops the fetch and
     * removes the dialog, so the next showDialog(3) creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        String opt;
        switch(id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                View infoView = trackInfoView;
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog dlg;
                dlg = new ProgressDialog(this);
                opt = getString(R.string.getting_track_info);
                dlg.setMessage(opt);
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * When sharing is enabled, the share item is pinned to the action bar with its icon; otherwise
     * it is removed. The refresh item stays only when refreshNeeded is set, and a spinner
     * requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item;

            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        // Without refresh, refreshItem is nulled so the spinner methods only record the request.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshSpinner();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);
    }

    /**
     * Stops the blinking, cancels a running info fetch and drops the service reference. Unbinding
     * and receivers are handled in onStop.
     */
    @Override
    protected void onDestroy() {
        if (blinker != null) {
            blinker.stop();
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Share text prefers the service. When it is prepared, its now-playing text, unless empty or
     * the no-track text, is formatted into listening_to, and a remote current item's uri is
     * appended after a space. Without a prepared service, the local current item is described with
     * describeTrack. If neither gives any text, the label of the default color is shared instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        title = trackTitle = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0)
                            title += ' ';
                        title += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        title = describeTrack(audioItem);
                    }
                }
                if (title.length() == 0) {
                    String colorName = AppColors.getLabel(this, defaultColor);
                    title = getString(R.string.listening_to, colorName);
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent2 = new Intent(action, null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // The scroll position is saved before expansion, so refreshList can return to that row
            // when the new list arrives.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(Audio440801.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
                break;
        }

        if (handled)
            return true;

        if (super.onOptionsItemSelected(item))
            return true;
        return false;
    }

    /**
     * Saves the list scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainedConfig = false;
    }

    /**
     * For dialog 2, copies the stored strings into the view. Each of the artist, album, year,
     * stream and description sections hides its heading, divider and text when empty. For dialog
     * 3, starts the fetch for pendingTrackItem: MetadataTask for live streams, AssetInfoTask for
     * bundled assets and RemoteInfoTask otherwise. Each task is kept in pendingTask so that
     * cancelling can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String opt;

        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    View infoView = trackInfoView;
                    TextView textView;

                    textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        opt = trackInfoTitle;
                        if (opt == null || opt.length() <= 0)
                            opt = getString(R.string.track_has_no_title);
                        textView.setText(opt);
                    }

                    View vTitle = infoView.findViewById(R.id.artist_heading);
                    View vLine = infoView.findViewById(R.id.artist_line);
                    TextView tv3 = (TextView) infoView.findViewById(R.id.artist_text);
                    opt = trackInfoArtist;
                    if (opt != null && opt.length() > 0) {
                        if (vTitle != null)
                            vTitle.setVisibility(View.VISIBLE);
                        if (vLine != null)
                            vLine.setVisibility(View.VISIBLE);
                        if (tv3 != null) {
                            tv3.setText(opt);
                            tv3.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (vTitle != null)
                            vTitle.setVisibility(View.GONE);
                        if (vLine != null)
                            vLine.setVisibility(View.GONE);
                        if (tv3 != null)
                            tv3.setVisibility(View.GONE);
                    }

                    vTitle = infoView.findViewById(R.id.album_heading);
                    vLine = infoView.findViewById(R.id.album_line);
                    tv3 = (TextView) infoView.findViewById(R.id.album_text);
                    opt = trackInfoAlbum;
                    if (opt != null && opt.length() > 0) {
                        if (vTitle != null)
                            vTitle.setVisibility(View.VISIBLE);
                        if (vLine != null)
                            vLine.setVisibility(View.VISIBLE);
                        if (tv3 != null) {
                            tv3.setText(opt);
                            tv3.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (vTitle != null)
                            vTitle.setVisibility(View.GONE);
                        if (vLine != null)
                            vLine.setVisibility(View.GONE);
                        if (tv3 != null)
                            tv3.setVisibility(View.GONE);
                    }

                    vTitle = infoView.findViewById(R.id.year_heading);
                    vLine = infoView.findViewById(R.id.year_line);
                    tv3 = (TextView) infoView.findViewById(R.id.year_text);
                    opt = trackInfoYear;
                    if (opt != null && opt.length() > 0) {
                        if (vTitle != null)
                            vTitle.setVisibility(View.VISIBLE);
                        if (vLine != null)
                            vLine.setVisibility(View.VISIBLE);
                        if (tv3 != null) {
                            tv3.setText(opt);
                            tv3.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (vTitle != null)
                            vTitle.setVisibility(View.GONE);
                        if (vLine != null)
                            vLine.setVisibility(View.GONE);
                        if (tv3 != null)
                            tv3.setVisibility(View.GONE);
                    }

                    vTitle = infoView.findViewById(R.id.shoutcast_heading);
                    vLine = infoView.findViewById(R.id.shoutcast_line);
                    tv3 = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    opt = trackInfoShoutcast;
                    if (opt != null && opt.length() > 0) {
                        if (vTitle != null)
                            vTitle.setVisibility(View.VISIBLE);
                        if (vLine != null)
                            vLine.setVisibility(View.VISIBLE);
                        if (tv3 != null) {
                            tv3.setText(opt);
                            tv3.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (vTitle != null)
                            vTitle.setVisibility(View.GONE);
                        if (vLine != null)
                            vLine.setVisibility(View.GONE);
                        if (tv3 != null)
                            tv3.setVisibility(View.GONE);
                    }

                    vTitle = infoView.findViewById(R.id.description_heading);
                    vLine = infoView.findViewById(R.id.description_line);
                    tv3 = (TextView) infoView.findViewById(R.id.description_text);
                    opt = trackInfoDescription;
                    if (opt != null && opt.length() > 0) {
                        if (vTitle != null)
                            vTitle.setVisibility(View.VISIBLE);
                        if (vLine != null)
                            vLine.setVisibility(View.VISIBLE);
                        if (tv3 != null) {
                            tv3.setText(opt);
                            tv3.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // before layout the view has no content height to scroll into.
                            final ScrollView sv = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (vTitle != null)
                            vTitle.setVisibility(View.GONE);
                        if (vLine != null)
                            vLine.setVisibility(View.GONE);
                        if (tv3 != null)
                            tv3.setVisibility(View.GONE);
                    }
                }


                break;

            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri matches lastBadHtml, or has no uri, skips the
                        // fetch and shows the dialog with empty metadata.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            TrackMetadataListener callback = new TrackMetadataListener(this, item);
                            MetadataTask task = new MetadataTask(callback);
                            pendingTask = task;

                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        TrackInfoCallback cb = new TrackInfoResultListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(cb);
                            pendingTask = task;
                            try {
                                String uri = item.uri;
                                // Asset paths are taken relative to the playlist folder when one
                                // is set. For example, folder "tracks" and uri "a.mp3" open
                                // "tracks/a.mp3".
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path))
                                    uri = path + "/" + uri;
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                    handler.post(new TrackInfoFallback(this, item));
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(cb);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // If dialog 3 is shown without an item, TrackInfoErrorToast is posted.
                    if (handler != null)
                        handler.post(new TrackInfoErrorToast(this));
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        MenuItem item, modeItem;
        SubMenu modesMenu;
        int modeItemId;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            modesMenu = item.getSubMenu();
            if (modesMenu != null) {
                modeItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = modesMenu.findItem(modeItemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            modesMenu = item.getSubMenu();
            if (modesMenu != null) {
                modeItemId = R.id.repeat_mode_off;
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all; break;
                    case OFF:
                        modeItemId = R.id.repeat_mode_off; break;
                }

                modeItem = modesMenu.findItem(modeItemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For ids 1, 2 and 3, sets the matching sound for the parked track index when the first result
     * is a grant; a denial or an empty result does nothing. Other codes go to the superclass. The
     * parked id and index are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int permRequest, String[] permissions, int[] grantResults)
    {
        boolean done_request = false;

        switch (permRequest)
        {
            case 1:
                done_request = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (done_request)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                done_request = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (done_request)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                done_request = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (done_request)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(permRequest, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable playlists react here. The ad is refreshed, and the manager's stored status
     * decides the next step. EXPANDED expands again, while SAVED reloads the file with an 86400000
     * ms (24 hour) max age. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable)
            return;

        AdLoader.refresh();
        PlaylistStatus status = Audio440801_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else {
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the ones onCreate reads. The scroll offset is taken from the live
     * view only while dialog 2 is showing; otherwise it is not written, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start, guarded by serviceBound and serviceBinding, using a
     * START action and player type 0. Each receiver is registered only when its field is null, and
     * onStop resets those fields, so repeated starts do not register twice. updateControls then
     * shows whatever state the current service reference gives.
     */
    @Override
    protected void onStart() {
        IntentFilter filter;

        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            String action = "com.Mivorio.suara.mobilelegend.audio.action.START";
            Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED");
            filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED");
            filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED");
            filter.addAction("com.Mivorio.suara.mobilelegend.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        if (audioCacheServiceReceiver == null) {
            filter = new IntentFilter("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DELETED");
            filter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels the cache
     * sync. When the audio connection was up, it unbinds both services. It then unregisters all
     * four receivers and clears their fields, so onStart registers them anew.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio440801_PlaylistManager.isSaving(this))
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
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping the views ends the progress loop, which returns when seekBar is null, and makes
        // later calls look the views up again.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A non-white background colors the music controls bar. The second color retints the controls
     * through applyToolbarColors, where white again means the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int color2) {
        if (bg != Color.WHITE) {
            swatchColor = bg;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(color2);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's entries with this playlist off the main thread and returns
     * true when anything changed, so onPostExecute redraws the list. With both services present it
     * also tracks playback state; with only the cache service it checks files alone. The loops
     * stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio440801 activity;

        @Override
        protected final Object doInBackground(Object[] object) {
            boolean fileFound;
            boolean result = false;

            // Needs a playlist and a bound cache service; without either, nothing is checked and
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                AudioItem currentItem;
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is matched
                    // against instead. isCurrentTrack is also guarded by isPlayingPlaylist below.
                    currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked cached is unmarked when caching is off, its file
                                // name is null or empty, or the file is missing.
                                if (cacheItem.cached) {
                                    if (!keepCached || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                            || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                        fileFound = false;
                                    else
                                        fileFound = true;
                                    if (!fileFound) {
                                        activity.audioCacheService.setCached(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!keepCached || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                            || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                        fileFound = false;
                                    else
                                        fileFound = true;
                                    if (fileFound) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // With auto download on, a queued cacheable non-live track starts
                                // downloading. Otherwise a PLAYING or STREAMING status left on any
                                // track other than the service's current one becomes STOPPED.
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.downloadAudio(audioItem.uri);
                                } else {
                                    if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                                            && !(isPlayingPlaylist && isCurrentTrack))
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. Other player states leave it
                            // unchanged.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run and no playback status
                    // is touched.
                    int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!keepCached || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                            || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                        fileFound = false;
                                    else
                                        fileFound = true;
                                    if (!fileFound) {
                                        activity.audioCacheService.setCached(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!keepCached || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                            || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                        fileFound = false;
                                    else
                                        fileFound = true;
                                    if (fileFound)
                                        activity.audioCacheService.setCached(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * A cancelled task does not redraw; otherwise the list is redrawn only when doInBackground
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean updateList = (Boolean) object;
            if (!isCancelled() && updateList && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Every cache broadcast (status change, downloaded, deleted or loaded) restarts the
     * reconciliation and cancels the previous run.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio440801.this;
            cacheTask.execute();
        }
    }

    /**
     * Broadcasts are ignored unless the service currently holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri;
            String action = intent.getAction();

            int seekPos;

            if (!isPlayingThisPlaylist())
                return;

            if ("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED".equals(action)) {
                String stateName;

                stateName = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.STATE");
                intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
                // on null or an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the pause button at once and rewinds the display. Stopped
                    // rewinds, shows play and blanks a real title. Playing rebuilds all controls,
                    // which restarts the progress loop. Paused shows play and starts the blinking.
                    // The list is redrawn after any state broadcast.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        seekPos = 0;
                        if (seekBar != null)
                            seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        seekPos = 0;
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                // Position updates move the bar only while it exists, and the same value is
                // formatted for the time label.
                if ("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        seekPos = intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                }
                else {
                    // An empty now-playing text shows the no-track string. A non-empty one is
                    // blanked when the service is stopped and a real title is already shown, in
                    // line with how the Stopped state clears it.
                    if ("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlaying;
                        nowPlaying = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.NOW_PLAYING_TEXT");
                        if (nowPlaying == null || nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.no_track);
                        } else {
                            if (audioService != null) {
                                AudioService.PlaybackState state = audioService.getState();
                                if (state == AudioService.PlaybackState.Stopped) {
                                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                        nowPlaying = "";
                                }
                            }
                        }
                        setTrackTitle(nowPlaying);
                    }
                    else {
                        if (!"com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED".equals(action)) {
                            // An error message replaces the title; TRACK_CHANGED needs no action
                            // here.
                            if ("com.Mivorio.suara.mobilelegend.broadcast.ERROR".equals(action)) {
                                uri = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.ERROR_MESSAGE");
                                if (uri != null)
                                    setTrackTitle(uri);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes over playlists produced by the manager service. LOADED and EXPANDED install the
     * manager's last playlist with the stored modes and hand it to the service. NOT_LOADED falls
     * back to expanding from resources. An ERROR carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced below. The service may
                // take the new list only if it holds none or the same playlist.
                boolean ok = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist playlistRestored = Audio440801_PlaylistManager.getLastPlaylist();
                if (playlistRestored != null) {
                    playlist = playlistRestored;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    adoptPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only after a load is the adopted list saved back and the controls refreshed,
                    // with the blinking restarted for a paused track.
                    savePlaylist();

                    if (ok) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist())
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            if (blinker != null)
                                blinker.start();
                }
            }
            else {
                if ("com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                }
                else {
                    if ("com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean ok = audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                        Playlist.RepeatMode repeat = getRepeatMode();
                        Playlist.ShuffleMode shuffle = getShuffleMode();
                        Playlist playlistRestored = Audio440801_PlaylistManager.getLastPlaylist();
                        if (playlistRestored != null) {
                            playlist = playlistRestored;
                            playlist.repeatMode = repeat;
                            playlist.shuffleMode = shuffle;

                            adoptPlaylist(playlist);
                            refreshList();

                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (ok) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        // The spinner is hidden even when no playlist came back.
                        hideRefreshSpinner();
                    }
                    else {
                        if ("com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                        }
                        else {
                            if ("com.Mivorio.suara.mobilelegend.Audio440801.PlaylistManager.broadcast.ERROR".equals(action)) {
                                    String statusName;
                                    statusName = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS");
                                    if (statusName != null) {
                                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                                        switch (status) {
                                            case ERROR_SAVING:
                                                break;
                                            case ERROR_LOADING:
                                                break;
                                            case ERROR_EXPANDING:
                                                hideRefreshSpinner();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                            }
                        }
                    }
                }
            }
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
}
