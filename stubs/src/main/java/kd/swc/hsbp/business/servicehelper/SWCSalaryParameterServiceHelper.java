// Stand-in for the host platform: the payroll apps' salary parameters.
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parameters by name, each a map of values. By default the finance parameter ("finance_swc")
 * says finance is not enabled; a test may set any parameter.
 */
public class SWCSalaryParameterServiceHelper {

    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    static {
        reset();
    }

    /** A copy of the named parameter; null when it is not set. */
    public static Map<String, Object> getSalaryParam(String paramName) {
        Map<String, Object> values = PARAMS.get(paramName);
        return values == null ? null : new HashMap<>(values);
    }

    /** Sets the named parameter (for tests); null removes it. */
    public static void setSalaryParam(String paramName, Map<String, Object> values) {
        if (values == null) {
            PARAMS.remove(paramName);
        } else {
            PARAMS.put(paramName, new HashMap<>(values));
        }
    }

    /** Back to the defaults. */
    public static void reset() {
        PARAMS.clear();
        Map<String, Object> finance = new HashMap<>();
        finance.put("enablefinance", Boolean.FALSE);
        PARAMS.put("finance_swc", finance);
    }
}
