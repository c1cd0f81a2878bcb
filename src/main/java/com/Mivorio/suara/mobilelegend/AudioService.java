/*
 * Drives one MediaPlayer at a time through a Playlist. onStartCommand maps each action to
 * playTrack, resume, pause, stop or a playlist step. playTrack always releases the old player and
 * builds a new one that prepares asynchronously. onPrepared, onCompletion and onError ignore
 * callbacks from a player that has already been replaced. setState is the one place that keeps the
 * state, the playlist's playerState, the STATE_CHANGED broadcast and the foreground notification
 * in step. Static callbacks from playlist managers find the running instance and post their work
 * to the main-looper handler.
 */
package com.Mivorio.suara.mobilelegend;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current Playlist with a MediaPlayer on STREAM_MUSIC. Screens bind it (action START)
 * and hand it their playlist with setPlaylist, then start it with the play, pause, stop, previous
 * and next actions, so it keeps playing after the screen unbinds; STOP stops it. Every change is
 * told through local broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED, ERROR) with CATEGORY_DEFAULT, which the screens' AudioServiceReceiver reads.
 *
 * <p>A track plays from its asset (playlist.folder + "/" + uri), from the file AudioCacheService
 * holds for its uri once downloaded, or else streamed from its uri. The getters are read by the
 * screens' background tasks, so the state they read is volatile and the player is reached under
 * this object's lock.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state, copied into Playlist.playerState and stored by name. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * These actions are sent as start intents; screens read them through the get...Action getters.
     */
    private static final String ACTION_PLAY = "com.Mivorio.suara.mobilelegend.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.Mivorio.suara.mobilelegend.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.Mivorio.suara.mobilelegend.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.Mivorio.suara.mobilelegend.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.Mivorio.suara.mobilelegend.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.Mivorio.suara.mobilelegend.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.Mivorio.suara.mobilelegend.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.Mivorio.suara.mobilelegend.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.Mivorio.suara.mobilelegend.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.Mivorio.suara.mobilelegend.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.Mivorio.suara.mobilelegend.extra.ERROR_MESSAGE";

    /**
     * These are sent only through the local broadcast manager, with CATEGORY_DEFAULT added by
     * broadcast().
     */
    private static final String BROADCAST_STATE_CHANGED = "com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.Mivorio.suara.mobilelegend.broadcast.ERROR";

    /**
     * The channel is created in onCreate on API 26 and later.
     */
    private static final String NOTIFICATION_CHANNEL = "playback";

    /** The running service, for the playlist managers' static callbacks. */
    private static volatile AudioService instance;

    /**
     * Tracks that failed to play since the playlist was handed over; an error moves on to the next
     * track until every track of the list has failed. The screens reset it on every hand-over.
     */
    public int startIndex;

    /**
     * The static playlist callbacks run their work here rather than on the loader's worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * It is guarded by this object's lock and replaced, never reused, for every track.
     */
    private MediaPlayer player;
    /**
     * setPlaylist and onPlaylistExpanded replace it while other threads read it, so methods copy
     * it into a local first, and one call then works on one list.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * This is true only between onPrepared and the next releasePlayer; until then duration and
     * position give -1.
     */
    private volatile boolean prepared;
    private volatile boolean streaming;
    /** A play request waiting for its playlist to be loaded (autoplay after a download). */
    private volatile boolean autoResume;
    /**
     * These are written and read only from onStartCommand and the handler runnable.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /**
     * This is null until the binding connects or after a disconnect; playTrack then streams remote
     * tracks from their uri.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder type is ignored; the cast assumes the wrapped service is an
            // AudioCacheService.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // It is set before any static callback can find it, and onDestroy clears it last.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Bound for the files it has downloaded.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player is released before unbinding, and instance is cleared only after both.
        releasePlayer();
        unbindService(cacheConnection);
        instance = null;
        super.onDestroy();
    }

    /** Screens bind with action START. */
    @Override
    public IBinder onBind(Intent intent) {
        // A new wrapper is made on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The index defaults to 0 when the extra is absent.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loading is deferred only when the request carries a load intent and names a list
            // other than the current one; a matching id falls through to the resume or play
            // branches.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The autoplay of a download made on another screen's list: that list is loaded
                // first, and onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                autoResume = true;
                try {
                    // This asks the list's owner to load it; onPlaylistLoaded then compares the
                    // loaded id with pendingPlaylistId.
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent drops the autoplay; pendingPlaylistId stays set
                    // but is ignored while autoResume is false.
                    autoResume = false;
                }
            }
            else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
                    && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                resume();
            }
            else {
                playTrack(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if ((ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) && playlist != null) {
            // The index is saved before stepping so that a step that moved nothing can be
            // detected.
            int before = playlist.getCurrentIndex();
            if (ACTION_NEXT.equals(action)) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            else {
                playlist.previous();
            }
            // At either end of the list without ALL_TRACKS nothing moves and the track plays on.
            if (playlist.getCurrentIndex() != before) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // Not sticky: after the process is killed, the system does not restart the service to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    /** Starts track index of the playlist from its beginning. */
    private void playTrack(int index) {
        Playlist p = playlist;
        // With no list or an invalid index nothing changes and nothing is broadcast.
        if (p == null || !p.isValidIndex(index)) {
            return;
        }
        // The index is set before the broadcasts, so screens reading the playlist on TRACK_CHANGED
        // see the new track.
        p.setCurrentIndex(index);
        AudioItem item = p.getItem(index);
        releasePlayer();
        synchronized (this) {
            currentItem = item;
            // A new player every time; the callbacks use its identity to tell it from replaced
            // ones.
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        // Preparing goes through setState, which also puts the service in the foreground.
        setState(PlaybackState.Preparing);
        try {
            // The cache lookup calls into another service, so it is done outside this object's
            // lock.
            String cachedPath = cacheService != null && cacheService.isCached(item.uri) ? cacheService.getFilePath(item.uri) : null;
            synchronized (this) {
                if (item.isAsset()) {
                    // A null or empty folder opens the uri as a top-level asset; folder "sfx" and
                    // uri "a.mp3" open "sfx/a.mp3".
                    String path = p.folder != null && !"".equals(p.folder) ? p.folder + "/" + item.uri : item.uri;
                    AssetFileDescriptor afd = getAssets().openFd(path);
                    try {
                        // setDataSource keeps its own hold on the descriptor, so closing afd in
                        // finally straight after is allowed.
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                    finally {
                        afd.close();
                    }
                    streaming = false;
                }
                else if (cachedPath != null && new File(cachedPath).isFile()) {
                    player.setDataSource(cachedPath);
                    streaming = false;
                }
                else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
                // prepareAsync returns at once, and onPrepared starts playback later.
                player.prepareAsync();
            }
        }
        catch (IOException | RuntimeException e) {
            // RuntimeException also covers the state and argument errors setDataSource can throw;
            // a null message falls back to toString.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        synchronized (this) {
            // This ignores a callback from a player that was already released and replaced.
            if (mp != player) {
                return;
            }
            prepared = true;
            mp.start();
        }
        setState(PlaybackState.Playing);
        // The position is read after start, so screens align their seek bar with where playback
        // really began.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
    }

    /** At the end of a track the playlist moves on by its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        if (mp != player || p == null) {
            return;
        }
        int before = p.getCurrentIndex();
        p.next(Playlist.AdvanceReason.TRACK_ENDED);
        // Without repeat the list ends where next() no longer moves.
        if (p.getCurrentIndex() != before || p.repeatMode == Playlist.RepeatMode.ONE_TRACK
                || p.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            playTrack(p.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors from a stale player are swallowed. Returning true marks the error as handled, so
        // MediaPlayer does not call onCompletion for it.
        if (mp == player) {
            fail("MediaPlayer error " + what + " (" + extra + ")");
        }
        return true;
    }

    /** Reports the error, then tries the next track until each track of the list has failed once. */
    private void fail(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        Playlist p = playlist;
        // This counts failures: with 3 tracks, failures 1 and 2 move on, and the third (startIndex
        // 3, not below 3) stops.
        startIndex++;
        if (p != null && startIndex < p.size()) {
            int before = p.getCurrentIndex();
            p.next(Playlist.AdvanceReason.MANUAL);
            int index = p.getCurrentIndex();
            // At the end of a list without repeat next() does not move; the list's start is tried.
            playTrack(index != before ? index : (before + 1) % p.size());
        }
        else {
            stop();
        }
    }

    private void pause() {
        synchronized (this) {
            // Pausing while preparing or stopped is ignored.
            if (state != PlaybackState.Playing || player == null) {
                return;
            }
            player.pause();
        }
        setState(PlaybackState.Paused);
    }

    private void resume() {
        synchronized (this) {
            // This is reached only from the Paused branch, and Paused is set only while a player
            // exists.
            player.start();
        }
        setState(PlaybackState.Playing);
    }

    /** Stops playback and the service itself; a screen still bound keeps it until it unbinds. */
    private void stop() {
        releasePlayer();
        // With currentItem cleared, getNowPlayingText and the notification show no track.
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; it keeps running while a screen is still bound.
        stopSelf();
    }

    private synchronized void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // The flags are reset even without a player, so the getters give -1 and isStreaming gives
        // false.
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            p.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
        if (newState == PlaybackState.Stopped) {
            // Stopped removes the notification; Paused keeps it but leaves the foreground, so the
            // notification can be swiped away.
            stopForeground(true);
        }
        else {
            // startForeground runs on every change that is not Stopped, which refreshes the
            // notification's text and icon.
            startForeground(R.id.playback_notification, buildNotification());
            if (newState == PlaybackState.Paused) {
                stopForeground(false);
            }
        }
    }

    /** Shows the track; a tap reopens the screen that owns the playlist, its id being that class. */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(state != PlaybackState.Paused);
        Playlist p = playlist;
        if (p != null && p.id != null) {
            // SINGLE_TOP reuses the screen when it is already on top, and the extra tells it that
            // it was opened from here.
            Intent intent = new Intent().setClassName(this, p.id).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and FLAG_UPDATE_CURRENT there is one PendingIntent whose extras
            // are replaced each time; FLAG_IMMUTABLE is added only from API 23.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Called by a playlist manager's worker thread after a fresh load. */
    public static void onPlaylistLoaded(final Playlist p) {
        // instance is read once; if it is null, no service is running and the load is ignored.
        final AudioService service = instance;
        if (service != null && p != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The list a waiting autoplay asked for: it is handed over and its track played.
                    if (service.autoResume && p.id != null && p.id.equals(service.pendingPlaylistId)) {
                        service.autoResume = false;
                        service.setPlaylist(p);
                        service.startIndex = 0;
                        service.playTrack(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager's worker thread with the playlist as it was before it was
     * expanded. A stopped service lets go of that list, so the screen hands it the expanded one.
     */
    public static void onPlaylistExpanded(final Playlist old) {
        final AudioService service = instance;
        if (service != null && old != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Compared by identity: only that exact old object is dropped, and only while
                    // nothing plays from it.
                    if (service.playlist == old && service.state == PlaybackState.Stopped) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands over the list to play; the PLAY action that follows names the track. */
    public void setPlaylist(Playlist p) {
        // This is a plain assignment that changes no playback until the next PLAY.
        playlist = p;
    }

    /** True turns a waiting autoplay on; the screens turn it off on every hand-over. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True once the track is prepared, so its duration and position can be read. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True while the current track plays from a remote uri rather than an asset or cached file. */
    public boolean isStreaming() {
        // Stopped overrides the flag.
        return streaming && state != PlaybackState.Stopped;
    }

    /** The track playing or paused, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, its uri when it has none, or "" when there is no track. */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        // An empty title falls back to the uri as well.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /** In ms, or -1 when no track is prepared. */
    public synchronized int getDuration() {
        // Under the lock, so the player cannot be released in the middle of the call.
        return prepared && player != null ? player.getDuration() : -1;
    }

    /** In ms, or -1 when no track is prepared. */
    public synchronized int getPosition() {
        return prepared && player != null ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        synchronized (this) {
            if (!prepared || player == null) {
                return;
            }
            player.seekTo(ms);
        }
        // This broadcasts the requested ms, not the position the player actually reached.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        // Without a list the defaults are SEQUENTIAL and, below, OFF.
        return p != null && p.shuffleMode != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        return p != null && p.repeatMode != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist p = playlist;
        if (p != null) {
            // Without a list the new mode is dropped.
            p.repeatMode = repeatMode;
        }
    }

    /**
     * Lets screens build start intents without holding the action strings themselves.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
