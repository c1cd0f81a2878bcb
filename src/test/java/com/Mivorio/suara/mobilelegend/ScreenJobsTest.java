/*
 * Each user job runs once for every screen class that screens() lists, so every @Test here runs
 * eleven times, once per class. Before each job, setUp starts a MediaServer on a free port and
 * sends the playlists' port to it by swapping the default ProxySelector. It also mounts external
 * storage, makes every clip report 61000 ms, and starts the services through host. tearDown undoes
 * these steps in turn: it destroys the open screen, stops the services, clears both cache maps,
 * restores the ProxySelector and stops the server. Jobs reach the screen only through open(),
 * which keeps controller and activity as the single open screen. Most jobs then wait through
 * host.until with a label and a condition, because the work they check ends asynchronously.
 */
package com.Mivorio.suara.mobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.Mivorio.suara.mobilelegend.stubs.MediaServer;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The jobs of every audio screen, each done as a user does it: the screen is opened with the
 * intent the home screen sends, its views are clicked and its menus chosen, and what it starts or
 * binds runs in the real services (AudioService, AudioCacheService and the IntentServices on their
 * own threads). Remote tracks come from the stand-in MediaServer on loopback.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The screens: one line each. Each screen's track arrays hold at least one "asset", one
     * "remote" and one "stream" entry, the last two on the media server, and last a "playlist"
     * entry, a list on the media server that the screen's playlist manager expands.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is a one-element array because the runner passes a row's elements as
        // constructor arguments. The "{0}" pattern names each run after its class.
        return Arrays.asList(new Object[][] {
                {Audio440793.class},
                {Audio440801.class},
                {Audio440796.class},
                {Audio440809.class},
                {Audio440797.class},
                {Audio440818.class},
                {Audio440805.class},
                {Audio440808.class},
                {Audio440800.class},
                {Audio440820.class},
                {Audio440821.class},
        });
    }


    /**
     * This is set once per run by the constructor. Every helper reads track arrays and file names
     * for this class, so a run sees only its own screen's resources.
     */
    private final Class<? extends MivorioActivity> screen;
    private Application app;
    private MediaServer server;
    /**
     * This holds the value takePlaylistPort returns. tearDown sets it back as the default, which
     * undoes the port redirect.
     */
    private ProxySelector defaultProxySelector;
    /**
     * These are controllers for the running services, taken from host after startServices. Jobs
     * read service state such as isCached, isStreaming and isPlaying through get().
     */
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    /** The host's part: the services the screen binds and starts, and the main looper. */
    private final StartApp host = new StartApp();
    /**
     * This is null until the first open(). It then always refers to the one live screen, which
     * open() or tearDown destroys.
     */
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity activity;

    /**
     * The constructor is called once per row of screens(), with that row's class.
     */
    public ScreenJobsTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The playlists name the media server at localhost:8440; the stand-in runs on a free
        // port, and requests for the playlists' port are sent there.
        server = MediaServer.start(0);
        defaultProxySelector = server.takePlaylistPort();
        // a device with its storage in place
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // every clip plays for 61 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));

        // the services the screens bind, answering the intents they bind with
        host.startServices();
        cache = host.service(AudioCacheService.class);
        audio = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // the screen is left, so its receivers hear no later test's broadcasts
        if (controller != null) {
            // The calls run in lifecycle order, so the screen's onPause and onStop run before
            // onDestroy.
            controller.pause().stop().destroy();
        }
        // This comes after the screen is destroyed, so the services stop only once the screen that
        // binds them is gone.
        host.stopServices();
        // the cache indexes the services keep in memory, by file name
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Both the shared index and this screen's own index are cleared. For Audio440820, the
        // second name is "Audio440820_cache.dat".
        AudioCacheService.registerMap(screen.getSimpleName() + "_cache.dat", null);
        ProxySelector.setDefault(defaultProxySelector);
        // The server is stopped last, after the selector that sent traffic to it is put back.
        server.stop();
    }

    @Test
    public void listShowsItsPlaylist() {
        open();
        // host.titles gives the titles the list must show, in order. The adapter count must equal
        // their number, and row i must show titles.get(i); for example, row 0 shows titles.get(0).
        List<String> titles = host.titles(screen);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(titles.size(), list.getAdapter().getItemCount());
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(titles.get(i), text(host.row(activity, i), R.id.title));
        }
    }

    @Test
    public void tapPlaysTrackAndControlsPauseSkipAndGoBack() {
        open();
        String[] titles = host.strings(screen, "track_titles");
        host.row(activity, 0).performClick();
        // The pause button only shows while playing, so its visibility together with the title
        // bar's text confirms that track 0 started.
        host.until("playing " + titles[0], () -> visible(R.id.pause) && text(R.id.track_title).contains(titles[0]));
        // setUp gives every clip 61000 ms, which is 61 s or 1 min 1 s, shown as "1:01".
        assertEquals("1:01", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        // the row shows its play mark, then its pause mark
        host.until("row marked", () -> host.row(activity, 0).findViewById(R.id.state).getVisibility() == View.VISIBLE);

        click(R.id.pause);
        host.until("paused", () -> visible(R.id.play) && !visible(R.id.pause));
        host.until("row still marked", () -> host.row(activity, 0).findViewById(R.id.state).getVisibility() == View.VISIBLE);

        // next goes from track 0 to track 1, and prev comes back to track 0. The screen's playlist
        // must therefore hold at least two tracks.
        click(R.id.next);
        host.until("playing " + titles[1], () -> visible(R.id.pause) && text(R.id.track_title).contains(titles[1]));
        click(R.id.prev);
        host.until("playing " + titles[0], () -> visible(R.id.pause) && text(R.id.track_title).contains(titles[0]));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptAfterRestart() {
        open();
        assertFalse(option(R.id.shuffle_mode_on).isChecked());
        // Shuffle on and repeat single are picked from the menu. The repeat indicator click then
        // moves repeat one step on, from single to all, and the toast names the new mode.
        activity.onOptionsItemSelected(option(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(option(R.id.repeat_mode_single));
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // A fresh screen must read back shuffle on and repeat all, so both settings outlive the
        // destroyed screen.
        open();
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
        assertTrue(option(R.id.repeat_mode_all).isChecked());
        // Tapping the shuffle indicator turns shuffle off. Its toast says so, and the menu's off
        // item becomes checked.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertTrue(option(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsClipAndLiveStreamAndWhatIsLeftWhenTheStreamIsUnavailable() {
        String[] titles = host.strings(screen, "track_titles");
        int clip = first("asset");
        int live = first("stream");
        // For a bundled clip, the dialog shows the title and description taken from the screen's
        // string arrays at the clip's index.
        View info = trackInfo(clip);
        assertEquals(titles[clip], text(info, R.id.title_text));
        assertEquals(host.strings(screen, "track_descriptions")[clip], text(info, R.id.description_text));
        // a remote file's tags are shown
        int remote = first("remote");
        // This registers an artist tag under the remote track's URL in Robolectric's retriever
        // shadow, so reading that file's tags yields "Hero".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(host.strings(screen, "track_files")[remote]),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hero");
        assertEquals("Hero", text(trackInfo(remote), R.id.artist_text));

        // turned while the clip's info is read: the new screen shows the saved dialog 3 again
        // before its list is back, then lists its tracks
        open();
        activity.onContextItemSelected(contextItem(clip, R.string.audio_context_menu_track_info));
        // recreate keeps the controller but yields a new activity instance, which the rest of this
        // job must use.
        activity = controller.recreate().get();
        activity.showDialog(3);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter is read on each check, because the recreated list may not have one yet.
        host.until("list back", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == host.titles(screen).size());

        // With the stream live under that title, the dialog title is the track title, a blank
        // line, then "Hero - Savage".
        server.setStream(true, "Hero - Savage");
        info = trackInfo(live);
        assertEquals(titles[live] + "\n\nHero - Savage", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));

        // With the server stopped the stream can't be reached. The title stays plain and the
        // shoutcast line is set to GONE.
        server.stop();
        info = trackInfo(live);
        assertEquals(titles[live], text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToSetRingtoneService() {
        open();
        // the first request finds neither system settings nor storage writable
        writeSettings(AppOpsManager.MODE_ERRORED);
        activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_ringtone));
        host.run();
        // button1 is the dialog's positive button. Pressing it leads to the write-settings screen,
        // which is started for a result.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The grant is set before the result arrives, so the screen's check after RESULT_OK finds
        // settings writable and next asks for storage only.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        // The permission is granted in the app shadow before the callback, so a later permission
        // check agrees with the granted result array.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.until("ringtone set", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // with both granted the others are set at once
        activity.onContextItemSelected(contextItem(1, R.string.audio_context_menu_notification_sound));
        host.until("notification sound set", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        activity.onContextItemSelected(contextItem(2, R.string.audio_context_menu_alarm_sound));
        host.until("alarm sound set", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        // The latest toast comes from the alarm, the last of the three sounds set.
        assertEquals(activity.getString(R.string.sound_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrack() {
        open();
        int remote = first("remote");
        activity.onContextItemSelected(contextItem(remote, R.string.audio_context_menu_share));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A row's share text is the listening_to string filled with the title, a space, and the
        // track's file URL.
        assertEquals(activity.getString(R.string.listening_to, host.strings(screen, "track_titles")[remote] + " " + host.strings(screen, "track_files")[remote]),
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Row 1 is played so that the options-menu share has a current track.
        host.row(activity, 1).performClick();
        host.until("playing", () -> visible(R.id.pause) && text(R.id.track_title).contains(host.strings(screen, "track_titles")[1]));
        activity.onOptionsItemSelected(option(R.id.share));
        send = shadowOf(activity).getNextStartedActivity();
        // The options-menu share names only the playing track's title, without a URL.
        assertEquals(activity.getString(R.string.listening_to, host.strings(screen, "track_titles")[1]), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadThenPlayCachedThenDelete() {
        open();
        int remote = first("remote");
        String uri = host.strings(screen, "track_files")[remote];
        activity.onContextItemSelected(contextItem(remote, R.string.audio_context_menu_download));
        // isCached turns true for the track's URL once the download has finished.
        host.until("downloaded", () -> cache.get().isCached(uri));
        File file = new File(cache.get().getFilePath(uri));
        assertTrue(file.length() > 0);

        activity.onContextItemSelected(contextItem(remote, R.string.audio_context_menu_play_cached));
        host.until("playing the download", () -> visible(R.id.pause) && text(R.id.track_title).contains(host.strings(screen, "track_titles")[remote]));
        // isStreaming being false shows that playback used the downloaded file rather than the
        // URL.
        assertFalse(audio.get().isStreaming());

        activity.onContextItemSelected(contextItem(remote, R.string.audio_context_menu_delete));
        // Delete must remove both the index entry and the file on disk.
        host.until("deleted", () -> !cache.get().isCached(uri) && !file.exists());
    }

    @Test
    public void downloadAndPlay() {
        open();
        int remote = first("remote");
        String uri = host.strings(screen, "track_files")[remote];
        activity.onContextItemSelected(contextItem(remote, R.string.audio_context_menu_download_and_play));
        host.until("playing the download", () -> visible(R.id.pause) && text(R.id.track_title).contains(host.strings(screen, "track_titles")[remote]));
        // After play starts, the download must already be in the cache and be what plays.
        assertTrue(cache.get().isCached(uri));
        assertFalse(audio.get().isStreaming());
    }

    @Test
    public void cancelDownloadFromTheRowMenuLeavesNothingCached() {
        open();
        int remote = first("remote");
        // 600 s of audio: about 6 s at the media server's pace
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(remote);
        // The query is added to the adapter's own item, so the download, the cache entry and the
        // file path below all use the longer URI. At 600 s the download is still in the
        // DOWNLOADING state when cancel is chosen.
        item.uri += "?seconds=600";
        activity.onContextItemSelected(contextItem(remote, R.string.audio_context_menu_download));
        host.until("downloading", () -> cache.get().getItem(item.uri).state == CacheItem.CacheState.DOWNLOADING);
        // The path is taken before cancelling so the job can check afterwards that the partial
        // file is gone.
        File file = new File(cache.get().getFilePath(item.uri));

        activity.onContextItemSelected(contextItem(remote, R.string.audio_context_menu_cancel_download));
        host.until("cancelled", () -> cache.get().getItem(item.uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.get().isCached(item.uri));
        assertFalse(file.exists());
    }

    @Test
    public void pauseAndStopFromThePlayingRowsMenu() {
        open();
        host.row(activity, 0).performClick();
        // The method reference re-reads isPlaying on each check.
        host.until("playing", audio.get()::isPlaying);
        activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_pause));
        host.until("paused", () -> audio.get().isPaused() && visible(R.id.play));

        // Play resumes the paused track, so stop is then tried on a playing track.
        click(R.id.play);
        host.until("playing again", audio.get()::isPlaying);
        activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_stop));
        host.until("stopped", audio.get()::isStopped);
    }

    @Test
    public void startOverFromThePlayingRowsMenu() {
        open();
        host.row(activity, 0).performClick();
        host.until("playing", audio.get()::isPlaying);
        // This seeks on the service to 30000 ms (0:30), so the shown time leaves "0:00".
        audio.get().seekTo(30000);
        host.until("past 0:00", () -> !text(R.id.time_current).equals("0:00"));
        activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_start_over));
        // A position under 1000 ms counts as back at the start, and it is shown as "0:00".
        host.until("back at 0:00", () -> audio.get().getPosition() < 1000 && text(R.id.time_current).equals("0:00"));
    }

    @Test
    public void refreshRebuildsTheListThroughItsPlaylistManager() {
        open();
        PlaylistAdapter list = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // This keeps the row-0 item object. The reference compare below tells a rebuilt list from
        // the old one.
        AudioItem before = list.getItem(0);
        // For Audio440820, this is "Audio440820_playlist.json" in the app's files directory.
        File saved = new File(app.getFilesDir(), screen.getSimpleName() + "_playlist.json");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(option(R.id.refresh).isVisible());
        // The action goes through the toolbar menu as a tap would; true means some handler took
        // the item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        host.until("list rebuilt and saved", () -> list.getItem(0) != before && saved.exists());
        List<String> titles = host.titles(screen);
        assertEquals(titles.size(), list.getItemCount());
        // The last row must show the last title, so the expanded playlist reached its end.
        assertEquals(titles.get(titles.size() - 1), text(host.row(activity, titles.size() - 1), R.id.title));
    }

    @Test
    public void goToCurrentTrackWithoutOneSaysSo() {
        open();
        // On a freshly opened screen nothing has played, so there is no current track to go to.
        activity.onOptionsItemSelected(option(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesToTheHomeScreen() {
        open();
        // A RoboMenuItem with android.R.id.home acts as the toolbar's up arrow, and true means the
        // screen handled it.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        // Going up starts Activity000 and also finishes this screen.
        assertTrue(activity.isFinishing());
    }

    // ---- helpers shared by the jobs ----

    /** Opens the screen from the home screen's list, as a tap on its title does; one open is closed first. */
    private void open() {
        // The previous screen is destroyed first, so only one screen's receivers and bindings are
        // live at a time.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = host.open(screen);
        activity = controller.get();
    }

    /** The position of the screen's first track of this type ("asset", "remote", "stream"). */
    private int first(String type) {
        // indexOf returns -1 when the screen has no track of that type. screens() requires each
        // type, so -1 would mean a bad track array.
        return Arrays.asList(host.strings(screen, "track_types")).indexOf(type);
    }

    private void click(int id) {
        // performClick returns false when no click listener ran, which fails the job. host.run
        // then carries out the work the click posted.
        assertTrue(activity.findViewById(id).performClick());
        host.run();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        // This searches the whole window's decor view for the id.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        // String.valueOf turns the CharSequence into a String, giving "null" when there is no
        // text.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    /** An item of the options menu, as it stands when the menu opens. */
    private MenuItem option(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // onPrepareOptionsMenu runs first, so checked and visible states match the screen's
        // current modes.
        activity.onPrepareOptionsMenu(toolbar.getMenu());
        return toolbar.getMenu().findItem(id);
    }

    /** The item titled title of the context menu a long press on row position opens. */
    private MenuItem contextItem(int position, int title) {
        // The menu is built from the row as a long press would build it. Items are then matched by
        // their shown title, not by an id.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        host.row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        // The job fails with the missing title and row named.
        throw new AssertionError("no " + activity.getString(title) + " in the menu of row " + position);
    }

    /**
     * Opens the screen and the track info of the row at position, and returns the dialog's view.
     * Robolectric fills a dialog only when it first makes it, so each look takes a fresh screen.
     */
    private View trackInfo(int position) {
        open();
        // reset drops earlier dialogs, so getLatestDialog can only return this request's dialog.
        ShadowDialog.reset();
        activity.onContextItemSelected(contextItem(position, R.string.audio_context_menu_track_info));
        // This waits until the dialog is showing and its layout holds title_text.
        host.until("track info shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The scroll view is returned so callers can look up the dialog's text views inside it.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** Lets this app write system settings, or not. */
    private void writeSettings(int mode) {
        // This sets the write-settings app op for this app's uid and package. MODE_ERRORED refuses
        // it and MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }
}
