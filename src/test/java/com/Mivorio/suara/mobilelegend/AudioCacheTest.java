/*
 * Drives AudioCacheService through onStartCommand with its action intents and checks the results
 * through the cache's state and the local broadcasts it sends. setUp starts a MediaServer and
 * registers one receiver for every action under test, collecting the intents. Each test starts an
 * action. await then runs the services the code started and the main looper until the expected
 * number of broadcasts has arrived.
 */
package com.Mivorio.suara.mobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.Mivorio.suara.mobilelegend.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The offline cache run from its intents: AudioCacheService with FileDownloader against the
 * stand-in MediaServer, and the cache index services. Services started by the code under test are
 * started here in turn; the IntentServices work on real background threads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action, extra and broadcast name is this package name plus a short suffix; action,
     * count and await add the prefix.
     */
    private static final String PREFIX = "com.Mivorio.suara.mobilelegend.";

    private MediaServer server;
    private Application app;
    private AudioCacheService service;
    private ServiceController<FileDownloader> downloader;
    /**
     * One counter for the start ids of every onStartCommand call, so each start in a test gets a
     * new id.
     */
    private int startId;
    /**
     * JUnit makes a new instance per test, so this list holds only the current test's broadcasts
     * in arrival order; count scans it by action.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = MediaServer.start(0);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(PREFIX + action);
        }
        // An intent matches only if the filter lists every category the intent carries, so
        // CATEGORY_DEFAULT is added for broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs only onCreate; intents then reach this instance through start().
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // The server is stopped after each test, so every test starts its own.
        server.stop();
    }

    @Test
    public void downloadIntentFetchesClipIntoCache() {
        String uri = server.url("/clips/tone.wav");
        start(action("AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri));
        // The transfer itself runs in FileDownloader, which await starts through
        // runStartedServices.
        await("AudioCache.broadcast.DOWNLOADED", 1);

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(service.isCached(uri));
        File file = new File(service.getFilePath(uri));
        assertEquals("tone.wav", item.fileName);
        // The exact size, 44 + 88200 = 88244 bytes, shows the whole body reached the file rather
        // than part of it.
        assertEquals(44 + 2 * 22050 * 2, file.length());
        // the screens look a file up by its item's file name
        assertEquals(file.getPath(), service.getFilePath(item.fileName));
    }

    @Test
    public void htmlAnswerIsRefusedWithError() {
        String uri = server.url("/page.html");
        start(action("AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri));
        await("AudioCache.broadcast.ERROR", 1);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = server.url("/clips/old.mp3");
        // The cached state is built by hand: a real empty file at the path the cache map would
        // choose, then the map and cached flag point at it, so DELETE has something to remove.
        File file = new File(service.cacheMap.createFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cacheMap.setPath(uri, file.getPath());
        service.setCached(uri, true);

        start(action("AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", uri));
        await("AudioCache.broadcast.DELETED", 1);

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void cacheIndexSurvivesSaveAndLoad() {
        String uri = server.url("/clips/kept.mp3");
        // The index file is named before SAVE_CACHE writes it, so the second service reads the
        // same file.
        service.setCurrentFile("audio_cache.dat");
        service.cacheMap.setPath(uri, service.cacheMap.createFilePath(uri));
        service.setCached(uri, true);
        service.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        // A progress value of 1234 is checked after reloading, which shows that progress is stored
        // in the index along with the state and cached flag.
        service.setProgress2(uri, 1234);
        start(action("AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "audio_cache.dat"));
        await("AudioCache.broadcast.SAVED", 1);

        // a new service, with no map in memory, reads the index back from the file (the first
        // service's own load may already have been answered)
        int loaded = count("AudioCache.broadcast.LOADED");
        // Without clearing the registered map, the new service could take the entries from memory
        // and the test would pass without reading the file.
        AudioCacheService.registerMap("audio_cache.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile("audio_cache.dat");
        // If one LOADED has already arrived, this waits for the second one.
        await("AudioCache.broadcast.LOADED", loaded + 1);

        CacheItem item = service.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals("kept.mp3", item.fileName);
        assertEquals(1234, item.progress);
    }

    @Test
    public void cancelStopsRunningDownload() {
        // 600 s of audio: about 6 s at the stand-in's pace
        String uri = server.url("/clips/long.wav?seconds=600");
        start(action("AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri));
        // Waiting for DOWNLOADING makes sure the transfer has begun, so the cancel hits a running
        // download rather than a queued one.
        await("AudioCache.broadcast.DOWNLOADING", 1);

        // The cancel is a direct call on the service, not an intent.
        service.cancelDownload(uri);
        // FileDownloader reports CANCELLED at once, and again when the download has stopped
        await("FileDownloader.broadcast.CANCELLED", 2);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        // No DOWNLOADED broadcast arrived at all, so the cancel came before the transfer could
        // finish.
        assertEquals(0, count("AudioCache.broadcast.DOWNLOADED"));
    }

    private static Intent action(String action) {
        // An explicit intent for AudioCacheService with no data uri; the clip's uri travels in the
        // FROM_URI extra.
        return new Intent(PREFIX + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    private void start(Intent intent) {
        // Calls onStartCommand directly on the one built service, so every action in a test
        // reaches the same instance and its cache map.
        service.onStartCommand(intent, 0, ++startId);
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            if ((PREFIX + action).equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }

    /** Runs the services the code started and the main looper until n broadcasts of action came (4 s at most). */
    private void await(String action, int n) {
        // The limit is wall-clock time, because the downloads run on real background threads while
        // the looper is idled in steps.
        long end = System.currentTimeMillis() + 4000;
        while (count(action) < n) {
            if (System.currentTimeMillis() > end) {
                fail("no " + action + " within 4 s; got " + broadcasts);
            }
            // Each pass starts the services requested since the last pass, then runs pending
            // main-looper work such as broadcast delivery, then sleeps 10 ms so background threads
            // can move on.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the services the code asked for; a running FileDownloader gets its later intents. */
    private void runStartedServices() {
        Intent next;
        // Intents are taken from the shadow application's queue one at a time, so a service
        // started by another service's handler is picked up in the same loop.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                // The class named in the intent's component is loaded and must be a Service; a
                // missing class fails the test.
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (type == FileDownloader.class) {
                // One FileDownloader is kept across intents so that a later cancel reaches the
                // instance running the download.
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class, next).create();
                }
                downloader.withIntent(next).startCommand(0, ++startId);
                // as on a device, a service that stops itself is destroyed, dropping its queue
                if (shadowOf(downloader.get()).isStoppedBySelf()) {
                    downloader.destroy();
                    downloader = null;
                }
            } else {
                // Any other service gets a new instance for each intent, created and started once.
                Robolectric.buildService(type, next).create().startCommand(0, ++startId);
            }
        }
    }
}
