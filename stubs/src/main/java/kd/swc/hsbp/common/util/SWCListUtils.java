// Stand-in for the host platform: list helpers of the payroll apps.
package kd.swc.hsbp.common.util;

import java.util.Collection;

public class SWCListUtils {

    private SWCListUtils() {
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
