/*
 * Drives AudioService with start intents built from the ACTION and EXTRA prefixes, then checks its
 * state and the local broadcasts it sends. setUp records every broadcast into events, gives each
 * media source a fixed length, and creates the service without starting it. Each test sets a
 * playlist and sends commands through send, which also runs the main looper. A track's end is
 * reached by advancing the looper clock past that length with idle. The last test starts playback
 * for a playlist the service does not hold yet, and checks that the service asks the playlist
 * manager to load it first.
 */
package com.Mivorio.suara.mobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService driven by the intents the screens send, playing the 793 screen's asset clips. The
 * shadow player gives every data source (the assets are opened for real) a length of one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Command actions are this prefix plus a name such as PLAY, PAUSE, NEXT or PREVIOUS.
     */
    private static final String ACTION = "com.Mivorio.suara.mobilelegend.audio.action.";
    private static final String EXTRA = "com.Mivorio.suara.mobilelegend.extra.";
    /**
     * The receiver strips this prefix, so events holds only the short names.
     */
    private static final String BROADCAST = "com.Mivorio.suara.mobilelegend.broadcast.";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Broadcasts in the order they arrived; a STATE_CHANGED broadcast is stored as its STATE
     * extra, so the list reads, for example, "TRACK_CHANGED", "Preparing", "Playing".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Raised before each startCommand, so every command gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so playback starts
        // at once and a track completes after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent matches a filter only if the filter holds every one of the intent's
        // categories, so the default category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(BROADCAST.length());
                events.add(action.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE") : action);
            }
        }, filter);
        // Only create() runs here; onStartCommand runs once for each send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /**
     * The file name serves as the uri, title and description, and every track is an asset; the
     * owner id and storage name are the 793 screen's.
     */
    private static Playlist playlist(String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistBuilder("com.Mivorio.suara.mobilelegend.Audio440793",
                "Audio440793/playlist_866189_417767_440793").addTracks(files, files, files, types).build();
    }

    private void send(String action, int trackIndex) {
        // Start flags are 0; idle(0) then runs what is already queued on the main looper, such as
        // preparation callbacks and broadcasts, without moving the clock.
        controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + "TRACK_INDEX", trackIndex)).startCommand(0, ++startId);
        idle(0);
    }

    private void idle(long millis) {
        // Moves the looper clock forward by millis and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String playing() {
        // Gives "state uri", for example "Playing one.wav", or just the state name, such as
        // "Stopped", when there is no current item.
        return service.getCurrentItem() != null ? service.getState() + " " + service.getCurrentItem().uri : service.getState().name();
    }

    @Test
    public void playsPausesSkipsAndAdvancesByRepeatMode() {
        Playlist list = playlist("one.wav", "two.wav", "three.wav");
        service.setPlaylist(list);
        send("PLAY", 0);
        assertEquals("Playing one.wav", playing());
        assertEquals(1000, service.getDuration());
        send("PAUSE", 0);
        assertEquals("Paused one.wav", playing());
        send("PLAY", 0);
        // NEXT moves from one.wav to two.wav, and PREVIOUS moves back again.
        send("NEXT", 0);
        assertEquals("Playing two.wav", playing());
        send("PREVIOUS", 0);
        assertEquals("Playing one.wav", playing());

        // 1100 ms passes the 1000 ms length of one.wav, so its completion advances to two.wav.
        idle(1100);
        assertEquals("the end of a track moves on", "Playing two.wav", playing());
        // The service holds this same Playlist object, so changing the field changes how the next
        // completion advances: ONE_TRACK restarts two.wav.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        idle(1100);
        assertEquals("Playing two.wav", playing());
        list.repeatMode = Playlist.RepeatMode.OFF;
        // NEXT goes to three.wav, the last track; with OFF its end has no successor, so the
        // service stops and calls stopSelf.
        send("NEXT", 0);
        idle(1100);
        assertEquals("the list ends after its last track", "Stopped", playing());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Each track start sends TRACK_CHANGED, Preparing, Playing, six times in all (one, two,
        // one, two, two, three); pause and resume send only Paused and Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "Playing", "Paused", "Playing",
                "TRACK_CHANGED", "Preparing", "Playing", "TRACK_CHANGED", "Preparing", "Playing",
                "TRACK_CHANGED", "Preparing", "Playing", "TRACK_CHANGED", "Preparing", "Playing",
                "TRACK_CHANGED", "Preparing", "Playing", "Stopped"), events);
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAndSkipped() {
        service.setPlaylist(playlist("missing.wav", "two.wav"));
        // missing.wav cannot be opened from the assets, so the service broadcasts ERROR and moves
        // on to two.wav.
        send("PLAY", 0);
        assertTrue(events.contains("ERROR"));
        assertEquals("Playing two.wav", playing());

        service.setPlaylist(playlist("two.wav", "missing.wav"));
        // startIndex is set to 0 before the run; the failing track at index 1 is the last, and
        // playback then goes back to index 0.
        service.startIndex = 0;
        send("PLAY", 1);
        assertEquals("after the last track fails the list's start is tried", "Playing two.wav", playing());

        service.setPlaylist(playlist("missing.wav"));
        service.startIndex = 0;
        // The only track fails, so playback ends in Stopped instead of retrying.
        send("PLAY", 0);
        assertEquals("with every track failed it stops", "Stopped", playing());
    }

    @Test
    public void autoplayForAnotherListLoadsThatListAndPlaysItsTrack() throws Exception {
        Playlist list = playlist("one.wav", "two.wav", "three.wav");
        // Wraps the manager's load intent for the 793 list's file, so the service can send it when
        // it lacks the playlist.
        PendingIntent load = PendingIntent.getService(app, 1,
                Audio440799_PlaylistManager.createLoadIntent(app, "Audio440793_playlist.json"), PendingIntent.FLAG_IMMUTABLE);
        // Asks for track 2 of a playlist given only by its id; the service has no such list, so it
        // has to send the load intent.
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", list.id).putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load)).startCommand(0, ++startId);
        Intent started;
        // Other started services are skipped until the manager's intent appears; assertNotNull
        // fails if the queue runs out first.
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull("the load intent was sent", started);
        } while (!started.getComponent().getClassName().equals(Audio440799_PlaylistManager.class.getName()));
        assertEquals("Stopped", playing());

        // onPlaylistLoaded is called from another thread, as a worker would call it; after join,
        // idle(0) runs what it posted to the main looper, which then plays index 2, three.wav.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(list));
        worker.start();
        worker.join();
        idle(0);
        assertEquals("Playing three.wav", playing());
    }
}
