// Stand-in for the host platform: the coding rules, giving running numbers per entity.
package kd.bos.servicehelper;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /**
     * The next number of the entity's rule: the entity key after its app prefix, upper case, and a
     * six-digit running number, e.g. "ALLOTBILL000001" for pcs_allotbill. The record and org do
     * not change it.
     */
    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        long next = COUNTERS.computeIfAbsent(entityName, k -> new AtomicLong()).incrementAndGet();
        String prefix = entityName.substring(entityName.indexOf('_') + 1).toUpperCase(Locale.ROOT);
        return prefix + String.format(Locale.ROOT, "%06d", next);
    }
}
