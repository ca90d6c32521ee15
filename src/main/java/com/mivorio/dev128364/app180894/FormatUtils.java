/*
 * Static helpers that turn milliseconds, seconds and byte counts into display text: formatTime
 * feeds formatDuration, and the byte helpers fill a format string supplied by the caller with
 * Android's short file sizes.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times and sizes as the podcast screens show them.
 */
public class FormatUtils {

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatTime(int millis) {
        // Integer division drops the leftover milliseconds: 59999 becomes 59 seconds, shown as
        // "0:59".
        return formatDuration(millis / 1000);
    }

    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        // Locale.US keeps the digits ASCII. 3725 s splits into 1 h, 2 min and 5 s, giving
        // "1:02:05", while 125 s gives "2:05".
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs) : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** The format takes the progress and the total as sizes, e.g. "1.2 MB" and "3.4 MB". */
    public static String formatBytesProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    public static int toKilobytes(long bytes) {
        // Integer division truncates: 1535 bytes gives 1.
        return (int) (bytes / 1024);
    }
}
