/*
 * Checks that CostSetUpExportThread flattens cost setup results into export rows: each result
 * gives one map per entry row, or a single map without entry columns when it has none. The test
 * seeds a cost structure with a base-data dimension and a text dimension, a setup constant whose
 * segments supply their values, one result with two entries and one without. It then builds the
 * dynamic columns from the structure before calling the thread. Row maps keep insertion order, so
 * the assertions check column order as well as values.
 */
package kd.swc.pcs.business.costthread;

import static kd.swc.pcs.business.TestRecords.entry;
import static kd.swc.pcs.business.TestRecords.record;
import static kd.swc.pcs.business.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

class CostSetUpExportThreadTest {

    @Test
    void givesOneRowPerEntry() {
        // Clearing the store leaves the two results saved here as the only ones under the task, so
        // the export gives exactly three rows.
        EntityStore.clear();
        long orgDim = save("lcs_costdimension", "name", "部门", "valuetype", "1", "valuesource", "bos_org");
        long textDim = save("lcs_costdimension", "name", "项目", "valuetype", "3");
        DynamicObject stru = record("lcs_coststru");
        entry(stru, "dimensionentry", "costdimension", orgDim, "storageset", save("lcs_storageset", "number", "1"));
        entry(stru, "dimensionentry", "costdimension", textDim, "storageset", save("lcs_storageset", "number", "2"));
        new SWCDataServiceHelper("lcs_coststru").saveOne(stru);
        // segment1 holds the org record's id as text and segment2 plain text; in the first row
        // they come out as the org's name in the base-data column and the raw text in the text
        // column.
        long setupConst = save("pcs_costsetupconst", "segment1", String.valueOf(save("bos_org", "name", "财务部")), "segment2", "CC01");
        long task = save("hsas_calpayrolltask", "name", "一月核算");
        long adapter = save("lcs_costadaption", "name", "方案");
        SWCDataServiceHelper rstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        DynamicObject withEntries = rstHelper.generateEmptyDynamicObject();
        for (Object[] kv : new Object[][]{{"caltask", task}, {"salaryfile", save("hsas_salaryfile", "number", "SF001")},
                {"person", save("hrpi_person", "name", "张三")}, {"costadapter", adapter}, {"enable", "1"}}) {
            withEntries.set((String) kv[0], kv[1]);
        }
        // The second entry's default constant is id 1 rather than the saved constant, and the row
        // it yields has 13 keys instead of the first row's 15.
        for (Object[] kv : new Object[][]{{"基本工资", "60", setupConst}, {"奖金", "40", 1L}}) {
            DynamicObject entry = rstHelper.generateEmptyEntryDynamicObject("entryentity");
            entry.set("salaryitem", save("hsbs_salaryitem", "name", kv[0]));
            entry.set("costitem", save("lcs_costitem", "name", "成本" + kv[0]));
            entry.set("percentage", new BigDecimal((String) kv[1]));
            entry.set("isrevealdetail", true);
            entry.set("maxmount", new BigDecimal("1000"));
            entry.set("defcostsetupconst", kv[2]);
            entry.set("defcostsetupconstval", "财务部|CC01");
            withEntries.getDynamicObjectCollection("entryentity").add(entry);
        }
        rstHelper.saveOne(withEntries);
        // A disabled result with no entries still exports as one row, with empty strings in the
        // dimension columns and a null person because none was set.
        long empty = save("pcs_costsetuprst", "caltask", task, "salaryfile", save("hsas_salaryfile", "number", "SF002"), "costadapter", adapter, "enable", "0");

        Map<String, String> dynamicColumns = new LinkedHashMap<>();
        // Fills the column map from the structure's dimensions; its keys become the trailing
        // basedata and text columns of each row, suffixed with the dimension id.
        CostCommonHelper.getDynamicColumnMap(dynamicColumns, CostCommonHelper.getCostStruDimById(stru.getLong("id")));
        // An empty id list exports all results of the task.
        List<Map<String, Object>> rows = new CostSetUpExportThread(0, RequestContext.get(), new ArrayList<>(), task, 10,
                stru.getLong("id"), dynamicColumns, null).call();

        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("rowSeq", "caltask", "salaryfile", "person", "costadapter", "enable", "salaryitem", "costitem",
                "percentage", "isrevealdetail", "maxmount", "aotucostsetupconstval", "defcostsetupconstval", "basedata" + orgDim, "text" + textDim),
                new ArrayList<>(rows.get(0).keySet()));
        // Enable flags and booleans come out as display text (有效, 无效, 是) rather than raw values.
        assertEquals(Arrays.asList(0, "一月核算", "SF001", "张三", "方案", "有效", "基本工资", "成本基本工资"),
                new ArrayList<>(rows.get(0).values()).subList(0, 8));
        assertEquals("是", rows.get(0).get("isrevealdetail"));
        assertEquals("财务部|CC01", rows.get(0).get("defcostsetupconstval"));
        assertEquals("财务部", rows.get(0).get("basedata" + orgDim));
        assertEquals("CC01", rows.get(0).get("text" + textDim));
        assertEquals(13, rows.get(1).size());
        // rowSeq counts on across entries and across results: 0 and 1 for the two entries, 2 for
        // the empty result.
        assertEquals(1, rows.get(1).get("rowSeq"));
        assertEquals(Arrays.asList("rowSeq", "caltask", "salaryfile", "person", "costadapter", "enable", "basedata" + orgDim, "text" + textDim),
                new ArrayList<>(rows.get(2).keySet()));
        assertEquals(Arrays.asList(2, "一月核算", "SF002", null, "方案", "无效", "", ""), new ArrayList<>(rows.get(2).values()));

        // Passing one id limits the export to that result, and its rowSeq is 0 even though the
        // first argument is 3.
        List<Map<String, Object>> selected = new CostSetUpExportThread(3, RequestContext.get(), Collections.singletonList(empty), task, 10,
                stru.getLong("id"), dynamicColumns, null).call();
        assertEquals(1, selected.size());
        assertEquals(0, selected.get(0).get("rowSeq"));
    }
}
