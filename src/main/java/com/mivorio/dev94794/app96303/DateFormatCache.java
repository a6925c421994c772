/*
 * Per-thread cache of SimpleDateFormat instances, held in a soft-referenced map that the garbage
 * collector may clear under memory pressure. Each thread gets its own map, and every formatter
 * returned uses UTC.
 */
package com.mivorio.dev94794.app96303;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class DateFormatCache {
    private static final ThreadLocal formatCache = new SoftMapThreadLocal();

    public static SimpleDateFormat getDateFormat(String pattern, boolean localTime) {
        SimpleDateFormat format;
        Map map = (Map) ((SoftReference) formatCache.get()).get();
        // The soft reference may have been cleared; a fresh map then replaces it for this thread.
        if (map == null) {
            map = new HashMap();
            formatCache.set(new SoftReference(map));
        }
        // Keyed by localTime and pattern, so each locale keeps its own formatter.
        if ((format = (SimpleDateFormat) map.get(localTime + pattern)) == null) {
            // localTime only chooses the locale, the default one or US; the time zone is UTC in
            // both cases.
            if (localTime) {
                format = new SimpleDateFormat(pattern, Locale.getDefault());
            } else {
                format = new SimpleDateFormat(pattern, Locale.US);
            }
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            map.put(localTime + pattern, format);
        }
        return format;
    }
}
