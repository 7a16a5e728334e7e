// Stand-in for the host platform: running numbers per prefix and day.
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SWCNumberGenerater {

    private static final SWCNumberGenerater INSTANCE = new SWCNumberGenerater();

    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

    private SWCNumberGenerater() {
    }

    public static SWCNumberGenerater getInstance() {
        return INSTANCE;
    }

    /** The prefix, the day as yyyyMMdd and a six-digit number running per prefix and day, e.g. FTFP20240105000001. */
    public String generaterNextNumber(Date date, String prefix) {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(date);
        long next = counters.computeIfAbsent(prefix + day, k -> new AtomicLong()).incrementAndGet();
        return prefix + day + String.format(Locale.ROOT, "%06d", next);
    }
}
