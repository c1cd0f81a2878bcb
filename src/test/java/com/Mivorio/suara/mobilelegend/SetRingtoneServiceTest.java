/*
 * Runs SetRingtoneService directly on one asset track. It checks that the service broadcasts
 * success and that the default ringtone then holds the asset's exact bytes. A receiver on the
 * local broadcast manager records each action it hears. The service's intent carries the item, its
 * asset folder and the ringtone type under prefixed extra keys. The main looper is idled so that
 * queued broadcasts reach the receiver before the checks.
 */
package com.Mivorio.suara.mobilelegend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.io.ByteStreams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Each extra and action name is this prefix plus a short key.
     */
    private static final String PREFIX = "com.Mivorio.suara.mobilelegend.SetRingtoneService.";

    @Test
    public void anAssetTrackBecomesTheDefaultRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent's categories must all be in the filter, so adding the default category lets
        // broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        String folder = "Audio440793/playlist_866189_417767_440793";
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("two.wav", "Two", null, AudioItem.TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent is called on this thread rather than on the IntentService's own.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are delivered on the main looper, so idling it runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // The first action heard must be success and not ERROR.
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (InputStream asset = app.getAssets().open(folder + "/two.wav");
             InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            // Compares the asset byte for byte with what the ringtone uri reads back.
            assertArrayEquals(ByteStreams.toByteArray(asset), ByteStreams.toByteArray(copy));
        }
    }
}
