/*
 * Plays the device's part around the app's code. Services are built by Robolectric controllers and
 * binds are answered by binders registered in advance. Started intents wait in Robolectric's queue
 * until run() hands them to their services. until() repeats run() with a short sleep until a
 * condition holds or 10 s pass, which gives IntentService threads and the MediaServer time to
 * finish. open() goes through Activity000's list to get the exact intent the home screen sends,
 * and row() scrolls a row into view before returning it.
 */
package com.Mivorio.suara.mobilelegend;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The README's start command: runs the app in Robolectric, its host here, with the stand-in
 * MediaServer on loopback. It launches the home screen, prints the texts it shows and saves a
 * screenshot under target/screenshots/; with -Dscreen=Audio440NNN it opens that screen from the
 * home list, waits for its list and does the same for it.
 *
 * It also holds the host's part that the screen suites share: the services the code binds and
 * starts, and the main looper, run as a device would run them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // the stand-in for the playlists' remote hosts, on -Dmediaserver.port (default 8440)
        MediaServer mediaServer = MediaServer.start();
        try {
            // Made before any activity, so the intents the screens bind with are already answered.
            startServices();
            Activity home = Robolectric.buildActivity(Activity000.class).setup().get();
            show(home, "home");
            // -Dscreen=Audio440NNN: taps that screen's title in the home list and shows it too
            String screen = System.getProperty("screen");
            if (screen != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(PREFIX + screen);
                show(open(type).get(), screen);
            }
        } finally {
            // Runs even when a step throws, so the server's port is freed.
            stopServices();
            mediaServer.stop();
        }
    }

    private static final String PREFIX = "com.Mivorio.suara.mobilelegend.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The services made so far, by class. */
    private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
    /** The intents services are bound with, which Robolectric also lists as started. */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Goes up with every startCommand, so each delivery gets its own start id.
     */
    private int startId;

    /**
     * Makes AudioCacheService and AudioService and answers every intent the code binds them with;
     * the cache first, since AudioService binds it when it is made.
     */
    void startServices() {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        // Entered in started so that run() reuses this instance instead of building a second one
        // when the code starts the service.
        started.put(AudioCacheService.class, cache);
        // The action intent and the plain one are registered separately, because a bind is matched
        // on the intent itself.
        bindable(new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class), cache.get());
        bindable(new Intent(app, AudioCacheService.class), cache.get());
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        started.put(AudioService.class, audio);
        bindable(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class), audio.get());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> service(Class<T> type) {
        // Returns null for a class not yet made. The unchecked cast holds because started is keyed
        // by each service's own class.
        return (ServiceController<T>) started.get(type);
    }

    /** Destroys the services, whose receivers the process-wide LocalBroadcastManager would keep. */
    void stopServices() {
        // Destroys every service in started, including those run() made on their first start.
        started.values().forEach(ServiceController::destroy);
    }

    private void bindable(Intent intent, Service service) {
        // FilterComparison compares action, data, type, component and categories but not extras. A
        // started intent of the same shape is therefore taken as a bind, whatever its extras.
        bindIntents.add(new Intent.FilterComparison(intent));
        // onBind is called once here, and the binder it returns answers every later bindService
        // for this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /**
     * Hands every intent the code started a service with to that service, made on first use (an
     * IntentService works on its own thread); 100 at most a call, so that services starting each
     * other without end fail until()'s time limit. Then a little time passes on the main looper,
     * so that posted frames lay the views out.
     */
    void run() {
        Intent intent;
        // getNextStartedService removes the intent from the queue, so each one is handled once.
        for (int n = 0; n < 100 && (intent = shadowOf(app).getNextStartedService()) != null; n++) {
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                // Binds were answered when they were registered, so they are only skipped.
                continue;
            }
            Class<? extends Service> type;
            try {
                // Every started intent must name its component class.
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ServiceController<? extends Service> service = started.get(type);
            // A service not yet made, such as an IntentService, is built with its first intent and
            // kept for later starts.
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                started.put(type, service);
            }
            // The first delivery gets start id 1, then 2, and so on.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The titles of what the media server's lists name: two clips and the live stream. */
    static final List<String> LISTED = Arrays.asList("Listed clip one", "Listed clip two", "Listed live stream");

    /** The id of screen's own resource Audio440NNN_name. */
    int resource(Class<?> screen, String name, String type) {
        // For Audio440793 with the name track_titles, this looks up Audio440793_track_titles of
        // the given type. getIdentifier returns 0 when there is none.
        return app.getResources().getIdentifier(screen.getSimpleName() + "_" + name, type, app.getPackageName());
    }

    String[] strings(Class<?> screen, String array) {
        // An id of 0 makes getStringArray throw, so a missing array fails the test.
        return app.getResources().getStringArray(resource(screen, array, "array"));
    }

    /** The titles screen's list shows: its arrays' titles, each "playlist" entry replaced by what its list names. */
    List<String> titles(Class<?> screen) {
        List<String> rows = new ArrayList<>();
        String[] types = strings(screen, "track_types");
        for (int i = 0; i < types.length; i++) {
            // A playlist entry adds three rows. With four entries where the last is a playlist,
            // the list has 3 + 3 = 6 rows.
            if (types[i].equals("playlist")) {
                rows.addAll(LISTED);
            } else {
                // Index i of track_titles lines up with index i of track_types.
                rows.add(strings(screen, "track_titles")[i]);
            }
        }
        return rows;
    }

    /**
     * Opens screen as a tap on its title in the home list does, and runs what it starts until its
     * list shows every row (its playlist manager loads or expands the list and sends it back).
     */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // A fresh home screen for each call, so its started-activity queue holds only this tap.
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        String title = app.getString(resource(screen, "activity_title", "string"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by their text against the screen's activity_title string.
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
            }
        }
        // Null when no item matched, which the assert below reports.
        Intent intent = shadowOf(home).getNextStartedActivity();
        // it is listed again among the activities started for a result
        shadowOf(home).getNextStartedActivityForResult();
        assertNotNull("the home screen lists " + title, intent);
        // setup() takes the screen through create, start and resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        RecyclerView rows = controller.get().findViewById(R.id.recycler);
        int count = titles(screen).size();
        // until() keeps delivering started work, because the list only fills once the playlist
        // manager's work comes back.
        until(count + " rows listed", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == count);
        return controller;
    }

    /** The row of activity's list at position, scrolled into view. */
    View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // scrollToPosition takes effect at the next layout, which run()'s looper time provides, so
        // until() waits for the holder to be bound.
        list.scrollToPosition(position);
        until("row " + position + " shown", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the services and the main looper until done holds (10 s at most). */
    void until(String what, BooleanSupplier done) {
        // A wall-clock deadline, because the work runs on other threads and in the server.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not " + what + " within 10 s");
            }
            run();
            try {
                // The sleep gives IntentService threads and the server time to move on between
                // pumps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void show(Activity activity, String name) throws Exception {
        // Idling first runs pending layout, so the decor view has its size.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(root);
        // Math.max(1, …) keeps createBitmap from throwing on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + name + ".png");
        // Creates target/screenshots if it is missing.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getPath());
    }

    private static void printTexts(View view) {
        // Views that are invisible or gone are skipped, together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are printed, one per line, in tree order.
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
