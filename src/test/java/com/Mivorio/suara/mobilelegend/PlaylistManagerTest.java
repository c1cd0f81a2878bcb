/*
 * Drives Audio440799_PlaylistManager through start intents and collects the local broadcasts it
 * sends in a queue. The manager's work runs on its own worker thread, while the broadcasts are
 * delivered on the main looper. So run() starts a command, then loops: it idles the main looper,
 * polls the queue and sleeps, until a broadcast arrives or the loop ends. The tests cover a
 * missing file, an empty file, and an expand, save and load round trip through the manager's
 * static current playlist.
 */
package com.Mivorio.suara.mobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A playlist manager run from its intents (799's stands for the 17 copies
 * of the template). Its work runs on the IntentService's own thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are this prefix plus "action." plus a name, and broadcasts are this prefix plus
     * "broadcast." plus a name.
     */
    private static final String PREFIX = Audio440799_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.Mivorio.suara.mobilelegend.PlaylistManager.extra.";
    private static final String FILE = "Audio440799_playlist.json";

    private Application app;
    private ServiceController<Audio440799_PlaylistManager> manager;
    /**
     * A thread-safe queue; poll returns null at once when it is empty.
     */
    private final BlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<>();
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Audio440799_PlaylistManager.class).create();
    }

    /** Sends the intent and waits, bounded, for the manager's next broadcast. */
    private Intent run(Intent intent) throws InterruptedException {
        manager.withIntent(intent).startCommand(0, ++startId);
        long end = SystemClock.uptimeMillis() + 10000;
        Intent result = null;
        while (result == null && SystemClock.uptimeMillis() < end) {
            // idle delivers broadcasts already posted to the main looper; the sleep gives the
            // worker thread time between polls.
            shadowOf(Looper.getMainLooper()).idle();
            result = broadcasts.poll();
            Thread.sleep(10);
        }
        assertNotNull("no broadcast for " + intent.getAction(), result);
        return result;
    }

    private Intent intent(String action) {
        // An explicit intent aimed at the manager, always carrying FILE as its file name.
        return new Intent(PREFIX + "action." + action, null, app, Audio440799_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    @Test
    public void loadOfAMissingFileReportsNotFound() throws Exception {
        // absent.json is never written, so the load cannot find its file.
        Intent result = run(Audio440799_PlaylistManager.createLoadIntent(app, "absent.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
        // readStatus gives back the status the manager stored, the same one the broadcast carried.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio440799_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAnEmptyFileReportsAnErrorAndEndsTheLoad() throws Exception {
        // Creates a zero-byte file, which cannot be read as a playlist.
        app.openFileOutput(FILE, Context.MODE_PRIVATE).close();
        Intent result = run(intent("LOAD"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
        // A failed load must not leave the manager marked as loading or expanding.
        assertFalse(Audio440799_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandThenSaveThenLoadGivesBackTheSamePlaylist() throws Exception {
        // EXPAND fills the current playlist, so an empty one with the 799 owner and storage name
        // is set first.
        Audio440799_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
                "com.Mivorio.suara.mobilelegend.Audio440799", "Audio440799/playlist_866189_417767_440799").build());
        // Any four string arrays of one length do; entries of an unknown type are assets.
        int array = android.R.array.emailAddressTypes;
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", run(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array)
                .putExtra(EXTRA + "TITLES_RES_ID", array).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array)).getAction());
        Playlist expanded = Audio440799_PlaylistManager.getCurrentPlaylist();
        // No entry has the playlist type, so each array entry becomes exactly one track.
        assertEquals(app.getResources().getStringArray(array).length, expanded.size());

        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(intent("SAVE")).getAction());
        // Cleared so that only LOAD can set the current playlist again.
        Audio440799_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(intent("LOAD"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(expanded.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio440799_PlaylistManager.readStatus(app));
        Playlist read = Audio440799_PlaylistManager.getCurrentPlaylist();
        // The loaded list is a new object with the same id, name and track order.
        assertTrue(read != expanded && read.isSameAs(expanded) && read.hasSameOrder(expanded));
    }
}
