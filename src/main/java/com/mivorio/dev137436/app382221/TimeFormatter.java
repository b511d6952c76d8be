package com.mivorio.dev137436.app382221;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on. Example: 75 gives "1:15", 3725 "1:02:05".
     */
    public static String formatSeconds(int seconds) {
        // seconds is expected to be 0 or more; hours do not wrap, so 90000 gives "25:00:00".
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static String formatMillis(int millis) {
        // Truncates: 1999 ms gives "0:01".
        return formatSeconds(millis / 1000);
    }

    /**
     * Fills format (two %s: done, total) with both byte counts as short file sizes.
     */
    public static String formatDownloadProgress(Context context, long done, long total,
            String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * Byte count in progress units (KiB), small enough for a ProgressBar's int range.
     */
    public static int toProgressUnits(long bytes) {
        // Truncates toward zero: 100000 bytes give 97. The int range holds counts up to about 2
        // TiB.
        return (int) (bytes / 1024);
    }

    public static String formatDownloadedSize(Context context, long done, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done));
    }
}
