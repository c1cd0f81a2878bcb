/*
 * Handles save requests one at a time on the IntentService worker thread. It looks up the live map
 * by file name, serializes it into the app's private storage, and answers with a local broadcast
 * whose action ends in the result word. onDestroy sets cancelled, which is checked only before the
 * write begins. save and notification are shared with AudioCacheUpdater.
 */
package com.Mivorio.suara.mobilelegend;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under extra.FILENAME (AudioCacheService.getMap) to the
 * private file of that name, then broadcasts SAVED; ERROR when there is no such map or the file
 * cannot be written, CANCELLED when the service is destroyed meanwhile. Every broadcast carries
 * extra.FILENAME. It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: startForeground is due within 5 seconds.
        startForeground(R.id.audio_cache_notification, notification(this));
        // startForeground runs on every start command, not only the first; super then queues the
        // intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        // The result starts as ERROR, so a missing map and a failed write both report ERROR, and
        // so does a cancelled request that has no map.
        String result = "ERROR";
        if (map != null && cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action is the fixed prefix plus the result word, for example ending in
        // broadcast.SAVED.
        Intent broadcast = new Intent("com.Mivorio.suara.mobilelegend.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Writes map to the private file fileName. */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file, and try-with-resources closes the
        // stream even when writeTo throws.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    /** The notification of the cache services that run in the foreground. */
    static Notification notification(Context context) {
        // setOnlyAlertOnce keeps repeated startForeground calls from both services from alerting
        // again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
