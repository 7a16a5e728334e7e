/*
 * Export page and batch sizes, the start and end progress values, and two shared query pools.
 */
package kd.swc.pcs.common.constants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 引出常量
 */
public class CostExportConstants {

    /** 每页查询条数 */
    public static final int PAGE_SIZE = 1000;

    /** 全部引出时每批条数 */
    public static final int EXPORT_PAGE_SIZE_ALL = 5000;

    /** 流式工作簿内存保留行数 */
    public static final int ROW_ACCESS_WINDOWS_SIZE = 100;

    public static final Double DOUBLE_ZERO = 0.0;

    public static final Double DOUBLE_HUNDRED = 100.0;

    /** 成本分配单引出查询线程池 */
    public static final ExecutorService QUERY_COST_ALLOT_BILL_POOL =
        Executors.newFixedThreadPool(4, daemon("QUERY_COST_ALLOT_BILL_POOL"));

    /** 成本设置引出查询线程池 */
    public static final ExecutorService QUERY_COST_CFG_POOL =
        Executors.newFixedThreadPool(4, daemon("QUERY_COST_CFG_POOL"));

    private CostExportConstants() {
    }

    /**
     * Each pool gets at most four daemon threads, which do not keep the JVM alive. All threads of
     * a pool share one name.
     */
    private static ThreadFactory daemon(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
