package com.mivorio.dev274283.app265001;

import java.util.Locale;

/**
 * Formats play times and download sizes for display.
 */
final class TimeFormat {
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB"};

    /**
     * Milliseconds as "m:ss", e.g. 75000 gives "1:15".
     */
    static String formatMillis(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    static String formatSeconds(int seconds) {
        return formatMillis(seconds * 1000);
    }

    /**
     * A byte count in the largest unit that keeps it at 1 or more, e.g. 1572864 with "%.1f %s"
     * gives "1.5 MB".
     */
    static String formatSize(long bytes, String format) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(format, size, SIZE_UNITS[unit]);
    }

    /**
     * Both sizes put into a format such as "%1$s of %2$s".
     */
    static String formatProgress(long progress, long total, String format) {
        return String.format(format, formatSize(progress, "%.1f %s"), formatSize(total, "%.1f %s"));
    }

    /**
     * Bytes as kilobytes, so file sizes fit a progress bar's int range.
     */
    static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
