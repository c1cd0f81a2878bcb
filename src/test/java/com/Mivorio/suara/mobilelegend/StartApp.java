package com.Mivorio.suara.mobilelegend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.Mivorio.suara.mobilelegend.stubs.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command: runs the app in Robolectric, its host here, with the stand-in
 * MediaServer on loopback. It launches the home screen, prints the texts it shows and saves a
 * screenshot under target/screenshots/; with -Dscreen=Audio440NNN it opens that screen from the
 * home list and does the same for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // the stand-in for the playlists' remote hosts, on -Dmediaserver.port (default 8440)
        MediaServer mediaServer = MediaServer.start();
        try {
            // the host's part: the screens' bind intents reach the real services
            bind(new Intent(PREFIX + "AudioCache.action.START", null, app(), AudioCacheService.class),
                    Robolectric.buildService(AudioCacheService.class).create().get());
            bind(new Intent(PREFIX + "audio.action.START", null, app(), AudioService.class),
                    Robolectric.buildService(AudioService.class).create().get());
            Activity home = Robolectric.buildActivity(Activity000.class).setup().get();
            show(home, "home");
            // -Dscreen=Audio440NNN: taps that screen's title in the home list and shows it too
            String screen = System.getProperty("screen");
            if (screen != null) {
                ListView list = home.findViewById(R.id.list);
                for (int i = 0; i < list.getCount(); i++) {
                    list.performItemClick(null, i, i);
                    Intent started = shadowOf(home).getNextStartedActivity();
                    if (started.getComponent().getClassName().endsWith("." + screen)) {
                        @SuppressWarnings("unchecked")
                        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                        show(Robolectric.buildActivity(type, started).setup().get(), screen);
                    }
                }
            }
        } finally {
            mediaServer.stop();
        }
    }

    private static final String PREFIX = "com.Mivorio.suara.mobilelegend.";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void bind(Intent intent, Service service) {
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), service.getClass()), service.onBind(intent));
    }

    static void show(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + name + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getPath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
