// Stand-in for the host platform: date and time helpers of the payroll apps.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

public class SWCDateTimeUtils {

    /** The patterns parseDate(String) tries, in order. */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy"};

    private SWCDateTimeUtils() {
    }

    /** The date in the given pattern; null for a null date. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern, Locale.ROOT).format(date);
    }

    /** Reads "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or Date.toString() text. */
    public static Date parseDate(String text) throws ParseException {
        if (text != null) {
            for (String pattern : PATTERNS) {
                try {
                    return parseDate(text, pattern);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        throw new ParseException("Unparseable date: " + text, 0);
    }

    /** Reads the whole text in the pattern, strictly (2024-02-30 is refused). */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("Unparseable date: null", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text.trim(), position);
        if (date == null || position.getIndex() != text.trim().length()) {
            throw new ParseException("Unparseable date: " + text, position.getErrorIndex());
        }
        return date;
    }

    /** Whether the day of the first date comes before the day of the second (time of day ignored). */
    public static boolean dayBefore(Date first, Date second) {
        return day(first).isBefore(day(second));
    }

    /** Today at 00:00:00 in the default time zone. */
    public static Date getTodayDateWithoutTime() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
