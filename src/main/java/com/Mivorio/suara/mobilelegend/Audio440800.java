/*
 * Runs a playlist screen for one bundled audio collection. It shows the tracks in a RecyclerView,
 * sends play, pause, stop, next and previous commands to a bound AudioService, and keeps a control
 * bar (title, seek bar, times, shuffle and repeat indicators) in step with the service's
 * broadcasts. The playlist is either built directly from resource arrays or obtained from
 * Audio40800-style manager intents: Audio440800_PlaylistManager is started with LOAD, EXPAND and
 * SAVE actions, its outcome arrives as broadcasts handled in PlaylistManagerReceiver, and the list
 * itself passes through the manager's static setLastPlaylist/getLastPlaylist slot. A bound
 * AudioCacheService tracks downloads, and PlaylistCacheTask reconciles its records with the files
 * on disk whenever the cache connects or broadcasts. Bindings and receivers are mostly set up in
 * onStart and dropped in onStop, and most control updates first check isPlayingPlaylist so they
 * only react when the service is playing this screen's list.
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
 * Implements the control-button click listener and the PlaylistAdapter row-click and context-menu
 * callbacks; refreshList passes this activity to the adapter for all of these roles.
 */
public class Audio440800 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * The value -1 means no color has been chosen yet. onCreate fills it with the app's accent
     * color, and the share code passes it to AppColors.getLabel for the fallback text when no
     * track title is available.
     */
    int defaultColor = -1;

    private static boolean enabled = true;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The ringtone kind (1 ringtone, 2 notification, 3 alarm) and the track index that are waiting
     * for a permission answer; -1 in both means nothing is pending. They outlive the system
     * dialogs, so onRequestPermissionsResult and onActivityResult can finish the job later.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionSound = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. Whichever
     * of refreshList and onServiceConnected first has both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The list shown in the RecyclerView. After onServiceConnected adopts the service's instance
     * it can be the very object the service plays, so changes made to it here also reach playback.
     */
    private Playlist playlist;
    /**
     * colorNormal comes from the toolbar swatch or the theme, and colorTint is the secondary color
     * derived from it. applyToolbarColor recomputes both, and the indicators use the tint for
     * their off state.
     */
    private int colorNormal = -536870913;
    private int colorTint = -536870913;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * The last text put in the track title view. It is kept apart from the view so it survives
     * onStop dropping the view reference and can be saved in the instance state. It is compared
     * with the no_track string to tell an idle title from a real one.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * serviceBound is set by onServiceConnected and cleared on disconnect or unbind. bindRequested
     * blocks a second bindService call while a bind is still in progress. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Each flag gates both the context menu entry and the handler for the matching action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share item is forced into the toolbar as an action; otherwise
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareMenuShown = true;
    private int toolbarColor;
    /**
     * The visibility the blink runnable will apply next to the current-time view; it flips on
     * every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Content view of the track info dialog. It is inflated once in onCreateDialog, filled by
     * onPrepareDialog, and read by onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it touch dialogs and views safely from any caller.
     */
    private final Handler handler = new Handler();
    /**
     * True only for an expandable playlist; it decides whether onCreateOptionsMenu keeps the
     * refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that a refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can start it then. It is saved across recreation.
     */
    private boolean progressActive;
    private boolean autoPlayPending;
    private boolean activityPaused;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the track arrays describe a list that the manager must expand. It chooses between
     * loading through the manager and building the list directly, and it gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private int rotation = -1;
    /**
     * The refresh menu entry whose action view is swapped for a progress layout during expansion.
     * It is null when the menu has not been built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * These views are looked up lazily and cached; onStop and playTrack null some of them so the
     * next access looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The service instance taken from the binder in onServiceConnected. It is null until then, and
     * most uses check for that first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * LocalBroadcastManager that all four receivers register with in onStart, so only in-process
     * broadcasts reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    /**
     * Background task fetching info for the track dialog. It is kept so that cancelling the
     * progress dialog, or onDestroy, can cancel it, and showTrackInfo clears it once a result is
     * shown.
     */
    TrackInfoTask infoTask;
    /**
     * A track URI saved to and restored from the instance state. Live-stream info is fetched only
     * for URIs that differ from it; a matching URI gets empty metadata instead. Marked volatile,
     * so a write from any thread is visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should show its content. It is saved across recreation, and
     * while it or a pending request is set, onCreate asks for a playlist load with max age 0
     * instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) so onPrepareDialog knows which task to start, and it
     * is parcelled into the saved state. It is cleared once the result is shown or the request is
     * cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The single current PlaylistCacheTask run; every new run cancels the previous one first.
     */
    private Audio440800.PlaylistCacheTask metadataTask;

    private PlaylistLoader metadataCallback;

    private static MivorioActivity.ParentChecker parentChecker
            = new MivorioActivity.ParentChecker();

    /**
     * Builds the share sentence for one item: the title, then a parenthesized list of the
     * non-empty album, artist and year joined by ", ", then the URI for remote items. For title
     * "Song", album "Hits", no artist and year "2001" the inner text is "Song (Hits, 2001)"; with
     * none of the three it is just "Song". Without a title, the URI alone is used. The result is
     * always formatted through listening_to, even when the inner text is empty.
     */
    private String buildShareText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null
                && audioItem.title != null
                && audioItem.title.length() > 0)
        {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean havAlbum = album != null && album.length() > 0;
            boolean havArtist = artist != null && artist.length() > 0;
            boolean havYear = year != null && year.length() > 0;
            text = audioItem.title;
            // Only fields that are present are written, and each one after the first is preceded
            // by a comma, so the parentheses never start or end with a separator.
            if (havAlbum || havArtist || havYear)
            {
                String details = " (";
                if (havAlbum)
                {
                    details += album;
                    if (havArtist)
                    {
                        details += ", " + artist;
                        if (havYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (havYear)
                    {
                        details += ", " + year;
                    }
                }
                else if (havArtist)
                {
                    details += artist;
                    if (havYear)
                    {
                        details += ", " + year;
                    }
                }
                else if (havYear)
                {
                    details += year;
                }
                details += ")";
                text += details;
            }
            // For a remote item, the URI follows the title text after one space. The branch below,
            // used when there is no title, gives the URI alone without repeating it.
            if (audioItem.isRemote())
            {
                if (text.length() > 0)
                {
                    text += " ";
                }
                text += audioItem.uri;
            }
        }
        else if (audioItem != null
                && audioItem.uri != null
                && audioItem.uri.length() > 0)
        {
            text = audioItem.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Last step of the ringtone chain before the actual work. With external storage write access
     * it starts setting the sound at once; without it, it asks the system, first through a
     * confirmation dialog when Android says a rationale should be shown. The kind doubles as the
     * permission request code, so onRequestPermissionsResult can map 1, 2 and 3 back to ringtone,
     * notification and alarm. The pending fields are set first because the answer arrives in later
     * callbacks.
     */
    private void ensureStoragePermission(int type, int soundIndex)
    {
        pendingPermissionRequest = type;
        pendingPermissionSound = soundIndex;
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale)
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // showConfirmDialog wires both buttons to this listener, so the default
                        // branch is the negative button, and it abandons the request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored kind is read at click time and used as the request
                                // code that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio440800.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionSound = -1;
                                break;

                        }
                    }
                };
                // A back press or a touch outside the dialog also abandons the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionSound = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // Permission is already held, so the work starts directly. Kinds other than 1 to 3
            // fall through and only clear the pending state.
            switch (type)
            {
                case 1:
                    startSetRingtone(soundIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(soundIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(soundIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionSound = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds; onCreate passes 86400000 (24 hours) or 0, and onRestart 24 hours. The outcome
     * comes back through PlaylistManagerReceiver: LOADED installs the list and NOT_LOADED falls
     * back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.action.LOAD", null, this, Audio440800_PlaylistManager.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440800_playlist.json");
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * An empty metadata object is matched by reference to StreamMetadata.empty() and treated like
     * null. Artist, album and year are always cleared, so those rows stay hidden. A song title is
     * added to the item title after two line separators.
     */
    private void applyTrackMetadata(AudioItem item, StreamMetadata metadata)
    {
        // The platform line separator is used twice, so the song title sits two lines under the
        // station title: item "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
        String newLine = System.getProperty("line.separator");
        if (metadata != null
                && metadata != StreamMetadata.empty())
        {
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each from a format string in the resources.
            trackInfoShoutcast
                    = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a track info request. It clears the task and the pending track at once, so a later
     * save no longer parcels the track and the progress dialog's cancel finds nothing to cancel.
     * It then posts the dialog swap to the handler, so that work runs on the main thread whichever
     * thread called this.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            final Runnable updateRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Order matters: the progress dialog goes first, then the fields are filled,
                    // and only then is DIALOG_TRACK_INFO shown, because its onPrepareDialog reads
                    // these fields and fills the rows only while showingTrackInfo is true.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackMetadata(item, metadata);
                    // Every new result starts scrolled to the top; only a restored instance state
                    // brings back a non-zero offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    String source = item.uri;
                    isDifferentFromLastBad(source);
                }
            };
            handler.post(updateRunnable);
        }
    }

    /**
     * Redraws the shuffle button by mode. Sequential mode sets the shuffle icon with the tint
     * color, and shuffle mode keeps the current drawable but uses the normal color. It returns
     * silently when the layout has no such button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button;
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null)
        {
            return;
        }
        switch (mode)
        {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to both the local list and the service's list, which may be separate
     * objects, then refreshes the indicator. It stores the mode name under PLAYLIST_MODE in the
     * preferences that getShuffleMode reads, and shows the message if one is given. Menu items
     * pass null to stay silent; the toolbar button passes a text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        Playlist servicePlaylist;
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when there is no local list or its order
                // differs from the local one, so a list already shuffled just above is not
                // shuffled a second time.
                boolean newShuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (newShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null
                && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. OFF gets the
     * tint color, and both active modes get the normal color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null)
        {
            return;
        }
        switch (mode)
        {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Same pattern as setShuffleMode. The service gets the mode through setRepeatMode and the
     * local list through its field, and the choice is kept under REPEAT_MODE so it survives
     * restarts and reaches playlists built later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null
                && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel both report to the same click listener, which tells them apart by its which
     * argument. The cancel listener covers dismissal without pressing either button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder cb = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener);
        cb.setOnCancelListener(cancelListener);
        Dialog dialog = cb.create();
        dialog.show();
    }

    /**
     * Shows pause and hides play only when the caller says playback is running and the service is
     * playing this screen's list; in every other case it shows play and hides pause. So playback
     * of another list leaves the play button visible here.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean showingPlay;

        showingPlay = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showingPlay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showingPlay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A cache record counts only if the file the cache service maps the name to really exists on
     * disk. Without a cache service, or with a null or empty name, the result is false. The
     * background cache task calls it.
     */
    private boolean isCachedFile(String filename)
    {
        if (audioCacheService != null
                && filename != null
                && filename.length() > 0)
        {
            boolean ret;
            String path = audioCacheService.getFilePath(filename);
            File file = new File(path);
            ret = file.exists();
            return ret;
        }
        else
        {
            return false;
        }
    }

    /**
     * True for any non-null URI that does not equal lastBadHtml. When lastBadHtml is null, every
     * non-null URI passes.
     */
    private boolean isDifferentFromLastBad(String from)
    {
        return from != null
                && !from.equals(lastBadHtml);
    }

    /**
     * Used when the app cannot yet modify system settings. After the user confirms, it opens the
     * system screen for this package with request code 50, and onActivityResult then resumes the
     * chain with the stored kind and index. The negative button or dismissing the dialog clears
     * the pending request.
     */
    private void requestWriteSettings(int type, int soundIndex)
    {
        pendingPermissionRequest = type;
        pendingPermissionSound = soundIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Mivorio.suara.mobilelegend"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionSound = -1;
                        break;

                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionSound = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    // Hands the reloaded playlist to the service, keeping the track the service is on.
    private void mergePlaylist(Playlist earlierPlaylist)
    {
        Playlist latestPlaylist;

        if (audioService == null || earlierPlaylist == null)
        {
            return;
        }

        latestPlaylist = audioService.getPlaylist();
        if (latestPlaylist != null)
        {
            Playlist.checkState();
            // Nothing needs reconciling when the service already holds this very list; below, it
            // only gets the service's player state.
            if (!latestPlaylist.isIdentical((Object) playlist))
            {
                // A service list that is not the same playlist belongs to something else, so the
                // method returns without handing anything to the service.
                if (!latestPlaylist.isSameAs(earlierPlaylist))
                {
                    return;
                }
                else
                {
                    int currentIndex;
                    boolean playing;

                    // First choice is the service list's own current index, kept only while it
                    // still points at the item the service reports as current.
                    currentIndex = latestPlaylist.getCurrentIndex();
                    playing = false;
                    if (currentIndex != -1)
                    {
                        AudioItem item = latestPlaylist.getItem(currentIndex);
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (AudioItem.areSame(item, currentServiceItem))
                        {
                            playing = true;
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // Otherwise the service's current item is searched for in the new list, first
                    // by item and then by URI. For example, an item at index 3 in the old list
                    // that now sits at index 5 gives 5, and an item missing from the new list
                    // gives -1.
                    if (!playing)
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem == null)
                        {
                            currentIndex = -1;
                        }
                        else
                        {
                            currentIndex = earlierPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1)
                            {
                                String filename = serviceItem.uri;
                                currentIndex = earlierPlaylist.indexOfUri(filename);
                            }
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's own current index
                    // unchanged.
                    if (earlierPlaylist.isValidIndex(currentIndex))
                    {
                        earlierPlaylist.setCurrentIndex(currentIndex);
                    }
                }
            }

            // Copies the service's playback state so that the new list reports the state the
            // service is actually in.
            earlierPlaylist.playerState = audioService.getState();
        }

        // Reached when the service had no list, holds this one, or holds the same playlist.
        // startIndex is reset to 0, as in every other handover in this class.
        audioService.setPlaylist(earlierPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Reuses one Toast and changes only its text, so repeated calls update the same message. Null
     * or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message == null
                || message.length() == 0)
        {
            return;
        }
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A value of -1 means no swatch: the toolbar theme's primary color is used if the theme
     * attribute resolves, and otherwise colorNormal keeps its value. colorTint is the theme's
     * secondary color derived from colorNormal, or colorNormal itself without a toolbar theme. The
     * play controls, title and times take the normal color and the two mode indicators take the
     * tint; the indicator methods recolor those by mode the next time they run.
     */
    private void applyToolbarColor(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                colorNormal = swatchColor;
            }
        }
        else
        {
            colorNormal = swatchColor;
        }

        colorTint = colorNormal;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            colorTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), colorNormal);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(colorNormal);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(colorNormal);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(colorNormal);
        }
    }

    /**
     * Runs its checks in order: external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream, and, for ringtones only, the device has a phone. The
     * first failed check shows a long Toast. If all pass, SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item;
            Intent intent;

            item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // isCellular is false only on devices reporting PHONE_TYPE_NONE, so on
                        // those devices notification and alarm sounds can still be set but
                        // ringtones cannot.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeTotal(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    private void setTimeCurrent(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display word for error messages. Any other value throws
     * IllegalArgumentException; the callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeLabel(int type)
    {
        int labelResId;
        switch (type)
        {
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
     * Records the text in statusText even when the view is missing, so the value is still saved
     * with the instance state and restored in onCreate.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the list from the track resource arrays through the manager's EXPAND action. A
     * playlist built with only the name, source, current modes and class name is first placed in
     * the manager's static slot. The intent then names the four arrays and the JSON file, and asks
     * for a save after expanding. beginRefresh shows the spinner, which a PLAYLIST_EXPANDED
     * broadcast or an ERROR_EXPANDING status ends.
     */
    private void expandPlaylist()
    {
        Intent intent;
        Playlist.PlaylistBuilder expander;

        intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio440800_PlaylistManager.class);
        expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Audio440800/playlist_866189_417767_440800";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio440800_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILES_RES_ID", R.array.Audio440800_track_files);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio440800_track_titles);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio440800_track_descriptions);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio440800_track_types);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440800_playlist.json");
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefresh();
    }

    /**
     * Binds the playlist to the RecyclerView, creating the adapter on the first call and only
     * swapping its list afterwards. It then scrolls to the row that savePosition stored. The
     * listIndex key lives in this activity's own preferences from getPreferences, not in the named
     * file that getPrefs opens.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter
                    = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio440800);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex;

            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a list and a service, and whichever of this method and
        // onServiceConnected sees both first consumes the request. Here playback starts only when
        // the service is stopped, or paused on another playlist, so a paused session of this same
        // list is not restarted. Either way the request is cleared.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist;

                servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist;

                servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity file used for the scroll position and current track.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.Mivorio.suara.mobilelegend.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode comes first, with OFF as the default when nothing is stored. valueOf never
     * returns null and throws on an unknown name, so the fallbacks to the list, the service and
     * finally OFF run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs;
        Playlist.RepeatMode mode;

        prefs = getPrefs();
        mode = null;
        if (prefs != null)
        {
            String stringValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(stringValue);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default
     * and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs;
        Playlist.ShuffleMode mode;

        prefs = getPrefs();
        mode = null;
        if (prefs != null)
        {
            String stringValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(stringValue);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex for refreshList to scroll back to.
     * NO_POSITION, for example when no row fits completely, becomes 0. With a playlist it also
     * stores the player state name and the current track index. It does nothing before the layout
     * manager exists.
     */
    private void savePosition()
    {
        int listIndex;

        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list is the same playlist as this screen's by isSameAs; false while
     * unbound or without a local list. Most UI reactions to service events are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        boolean ret;
        ret = false;
        if (audioService != null
                && playlist != null)
        {
            Playlist servicePlaylist;
            servicePlaylist = audioService.getPlaylist();
            ret = playlist.isSameAs(servicePlaylist);
        }
        return ret;
    }

    /**
     * From Android 6.0 (API 23), writing system settings needs a separate per-app grant, checked
     * through Settings.System.canWrite. Older versions need no such grant, so they report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean isCellular()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for the refresh_progress layout when the menu already exists.
     * Otherwise it sets progressActive, so onCreateOptionsMenu calls back here once the item is
     * available.
     */
    private void beginRefresh()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        }
        else
        {
            progressActive = true;
        }
    }

    /**
     * Zeroes the seek bar and the current time, looking the seek bar up first if onStop dropped
     * it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Starts the BlinkTimer built around the runnable below, which flips the current-time view
     * each time it runs; the Paused state uses it.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking and forces the time view visible, so stopping during the hidden phase does
     * not leave it blank. It only acts once the time view has been looked up.
     */
    private void resetBlink()
    {
        if (blinkTimer != null
                && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reacts to playback broadcasts from the service. Every broadcast is ignored unless
     * isPlayingPlaylist holds, so playback of another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString;
                AudioService.PlaybackState playbackState;

                stateString = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.STATE");
                intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum constant's name and is turned back into the
                // constant with valueOf.
                playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState)
                {
                    // Stopped clears progress, shows play and stops blinking. The title is blanked
                    // unless it already shows no_track, which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        resetBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows pause and the new title, with the position held at
                    // zero until Playing arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Playing pulls position, duration and title through refreshPlayback, which
                    // also starts the once-a-second progress loop.
                    case Playing:
                        refreshPlayback();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();

                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, whatever the new state is.
                RecyclerView.Adapter recyclerViewAdapter;
                recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null)
                {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED".equals(action))
            {
                // Moves the seek bar and the current time to the position the service reports;
                // without a seek bar the broadcast changes nothing.
                int position;

                if (seekBar != null)
                {
                    position
                            = intent.getIntExtra("com.Mivorio.suara.mobilelegend.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if ("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track. A real text is blanked while the service is
                // stopped, unless no_track is already showing, which matches the Stopped branch
                // above.
                String text = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.NOW_PLAYING_TEXT");
                if (text == null
                        || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.Mivorio.suara.mobilelegend.broadcast.ERROR".equals(action))
            {
                // A service error replaces the track title with its message; a broadcast without a
                // message changes nothing.
                String message;

                message = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's outcomes: a loaded or expanded list replaces the local one, a
     * missing saved list triggers expansion from resources, and an expansion error ends the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();
            if ("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist latestPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean serviceIsUsingMergedList;

                // Computed before the field is replaced, so it compares the service's list with
                // the old local list. It is true when the service has no list or plays this one,
                // and only then does the service get the new list below.
                serviceIsUsingMergedList
                        = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read from preferences and written over whatever the loaded list
                // carries, so the stored choice wins.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                latestPlaylist = Audio440800_PlaylistManager.getLastPlaylist();
                if (latestPlaylist != null)
                {
                    playlist = latestPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList, so the rows are drawn with the current index
                    // already reconciled against the service.
                    mergePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    persistPlaylist();
                    if (serviceIsUsingMergedList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls are refreshed, and blinking restarts for a paused session,
                    // because the list object under them has changed.
                    refreshPlayback();
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There is no saved list to load, so the list is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as LOADED but without the save, because the expand request
                // already asked for a save after expanding, and without the playback refresh. The
                // spinner ends in every case.
                boolean serviceIsUsingMergedList;
                Playlist latestPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                serviceIsUsingMergedList
                        = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                latestPlaylist = Audio440800_PlaylistManager.getLastPlaylist();
                if (latestPlaylist != null)
                {
                    playlist = latestPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (serviceIsUsingMergedList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                endRefresh();
            }
            else if ("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String state;

                // The status arrives as a PlaylistStatus name. Only ERROR_EXPANDING needs
                // handling, to stop the spinner that expandPlaylist started.
                state = intent.getStringExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.STATUS");
                if (state != null)
                {
                    PlaylistStatus status;
                    status = PlaylistStatus.valueOf(state);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast (status change, download, delete or load) restarts the reconciliation
     * task. A running one is cancelled first, so only the newest run updates the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (metadataTask != null)
            {
                metadataTask.cancel(true);
            }
            metadataTask = new PlaylistCacheTask();
            metadataTask.activity = Audio440800.this;
            metadataTask.execute();
        }

    }

    /**
     * Pulls the whole control state from the service. Without a service, or while it plays another
     * list, the bar resets to a disabled seek bar, zero times and the no_track title. Otherwise
     * the seek bar is enabled and, once the service is prepared, its maximum, position and both
     * times follow the service, with -1 from getPosition or getDuration shown as 0:00.
     */
    private void refreshPlayback()
    {
        // Looked up again on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }
        if (audioService == null
                || !isPlayingPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter recyclerViewAdapter;
            recyclerViewAdapter = recyclerView.getAdapter();
            if (recyclerViewAdapter != null)
            {
                recyclerViewAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            int duration;

            seekBar.setEnabled(true);
            if (!audioService.isPrepared())
            {
                seekBar.setProgress(0);
            }
            else
            {
                seekBar.setMax(audioService.getDuration());
                // The service's title is taken only when no title is showing yet, so an error
                // message or other text already in the view is not overwritten.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position;
                position = audioService.getPosition();
                String time;
                if (position == -1)
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                else
                {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                }
                setTimeCurrent(time);
                duration = audioService.getDuration();
                if (duration == -1)
                {
                    time = "0:00";
                }
                else
                {
                    time = TimeFormatter.format(duration);
                }
                setTimeTotal(time);
                if (audioService.isPlaying())
                {
                    // While playing, progressRunnable takes over and re-posts itself every 1000 ms
                    // until playback stops.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            // The listener reacts only to the user's own drags. It seeks the service only while
            // the service plays this list, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            if (audioService != null)
            {
                boolean isPlaying;

                isPlaying = audioService.isPlaying();
                updatePlayButtons(isPlaying);
            }
        }
    }

    /**
     * Saves the current list: the list goes into the manager's static slot and the SAVE action
     * names the JSON file. It is called after a load and from onStop.
     */
    private void persistPlaylist()
    {
        Intent intent;

        intent = new Intent("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.action.SAVE", null, this, Audio440800_PlaylistManager.class);
        intent.putExtra("com.Mivorio.suara.mobilelegend.PlaylistManager.extra.FILENAME", "Audio440800_playlist.json");
        Audio440800_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass over the playlist that brings the cache service's per-track records in line
     * with the files on disk and with what the service is playing. The activity is set through a
     * field before execute, and its fields are read from the worker thread. The result is a
     * Boolean telling onPostExecute whether any record changed and the rows need redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio440800 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean itemUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // With caching disabled, every cached record counts as gone, because stillCached
                // needs keepCached as well as the file.
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean autoCache = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playlistActive;
                    AudioItem serviceItem;
                    int size;
                    int index;

                    itemUpdated = false;
                    // When this list is not the one playing, AudioItem.empty() is compared against
                    // each item instead of the service's current item.
                    playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    serviceItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    size = activity.playlist.size();
                    // The loop stops early once the task is cancelled, for example by a newer run
                    // started from a cache broadcast.
                    for (index = 0; index < size && !isCancelled(); ++index)
                    {
                        AudioItem audioItem;

                        audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            boolean serviceIsCurrentItem;
                            String from;

                            from = audioItem.uri;
                            serviceIsCurrentItem = audioItem.matches(serviceItem);
                            if (activity.audioCacheService.hasItem(from))
                            {
                                CacheItem cacheItem;

                                cacheItem = activity.audioCacheService.getItem(from);

                                // A record marked cached whose file is missing, or with caching
                                // disabled, is unmarked.
                                if (cacheItem.cached)
                                {
                                    boolean stillCached;

                                    stillCached = keepCached
                                            && activity.isCachedFile(cacheItem.fileName);
                                    if (!stillCached)
                                    {
                                        activity.audioCacheService.setCached(from, false);
                                        itemUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes cached if its file is there and
                                    // falls back to NONE otherwise; in both cases the row has
                                    // changed.
                                    boolean stillCached;

                                    stillCached = keepCached
                                            && activity.isCachedFile(cacheItem.fileName);
                                    if (stillCached)
                                    {
                                        activity.audioCacheService.setCached(from, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    }
                                    itemUpdated = true;
                                }

                                CacheItem.CacheState cachedState;
                                cachedState = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is cacheable and not a live stream.
                                if (autoCache
                                        && cachedState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable())
                                    {
                                        if (!audioItem.type.isLiveStream())
                                        {
                                            activity.audioCacheService.downloadAudio(audioItem.uri);
                                        }
                                    }
                                }
                                else
                                {
                                    // A PLAYING or STREAMING mark on any item other than the one
                                    // the service currently plays for this list becomes STOPPED.
                                    if (cachedState == CacheItem.CacheState.PLAYING
                                            || cachedState == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!playlistActive
                                                || !serviceIsCurrentItem)
                                        {
                                            activity.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                            itemUpdated = true;
                                        }
                                    }
                                }
                            }
                            // The service's current item then gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the record unchanged.
                            if (playlistActive
                                    && serviceIsCurrentItem)
                            {
                                boolean playing;
                                playing = activity.audioService.isPlaying();
                                if (playing)
                                {
                                    CacheItem.CacheState cacheState;
                                    boolean streaming;

                                    streaming = activity.audioService.isStreaming();
                                    if (streaming)
                                    {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setStatus(from, cacheState);
                                    itemUpdated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    CacheItem.CacheState cacheState;

                                    cacheState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setStatus(from, cacheState);
                                    itemUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run. The continue statements skip
                    // items whose record needs no change, so itemUpdated is set only after an
                    // actual update.
                    int size;
                    int index;

                    itemUpdated = false;
                    size = activity.playlist.size();
                    for (index = 0; index < size && !isCancelled(); ++index)
                    {
                        AudioItem audioItem;

                        audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String from;

                            from = audioItem.uri;
                            if (activity.audioCacheService.hasItem(from))
                            {
                                CacheItem cacheItem;

                                cacheItem = activity.audioCacheService.getItem(from);
                                if (cacheItem.cached)
                                {
                                    boolean stillCached;

                                    stillCached = keepCached
                                            && activity.isCachedFile(cacheItem.fileName);
                                    if (stillCached)
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(from, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean stillCached;

                                    stillCached = keepCached
                                            && activity.isCachedFile(cacheItem.fileName);
                                    if (stillCached)
                                    {
                                        activity.audioCacheService.setCached(from, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                itemUpdated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(itemUpdated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. A cancelled run, or one without changes, leaves the rows alone.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean itemUpdated = (Boolean) result;
            if (!isCancelled() && itemUpdated)
            {
                RecyclerView.Adapter recyclerViewAdapter;

                if (activity.recyclerView != null) {
                    recyclerViewAdapter = activity.recyclerView.getAdapter();
                    if (recyclerViewAdapter != null)
                    {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current time. It
     * stops re-posting as soon as isPlaying is false, and refreshPlayback starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            int position;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    if (position == -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };



    /**
     * Redraws both mode indicators from the stored preferences rather than from either playlist.
     */
    private void updateIndicators()
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);
        repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);

    }

    /**
     * The service binder hands over the service through serviceRef. Everything that needs
     * audioService waits for this callback.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Refreshes first, so the controls reflect the service before the list handover below.
            refreshPlayback();
            Playlist latestPlaylist;
            if (audioService != null && isPlayingPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    startBlink();
                }
            }

            if (playlist != null
                    && audioService != null)
            {
                latestPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list with
                // auto-resume off.
                if (latestPlaylist == null
                        || latestPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(latestPlaylist))
                {
                    // For the same playlist the activity adopts the service's instance, so both
                    // share one current index and state, and the adapter is pointed at that
                    // instance.
                    playlist = latestPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        PlaylistAdapter audioListAdapter;
                        audioListAdapter = (PlaylistAdapter) adapter;
                        audioListAdapter.setPlaylist(latestPlaylist);
                    }
                }
                // A pending auto-play runs here without the stopped or paused checks that
                // refreshList applies.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds, it is pointed at audio_cache.dat and loadAndMerge is called
     * with this screen's Audio440800_cache.dat. A fresh PlaylistCacheTask then reconciles the
     * records with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio440800_cache.dat");
            if (metadataTask != null)
            {
                metadataTask.cancel(true);
            }
            metadataTask = new PlaylistCacheTask();
            metadataTask.activity = Audio440800.this;
            metadataTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            metadataCallback = null;
        }
    };

    /**
     * Starts one track of this screen's list. The local index is set, the row's item is fetched
     * through the adapter, the list is handed to the service with auto-resume off, and the
     * service's play action is sent with the index. If the service is not yet bound, the same
     * intent is used to bind; otherwise the controls refresh at once. Nothing happens when the
     * adapter has no item at that index or no service is known.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropped so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayback();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by requestWriteSettings. Once
     * the grant is there, the chain continues with the storage permission check; otherwise the
     * pending request is dropped. All codes still reach the superclass.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1
                        && pendingPermissionSound != -1)
                {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionSound);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionSound = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control bar. Play hands this list to the service and plays its current index, or
     * 0 without a list; pause and stop send the service's own actions. Previous and next go
     * through the service when it plays this list; otherwise they only move the local selection
     * and redraw.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index;
                    index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", index);
                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent;

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent;
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter recyclerViewAdapter;
                    recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null)
                    {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent;
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter;
                    recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null)
                    {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }

                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two modes and announces the new one with
                // a Toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For
                // example, a tap in ONE_TRACK selects ALL_TRACKS and shows repeating_all_songs.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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



    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem
                = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeMenu
                    = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                Playlist.ShuffleMode shuffleMode;
                MenuItem item;
                shuffleMode = getShuffleMode();
                item = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? shuffleModeMenu.findItem(R.id.shuffle_mode_off)
                        : shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem
                = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();
                int menuItemId;
                menuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId
                                = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId
                                = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item;

                item = repeatModeMenu.findItem(menuItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from ensureStoragePermission and select ringtone, notification
     * or alarm for the stored track; a denial simply drops the request. The pending fields are
     * cleared afterwards for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPermissionSound, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPermissionSound, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPermissionSound, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionSound = -1;
    }

    /**
     * Sets up the screen in order: control bar inflation and click listeners, the RecyclerView,
     * the saved dialog and title state, the auto-play request, and then the playlist itself,
     * either requested from the manager or built from resources. Theme colors come last, once the
     * views they tint exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio440800_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout's root already has.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needRefreshInfo = false;
        if (defaultColor == -1) {
            defaultColor = AppColors.getAccentColor(this);
        }

        // Restores what onSaveInstanceState wrote under the same keys; a saved pending track marks
        // an info request that was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needRefreshInfo = pendingTrack != null;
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity, for
        // example after a rotation, does not replay the track.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not already loading, an expandable list is requested from it, and a
        // fixed list is built directly from the four resource arrays. If a load is already
        // running, its broadcast will deliver the list, so only the expandable flag and the
        // spinner are restored here.
        if (!Audio440800_PlaylistManager.isLoading(this)) {
            playlistExpandable
                    = Playlist.isExpandable(this, R.array.Audio440800_track_types, R.array.Audio440800_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age in milliseconds: 86400000 is 24 hours. It drops to 0 when the info
                // dialog was showing or was still fetching.
                long maxAge = 86400000;
                if (showingTrackInfo || needRefreshInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
                playlistExpander.name = "Audio440800/playlist_866189_417767_440800";
                playlistExpander = playlistExpander.addTracks(this, R.array.Audio440800_track_files, R.array.Audio440800_track_titles, R.array.Audio440800_track_descriptions, R.array.Audio440800_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable
                        = Playlist.isExpandable(this, R.array.Audio440800_track_types, R.array.Audio440800_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio440800_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio440800_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio and cache services once per start, registers the four local receivers, and
     * refreshes the controls. The bindRequested check stops a second onStart, or a bind already
     * made by playTrack, from binding again before the connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;
                // The START action carries player type 0; the bound instance arrives through
                // audioConnection.
                Intent intent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        IntentFilter IntentFilter;
        if (audioServiceReceiver == null)
        {
            IntentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.broadcast.STATE_CHANGED");
            IntentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
            IntentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.POSITION_CHANGED");
            IntentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.TRACK_CHANGED");
            IntentFilter.addAction("com.Mivorio.suara.mobilelegend.broadcast.ERROR");
            IntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, IntentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET");
            IntentFilter.addAction("com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR");
            IntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, IntentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.broadcast.PLAYLIST_LOADED");
            IntentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            IntentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            IntentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            IntentFilter.addAction("com.Mivorio.suara.mobilelegend.Audio440800.PlaylistManager.broadcast.ERROR");
            IntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, IntentFilter);
            }
        }
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter = new IntentFilter("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.STATUS_CHANGE");
            IntentFilter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DOWNLOADED");
            IntentFilter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.DELETED");
            IntentFilter.addAction("com.Mivorio.suara.mobilelegend.AudioCache.broadcast.LOADED");
            IntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, IntentFilter);
        }

        refreshPlayback();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * On return from the stopped state, an expandable list whose manager status is EXPANDED is
     * expanded again, and one whose status is SAVED is reloaded with a 24-hour max age. Fixed
     * lists need nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio440800_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Saves the scroll row and the playback index each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();
        activityPaused = false;
    }


    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Counterpart of onStart. It saves an expandable list unless a save is already running,
     * cancels the cache task, unbinds both services and unregisters all receivers. Cached view
     * references are dropped so they are looked up afresh, and the refresh spinner stops.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio440800_PlaylistManager.isSaving(this))
        {
            persistPlaylist();
        }
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        endRefresh();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from its live
     * ScrollView, and written, only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restores the normal refresh icon by removing the action view, and clears the pending-spinner
     * flag so a later menu build does not start the spinner again.
     */
    private void endRefresh()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink timer and any info task, and drops the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Managed-dialog factory: it runs once per id until removeDialog, so DIALOG_TRACK_INFO
     * inflates its view only once and onPrepareDialog fills it before each show. Closing the info
     * dialog by OK or cancel clears showingTrackInfo; cancelling the progress dialog cancels the
     * running info task.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder cb = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                cb.setView(trackInfoView);
                cb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                cb.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = cb.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each show. For DIALOG_TRACK_INFO it copies the trackInfo fields into the view
     * and hides the heading, divider and text of every section whose value is empty. For
     * DIALOG_GETTING_TRACK_INFO it starts the task that matches the pending track.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView textView;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            String title;

                            // A missing or empty title shows the track_has_no_title text instead.
                            title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle : getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null
                                && trackInfoArtist.length() > 0)
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null
                                && trackInfoAlbum.length() > 0)
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null
                                && trackInfoYear.length() > 0)
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0)
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null
                                && trackInfoDescription.length() > 0)
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scroll;
                                scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null)
                                {
                                    // Posted so the saved offset is applied after the dialog has
                                    // laid out the new text.
                                    final Runnable update = new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    };
                                    scroll.post(update);
                                }
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A live stream gets stream metadata unless its URI equals lastBadHtml, in which
                // case empty metadata is shown at once. Other tracks use AssetInfoTask for assets
                // and RemoteInfoTask otherwise, each with a callback bound to this activity and
                // the track.
                if (pendingTrack != null) {
                    final AudioItem track = pendingTrack;
                    if (track.type.isLiveStream()) {
                        if (isDifferentFromLastBad(track.uri)) {
                            pendingTrack = track;
                            MetadataTask.ExpansionListener callback = new Audio440800MetadataListener(this, track);
                            MetadataTask streamTask = new MetadataTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        } else {
                            StreamMetadata metadata = StreamMetadata.empty();
                            showTrackInfo(track, metadata);
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoCallback callback = new Audio440800TrackInfoCallback(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask local = new AssetInfoTask(callback);
                            infoTask = local;
                            try {
                                String filename = track.uri;
                                // Assets are opened under the playlist folder when one is set:
                                // folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                String file;
                                if (folder != null
                                        && !"".equals(folder)) {
                                    file = folder + "/" + filename;
                                } else {
                                    file = filename;
                                }
                                AssetManager manager = getAssets();
                                AssetFileDescriptor afd = manager.openFd(file);
                                local.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    Runnable display = new Audio440800ShowTrackInfoTask(this, track);
                                    handler.post(display);
                                }
                            }
                        } else {
                            RemoteInfoTask remote = new RemoteInfoTask(callback);
                            infoTask = remote;
                            remote.execute(new String[]{track.uri});
                        }
                    }
                }
                else
                {
                    // Without a pending track, Audio440800TrackInfoErrorTask is posted instead of
                    // starting a fetch.
                    if (handler != null)
                    {
                        Runnable dismiss;

                        dismiss = new Audio440800TrackInfoErrorTask(this);
                        handler.post(dismiss);
                    }
                }
                break;
        }
    }

    /**
     * The refresh item exists only for expandable lists. When a spinner was requested before the
     * menu existed, progressActive lets beginRefresh apply it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem menuItemShare = menu.findItem(R.id.share);
            if (menuItemShare != null) {
                menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItemShare != null) {
                    menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                beginRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * A parsedColor of -1 means no color, so the music_controls bar keeps its background.
     * swatchColor goes to applyToolbarColor, where -1 selects the theme colors.
     */
    @Override protected void onToolbarSwatchReady(int parsedColor, int swatchColor)
    {
        if(parsedColor != -1)
        {
            toolbarColor = parsedColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchColor);
    }

    /**
     * Handled items return true and the rest reach the superclass. Refresh stores the scroll row
     * before expanding the list again, and the repeat items need a playlist.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                retVal = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retVal = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                String message = null;
                setShuffleMode(mode, message);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = null;
                setShuffleMode(mode, message);
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = null;
                    setRepeatMode(mode, message);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    String message = null;
                    setRepeatMode(mode, message);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    String message = null;
                    setRepeatMode(mode, message);
                    retVal = true;
                }
                break;
            // Share prefers the service's now-playing text while the service is prepared, adding
            // the URI of a remote item. Otherwise it uses the local current item through
            // buildShareText, and as a last resort a sentence with the label AppColors gives for
            // defaultColor.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getLabel(this, defaultColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                retVal = true;
                break;
            }
            default:
                break;
        }
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * The group id picks the action and the item id carries the track index. Groups 1 to 4 and 6
     * are the ones onCreateItemContextMenu adds. An item id of -1 goes to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            // Track info remembers the track and opens the progress dialog, whose onPrepareDialog
            // starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Ringtone, notification and alarm take the same route: with the settings grant they
            // go straight to the storage permission check, and without it they first open the
            // write-settings screen. The kind 1, 2 or 3 and the track index travel along in the
            // pending fields.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, i);
                    } else {
                        requestWriteSettings(1, i);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, i);
                    } else {
                        requestWriteSettings(2, i);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, i);
                    } else {
                        requestWriteSettings(3, i);
                    }
                }
                break;
            // Shares one track using buildShareText, with the defaultColor label as fallback, the
            // same rules the share menu item uses for a local item.
            case 4:
                if (shareAllowed) {
                    String text = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            text = buildShareText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppColors.getLabel(this, defaultColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                break;
            // Download and play. The cache service gets a PendingIntent that plays this index of
            // this playlist through AudioService, and that intent carries a second PendingIntent
            // which reloads the saved playlist JSON.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // PendingIntents with equal intents and the same request code replace
                            // each other, so each one gets its own id from RequestCodes.
                            int requestCode = RequestCodes.next();
                            Playlist audioPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.Mivorio.suara.mobilelegend.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TRACK_INDEX", i);
                            playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYER_TYPE", 0);
                            if (audioPlaylist != null) {
                                playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_ID", audioPlaylist.id);
                            }
                            playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_MANAGER_PREFIX", Audio440800_PlaylistManager.getPrefix());
                            if (title != null
                                    && !title.isEmpty()) {
                                playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio440800_PlaylistManager.createLoadIntent(this, "Audio440800_playlist.json");
                            PendingIntent pendingLoad
                                    = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.Mivorio.suara.mobilelegend.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
                            PendingIntent cacheIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (cacheIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, cacheIntent);
                            } else {
                                intent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                String filename = audioItem.uri;
                                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", filename);
                                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", true);
                                intent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY_INTENT", cacheIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            // Download only, with the same direct-or-intent choice and autoplay off.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    String filename = audioItem.uri;
                                    audioCacheService.downloadAudio(filename);
                                } else {
                                    intent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    String filename = audioItem.uri;
                                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", filename);
                                    intent.putExtra("com.Mivorio.suara.mobilelegend.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it the tap does
            // nothing.
            case 13: {
                if (playlist != null
                        && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Deletes the cached file, either directly or through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            String filename = audioItem.uri;
                            audioCacheService.deleteCached(filename);
                        } else {
                            intent = new Intent("com.Mivorio.suara.mobilelegend.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Both groups play the track the same way a row tap does.
            case 14:
            case 15: {
                playTrack(i);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the service's current track of this list.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Start over: the current track seeks to 0 and its stored progress is reset. For other
            // rows only the stored progress is reset, and only with a bound cache service. The
            // rows redraw when anything changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean touched = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(i), 0);
                        }
                        touched = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(i), 0);
                            touched = true;
                        }
                    }
                    if (touched) {
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Builds the per-row menu. Every entry uses the row index as its item id and an action number
     * as its group id, and onContextItemSelected switches on that group. Ringtone needs a phone,
     * matching the check in startSetRingtone. Cacheable non-live items offer play cached and
     * delete when cached, cancel while downloading, and otherwise download and download-and-play.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int i)
    {
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioItem;
            audioItem = playlist.getItem(i);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isCellular())
            {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed)
            {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
            {
                if (audioCacheService != null && audioCacheService.isCached(audioItem.uri))
                {
                    menu.add(15, i, 0, R.string.audio_context_menu_play_cached);
                    menu.add(19, i, 0, R.string.audio_context_menu_delete);
                }
                else if (audioCacheService != null && audioCacheService.isDownloading(audioItem.uri))
                {
                    menu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                }
                else
                {
                    menu.add(12, i, 0, R.string.audio_context_menu_download);
                    menu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                }
            }
            // the current track of the service's playlist can be paused, stopped and started over
            if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                if (audioService.isPlaying())
                {
                    menu.add(16, i, 0, R.string.audio_context_menu_pause);
                    menu.add(17, i, 0, R.string.audio_context_menu_stop);
                }
                menu.add(18, i, 0, R.string.audio_context_menu_start_over);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
     * playing.
     */
    @Override
    public void onItemClick(int pos)
    {
        if(pos < 0)
            return;
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;
}
