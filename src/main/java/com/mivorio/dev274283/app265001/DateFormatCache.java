/*
 * Gives each thread its own SimpleDateFormat per pattern, set to UTC, because one instance must
 * not be shared across threads. The per-thread map is held through a soft reference, so the
 * garbage collector may drop it under memory pressure. When that happens, the map is rebuilt on
 * the next call.
 */
package com.mivorio.dev274283.app265001;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class DateFormatCache {
    private static final ThreadLocal threadCache = new SoftMapThreadLocal();

    public static SimpleDateFormat getFormat(String pattern, boolean localized) {
        Map formats = (Map)((SoftReference)threadCache.get()).get();
        if (formats == null) {
            formats = new HashMap();
            threadCache.set(new SoftReference(formats));
        }

        // The key is the pattern alone, so on a given thread the locale chosen by the first call
        // for a pattern is kept for every later call with that pattern.
        SimpleDateFormat format = (SimpleDateFormat)formats.get(pattern);
        if (format == null) {
            if (localized) {
                format = new SimpleDateFormat(pattern, Locale.getDefault());
            } else {
                format = new SimpleDateFormat(pattern, Locale.US);
            }

            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            formats.put(pattern, format);
        }

        return format;
    }
}
