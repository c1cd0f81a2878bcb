/*
 * Drives a music-player screen: a RecyclerView of tracks built from resource arrays, transport
 * buttons, shuffle and repeat toggles, a seek bar, and per-row context menus for track info,
 * ringtone, notification or alarm sound, sharing, and cache download or delete. Playback goes to a
 * bound AudioService and caching to a bound AudioCacheService; both are bound in onStart and
 * unbound in onStop. Playlist loading, expanding and saving are sent by intent to the
 * Audio440805_PlaylistManager service, and the playlist object itself passes through that class's
 * static current-playlist slot. Player, playlist-manager and cache results come back as local
 * broadcasts to four receivers, registered in onStart and unregistered in onStop, which update the
 * shared playlist field, the adapter and the player controls. Shuffle and repeat choices live in a
 * named SharedPreferences file and override whatever a loaded playlist carries, while the scroll
 * position and player state go to the activity's own preferences.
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
import android.support.v4.view.MenuItemCompat;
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
 * Listens for clicks on the transport and mode buttons wired in onCreate, and for item clicks and
 * context menus on the PlaylistAdapter rows. A row's playlist index travels as the menu item id
 * and the chosen action as the group id.
 */
public class Audio440805 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Registered in onStart for the cache STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
     * broadcasts. Each of them restarts the cache reconciliation without reading the extras, so
     * the list picks up whatever changed in the cache records.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override   // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            // Cancelling the running pass makes its loop stop at the next isCancelled check and
            // makes its onPostExecute skip the list refresh, so only the newest pass repaints the
            // rows.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The activity reference must be set before execute, because doInBackground reads the
            // playlist and both services through it as soon as it starts.
            cacheTask.activity = Audio440805.this;
            cacheTask.execute();
        }
    }

    /**
     * Turns player broadcasts from AudioService into changes to the transport buttons, seek bar,
     * time labels and title, and repaints the rows after a state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override   // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service holds a playlist other than this
            // screen's, or while either side is missing. Playback started elsewhere therefore
            // never moves this seek bar or title.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED".equals(action)) {
                // the player changed state
                String stateStr = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.STATE");
                intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant. Enum.valueOf
                // throws for a null or unknown name, and the exception leaves onReceive.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button is shown, any paused blinking stops and the position resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar. Without this lookup, a stop broadcast that
                        // arrives before refreshPlayerUi runs again would leave the old progress
                        // on the bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it holds real text; when it already shows
                        // the no_track placeholder, that placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi reads the duration and position from the service.
                        // Because the player is now playing, it also restarts the one-second
                        // progress poll.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused playback makes the current-time label blink until another state
                        // change, or stopBlinking, makes it visible again.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        // nothing for other cases
                        break;
                }
                // Rows draw their playing or paused marks from the shared playlist, so every state
                // change repaints the whole list.
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    // refresh the list
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else if ("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
                // the playback position changed
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshPlayerUi takes from getDuration. A missing extra resets the bar to 0.
                    int position = intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now playing text changed
                String nowPlayingText = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.NOW_PLAYING_TEXT");
                // An empty or null text shows the no_track string. A non-empty text is still
                // blanked when the service is stopped and the title is not already the
                // placeholder, so a stale title does not reappear after stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // no text, display no title
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // the player is stopped, clear the title
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.Mivorio.suara.mobilelegend.broadcast.ERROR".equals(action)) {
                // there was an error playing the stream
                String errorMessage = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title untouched.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    /**
     * Receives the results of the load, expand and save requests sent to
     * Audio440805_PlaylistManager. The loaded or expanded playlist is read from that class's
     * static current-playlist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // a stored playlist was loaded from a saved file
                boolean restartAfterSetPlaylist = false;
                // Decided before the playlist field is replaced: the service should be given the
                // playlist again when it holds none, or holds one matching the playlist this
                // screen had until now. With no bound service the flag stays false, which also
                // keeps the later setPlaylist call from running on a null service.
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        if (audioPlaylist.isSameAs(playlist)) {
                            restartAfterSetPlaylist = true;
                        }
                    } else {
                        restartAfterSetPlaylist = true;
                    }
                }
                // The modes are read from preferences before the swap, so the user's current
                // shuffle and repeat choices override whatever was stored with the loaded
                // playlist.
                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode s = getPlaylistMode();
                // A null slot means there is nothing to apply, and the screen keeps its present
                // playlist.
                Playlist p = Audio440805_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;
                    // setPlaylistExtra carries the service's current track over to the loaded
                    // playlist before the adapter is pointed at it, so the highlighted row matches
                    // what is playing.
                    setPlaylistExtra(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back so the stored copy carries the modes
                    // just applied.
                    savePlaylist();

                    // if the current service playlist is the same as the loaded playlist
                    // we can re-set it again so that it is in the proper order
                    if (restartAfterSetPlaylist) {
                        // Handing over the same playlist again puts the service on the freshly
                        // ordered instance. As everywhere else in this class, startIndex is reset
                        // to 0 whenever a playlist is handed over.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // refreshPlayerUi does not start the blinker, so a paused player needs it
                    // restarted here.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the expandable playlist
                expandPlaylist();
            }
            else if ("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the expandable playlist was expanded
                boolean restartAfterSetPlaylist = false;
                // Handles the result of expandPlaylist the same way as a load, with two
                // differences: there is no immediate save, because the expand request asked the
                // manager to save afterwards, and the player controls are not refreshed.
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        if (audioPlaylist.isSameAs(playlist)) {
                            restartAfterSetPlaylist = true;
                        }
                    } else {
                        restartAfterSetPlaylist = true;
                    }
                }
                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode s = getPlaylistMode();
                Playlist p = Audio440805_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;
                    setPlaylistExtra(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // if the current service playlist is the same as the loaded playlist,
                    // we can re-set it again so that it is in the proper order
                    if (restartAfterSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist stops here even when the manager left no
                // playlist in its slot.
                stopRefreshAnimation();
            }
            else if ("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                // otherwise. Only an expand error changes the screen, by stopping the refresh
                // spinner; load and save errors are ignored.
                String statusValue = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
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

    /**
     * Background pass that checks the cache record of every playlist track against the files on
     * disk and against the service's playback state. It returns whether any record changed, so the
     * list is repainted only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio440805 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Nothing is checked unless the playlist exists and the cache service is bound; the
            // result then stays false.
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                // With a bound player, the pass also maintains the queued, playing, streaming and
                // paused marks, not just the file checks.
                if (activity.audioService != null) {
                    // Playback marks only count when the service plays this playlist. Otherwise
                    // curItem is the empty item, which no track is expected to match, so every
                    // playing or streaming mark is treated as stale.
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem curItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each track, so a newer pass started by a
                    // broadcast or a reconnect stops this one between tracks.
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurTrack = track.matches(curItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged as cached keeps the flag only when caching is
                                // enabled and its named file exists. With caching disabled,
                                // fileExists stays false, so every cached flag in the playlist is
                                // cleared.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    // A DOWNLOADED record without the cached flag is settled
                                    // either way: it is promoted to cached when the file exists
                                    // and reset to NONE when it does not. Both outcomes count as a
                                    // change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheEnabled) {
                                            if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                fileExists = file.exists();
                                            }
                                        }
                                        if (fileExists) {
                                            activity.cacheService.setCached(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start here only when auto-download is on and
                                // the track is cacheable and not a live stream. Starting one does
                                // not count as a modification.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadAudio(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current track of this playlist is downgraded to
                                    // STOPPED.
                                    if (!isSamePlaylist || !isCurTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING from the live service
                            // state, or PAUSED, even when it had no cache record. A stopped
                            // service leaves its mark unchanged.
                            if (isSamePlaylist && isCurTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, so playback marks are
                    // neither set nor cleared.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheEnabled) {
                                            if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                fileExists = file.exists();
                                            }
                                        }
                                        if (fileExists) {
                                            activity.cacheService.setCached(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // Boxes the flag for onPostExecute, which reads it on the main thread.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean modified) {
            // A cancelled pass, an unchanged cache or a missing list means no repaint.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*---------------------------------------- Android activity methods ----------------------------------------*/

    @Override   // MivorioActivity
    public String[] getParentClassNamesArray() {
        // Names of the activities treated as parents, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override   // MivorioActivity
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override   // MivorioActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override   // MivorioActivity
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio440805_activity_title);
    }

    @Override   // MivorioActivity
    protected String getActivityTypeForAnalytics() {
        String result = "Audio";
        return result;
    }

    @Override   // MivorioActivity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on return from the system write-settings screen. If the permission is now granted
        // and a ringtone request is still pending, the flow continues with the storage permission
        // step; a refusal drops the pending request.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override   // MivorioActivity
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override   // View.OnClickListener
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the screen's playlist to the service and starts at the playlist's
                    // current index, or at index 0 when there is no playlist. Nothing happens
                    // until the service is bound.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the playlist's cursor moves and the list is repainted so
                // the highlight follows. With no playlist, a toast is shown.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null){
                    // for offline play we will control the playlist directly
                    playlist.previous();
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        // refresh the list
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Mirrors previous: the service advances when it plays this playlist; otherwise
                // the cursor moves with a MANUAL advance reason.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null){
                    // for offline play we will control the playlist directly
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        // refresh the list
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The button toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, with a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // turn shuffling on
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    // turn shuffling off
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each press moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF. For example, a playlist on ONE_TRACK goes to ALL_TRACKS and shows the
                // repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // repeat the current song
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        // repeat all songs
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        // repeat is off
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override   // MivorioActivity
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu, and the group id picks
        // the action. An id of -1, and any unknown group, go to the base class.
        int index = item.getItemId();
        if (index != -1) {
            boolean result = true;
            switch (item.getGroupId()) {
                case MENU_CONTEXT_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.type.isLiveStream();
                            // The track is remembered and the progress dialog shown;
                            // onPrepareDialog for that dialog starts the actual lookup.
                            pendingItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case MENU_CONTEXT_GROUP_RINGTONE: {
                    // Setting a sound needs two grants: write-settings first, then storage.
                    // Without write-settings, the request code and index are stored and the flow
                    // resumes in onActivityResult.
                    if (allowRingtone) {
                        boolean canWrite = false;
                        if (canWriteSettings()) {
                            canWrite = true;
                        }
                        if (canWrite) {
                            ensureStoragePermission(REQUEST_CODE_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
                        }
                    }
                    break;
                }
                case MENU_CONTEXT_GROUP_NOTIFICATION: {
                    if (allowNotificationSound) {
                        boolean canWrite = false;
                        if (canWriteSettings()) {
                            canWrite = true;
                        }
                        if (canWrite) {
                            ensureStoragePermission(REQUEST_CODE_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case MENU_CONTEXT_GROUP_ALARM: {
                    if (allowAlarmSound) {
                        boolean canWrite = false;
                        if (canWriteSettings()) {
                            canWrite = true;
                        }
                        if (canWrite) {
                            ensureStoragePermission(REQUEST_CODE_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, index);
                        }
                    }
                    break;
                }
                // Sharing builds the same listening_to text as the options-menu share. A row whose
                // index no longer exists shows an error toast instead.
                case MENU_CONTEXT_GROUP_SHARE: {
                    if (allowShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String shareString = buildNowPlayingText(item1);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
                                }
                                String type = "text/plain";
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType(type);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Both groups start playback of the chosen row; the context menu only adds JUMP,
                // as the play-cached entry.
                case MENU_CONTEXT_GROUP_NUDGE:
                case MENU_CONTEXT_GROUP_JUMP: {
                    playTrack(index);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the service's
                // playlist. Auto-resume is switched off first so the service does not restart the
                // track on its own.
                case MENU_CONTEXT_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Replaying the current track seeks the player to 0 and clears the stored cache
                // progress. Any other row only has its cache progress cleared, and only when the
                // cache service is bound. The list is repainted only when something was reset.
                case MENU_CONTEXT_GROUP_REPLAY:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // reset and lose the cache position when replaying the current track
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // A bound cache service downloads directly. Otherwise the service is started with
                // a DOWNLOAD intent whose AUTOPLAY is false, so the download runs even before
                // binding completes.
                case MENU_CONTEXT_GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(track.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Download-and-play prepares an AudioService PLAY intent for this row and wraps it
                // in a PendingIntent, which the cache service fires when the download finishes.
                case MENU_CONTEXT_GROUP_CACHE_DOWNLOAD2:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Two different request codes are drawn, one per PendingIntent.
                            // PendingIntents that differ only in extras and share a request code
                            // are treated as the same and would overwrite each other.
                            int nextRequestCode = RequestCodes.next();
                            Playlist current = playlist;
                            String title = track.title;
                            Intent intent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", index);
                            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                            if (current != null) {
                                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_ID", current.id);
                            }
                            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_MANAGER_PREFIX", Audio440805_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that reloads this
                            // screen's saved playlist file through the playlist manager. Together
                            // with the playlist id and manager prefix, this lets the service
                            // rebuild the playlist if it has none.
                            Intent loadIntent = Audio440805_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, nextRequestCode, intent, 0);
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent autoPlayServiceIntent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    autoPlayServiceIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", track.uri);
                                    autoPlayServiceIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", true);
                                    autoPlayServiceIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(autoPlayServiceIntent);
                                }
                                String eventName = getAnalyticsEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                            } else {
                                String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_CONTEXT_GROUP_CACHE_CANCEL:
                    // Cancelling needs a bound cache service; without one the request is skipped
                    // with no message.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case MENU_CONTEXT_GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
            return result;
        }

        return super.onContextItemSelected(item);
    }

    @Override   // MivorioActivity
    public void onCreate(final Bundle savedInstanceState) {
        // The order of steps matters: the broadcast manager must exist before onStart registers
        // receivers, the music controls are inflated before their buttons are looked up, and the
        // recycler and layout manager exist before any playlist is shown.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio440805_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep its own root id instead of taking the stub's.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE); // hide the music controls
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; there is no null check here, and later code uses
        // recyclerView directly.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset theme color, which is replaced by the accent color.
        if (themeColor == -1) {
            themeColor = AppColors.getAccentColor(this);
        }

        boolean showingDialog = false;
        // Restores the keys written in onSaveInstanceState. A saved pendingItem means a track-info
        // lookup was running, so it counts as a showing dialog.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingDialog = true;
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
                // Applying the saved title again also puts it back into statusText through
                // setTrackTitle.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is only read on a fresh start, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the playlist manager is idle, the playlist is either loaded from its file
        // (expandable tracks) or built at once from the resource arrays. While the manager is
        // busy, the result arrives later through PlaylistManagerReceiver.
        if (!Audio440805_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio440805_track_types, R.array.Audio440805_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // while track info is shown or pending, any stored playlist is accepted
                long maxAge = (!showingTrackInfo && !showingDialog) ? PLAYLIST_MAX_AGE : 0L;
                // For instance, a fresh start with no dialog passes 86,400,000 ms, so the manager
                // is asked for a file at most 24 hours old.
                loadPlaylistFile(maxAge);
            } else {
                // build and show the fixed playlist
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The name and the class-name id identify this playlist; the isSameAs checks
                // elsewhere use them to decide whether the service's playlist is this screen's.
                playlistBuilder.name = "Audio440805/playlist_866189_417767_440805";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Audio440805_track_files, R.array.Audio440805_track_titles, R.array.Audio440805_track_descriptions, R.array.Audio440805_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A recreated activity keeps its restored flags; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                // until the playlist status can be confirmed it is considered expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio440805_track_types, R.array.Audio440805_track_files);
                needRefreshAction = playlistExpandable;
            }
            // the playlist is being expanded, restart the refresh animation
            if (Audio440805_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Both dialogs are managed dialogs: showDialog creates each one once here, and onPrepareDialog
     * fills it again on every show.
     */
    @Override   // Activity
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps a closed dialog from
                                // being restored after rotation.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next showDialog creates a fresh one and runs onPrepareDialog again. With
                // no task running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override   // MivorioActivity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is either forced onto the toolbar or removed entirely.
        if (showShareAction) {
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

        // The refresh item exists only for expandable playlists. It is remembered so the spinner
        // can be set on it, and a spinner requested before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override   // MivorioActivity
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    /**
     * Stops the blinker and any track-info lookup, and drops the service reference; unbinding
     * itself happens in onStop.
     */
    @Override   // MivorioActivity
    protected void onDestroy() {
        if (blinker != null) {
            blinker.stop();
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override   // MivorioActivity
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(Audio440805.this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                message = "";
                // With a prepared player, the share text is the service's now-playing text
                // (skipped when it is the no_track placeholder) followed by the URI for remote
                // items. Otherwise the playlist's current item is described. An empty result falls
                // back to a generic listening_to text.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class still sees the item and
            // its answer becomes the result.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists; without one nothing
                // changes and the base class decides.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                // nothing for other cases
                break;
        }

        // True unless the item was not handled here and the base class also declined it.
        boolean result = true;
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                result = false;
            }
        }

        return result;
    }

    @Override   // Activity
    protected void onPause() {
        super.onPause();
        // Saving in onPause stores the scroll position and player state every time the screen
        // leaves the foreground, including on rotation.
        savePlaybackState();
        configChanging = false;
    }

    @Override   // Activity
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is filled only while showingTrackInfo is set. Each optional
                // section's heading, divider and text are shown together when its value is
                // non-empty and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle;
                        // An empty title shows the track_has_no_title string instead of a blank.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }
                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out, which lets the offset saved in onSaveInstanceState take
                                // effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Preparing the progress dialog starts the lookup. Live streams query stream
                // metadata unless the URL failed last time; other tracks read their file tags from
                // the asset or the remote URI.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            MetadataTask metadataTask = new MetadataTask(new MetadataTask.ExpansionListener() {
                                @Override
                                public void onMetadata(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Only error codes -3 and -1 mark the URL as bad. After that,
                                    // isNewUrl skips the metadata request for that URL and empty
                                    // metadata is shown straight away.
                                    if (errorCode != -3 && errorCode != -1) return;
                                    lastBadUrl = url;
                                }
                            });
                            pendingTask = metadataTask;
                            // The task receives the stream URI, and onMetadata passes the result
                            // to showTrackInfo.
                            metadataTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override   // TrackInfoCallback
                            public void onTrackInfo(final TrackInfo info) {
                                // The callback clears the pending task and item, then posts the
                                // dialog swap to the handler, so the progress dialog is removed
                                // and the info dialog shown on the main thread.
                                pendingTask = null;
                                pendingItem = null;
                                // show the track info from the handler thread after this dialog closes
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // The item's own title shows; a null info means the file could not be read.
                                            trackInfoTitle = item.title;
                                            // A null info leaves artist, album and year empty,
                                            // which hides their sections in onPrepareDialog.
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are read through an AssetFileDescriptor; any other track
                        // is looked up by its URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                // make sure the folder is included
                                String uri = item.uri;
                                // For example, folder "sounds" and uri "a.mp3" open
                                // "sounds/a.mp3"; a null or empty folder opens the uri unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                // A missing asset ends the lookup: the pending state is cleared,
                                // the progress dialog removed and an error toast shown, and the
                                // method returns before the break.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                // show the toast from the handler thread after this dialog closes
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String message = getString(R.string.error_getting_track_info);
                                            Toast.makeText(Audio440805.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // show the toast from the handler thread after this dialog closes
                    if (handler != null) {
                        // With no pendingItem, only the error toast is shown.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(Audio440805.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
     }

    @Override   // Activity
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entry follows the stored modes; for example, ONE_TRACK checks
        // repeat_mode_single, while OFF and any other value check repeat_mode_off.
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu submenu = shuffleParent.getSubMenu();
            if (submenu != null) {
                // Set the checked item to match the current playlist's shuffle mode
                int itemId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu submenu = repeatParent.getSubMenu();
            if (submenu != null) {
                // Set the checked item to match the current playlist's repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        // nothing
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override   // Activity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type requested in ensureStoragePermission, and
        // pendingRingtoneType holds the playlist index. Only the first grant result is checked.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every code, granted or not, so a later result cannot act
        // on an old row.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override   // Activity
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;
        // Only expandable playlists are synced again on return. An EXPANDED status re-runs the
        // expansion and a SAVED status reloads the file within PLAYLIST_MAX_AGE; other statuses
        // leave the screen as it is.
        if (playlistExpandable) {
            AdLoader.refresh();
            status = Audio440805_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override   // Activity
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override   // Activity
    protected void onResume() {
        super.onResume();
    }

    @Override   // Activity
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override   // Activity
    public void onSaveInstanceState(Bundle bundle) {
        // The keys here match those restored in onCreate. The scroll offset is read from the
        // dialog view only while the track info is showing; otherwise the last stored offset is
        // written.
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override   // MivorioActivity
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted stops a second onStart from binding again before onServiceConnected has
        // set serviceBound; onStop resets both flags after unbinding.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // bind to the audio service
            Intent intent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with its own connection at the same time; onStop unbinds
            // both services together.
            bindService(new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop unregisters and nulls
        // it, so each start registers exactly one instance of each receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.broadcast.ERROR");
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

        // On a first start the binding is still pending, so this shows the idle controls;
        // onServiceConnected calls refreshPlayerUi again once the service is known.
        refreshPlayerUi();
    }

    @Override   // MivorioActivity
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio440805_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache pass is cancelled because the cache service is about to be unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens only after onServiceConnected has set serviceBound, and both services
        // are unbound together.
        if (serviceBound) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Dropping the cached views makes the next setTrackTitle and refreshPlayerUi look them up
        // again. A null seekBar also stops progressRunnable from rescheduling itself.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override   // MivorioActivity
    protected void onToolbarSwatchReady(int primaryColor, int domColor) {
        // -1 means the palette gave no primary color. The music-control background is tinted only
        // with a real color, and the dominant color then drives applyThemeColors.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(domColor);
    }

    @Override   // MivorioActivity
    protected void onUserLeaveHint() {
    }

    @Override   // MivorioActivity
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override   // MivorioActivity
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override   // MivorioActivity
    protected boolean isDetailActivity() {
        return false;
    }

    /*---------------------------------------- PlaylistAdapter.ItemClickListener methods ----------------------------------------*/

    @Override   // PlaylistAdapter.ItemClickListener
    public final void onItemClick(int index) {
        if (index < 0) {
            // the item is invalid and cannot be selected
            return;
        }
        // A tap plays the row through playTrack, which also hands this playlist to the service.
        playTrack(index);
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /*---------------------------------------- ContextMenuListener methods ----------------------------------------*/

    @Override   // PlaylistAdapter.ContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index, each with the index as item id so
        // onContextItemSelected can find the row again.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_CONTEXT_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio; the notification and alarm entries
                // do not.
                if (allowRingtone && hasTelephony()) {
                    menu.add(MENU_CONTEXT_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (allowNotificationSound) {
                    menu.add(MENU_CONTEXT_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarmSound) {
                    menu.add(MENU_CONTEXT_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(MENU_CONTEXT_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
                }
                // Cache entries depend on the record. Cached tracks offer play-cached and delete,
                // and downloading tracks offer cancel. Every other case, including an unbound
                // cache service, offers download and download-and-play.
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    if (cacheService != null && cacheService.isCached(item.uri)) {
                        menu.add(MENU_CONTEXT_GROUP_JUMP, index, Menu.NONE, R.string.audio_context_menu_play_cached);
                        menu.add(MENU_CONTEXT_GROUP_CACHE_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
                    } else if (cacheService != null && cacheService.isDownloading(item.uri)) {
                        menu.add(MENU_CONTEXT_GROUP_CACHE_CANCEL, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(MENU_CONTEXT_GROUP_CACHE_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
                        menu.add(MENU_CONTEXT_GROUP_CACHE_DOWNLOAD2, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    }
                }
                // the current track of the service's playlist can be paused, stopped and started over
                if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    // Pause and stop are offered only while the track is playing; start over is
                    // offered for the current track in any state.
                    if (audioService.isPlaying()) {
                        menu.add(MENU_CONTEXT_GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                        menu.add(MENU_CONTEXT_GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    menu.add(MENU_CONTEXT_GROUP_REPLAY, index, Menu.NONE, R.string.audio_context_menu_start_over);
                }
            }
        }
    }

    /*---------------------------------------- Private static data ----------------------------------------*/

    private static boolean initialized = true;

    /**
     * Context-menu group ids; each must be distinct because onContextItemSelected switches on the
     * group.
     */
    private static final int MENU_CONTEXT_GROUP_RINGTONE = 1;
    private static final int MENU_CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int MENU_CONTEXT_GROUP_ALARM = 3;
    private static final int MENU_CONTEXT_GROUP_SHARE = 4;
    private static final int MENU_CONTEXT_GROUP_TRACK_INFO = 6;

    private static final int MENU_CONTEXT_GROUP_CACHE_DOWNLOAD2 = 11;
    private static final int MENU_CONTEXT_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_CONTEXT_GROUP_NUDGE = 14;
    private static final int MENU_CONTEXT_GROUP_JUMP = 15;
    private static final int MENU_CONTEXT_GROUP_PAUSE = 16;
    private static final int MENU_CONTEXT_GROUP_STOP = 17;
    private static final int MENU_CONTEXT_GROUP_REPLAY = 18;
    private static final int MENU_CONTEXT_GROUP_CACHE_DELETE = 19;

    /**
     * Ids for the managed dialogs created in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The first three also serve as runtime-permission request codes and select the ringtone type
     * in onRequestPermissionsResult; 50 identifies the return from the write-settings screen.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Shared by every instance to answer isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * File name used for every load, save and expand request sent to the playlist manager.
     */
    private static final String PLAYLIST_FILENAME = "Audio440805_playlist.json";
    /**
     * In milliseconds: 86,400,000 ms is 24 hours. Used as the maximum file age for load requests.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /*---------------------------------------- Private data ----------------------------------------*/

    int themeColor = -1;
    /**
     * The ringtone request in progress: the request code, plus the playlist index of the row in
     * pendingRingtoneType. -1 in both means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Copy of the title text kept by setTrackTitle. It is saved across rotation and compared with
     * no_track to tell a placeholder from a real title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected; null until then and after onDestroy.
     */
    private AudioService audioService;
    /**
     * The row whose track info is being looked up; pendingTask is the lookup itself.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URL whose metadata lookup last failed with code -1 or -3. It is volatile so that a write
     * from another thread is seen by isNewUrl.
     */
    volatile String lastBadUrl;
    private View trackInfoView;
    boolean showingTrackInfo;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * True when the track list comes from the playlist manager (load or expand) rather than being
     * built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list; after binding it may be the same instance the service plays.
     */
    private Playlist playlist;
    private PlaylistLoader pendingSync;
    /**
     * Row to start once both the playlist and the service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheConnected;
    private CacheSyncTask cacheTask;
    /**
     * serviceBound becomes true once onServiceConnected has run; serviceStarted becomes true once
     * bindService has been called in this start cycle.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean configChanging;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh entry; saved across rotation.
     */
    private boolean needRefreshAction;

    private int toolbarColor;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Set when the spinner was requested before the menu item existed; onCreateOptionsMenu
     * consumes it.
     */
    private boolean startProgressWhenReady;
    private int rotation = -1;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /*---------------------------------------- Private methods ----------------------------------------*/

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Below Build.VERSION_CODES.M, writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Second step of setting a sound. It remembers the request, then either applies it at once
     * when storage access is already granted, or asks for the permission, first through a
     * rationale dialog when the system says one is due. The answer arrives in
     * onRequestPermissionsResult, which reads the remembered index.
     */
    private void ensureStoragePermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingRingtoneType = itemIndex;

        boolean granted = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }
        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The permission request uses the remembered code, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Audio440805.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // nothing
                    break;
            }
            // Once the sound has been applied, the pending pair is cleared.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
     * milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.action.LOAD", null, this, Audio440805_PlaylistManager.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager's static slot with an empty playlist carrying this screen's name, id and
     * current modes. It then sends the resource array ids so the manager can fill and save the
     * playlist; the result comes back as PLAYLIST_EXPANDED, and the refresh spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio440805_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio440805/playlist_866189_417767_440805";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio440805_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID", R.array.Audio440805_track_files);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio440805_track_titles);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio440805_track_descriptions);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio440805_track_types);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, creating the adapter the first time, scrolls to the
     * saved row and then applies any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio440805));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // scroll back to the first track that was completely visible
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // listIndex is written by savePlaybackState; a missing key scrolls to row 0.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Because && binds tighter than ||, auto-play happens when the service is stopped,
                // or when it is paused on another playlist. A paused copy of this playlist is left
                // paused.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request the method returns early and leaves pendingAutoPlay
                // as it is.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            // Both requests are consumed only when the service is bound; otherwise
            // onServiceConnected handles them.
            pendingAutoPlay = false;
        }
    }

    // hands the given playlist to the service, keeping the service's current track where possible
    private void setPlaylistExtra(Playlist playlistExtra) {
        if (audioService != null && playlistExtra != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist is identical to the screen's playlist field, no
                // index work is done. Otherwise, a service playlist that is not the same playlist
                // as the given one makes the method return without handing anything over.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(playlistExtra)) {
                        return;
                    }
                    int serviceCurrent = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // is playing. Otherwise the current item is searched for in the new playlist,
                    // first as an item and then by URI; a miss leaves -1, which isValidIndex
                    // rejects.
                    if (serviceCurrent == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceCurrent), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            serviceCurrent = playlistExtra.indexOf(track);
                            if (serviceCurrent == -1) {
                                serviceCurrent = playlistExtra.indexOfUri(track.uri);
                            }
                        } else {
                            serviceCurrent = -1;
                        }
                    }
                    if (playlistExtra.isValidIndex(serviceCurrent)) {
                        playlistExtra.setCurrentIndex(serviceCurrent);
                    }
                }
                // The new playlist takes over the service's playback state before it is handed
                // over.
                playlistExtra.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlistExtra);
            audioService.startIndex = 0;
        }
    }

    /**
     * Finishes a stream metadata lookup: it clears the pending state, then posts to the handler
     * the removal of the progress dialog and the showing of the info dialog.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        // show the metadata from the handler thread after this dialog closes
        final StreamMetadata finalMetadata = metadata;
        final AudioItem finalItem = item;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    StreamMetadata metadata = finalMetadata;
                    // No metadata shows just the item title. Otherwise a non-empty song title is
                    // added after a blank line: for example, "Radio" and "Song" give "Radio", an
                    // empty line, then "Song". The listener and bitrate figures fill the shoutcast
                    // section, and status 0 reads as offline.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }
                        trackInfoShoutcast = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + separator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(finalItem.uri);
                }
            });
        }
    }

    /**
     * A single Toast is reused, so quick successive mode changes replace the shown text instead of
     * queuing one toast each.
     */
    private void showMessage(String message) {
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

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, updates the
     * icon, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist gets the new mode even when it is not this screen's playlist.
        Playlist playlistExtra = audioService != null ? audioService.getPlaylist() : null;
        if (playlistExtra != null) {
            playlistExtra.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // only shuffle if not identical order as current playlist
                if (playlist != null ? !playlistExtra.hasSameOrder(playlist) : true) {
                    playlistExtra.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit updates the preferences before returning, so getPlaylistMode reads the
                // new value right away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL and any
     * other mode reset the drawable and tint it with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the screen's playlist, each only if present, then
     * updates the icon, the stored preference and the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
     * the primary color. OFF and any other mode show the plain drawable in the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored name wins. Enum.valueOf never returns null, so the playlist, service and
     * SEQUENTIAL fallbacks are reached only if getPrefs returns null. A stored name that matches
     * no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same scheme as getPlaylistMode, with OFF as the default when no REPEAT_MODE is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * False for null and for the URL whose lookup last failed, so that URL gets empty metadata
     * instead of a new request.
     */
    private boolean isNewUrl(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadUrl);
    }

    /**
     * Builds the listening_to text for a track: the title with album, artist and year in brackets,
     * joined by commas and leaving out empty ones, then the URI for remote items. For example,
     * title "Song", album "A" and artist "B" give "Song (A, B)". An untitled item uses its URI
     * alone, and a null item an empty name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackName = item.title + " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                } else {
                    trackName = item.title;
                }
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackName = item.uri;
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String request, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(request)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only while the caller reports playing and
     * the service is playing this screen's playlist; play shows otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * First step of setting a sound when write-settings is not yet granted. It remembers the
     * request, explains it and opens the system write-settings screen for this package;
     * onActivityResult resumes with ensureStoragePermission once the grant is given.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingRingtoneType = itemIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Mivorio.suara.mobilelegend"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Works out the primary and secondary colors, then tints the transport buttons, title and time
     * labels with the primary color and the shuffle and repeat icons with the secondary. With -1
     * and no toolbar theme attribute, the previously stored primary color is kept.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            // when no primary color is set we use the toolbar theme's color
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // The secondary color defaults to the primary and is derived from the toolbar theme when
        // one is set.
        secondaryColor = this.primaryColor;
        int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), this.primaryColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.primaryColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.primaryColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
     * own getPreferences file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Mivorio.suara.mobilelegend.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a valid track that is not
     * a live stream and, for a ringtone, a phone radio; SetRingtoneService then does the work with
     * the item, the playlist folder and the RingtoneManager type. Each refusal is reported in a
     * toast.
     */
    private void setAsRingtone(int index, int type) {
        boolean ok = true;
        if (ok) {
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                ok = false;
                // getRingtoneTypeLabel accepts only the three RingtoneManager types that the
                // callers in this class pass.
                String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
                Toast.makeText(Audio440805.this, message, Toast.LENGTH_LONG).show();
            }
        }
        if (ok) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                        Toast.makeText(Audio440805.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(Audio440805.this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent1 = new Intent(this, SetRingtoneService.class);
                            intent1.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_ITEM", item);
                            intent1.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent1.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent1);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio440805.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The label is looked up once and cached; a layout without it ignores the text.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTotalTime, for the current-time label that the blinker also toggles.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Every title change goes through here, so statusText, which is saved across rotation, matches
     * the shown text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Reports a phone radio unless the TelephonyManager says PHONE_TYPE_NONE; a missing manager
     * counts as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = true;
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * True only when the service is bound and, according to isSameAs, holds the same playlist as
     * this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * If the menu is not built yet, the request is stored in startProgressWhenReady, which
     * onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner view and drops any stored request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves the first fully visible row (or 0 when no row is fully visible), plus the playlist's
     * player state and current index, into the activity's own preferences. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // find the index of the track in the list view that is completely visible
            int firstTrackVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstTrackVisible == RecyclerView.NO_POSITION) {
                firstTrackVisible = 0;
            }

            // now save the first completely visible track so we can re-scroll to it later
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstTrackVisible);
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
     * The playlist is placed in the manager's static slot before the SAVE request is sent, because
     * the manager reads the playlist from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.Mivorio.suara.mobilelegend.Audio440805.PlaylistManager.action.SAVE", null, this, Audio440805_PlaylistManager.class);
        serviceIntent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio440805_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
     * They are live only while the service plays this playlist; otherwise everything is reset to
     * the idle no_track state and the rows are repainted.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when there is none or it is
                    // the no_track placeholder, so an error message from the ERROR broadcast stays
                    // visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from getPosition or getDuration shows as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    String durationStr = "0:00";
                    if (duration != -1) {
                        durationStr = TimeFormatter.format(duration);
                    }
                    setTotalTime(durationStr);
                    // Playing starts the one-second poll in progressRunnable, which schedules
                    // itself again each time.
                    if (audioService.isPlaying()) {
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

                    // Only drags by the user seek, and only while this playlist is playing; the
                    // time label follows the drag either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime( "0:00");
                setTotalTime( "0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    // refresh the list
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs only when both the blinker and the label exist, and forces the label visible because
     * the blinker may have stopped while it was hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays a row: moves the playlist cursor, hands the playlist to the service and sends the play
     * intent with the index. Nothing is sent when the adapter has no item at that index or the
     * service is not bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping titleView makes the next setTrackTitle look the label up again.
            titleView = null;
            // bind to the service if not bound yet, otherwise refresh the player now
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Receives the AudioService instance through ServiceBinder.serviceRef, then brings the
     * controls in line, reconciles the two playlists and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // the host activity has a playlist set, if the service's current playlist is
                // not the same then we must set it
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches this screen's replaces the screen's
                // copy, so both share one instance and its cursor. A non-empty playlist from
                // elsewhere keeps playing, and an empty or missing one is replaced by this
                // screen's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // the service already has this playlist, so use the service's instance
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

                // An explicit track from the starting intent takes precedence over a plain pending
                // auto-play of row 0; both requests are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // update the mode icons after the service is bound to match the current mode
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        // Only the flag changes; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect, the cache service is pointed at its shared data file and merged with
            // this screen's own cache file. A fresh reconciliation pass then starts, cancelling
            // any earlier one.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio440805_cache.dat");
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio440805.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnecting clears the connected flag and pendingSync; cacheService keeps its last
            // reference.
            cacheConnected = false;
            pendingSync = null;
        }
    };

    /**
     * Maps a RingtoneManager type to its label string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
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

    /**
     * Each tick of the timer flips the current-time label between visible and invisible, which
     * produces the paused blink; the tick interval is set inside BlinkTimer.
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
     * Polls the service position once a second, updating the bar and the label. It schedules
     * itself again only while the service is playing and the seek bar still exists.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

}
