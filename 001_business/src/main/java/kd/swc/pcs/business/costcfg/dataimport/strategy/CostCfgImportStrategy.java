/*
 * Supplies the fixed column keys that every cost configuration import must fill. A new list is
 * built on each call, so callers can change it without affecting each other.
 */
package kd.swc.pcs.business.costcfg.dataimport.strategy;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 导入策略类
 * </p>
 */
public class CostCfgImportStrategy {

    /**
     * The constructor is private, so the class is used only through its static method.
     */
    private CostCfgImportStrategy() {

    }

    public static List<String> getCostCfgAllMustInputColumn() {
        return addFixColumnMustInput();
    }

    private static List<String> addFixColumnMustInput() {
        List<String> costItemCfgList = new ArrayList<>(10);
        costItemCfgList.add("orgNumber");
        costItemCfgList.add("costCfgNumber");
        costItemCfgList.add("bsed");
        costItemCfgList.add("costCfgType");
        costItemCfgList.add("proportion");
        costItemCfgList.add("salaryFileNumber");
        return costItemCfgList;
    }

}
