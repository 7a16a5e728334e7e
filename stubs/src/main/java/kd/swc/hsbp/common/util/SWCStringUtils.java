// Stand-in for the host platform: string helpers of the payroll apps.
package kd.swc.hsbp.common.util;

public class SWCStringUtils {

    private SWCStringUtils() {
    }

    /** True for null and "" (blank text is not empty). */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /** Null-safe: two nulls are equal. */
    public static boolean equals(CharSequence first, CharSequence second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.toString().contentEquals(second);
    }
}
