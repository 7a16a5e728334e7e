// Stand-in for the host platform: calls to other payroll apps' services; a plain stand-in of them.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * The other apps do not run here. A call is recorded and computes nothing; for the cost set-up
 * and allotment-detail generation services it marks the task's progress in the "pcs" app cache
 * as finished (status 2, every file done, none failed), which is what the callers poll for.
 */
public class SWCMServiceUtils {

    private static final List<Object[]> INVOCATIONS = Collections.synchronizedList(new ArrayList<>());

    /** Calls a service of another app; the stand-in gives null. */
    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object... args) {
        Object[] callArgs = args == null ? new Object[0] : args.clone();
        INVOCATIONS.add(new Object[]{appId, serviceName, methodName, callArgs});
        if ("hscs".equals(appId) && "IHSCSCostService".equals(serviceName) && "generateCostSetUp".equals(methodName)) {
            // args: cost allocation id, record id, adapter id, calc task id, salary file ids, strategy
            finishProgress("cache_costallocation_key_%s", arg(callArgs, 3), arg(callArgs, 4));
        } else if ("hscs".equals(appId) && "IHSCSCostAllotDetailService".equals(serviceName)
                && "generateAllotDetail".equals(methodName)) {
            // args: calc task id, record id, calc person ids, strategy, salary file ids, ""
            finishProgress("cache_costallotdetail_key_%s", arg(callArgs, 0), arg(callArgs, 2));
        }
        return null;
    }

    /** The calls made so far, each as {appId, serviceName, methodName, args} (for tests). */
    public static List<Object[]> getInvocations() {
        synchronized (INVOCATIONS) {
            return new ArrayList<>(INVOCATIONS);
        }
    }

    /** Forgets the recorded calls (for tests). */
    public static void clearInvocations() {
        INVOCATIONS.clear();
    }

    private static Object arg(Object[] args, int index) {
        return index < args.length ? args[index] : null;
    }

    private static void finishProgress(String keyFormat, Object calTaskId, Object items) {
        if (calTaskId == null) {
            return;
        }
        String key = String.format(Locale.ROOT, keyFormat, calTaskId);
        ISWCAppCache cache = SWCAppCache.get("pcs");
        CostAllocationProgressInfo progress = cache.get(key, CostAllocationProgressInfo.class);
        if (progress == null) {
            progress = new CostAllocationProgressInfo();
            progress.setTotal(count(items));
        }
        progress.setFinish(progress.getTotal());
        progress.setFail(0);
        progress.setFailList(new ArrayList<>());
        progress.setStatus(2);
        cache.put(key, progress);
    }

    private static int count(Object items) {
        if (items instanceof Collection) {
            return ((Collection<?>) items).size();
        }
        if (items instanceof Object[]) {
            return Arrays.asList((Object[]) items).size();
        }
        return 0;
    }
}
