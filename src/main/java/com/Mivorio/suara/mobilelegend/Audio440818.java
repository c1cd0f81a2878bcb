/*
 * Runs a playlist screen that lists tracks in a RecyclerView, drives playback through a bound
 * AudioService and manages per-track downloads through a bound AudioCacheService. The playlist is
 * built straight from resource arrays or, when the resources mark it expandable, loaded, expanded
 * and saved by Audio440818_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * unbinds and unregisters them. Service and cache broadcasts keep the seek bar, title, play/pause
 * buttons and row states in step, with a PlaylistCacheTask matching cache entries against files
 * and playback. Shuffle and repeat modes are kept in a named preferences file and pushed to both
 * the local and the service playlist. Context menu actions cover track info dialogs, sharing,
 * downloads and setting a track as ringtone, notification or alarm after settings and storage
 * permission checks.
 */
package com.Mivorio.suara.mobilelegend;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio440818 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet chosen; onCreate fills it once from AppColors.getAccentColor, and the share
     * fallback text uses it to pick a label.
     */
    int themeColor = -1;
    /**
     * True while the track info dialog (id 2) is up or due to be shown again; the dialog's OK and
     * cancel handlers clear it, and it is saved in the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * by onPrepareDialog so the description stays where the user left it after recreation.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the content of the info dialog; they are filled before showDialog(2)
     * and kept in the instance state so onPrepareDialog can refill the view after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog to start
     * the fetch, cleared once the fetch ends or is cancelled; saved as a Parcelable so a fetch
     * restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last stream whose metadata came back null or empty; hasNewHtml compares against
     * it so that stream is not queried again. Written from the metadata callback, hence volatile,
     * and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Pending ringtone request kind: 1 ringtone, 2 notification, 3 alarm, matching the context
     * menu groups; -1 means nothing pending. It survives the trip through the settings screen and
     * the permission dialog.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite the name, holds the track index of the pending ringtone request; -1 when nothing is
     * pending.
     */
    private int permissionRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so quick mode toggles replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls and the active shuffle or repeat indicator; applyThemeColors
     * replaces the initial value when a theme color resolves.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background color of the controls bar, taken from onToolbarSwatchReady when it reports a
     * color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text shown as the track title, kept even when the view is missing; several paths
     * compare it to the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one reconciliation task is kept; starting a new one cancels the previous one first.
     */
    private Audio440818.PlaylistCacheTask cacheTask;
    /**
     * Root of the info dialog layout, inflated in onCreateDialog(2) and reused by onPrepareDialog
     * and onSaveInstanceState to reach its child views.
     */
    private View trackInfoView;
    /**
     * Chooses between the two playlist paths: true means the list goes through
     * Audio440818_PlaylistManager (load, expand, save, refresh menu), false means it is built
     * directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next bound-service point (service connect or setupRecyclerAdapter) starts
     * track 0 and clears it.
     */
    private boolean reloadPending;
    private boolean retained;
    /**
     * The refresh menu item, null when the menu has not been created yet or the refresh action was
     * removed; showRefreshProgress needs it to show a spinner.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved in the instance state.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The list shown in the RecyclerView; null until built or loaded. After the service connects
     * it may be replaced by the service's own matching playlist object.
     */
    private Playlist playlist;
    private PlaylistLoader playbackHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True between onServiceConnected and unbinding; onStop unbinds both services only when it is
     * set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not bind a second time before the
     * connection callback arrives.
     */
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the context menu entries and the matching actions in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareOption = true;
    /**
     * Flipped on each blink tick so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to post dialog changes out of onPrepareDialog and fetch callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when none; consumed by
     * whichever of service connection or setupRecyclerAdapter first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService: on connect it reconciles the activity's playlist with the
     * service's, then consumes a pending auto-play or reload request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder carries a reference to the service; its get() result can be null, which
            // the checks below allow for.
            Audio440818.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio440818.this.serviceBound = true;
            Audio440818.this.updatePlayerUi();
            // Restores the blinking time label when the service is already paused on this
            // playlist.
            if (Audio440818.this.audioService != null && Audio440818.this.isPlayingCurrentPlaylist() && Audio440818.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio440818.this.startBlinking();
            }
            if (Audio440818.this.playlist != null && Audio440818.this.audioService != null) {
                final Playlist playlist = Audio440818.this.audioService.getPlaylist();
                // If the service holds a non-empty playlist equal to ours, the activity adopts the
                // service's object so list rows show the service's live index and state; a
                // non-empty but different playlist is left alone, and this screen then shows idle
                // controls.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio440818.this.playlist.isSameAs(playlist)) {
                        Audio440818.this.playlist = playlist;
                        // Like most hand-overs in this class, startIndex is reset to 0 and
                        // auto-resume switched off together; keep the pair together when adding
                        // new hand-overs.
                        Audio440818.this.audioService.startIndex = 0;
                        Audio440818.this.audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio440818.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    // The service has no usable playlist, so ours becomes its playlist without
                    // starting playback.
                    Audio440818.this.audioService.setPlaylist(Audio440818.this.playlist);
                    Audio440818.this.audioService.startIndex = 0;
                    Audio440818.this.audioService.setAutoResume(false);
                }
                // An auto-play request takes precedence over a pending reload and clears both.
                // Example: launched with AutoPlayTrack 3, playTrack(3) runs, autoPlayTrack returns
                // to -1 and reloadPending to false.
                if (Audio440818.this.autoPlayTrack >= 0) {
                    Audio440818.this.playTrack(Audio440818.this.autoPlayTrack);
                    Audio440818.this.autoPlayTrack = -1;
                    Audio440818.this.reloadPending = false;
                }
                else if (Audio440818.this.reloadPending) {
                    Audio440818.this.playTrack(0);
                    Audio440818.this.reloadPending = false;
                }
            }
            Audio440818.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio440818.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: sets up its data files, then starts a reconciliation pass
     * over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio440818.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio440818.this.cacheBound = true;
            // Both file calls run before the task is created, so the task works against the state
            // they leave behind.
            Audio440818.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio440818.this.audioCacheService.loadAndMerge("Audio440818_cache.dat");
            // Cancelling the old task first keeps a single reconciliation running; a cancelled
            // task skips its redraw in onPostExecute.
            if (Audio440818.this.cacheTask != null) {
                Audio440818.this.cacheTask.cancel(true);
            }
            Audio440818.this.cacheTask = new PlaylistCacheTask();
            Audio440818.this.cacheTask.activity = Audio440818.this;
            Audio440818.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio440818.this.cacheBound = false;
            Audio440818.this.playbackHelper = null;
        }
    };

    // Toggles the current time label to make it blink while paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio440818.this.currentTimeView != null) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the label's space so
                // the layout does not jump while blinking.
                Audio440818.this.currentTimeView.setVisibility(Audio440818.this.blinkVisible ? 0 : 4);
                Audio440818.this.blinkVisible = !Audio440818.this.blinkVisible;
            }
        }
    });

    /**
     * Updates seek bar and current time once, then reschedules itself one second later while the
     * service is playing. The loop ends on pause or stop, or when the service or seek bar is gone;
     * onStop nulls seekBar, which ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio440818.this.audioService == null) {
                return;
            }
            if (Audio440818.this.seekBar == null) {
                return;
            }
            final int position = Audio440818.this.audioService.getPosition();
            // -1 means the service has no position; the bar receives -1 too and the label shows
            // 0:00.
            if (position != -1) {
                Audio440818.this.seekBar.setProgress(position);
                Audio440818.this.setCurrentTime(TimeFormatter.format(position));
            }
            else {
                Audio440818.this.seekBar.setProgress(position);
                Audio440818.this.setCurrentTime("0:00");
            }
            if (Audio440818.this.audioService.isPlaying()) {
                // Posting on the seek bar view runs the next tick on the UI thread.
                Audio440818.this.seekBar.postDelayed(Audio440818.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty; remote tracks and
     * streams append a space and the URI. For example "Song", artist "A", year "1999" give "Song (A, 1999)".
     * Without a title only the URI is used, and a null item gives an empty part.
     */
    private String buildShareText(final AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String described = text + " (";
                    if (hasArtist) {
                        described += artist;
                        if (hasAlbum) {
                            described = described + ", " + album;
                        }
                        if (hasYear) {
                            described = described + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        described += album;
                        if (hasYear) {
                            described = described + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        described += year;
                    }
                    text = described + ")";
                }
                if (audioItem.isRemote()) {
                    shareText = (text.length() > 0 ? text + " " : text) + audioItem.uri;
                }
                else {
                    shareText = text;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        // The built text is the format argument of the listening_to string.
        return this.getString(R.string.listening_to, shareText);
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and a ringtone request is pending, it continues with the
     * storage check; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionRequestType != -1) {
                    this.setRingtoneWithPermission(this.permissionRequestCode, this.permissionRequestType);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the controls bar. Commands go to AudioService as intents built from the service's
     * own action strings and class, passed through startService.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                // Play hands the service this playlist and asks it to play the playlist's current
                // index, or 0 without a playlist.
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While the service is playing this playlist, previous is the service's job; otherwise
            // only the local selection moves and the list is redrawn. Without a playlist a toast
            // reports it.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            // Mirror of previous: the service advances when it is on this playlist, otherwise the
            // local playlist moves forward with the MANUAL reason.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for the new mode.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * Item ids are track indexes and group ids select the action. They match onCreateItemContextMenu:
     * 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Groups 11–19 act on download, cache
     * and playback. Id -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info does not fetch here: it stores the item and shows progress dialog 3, whose
        // onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        // Control flow: a plain break in the inner switch reaches the analytics calls after it,
        // while break outer and the breaks in cases 1 to 4 reach the final return; every path
        // except the superclass calls reports the item as handled.
        outer:
        switch (groupId) {
            // Cases 1 to 3 share one pattern: without WRITE_SETTINGS the user is first sent to the
            // settings screen, and the request resumes from onActivityResult. Example: group 2 on
            // track 5 calls setRingtoneWithPermission(2, 5) when allowed.
            case 1: {
                if (this.canSetRingtone) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.canSetNotification) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.canSetAlarm) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            // Shares one track's text through an ACTION_SEND chooser; a missing playlist or item
            // only shows a toast.
            case 4: {
                if (this.canShare) {
                    if (this.playlist != null) {
                        final AudioItem item6 = this.playlist.getItem(itemId);
                        if (item6 != null) {
                            String s = this.buildShareText(item6);
                            // If the text is empty, the app label picked by themeColor stands in
                            // for the track.
                            if (s.length() == 0) {
                                s = this.getString(R.string.listening_to, AppColors.getLabel(this, this.themeColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                switch (groupId) {
                    // Download and play: a PendingIntent that will start AudioService on this
                    // track is handed to the cache service with the download. Live streams and
                    // items that are not cacheable are skipped.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item2 = this.playlist.getItem(itemId);
                            if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next; the platform reuses a PendingIntent whose
                                // intent matches apart from extras and whose request code is the
                                // same, so a shared code would mix up tracks.
                                final int n = RequestCodes.next();
                                final Playlist playlist = this.playlist;
                                final String c = item2.title;
                                final Intent intent2 = new Intent("com.Mivorio.suara.mobilelegend.audio.action.PLAY", null, this, AudioService.class);
                                intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", itemId);
                                intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_MANAGER_PREFIX", Audio440818_PlaylistManager.getActionPrefix());
                                if (c != null && !c.isEmpty()) {
                                    intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.TITLE", c);
                                }
                                // A second PendingIntent, wrapping a PlaylistManager load intent
                                // for the saved playlist file, is attached as an extra to the play
                                // intent.
                                final Intent loadIntent = Audio440818_PlaylistManager.buildLoadIntent(this, "Audio440818_playlist.json");
                                intent2.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                final PendingIntent service = PendingIntent.getService(this, n, intent2, 0);
                                if (service != null) {
                                    // With a bound cache service the download is requested
                                    // directly; otherwise the service is started with a DOWNLOAD
                                    // intent that carries the autoplay flag and the play
                                    // PendingIntent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(item2.uri, false, true, service);
                                        break;
                                    }
                                    final Intent intent3 = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", item2.uri);
                                    intent3.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", true);
                                    intent3.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY_INTENT", service);
                                    this.startService(intent3);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break outer;
                    }
                    // Download only: the same two routes as above, with AUTOPLAY false and no play
                    // intent.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item3 = this.playlist.getItem(itemId);
                            if (item3 != null && item3.isCacheable() && !item3.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadAudio(item3.uri);
                                    return true;
                                }
                                intent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", item3.uri);
                                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", false);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break outer;
                    }
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem item4 = this.playlist.getItem(itemId);
                            if (item4 != null) {
                                this.audioCacheService.cancelDownload(item4.uri);
                                return true;
                            }
                        }
                        break outer;
                    }
                    // Group 15 is offered for cached tracks; both groups play through playTrack.
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        break;
                    }
                    // Pause and stop act only when the service is on this playlist and the item is
                    // its current track, matching the condition under which the menu offers them.
                    case 16: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            final Intent intent4 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent4);
                            return true;
                        }
                        break outer;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            final Intent intent5 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent5);
                            return true;
                        }
                        break outer;
                    }
                    // Start over rewinds the service when the item is the current track, and
                    // resets the cache service's stored progress for the track's URI in either
                    // case; the list is redrawn when something changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean b3 = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                }
                                b3 = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                b3 = true;
                            }
                            if (b3) {
                                final RecyclerView.Adapter adapter3 = this.recyclerView.getAdapter();
                                if (adapter3 != null) {
                                    adapter3.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break outer;
                    }
                    // Deletes the cached copy, directly through the bound service or by starting
                    // it with a DELETE intent.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item5 = this.playlist.getItem(itemId);
                            if (item5 != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCached(item5.uri);
                                    return true;
                                }
                                intent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", item5.uri);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break outer;
                    }
                    // Group ids not handled here belong to the superclass.
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, then obtains the playlist:
     * while the manager is loading it waits for its broadcast; an expandable list is requested
     * from the saved file; otherwise it is built at once from the resource arrays.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio440818_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need the click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppColors.getAccentColor(this);
        }
        boolean showingTrackInfo2;
        // showingTrackInfo2 also turns true when a fetch was in flight, so the cached playlist age
        // becomes 0 below whenever track info is being restored.
        if (bundle != null) {
            showingTrackInfo2 = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo2;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo2 = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo2 = false;
        }
        final Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start; on recreation autoPlayTrack stays -1, so a
        // rotation does not replay the track.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.reloadPending = false;
        // Example: not loading and expandable means the refresh action is enabled and the saved
        // playlist is requested from the manager; the list arrives later through
        // PlaylistManagerReceiver.
        if (!Audio440818_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio440818_track_types, R.array.Audio440818_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Accept a cached playlist up to a day old unless track info is being restored
                this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo2 ? 86400000L : 0L);
            }
            else {
                // A plain list is built synchronously from the files, titles, descriptions and
                // types arrays with the stored shuffle and repeat modes, then shown at once.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio440818/playlist_866189_417767_440818";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio440818_track_files,
                        R.array.Audio440818_track_titles, R.array.Audio440818_track_descriptions, R.array.Audio440818_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                // The class name serves as the playlist id, which the download-and-play intent
                // also carries.
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.setupRecyclerAdapter();
            }
        }
        else {
            // While the manager is busy, flags are recomputed only on a fresh start, since the
            // bundle already restored them; the spinner is shown if an expansion is running.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio440818_track_types, R.array.Audio440818_track_files);
            }
            if (Audio440818_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColors to read the primary color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info alert, id 3 the indeterminate progress shown during
     * a fetch. The framework calls this once per id and onPrepareDialog before every show;
     * removeDialog discards the instance so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // OK and cancel both clear the flag so the dialog is not shown again after
                        // recreation.
                        Audio440818.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio440818.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancel only acts when a fetch is running: it stops the task, forgets the
                        // item and removes the dialog so a later request starts clean.
                        if (Audio440818.this.pendingTask != null) {
                            Audio440818.this.pendingTask.cancel(true);
                            Audio440818.this.pendingTask = null;
                            Audio440818.this.pendingItem = null;
                            Audio440818.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    /**
     * Share is pinned as an action (2 is SHOW_AS_ACTION_ALWAYS) or removed when sharing is off.
     * Refresh is kept only when needRefreshAction is set, and its item is remembered so a spinner
     * requested earlier can be shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareOption) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The MivorioActivity overload takes the inflater and a flag in addition to the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops blinking, cancels a running fetch and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Unhandled items go to the superclass; the two shuffle entries set the mode and still pass
     * the item on.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved before expansion so the same rows are scrolled to when
            // the expanded list arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share prefers the service's live now-playing text when it is prepared and, for a
            // remote current item, appends the URI outside the formatted string. Example: text
            // "Intro" with URI U gives listening_to("Intro") + " " + U. Otherwise the playlist's
            // current item goes through buildShareText.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing and is skipped.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildShareText(this.playlist.getCurrentItem());
                }
                // With nothing to share, the app label picked by themeColor fills the listening_to
                // string.
                final String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AppColors.getLabel(this, this.themeColor)) : shareText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop is sent to the service only when it is bound, but the item counts as handled
            // either way.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the scroll position and playback state each time the screen is left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retained = false;
    }

    /**
     * Dialog 2: fills the info view from the trackInfo fields. Dialog 3: starts the fetch for
     * pendingItem, which also happens when the activity is recreated with the progress dialog
     * showing, since pendingItem is restored from the bundle.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Skipped when the dialog is not meant to be showing or its view was never inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            // An empty or missing title shows the track_has_no_title text instead.
            if (textView != null) {
                textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                        ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional field (artist, album, year, stream details, description) shows its
            // heading, divider and text together when non-empty and hides all three with GONE (8)
            // otherwise, so empty sections take no space.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (viewById != null) {
                    viewById.setVisibility(0);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(0);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(0);
                }
            }
            else {
                if (viewById != null) {
                    viewById.setVisibility(8);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(8);
                }
                if (textView2 != null) {
                    textView2.setVisibility(8);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(0);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(0);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(0);
                }
            }
            else {
                if (viewById3 != null) {
                    viewById3.setVisibility(8);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(8);
                }
                if (textView3 != null) {
                    textView3.setVisibility(8);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(0);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(0);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(0);
                }
            }
            else {
                if (viewById5 != null) {
                    viewById5.setVisibility(8);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(8);
                }
                if (textView4 != null) {
                    textView4.setVisibility(8);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(0);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(0);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(0);
                }
            }
            else {
                if (viewById7 != null) {
                    viewById7.setVisibility(8);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(8);
                }
                if (textView5 != null) {
                    textView5.setVisibility(8);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(0);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(0);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(0);
                    // The scroll is posted so it runs after the new text is laid out; ScrollView
                    // limits scrollTo to the content height, and before layout that limit would
                    // pin it to the top.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio440818.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (viewById9 != null) {
                    viewById9.setVisibility(8);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(8);
                }
                if (textView6 != null) {
                    textView6.setVisibility(8);
                }
            }
            return;
        }
        // Three fetch routes: live streams query stream metadata, asset tracks read tags from the
        // asset file, and other tracks go through RemoteInfoTask. All end in showTrackInfo or the
        // TrackInfoCallback, which remove this dialog and show dialog 2.
        if (n == 3) {
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // Example: if URI X returned empty metadata last time, lastBadHtml is X,
                    // hasNewHtml(X) is false, and the dialog is shown at once with empty metadata.
                    if (this.hasNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final MetadataTask metadataTask = new MetadataTask(new MetadataTask.ExpansionListener() {
                            @Override
                            public final void onError(final String url, final int code) {
                                // The empty metadata that follows is recorded in onMetadata.
                            }

                            @Override
                            public final void onMetadata(final StreamMetadata streamMetadata) {
                                // A null or empty result records the URI so the next request skips
                                // the query.
                                if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                                    Audio440818.this.lastBadHtml = pendingItem.uri;
                                }
                                Audio440818.this.showTrackInfo(pendingItem, streamMetadata);
                            }
                        });
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingItem, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        // A null info (the file could not be read) leaves every tag empty.
                        final String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
                        Audio440818.this.pendingTask = null;
                        Audio440818.this.pendingItem = null;
                        Audio440818.this.removeDialog(3);
                        // Tag title wins when present, otherwise the playlist title; local tracks
                        // have no stream details, so that section is emptied.
                        Audio440818.this.trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                        Audio440818.this.trackInfoArtist = artist;
                        Audio440818.this.trackInfoAlbum = album;
                        Audio440818.this.trackInfoYear = year;
                        Audio440818.this.trackInfoShoutcast = "";
                        Audio440818.this.trackInfoDescription = pendingItem.description;
                        Audio440818.this.trackInfoScrollY = 0;
                        Audio440818.this.showingTrackInfo = true;
                        Audio440818.this.showDialog(2);
                    }
                };
                // Asset paths are relative to the playlist folder when one is set. Example: folder
                // "audio" and URI "a.mp3" open "audio/a.mp3"; an empty or null folder opens
                // "a.mp3".
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.pendingTask = assetInfoTask;
                    try {
                        final String fileName = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio440818.this.showTrackInfo(pendingItem, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                this.pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // No pending item means nothing to fetch, so the stale progress dialog is removed,
            // again posted out of the prepare call.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio440818.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat entries matching the stored modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF is the default so any mode not listed below checks repeat_mode_off.
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatItem = subMenu2.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission's storage request and map to ringtone,
     * notification and alarm; permissionRequestType holds the track index. An empty result array
     * means the request was interrupted; 0 is PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtoneFromItem(this.permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtoneFromItem(this.permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtoneFromItem(this.permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, including for codes handled by the
        // superclass.
        this.permissionRequestCode = -1;
        this.permissionRequestType = -1;
    }

    /**
     * Only expandable lists react: if the manager finished an expansion meanwhile, expansion is
     * requested again; if it saved, the saved copy is reloaded with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdLoader.refresh();
        final PlaylistStatus status = Audio440818_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is stored only while a fetch is running; the scroll offset is read from the live
     * view only while the info dialog is up, otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services once and registers four local receivers, then refreshes the player UI,
     * which also looks the seek bar up again after onStop cleared it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
            // Flag 1 is BIND_AUTO_CREATE, so binding creates the service if it is not running; the
            // START action and player type ride on the bind intent.
            this.bindService(intent, this.audioConnection, 1);
            this.bindService(new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // them after unregistering, so repeated starts do not register twice.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.Mivorio.suara.mobilelegend.Audio440818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.Mivorio.suara.mobilelegend.Audio440818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.Mivorio.suara.mobilelegend.Audio440818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.Mivorio.suara.mobilelegend.Audio440818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.Mivorio.suara.mobilelegend.Audio440818.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter4);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            final IntentFilter intentFilter5 = new IntentFilter("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter5.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DOWNLOADED");
            intentFilter5.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DELETED");
            intentFilter5.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.LOADED");
            intentFilter5.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter5);
        }
        // Runs before the service connects too, showing the idle state until onServiceConnected
        // refreshes it.
        this.updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels reconciliation, unbinds,
     * unregisters every receiver and forgets cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy avoids starting a save alongside its running
        // load or expansion.
        if (this.playlistExpandable && !Audio440818_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // Nulling seekBar also ends the progressUpdater loop on its next tick.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio440818_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 leaves the controls bar background as it is; n is passed on, where -1 makes
     * applyThemeColors read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio440818.parentChecker.isReachable(this, "material");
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
     * Resolves primary and secondary tints and applies them to the controls: play, pause, prev,
     * next and both time labels and the title use primary, the shuffle and repeat indicators start
     * with secondary.
     */
    private void applyThemeColors(int n) {
        // When the toolbar theme attribute does not resolve, primaryColor keeps its previous
        // value.
        if (n == -1) {
            final int resolveAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                n = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resolveAttr));
                this.primaryColor = n;
            }
        }
        else {
            this.primaryColor = n;
        }
        // Secondary starts equal to primary and is derived from the themed context only when the
        // attribute resolves.
        this.secondaryColor = this.primaryColor;
        final int resolveAttr2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resolveAttr2 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resolveAttr2), this.primaryColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * True for a non-null URI other than the last one whose metadata came back empty. Example:
     * lastBadHtml "X" gives false for "X" and true for "Y".
     */
    private boolean hasNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Needs the bound cache service to resolve the file path, a non-empty name and an existing
     * file on disk.
     */
    private boolean isCachedFileValid(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Rebuilds the player UI from the service: idle values when the service is missing or on
     * another playlist, otherwise duration, position, title and play state, restarting the
     * one-second ticker while playing.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // The idle branch also stops blinking and redraws the list so no row shows a stale playing
        // state.
        if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is pulled from the service only when the view is not cached yet, no status
            // exists, or the status is the placeholder; playTrack nulls trackTitleView to force
            // this refresh.
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getPosition();
            String currentTime;
            if (position != -1) {
                this.seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            }
            else {
                this.seekBar.setProgress(0);
                currentTime = "0:00";
            }
            this.setCurrentTime(currentTime);
            final int duration = this.audioService.getDuration();
            this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            // The ticker starts only while playing; after a pause the STATE_CHANGED Playing
            // broadcast calls this again to restart it.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else {
            this.seekBar.setProgress(0);
        }
        // The listener is replaced on every call, so only one is active.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                // Only user drags seek, and the service seeks only while it plays this playlist;
                // the label follows the drag either way.
                if (b && Audio440818.this.audioService != null) {
                    if (Audio440818.this.isPlayingCurrentPlaylist()) {
                        Audio440818.this.audioService.seekTo(n);
                    }
                    Audio440818.this.setCurrentTime(TimeFormatter.format(n));
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible: pause only when b is true and the service is on
     * this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean b2 = b && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes bar and label.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save the result; the
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440818.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio440818_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio440818/playlist_866189_417767_440818";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        // An empty playlist carrying name, modes and id is placed in the manager's class-level
        // slot before the intent is sent.
        Audio440818_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID", R.array.Audio440818_track_files);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio440818_track_titles);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio440818_track_descriptions);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio440818_track_types);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440818_playlist.json");
        // Saving after expansion is requested here, so the EXPANDED handler does not save itself.
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Asks the manager for the saved playlist no older than n milliseconds; the reply comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands on the latter.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440818.PlaylistManager.action.LOAD", null, this, Audio440818_PlaylistManager.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440818_playlist.json");
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use with this activity as
     * click, context menu and host listener, restores the saved scroll position, then serves a
     * pending auto-play or reload request once a service is bound.
     */
    private void setupRecyclerAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio440818));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // "listIndex" is the first fully visible row written by savePlaybackState.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play fires only while the service is stopped, or is paused on another
                // playlist, so a track the user already has going is not restarted. The request is
                // consumed either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With no request pending there is nothing to consume.
                if (!this.reloadPending) {
                    return;
                }
                final boolean sameAs2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs2)) {
                    this.playTrack(0);
                }
            }
            this.reloadPending = false;
        }
    }

    /**
     * Selects the index locally, then, when the adapter has an item there and a service is bound,
     * hands the playlist to the service and sends play with that index.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing the cached title view makes updatePlayerUi take the new title from the
            // service.
            this.trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent and the UI
            // refreshes once the connection callback runs.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, 1);
                return;
            }
            this.updatePlayerUi();
        }
    }

    /**
     * Writes the list position plus the playlist's player state name and current index to the
     * activity's private preferences, synchronously with commit.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The playlist goes into the manager's slot before the SAVE intent so the manager has
     * something to write.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440818.PlaylistManager.action.SAVE", null, this, Audio440818_PlaylistManager.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440818_playlist.json");
        Audio440818_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // An identical playlist needs no index recovery; only the player state is copied.
                // A playlist that is not the same list is not handed over at all.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the service's
                    // current item; otherwise that item is looked up in the new playlist by
                    // indexOf, then by URI. Example: an expansion inserts one track before the
                    // playing one at 2, so indexOf finds it at 3.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's selection
                    // unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service's state lets the rows show the live play state.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Sets the mode on the local playlist, reshuffling it for SHUFFLE, then on the service's
     * playlist, then updates the indicator, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its order differs from the local one;
            // when it is the same object adopted on connect, it already has the new order and is
            // not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist == null) ? true : (!playlist.hasSameOrder(this.playlist)))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * SHUFFLE only changes the tint to primary; other modes set the plain icon with the secondary
     * tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores it
     * under "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; active modes are tinted primary, OFF and unknown modes
     * secondary.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * The stored name wins, with OFF when none is stored; Enum.valueOf throws on a stored name
     * that matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode valueOf = null;
        if (prefs != null) {
            valueOf = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode repeatMode = valueOf;
        // valueOf never yields null, so the playlist and service fallbacks are reached only when
        // getPrefs returns null.
        if (valueOf == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode valueOf = null;
        if (prefs != null) {
            valueOf = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode shuffleMode = valueOf;
        if (valueOf == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Modes live in this named private file, apart from the activity preferences that hold the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.Mivorio.suara.mobilelegend.AudioActivity", 0);
    }

    /**
     * 0 is Toast.LENGTH_SHORT; the text is replaced on the reused toast before showing it.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The gate for most player UI updates: false when the service is not bound, there is no
     * playlist, or the service holds a different one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * statusText is recorded even when the view is missing, so the text survives into the instance
     * state and later comparisons.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Stops only when the label exists, and forces it visible so blinking never leaves it hidden.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Records the pending request, then asks for confirmation; OK (-1, BUTTON_POSITIVE) opens the
     * system write-settings screen for this package with request 50, which onActivityResult
     * handles. Cancel, back and any other button drop the request.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int permissionRequestType) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionRequestType = permissionRequestType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.Mivorio.suara.mobilelegend"));
                        Audio440818.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default: {
                        Audio440818.this.permissionRequestCode = -1;
                        Audio440818.this.permissionRequestType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio440818.this.permissionRequestCode = -1;
                Audio440818.this.permissionRequestType = -1;
            }
        });
    }

    /**
     * Second gate after WRITE_SETTINGS: storage permission. Without it the request goes to the
     * system dialog, with a confirmation first when a rationale is due, using
     * permissionRequestCode as request code so onRequestPermissionsResult can pick the ringtone
     * type.
     */
    private void setRingtoneWithPermission(final int permissionRequestCode, final int permissionRequestType) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionRequestType = permissionRequestType;
        // 0 is PERMISSION_GRANTED; the pending pair stays set while the system dialog is open.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            case -1: {
                                ActivityCompat.requestPermissions(Audio440818.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio440818.this.permissionRequestCode);
                                return;
                            }
                            case -2:
                            default: {
                                Audio440818.this.permissionRequestCode = -1;
                                Audio440818.this.permissionRequestType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio440818.this.permissionRequestCode = -1;
                        Audio440818.this.permissionRequestType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
            return;
        }
        // Example: code 2 for track 5 calls setRingtoneFromItem(5, TYPE_NOTIFICATION); codes other
        // than 1 to 3 do nothing, and the pending pair is cleared in every case.
        switch (permissionRequestCode) {
            case 1:
                this.setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionRequestType = -1;
    }

    /**
     * position is a track index and ringtoneType a RingtoneManager type: ringtone, notification or
     * alarm, or getRingtoneTypeName throws. Checks run in order: storage mounted, playlist present,
     * valid item, not live, and for a ringtone a phone radio.
     */
    private void setRingtoneFromItem(final int position, final int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (this.playlist.isValidIndex(position)) {
            item = this.playlist.getItem(position);
        }
        else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // A device without a phone radio cannot use a ringtone, but notification and alarm sounds
        // are still allowed.
        if (!this.isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist folder and the ringtone type are handed to SetRingtoneService.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    /**
     * With real stream metadata, the song title is appended after a blank line and a five-line
     * block with status, listeners, peak, maximum and bitrate fills the stream section; otherwise
     * only the item title is used. Artist, album and year are always emptied.
     */
    private void setTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        String trackInfoShoutcast;
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            final String property = System.getProperty("line.separator");
            // Example: item "Radio" with song "Tune" gives "Radio", two line separators, then
            // "Tune"; an empty song title leaves just "Radio".
            this.trackInfoTitle = streamMetadata.getSongTitle().length() > 0
                    ? item.title + property + property + streamMetadata.getSongTitle() : item.title;
            // A status other than 0 counts as online.
            trackInfoShoutcast = this.getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + property + this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners)
                    + property + this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)
                    + property + this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)
                    + property + this.getString(R.string.metadata_bitrate, streamMetadata.bitrate);
        }
        else {
            this.trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        this.trackInfoShoutcast = trackInfoShoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the pending state at once, then posts the dialog swap, so it is safe to call from
     * fetch callbacks and from inside onPrepareDialog.
     */
    private void showTrackInfo(final AudioItem pendingItem, final StreamMetadata streamMetadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // The progress dialog is removed before dialog 2 is shown, with the scroll reset to
            // the top for the new content.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio440818.this.removeDialog(3);
                    Audio440818.this.setTrackInfo(pendingItem, streamMetadata);
                    Audio440818.this.trackInfoScrollY = 0;
                    Audio440818.this.showingTrackInfo = true;
                    Audio440818.this.showDialog(2);
                    Audio440818.this.hasNewHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Shows the spinner as the refresh item's action view, or remembers the request when the menu
     * does not exist yet.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressPending = false;
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(nameId);
    }

    /**
     * A missing TelephonyManager counts as available; 0 is PHONE_TYPE_NONE, meaning no phone
     * radio.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * WRITE_SETTINGS became a user-granted setting in API 23; earlier versions grant it at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Negative positions, such as a row no longer bound to an adapter position, are ignored.
     */
    @Override
    public final void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The item id of every entry is the track index and the group id selects the action, matching
     * onContextItemSelected; the header parameter is the track index.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int headerTitle) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(headerTitle)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(headerTitle);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists, since its handler needs the item.
            contextMenu.add(6, headerTitle, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio.
        if (this.canSetRingtone && this.isPhoneAvailable()) {
            contextMenu.add(1, headerTitle, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.canSetNotification) {
            contextMenu.add(2, headerTitle, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.canSetAlarm) {
            contextMenu.add(3, headerTitle, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.canShare) {
            contextMenu.add(4, headerTitle, 0, R.string.audio_context_menu_share);
        }
        // Cache entries depend on the cache state: cached tracks offer play cached and delete,
        // downloading tracks offer cancel, others offer download and download-and-play. Without a
        // bound cache service the last pair is shown.
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            if (this.audioCacheService != null && this.audioCacheService.isCached(item.uri)) {
                contextMenu.add(15, headerTitle, 0, R.string.audio_context_menu_play_cached);
                contextMenu.add(19, headerTitle, 0, R.string.audio_context_menu_delete);
            }
            else if (this.audioCacheService != null && this.audioCacheService.isDownloading(item.uri)) {
                contextMenu.add(13, headerTitle, 0, R.string.audio_context_menu_cancel_download);
            }
            else {
                contextMenu.add(12, headerTitle, 0, R.string.audio_context_menu_download);
                contextMenu.add(11, headerTitle, 0, R.string.audio_context_menu_download_and_play);
            }
        }
        // the current track of the service's playlist can be paused, stopped and started over
        if (this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(headerTitle)) {
            if (this.audioService.isPlaying()) {
                contextMenu.add(16, headerTitle, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, headerTitle, 0, R.string.audio_context_menu_stop);
            }
            contextMenu.add(18, headerTitle, 0, R.string.audio_context_menu_start_over);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument, -1 for OK
     * and -2 for cancel.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener negativeButton, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, negativeButton).setNegativeButton(android.R.string.cancel, negativeButton).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Background pass that brings each track's cache entry in line with the files on disk and with
     * the service's playback, returning whether anything changed so onPostExecute can redraw the
     * list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio440818 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean b3 = false;
            // Without a playlist or bound cache service nothing is checked and false is returned.
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean keepCached = CachePreferences.isCacheEnabled();
                final boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item stands in, so no
                    // track matches as current.
                    final AudioItem currentItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean sameTrack = item.matches(currentItem);
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            final CacheItem item2 = this.activity.audioCacheService.getItem(uri);
                            // An entry marked cached loses the mark when caching is disabled or
                            // its file is gone.
                            if (item2.cached) {
                                if (!(keepCached && this.activity.isCachedFileValid(item2.fileName))) {
                                    this.activity.audioCacheService.setCached(uri, false);
                                    b3 = true;
                                }
                            }
                            else if (item2.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download is marked cached when caching is on and the
                                // file exists; otherwise it falls back to NONE.
                                if (keepCached && this.activity.isCachedFileValid(item2.fileName)) {
                                    this.activity.audioCacheService.setCached(uri, true);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                b3 = true;
                            }
                            final CacheItem.CacheState state = item2.state;
                            // Queued downloads resume only with auto-download enabled, and never
                            // for live streams or items that are not cacheable.
                            if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.downloadAudio(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameTrack)) {
                                // A PLAYING or STREAMING status on anything but the service's
                                // current track is stale and becomes STOPPED.
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                b3 = true;
                            }
                        }
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other service state leaves it
                        // untouched. Example: service paused on track 2 of this list sets track 2
                        // to PAUSED.
                        if (sameAs && sameTrack) {
                            CacheItem.CacheState newState;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.audioCacheService.setStatus(uri, newState);
                            b3 = true;
                        }
                    }
                }
                else {
                    // Without a bound AudioService only the file checks run.
                    final int size2 = this.activity.playlist.size();
                    for (int j = 0; j < size2 && !this.isCancelled(); j++) {
                        final AudioItem item3 = this.activity.playlist.getItem(j);
                        if (item3 == null) {
                            continue;
                        }
                        final String uri = item3.uri;
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            final CacheItem item4 = this.activity.audioCacheService.getItem(uri);
                            if (item4.cached) {
                                if (keepCached && this.activity.isCachedFileValid(item4.fileName)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setCached(uri, false);
                            }
                            else {
                                if (item4.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && this.activity.isCachedFileValid(item4.fileName)) {
                                    this.activity.audioCacheService.setCached(uri, true);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            b3 = true;
                        }
                    }
                }
            }
            return new Boolean(b3);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache skips the redraw.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded list replaces the current
     * one with the stored modes and is synced to the service; a missing saved list triggers
     * expansion; errors only affect the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Mivorio.suara.mobilelegend.Audio440818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service is bound and
                // either holds no playlist or holds one equal to the old list. Example: service
                // bound with no playlist gives true, so the new list is handed over below.
                final boolean b = !(Audio440818.this.audioService == null || Audio440818.this.audioService.getPlaylist() != null && !Audio440818.this.audioService.getPlaylist().isSameAs(Audio440818.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio440818.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio440818.this.getShuffleMode();
                final Playlist currentPlaylist = Audio440818_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Stored modes are applied to the loaded list because the saved file's modes
                    // may be outdated.
                    Audio440818.this.playlist = currentPlaylist;
                    Audio440818.this.playlist.repeatMode = repeatMode;
                    Audio440818.this.playlist.shuffleMode = shuffleMode;
                    Audio440818.this.syncServicePlaylist(Audio440818.this.playlist);
                    Audio440818.this.setupRecyclerAdapter();
                    Audio440818.this.updateModeIndicators();
                    Audio440818.this.savePlaylist();
                    // syncServicePlaylist returns early for a playlist that is not the same list,
                    // so this hand-over covers the case where the service had none.
                    if (b) {
                        Audio440818.this.audioService.setPlaylist(Audio440818.this.playlist);
                        Audio440818.this.audioService.startIndex = 0;
                    }
                    Audio440818.this.updatePlayerUi();
                    if (Audio440818.this.audioService != null && Audio440818.this.isPlayingCurrentPlaylist() && Audio440818.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio440818.this.startBlinking();
                    }
                }
                return;
            }
            // No usable saved copy, so the list is rebuilt from resources.
            if ("com.Mivorio.suara.mobilelegend.Audio440818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio440818.this.expandPlaylist();
                return;
            }
            // Same replacement as a load, without the save, which SAVE_AFTER_EXPANDING already
            // requested, and then the spinner is hidden.
            if ("com.Mivorio.suara.mobilelegend.Audio440818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean b2 = !(Audio440818.this.audioService == null || Audio440818.this.audioService.getPlaylist() != null && !Audio440818.this.audioService.getPlaylist().isSameAs(Audio440818.this.playlist));
                final Playlist.RepeatMode repeatMode2 = Audio440818.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio440818.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio440818_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio440818.this.playlist = currentPlaylist2;
                    Audio440818.this.playlist.repeatMode = repeatMode2;
                    Audio440818.this.playlist.shuffleMode = shuffleMode2;
                    Audio440818.this.syncServicePlaylist(Audio440818.this.playlist);
                    Audio440818.this.setupRecyclerAdapter();
                    Audio440818.this.updateModeIndicators();
                    if (b2) {
                        Audio440818.this.audioService.setPlaylist(Audio440818.this.playlist);
                        Audio440818.this.audioService.startIndex = 0;
                    }
                }
                Audio440818.this.hideRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no reaction. For ERROR only ERROR_EXPANDING has an effect:
            // hiding the spinner. PlaylistStatus.valueOf throws on an unknown status name.
            if (!"com.Mivorio.suara.mobilelegend.Audio440818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Mivorio.suara.mobilelegend.Audio440818.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio440818.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Every cache broadcast restarts reconciliation, cancelling the previous task so only the
     * newest result can redraw.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Audio440818.this.cacheTask != null) {
                Audio440818.this.cacheTask.cancel(true);
            }
            Audio440818.this.cacheTask = new PlaylistCacheTask();
            Audio440818.this.cacheTask.activity = Audio440818.this;
            Audio440818.this.cacheTask.execute();
        }
    }

    /**
     * Mirrors service broadcasts into the controls, ignoring all of them while the service is
     * unbound or on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio440818.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.STATE");
                intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and zeroes the bar; Stopped
                // resets the bar and clears a real title; Playing runs a full refresh, restarting
                // the ticker; Paused starts the blinking label.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing:
                        if (Audio440818.this.audioService != null) {
                            Audio440818.this.setTrackTitle(Audio440818.this.audioService.getNowPlayingText());
                        }
                        Audio440818.this.updatePlayPauseButtons(true);
                        Audio440818.this.stopBlinking();
                        if (Audio440818.this.seekBar != null) {
                            Audio440818.this.seekBar.setProgress(0);
                        }
                        Audio440818.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio440818.this.resetSeekBar();
                        Audio440818.this.updatePlayPauseButtons(false);
                        Audio440818.this.stopBlinking();
                        if (Audio440818.this.statusText != null && !Audio440818.this.statusText.equals(Audio440818.this.getString(R.string.no_track))) {
                            Audio440818.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio440818.this.updatePlayerUi();
                        Audio440818.this.updatePlayPauseButtons(true);
                        Audio440818.this.stopBlinking();
                        break;
                    case Paused:
                        Audio440818.this.updatePlayPauseButtons(false);
                        Audio440818.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing markers follow.
                final RecyclerView.Adapter adapter = Audio440818.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The bar and label jump to the position from the broadcast, 0 when the extra is
            // missing.
            if ("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio440818.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.SEEK_POSITION", 0);
                    Audio440818.this.seekBar.setProgress(intExtra);
                    Audio440818.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
                return;
            }
            if ("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = Audio440818.this.getString(R.string.no_track);
                }
                else if (Audio440818.this.audioService != null && Audio440818.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio440818.this.statusText != null && !Audio440818.this.statusText.equals(Audio440818.this.getString(R.string.no_track))) {
                    // While the service is stopped, a new title replaces a real one with an empty
                    // string. Example: status "Song A", state Stopped, incoming "Song B" shows "";
                    // a null or empty incoming text shows the no_track placeholder.
                    s = "";
                }
                Audio440818.this.setTrackTitle(s);
                return;
            }
            // TRACK_CHANGED needs no handling here; ERROR shows its message as the title when one
            // is supplied.
            if (!"com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED".equals(action) && "com.Mivorio.suara.mobilelegend.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio440818.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }
}
