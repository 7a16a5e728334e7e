package kd.swc.pcs.common.constants;

import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;

/**
 * Constants of the cost config import.
 */
public class CostCfgImportConstants {

    /** The progress of a finished import. */
    public static final Double DOUBLE_HUNDRED = 100.0;

    /** Merged rows handled in one batch. */
    public static final int IMPORT_BATCH_SIZE = CostCfgImportConfig.BATCH_SAVE_SIZE;

    /**
     * Holds constants only, so it is never instantiated.
     */
    private CostCfgImportConstants() {
    }
}
