/*
 * Progress percentages, as Doubles, for the allotment bill export: start, halfway and finished.
 */
package kd.swc.pcs.common.constants;

/**
 * 成本分配单常量
 */
public class CostAllotBillConstants {

    /** 引出进度 */
    public static final Double PROGRESS_ZERO = 0.0;

    public static final Double PROGRESS_HALF = 50.0;

    public static final Double PROGRESS_FINISH = 100.0;

    private CostAllotBillConstants() {
    }
}
