// Stand-in for the host platform: fixed ids of the cost app's preset records.
package kd.swc.hsbp.common.constants;

public class SWCCostConstants {

    /** Ids of the preset lcs_costbizobj records (cost setting types); tests seed records with these ids. */
    public static final Long COST_TYPE_DEPT = 1010000000000001L;

    public static final Long COST_TYPE_POST = 1010000000000002L;

    public static final Long COST_TYPE_EMP = 1010000000000003L;

    public static final Long COST_TYPE_ITEM = 1010000000000004L;

    public static final Long COST_TYPE_SALARYFILE = 1010000000000005L;

    public static final Long COST_TYPE_SALARYFILEITEM = 1010000000000006L;

    public static final Long COST_TYPE_PAYROLLGRP = 1010000000000007L;

    public static final Long COST_TYPE_JOB = 1010000000000008L;

    /** Id of the preset pcs_mapobj record for payroll groups. */
    public static final Long MAPOBJ_PAYROLLGROUP = 1010000000000101L;

    private SWCCostConstants() {
    }
}
