/*
 * Builds one export row as an ordered map from field key to display value. The values come from a
 * cost setup record and, when one is given, from one of its salary item entries. The flags enable
 * and isrevealdetail become localized text, while amounts are kept as numbers.
 */
package kd.swc.pcs.business.costcfg;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 成本分摊结构导出公共方法
 */
public class CostSetUpExportHelper {

    /**
     * 给固定列赋值：行号、成本分摊结构的固定字段，有分录时再加分录字段，按字段名作键
     */
    public static Map<String, Object> setFixColumnValue(int rowSeq, DynamicObject salaryItemEntryDy, DynamicObject costSetUpDy) {
        // LinkedHashMap keeps insertion order, so the keys come out in the order they are put
        // below, with rowSeq first.
        Map<String, Object> valueMap = new LinkedHashMap<>(16);
        valueMap.put("rowSeq", rowSeq);
        valueMap.put("caltask", costSetUpDy.getString("caltask.name"));
        valueMap.put("salaryfile", costSetUpDy.getString("salaryfile.number"));
        valueMap.put("person", costSetUpDy.getString("person.name"));
        valueMap.put("costadapter", costSetUpDy.getString("costadapter.name"));
        // Only the string "1" reads as valid; any other value, null included, gives the invalid
        // text.
        valueMap.put("enable", "1".equals(costSetUpDy.getString("enable"))
                ? ResManager.loadKDString("有效", "CostSetUpExportHelper_0", "swc-pcs-business")
                : ResManager.loadKDString("无效", "CostSetUpExportHelper_1", "swc-pcs-business"));
        // Without an entry the map holds just the seven head keys, so callers must not expect any
        // of the entry keys.
        if (salaryItemEntryDy == null) {
            return valueMap;
        }
        valueMap.put("salaryitem", salaryItemEntryDy.getString("salaryitem.name"));
        valueMap.put("costitem", salaryItemEntryDy.getString("costitem.name"));
        valueMap.put("percentage", salaryItemEntryDy.getBigDecimal("percentage"));
        valueMap.put("isrevealdetail", salaryItemEntryDy.getBoolean("isrevealdetail")
                ? ResManager.loadKDString("是", "CostSetUpExportHelper_2", "swc-pcs-business")
                : ResManager.loadKDString("否", "CostSetUpExportHelper_3", "swc-pcs-business"));
        // Amounts stay BigDecimal rather than formatted text.
        valueMap.put("maxmount", salaryItemEntryDy.getBigDecimal("maxmount"));
        valueMap.put("aotucostsetupconstval", salaryItemEntryDy.getString("aotucostsetupconstval"));
        valueMap.put("defcostsetupconstval", salaryItemEntryDy.getString("defcostsetupconstval"));
        return valueMap;
    }
}
