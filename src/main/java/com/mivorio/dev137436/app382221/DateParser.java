package com.mivorio.dev137436.app382221;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates found in podcast feeds: RFC 822 ("Tue, 10 Jun 2025 04:00:00 GMT", with or
 * without the day name, zone as a name or +hhmm) and ISO 8601 ("2025-06-10T04:00:00Z",
 * "2025-06-10").
 */
public final class DateParser {

    /**
     * Tried first to last, and the first pattern that matches wins. The date-only pattern must
     * stay last, because it would also match the start of a full ISO timestamp.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /**
     * Returns null when the text matches none of the formats.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            // A new format on each try, because SimpleDateFormat is not thread-safe. Locale.US
            // makes English day and month names parse whatever the device language.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient mode rejects out-of-range fields such as "32 Jun" instead of rolling
            // them into the next month.
            format.setLenient(false);
            try {
                // parse(String) needs only a leading match, so trailing text after a matched date
                // is ignored.
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
