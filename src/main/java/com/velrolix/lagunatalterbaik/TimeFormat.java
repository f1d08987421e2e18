/*
 * Turns a duration in milliseconds into a clock string, dropping partial seconds. For example,
 * 3,725,000 ms is 3725 s, which prints as 1:02:05.
 */
package com.velrolix.lagunatalterbaik;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", and "h:mm:ss" from an hour on. */
    public static String format(long milliseconds) {
        long seconds = milliseconds / 1000;
        return seconds < 3600
                ? String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
