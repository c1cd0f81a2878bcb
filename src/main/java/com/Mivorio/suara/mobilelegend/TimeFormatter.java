/*
 * Turns millisecond counts into clock-style text in whole seconds, dropping any remainder.
 */
package com.Mivorio.suara.mobilelegend;

import java.util.Locale;

/** Formats playback positions and durations for the time labels. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; negative values read "0:00", as the
     * screens write for no position.
     */
    public static String format(int millis) {
        // Example: 3723500 ms gives 3723 s, so 1 h, 2 min, 3 s and "1:02:03"; 59999 ms gives
        // "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
