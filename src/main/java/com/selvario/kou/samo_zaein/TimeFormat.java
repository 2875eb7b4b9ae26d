/*
 * Renders a millisecond count as a clock label, adding an hours field only from one hour up.
 */
package com.selvario.kou.samo_zaein;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * A time in milliseconds as "m:ss", or as "h:mm:ss" from one hour on: 65000 gives "1:05",
     * 3725000 gives "1:02:05".
     */
    public static String format(int ms) {
        // Integer division truncates, so 59999 ms shows as 0:59 and is never rounded up.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
