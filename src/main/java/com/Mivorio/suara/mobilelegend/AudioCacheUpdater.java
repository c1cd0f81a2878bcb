/*
 * Handles one request at a time on the IntentService worker. It prefers the live map a cache
 * service holds under that file name, so the change also reaches that map in memory; otherwise it
 * reads the saved index or starts a fresh one. The setters run in the order path, cached flag,
 * state, and the map is then written back through AudioCacheSaver.save. cancelled is checked once,
 * after the map is updated and before it is saved.
 */
package com.Mivorio.suara.mobilelegend;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache index other than the current one (action
 * SET_DOWNLOADED): the index extra.AUDIO_CACHE_FILENAME, taken from AudioCacheService.getMap or
 * else read from its private file (a new one when there is none), marks extra.KEY cached at
 * extra.PATH and DOWNLOADED, and is saved. Then it broadcasts SAVED, or ERROR, or CANCELLED when
 * the service is destroyed meanwhile, with every extra of the request (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the saver's notification and the same notification id.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.Mivorio.suara.mobilelegend.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action returns without sending a broadcast at all.
            return;
        }
        String fileName = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.KEY");
        String path = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.PATH");
        String result = "ERROR";
        // A missing file name or key reports ERROR without touching any map; path may be null,
        // which setPath stores as no file name.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getMap(fileName);
                File file = getFileStreamPath(fileName);
                // file.exists tells a first save (a new empty map) apart from an unreadable file,
                // which readFrom turns into IOException and so into ERROR.
                if (map == null && file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        map = AudioCacheMap.readFrom(in);
                    }
                } else if (map == null) {
                    map = new AudioCacheMap(null);
                }
                map.setPath(key, path);
                // Setting the flag to true never deletes a file; only clearing it does.
                map.setCached(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // When cancelled, a live map keeps the change in memory but nothing is written to
                // the file.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheSaver.save(this, fileName, map);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.Mivorio.suara.mobilelegend.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied onto the broadcast, so receivers get back KEY, PATH
        // and the autoplay extras.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
