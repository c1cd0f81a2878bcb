/*
 * An IntentService that loads one cache index per request on its worker thread and reports the
 * outcome by a local broadcast whose action ends in the result word. The cancelled flag, set by
 * onDestroy, is checked only after the file has been read. A read already under way therefore
 * finishes, but its map is not registered.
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
 * Reads the private cache index file extra.FILENAME into a new AudioCacheMap and registers it
 * with AudioCacheService.registerMap under that name, then broadcasts LOADED; FILE_NOT_FOUND when
 * there is no such file, ERROR when it cannot be read, CANCELLED when the service is destroyed
 * meanwhile. Every broadcast echoes extra.FILENAME and extra.MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME");
        // Read only so it can be echoed back in the broadcast; nothing else here uses it.
        boolean mergeAndDelete = intent.getBooleanExtra("com.Mivorio.suara.mobilelegend.extra.MERGE_AND_DELETE", false);
        String result;
        // A null or empty name skips the lookup and ends in FILE_NOT_FOUND. Otherwise
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = fileName != null && fileName.length() > 0 ? getFileStreamPath(fileName) : null;
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // try-with-resources closes the stream on every path, including when readFrom throws.
            try (InputStream in = new FileInputStream(file)) {
                AudioCacheMap map = AudioCacheMap.readFrom(in);
                // Checked after parsing, so a cancel that arrives during the read discards the map
                // instead of registering it.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerMap(fileName, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // For example, a file that loads gives the action
        // com.Mivorio.suara.mobilelegend.AudioCacheLoader.broadcast.LOADED.
        Intent broadcast = new Intent("com.Mivorio.suara.mobilelegend.AudioCacheLoader.broadcast." + result);
        // With this category on the intent, a receiver's filter must also list CATEGORY_DEFAULT to
        // match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This is null when the request carried no FILENAME extra.
        broadcast.putExtra("com.Mivorio.suara.mobilelegend.extra.FILENAME", fileName);
        broadcast.putExtra("com.Mivorio.suara.mobilelegend.extra.MERGE_AND_DELETE", mergeAndDelete);
        // Only receivers registered with this app's LocalBroadcastManager get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
