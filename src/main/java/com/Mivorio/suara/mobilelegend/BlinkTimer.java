/*
 * Drives a repeating main-thread callback: start() posts the repeater once, each run of the
 * repeater calls the tick and posts itself again, and stop() clears the flag and drops the pending
 * post.
 */
package com.Mivorio.suara.mobilelegend;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every BLINK_INTERVAL_MS from start() until stop(); the screens
 * use it to blink the current time while playback is paused. start() while running changes
 * nothing, so it may be called on every Paused broadcast.
 */
public class BlinkTimer {

    /** Time between two ticks. */
    public static final long BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                // Rescheduling from inside the run keeps exactly one post pending at a time, so
                // ticks follow one another about 500 ms apart.
                handler.postDelayed(this, BLINK_INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking unless already running. Call on the main thread. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start(), not at once.
            handler.postDelayed(repeater, BLINK_INTERVAL_MS);
        }
    }

    /** Stops ticking; no tick runs after this returns. Call on the main thread. */
    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
