package com.mivorio.dev274283.app265001;

import java.text.ParseException;
import java.util.Date;

/**
 * Parses the publication dates of episodes: RFC 822 as in RSS feeds, or a plain ISO date.
 */
final class DateParser {
    private static final String[] PATTERNS = {
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "dd MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd",
    };

    /**
     * Returns null when no pattern fits.
     */
    static Date parse(String text) {
        for (String pattern : PATTERNS) {
            try {
                return DateFormatCache.getFormat(pattern, false).parse(text);
            } catch (ParseException e) {
                // Try the next pattern
            }
        }
        return null;
    }
}
