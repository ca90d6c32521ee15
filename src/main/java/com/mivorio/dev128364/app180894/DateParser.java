/*
 * Converts between Dates and text: toStoredString writes the stored UTC form, and parse tries each
 * known pattern in turn until one fits.
 */
package com.mivorio.dev128364.app180894;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the app stores them (UTC "yyyy-MM-dd HH:mm:ss", which sorts by time as text) and as feeds
 * write them (RFC 822, ISO 8601).
 */
public class DateParser {

    private static final String[] FORMATS = {
            "yyyy-MM-dd HH:mm:ss",
            "EEE, dd MMM yyyy HH:mm:ss z",
            "EEE, dd MMM yyyy HH:mm z",
            "dd MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd"
    };

    private static SimpleDateFormat format(String pattern) {
        // A new format is made per call, since SimpleDateFormat instances are not thread-safe;
        // non-lenient parsing makes out-of-range fields such as month 13 fail instead of rolling
        // over.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    /** "Now" as stored text. */
    public static String getNowString() {
        return toStoredString(new Date());
    }

    public static String toStoredString(Date date) {
        return format(FORMATS[0]).format(date);
    }

    /** Null when the text is in none of the known forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : FORMATS) {
            try {
                // parse reads only a prefix of the text, so the bare date pattern comes last:
                // tried earlier, it would match the start of a full timestamp and drop the time.
                return format(pattern).parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** E.g. "2 hours ago". */
    public static String getRelativeDate(Date then, Date now) {
        // Minutes are the smallest unit shown.
        return DateUtils.getRelativeTimeSpanString(then.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
