// Stand-in for the host platform: date helpers of the payroll apps.
package kd.swc.hsbp.common.util;

import java.util.Date;

public class SWCDateUtils {

    private SWCDateUtils() {
    }

    /** Whether both dates fall on the same day (time of day ignored); two nulls are equal. */
    public static boolean isEqual(Date first, Date second) {
        if (first == null || second == null) {
            return first == second;
        }
        return SWCDateTimeUtils.day(first).equals(SWCDateTimeUtils.day(second));
    }
}
