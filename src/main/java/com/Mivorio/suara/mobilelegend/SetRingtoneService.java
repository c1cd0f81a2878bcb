/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread.
 * onHandleIntent picks the public folder from the ringtone type and builds the MediaStore values.
 * It then opens an output either through MediaStore (API 29 on) or on a file in that folder, and
 * copies the asset or remote stream into it. Finally it registers the sound and sets it as the
 * default. Any IOException or RuntimeException along the way ends in report with the error action.
 */
package com.Mivorio.suara.mobilelegend;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. The screens start it with the
 * AudioItem, the playlist's asset folder and the RingtoneManager type, after checking storage, the
 * write permissions and that the item is no live stream. The audio is copied to the public
 * Ringtones, Notifications or Alarms folder, entered in MediaStore with the matching flag and set as
 * the default of that type. RINGTONE_SET or ERROR is broadcast, and a toast tells the user.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.Mivorio.suara.mobilelegend.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.Mivorio.suara.mobilelegend.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.Mivorio.suara.mobilelegend.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE; any type other than alarm or notification
        // also lands in the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // A missing item or uri becomes an IOException so it reaches the same error report as
            // a failed copy.
            if (item == null || item.uri == null) {
                throw new IOException("No track");
            }
            String publicFolder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // For the three known types exactly one of these flags is true, and IS_MUSIC is false
            // in every case.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri soundUri = null;
            File file = null;
            OutputStream out;
            // From API 29 the row is inserted first and the copy goes into the stream MediaStore
            // opens; before that the file is written directly and the row is inserted afterwards.
            if (Build.VERSION.SDK_INT >= 29) {
                // From API 29 MediaStore makes the file in the public folder and hands out a stream.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, publicFolder);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = soundUri != null ? getContentResolver().openOutputStream(soundUri) : null;
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(publicFolder);
                // mkdirs runs only when the folder is missing, and a false result there stops the
                // request.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                file = new File(dir, name);
                out = new FileOutputStream(file);
            }
            // out is null only on the API 29 path, when insert returned no uri.
            if (out == null) {
                throw new IOException("MediaStore refused " + name);
            }
            // An asset is folder + "/" + uri; any other track is read from its uri.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            // The input is closed by try-with-resources and the output in finally, so both are
            // closed even when opening or copying throws.
            try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream()) {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1 at end of stream; n may be less than
                // the buffer on any pass.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            finally {
                out.close();
            }
            // file is set only on the pre-29 path; there the row is inserted only now, after the
            // copy, with DATA pointing at the written file.
            if (file != null) {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri == null) {
                    throw new IOException("MediaStore refused " + file);
                }
            }
            // soundUri comes from whichever insert ran; a SecurityException from writing the
            // system setting is a RuntimeException and so is reported as an error.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            report(BROADCAST_RINGTONE_SET, getString(R.string.sound_set));
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            report(BROADCAST_ERROR, getString(R.string.unable_to_set_sound));
        }
    }

    /**
     * Sends the action as a local broadcast with CATEGORY_DEFAULT, so a receiver's filter must
     * list that category. The toast is posted to the main looper because this runs on the worker
     * thread.
     */
    private void report(String action, final String message) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context is used because the service may already have stopped
                // once its queue is empty when the toast runs.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
