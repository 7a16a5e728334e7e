/*
 * Saves three salary-item to cost-item mappings in one batch and checks that only one is refused:
 * the mapping whose cost item has areatype 2 and whose salary item's country differs from the cost
 * item's. The mapping otherArea pairs a cost item of areatype 1 with a salary item from another
 * country and is still saved.
 */
package kd.swc.pcs.opplugin.web.costmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class CostPayRollCalMapSaveOpTest {

    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    private static DynamicObject record(String entity, String key1, Object value1, String key2, Object value2) {
        DynamicObject record = new SWCDataServiceHelper(entity).generateEmptyDynamicObject();
        record.set(key1, value1);
        record.set(key2, value2);
        return record;
    }

    /**
     * Saves a record with the given areatype and country and returns its key; salary items get a
     * null areatype.
     */
    private static Object item(String entity, String areaType, long countryId) {
        DynamicObject item = record(entity, "areatype", areaType, "country", countryId);
        return new SWCDataServiceHelper(entity).saveOne(item);
    }

    @Test
    void refusesMappingWhoseCountriesDifferOnlyForCostItemOfAreaType2() {
        Object salaryItemCn = item("hsbs_salaryitem", null, 1L);
        Object salaryItemUs = item("hsbs_salaryitem", null, 2L);
        Object costItemCn = item("lcs_costitem", "2", 1L);
        Object costItemAll = item("lcs_costitem", "1", 1L);
        DynamicObject same = record("pcs_costpayrollcalmap", "costitem", costItemCn, "salaryitem", salaryItemCn);
        DynamicObject differ = record("pcs_costpayrollcalmap", "costitem", costItemCn, "salaryitem", salaryItemUs);
        DynamicObject otherArea = record("pcs_costpayrollcalmap", "costitem", costItemAll, "salaryitem", salaryItemUs);

        OperationResult result = new OperationServiceImpl().localInvokeOperation("save",
                new DynamicObject[]{same, differ, otherArea}, null);

        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals("薪酬项目与成本项目的国家/地区类型+国家/地区需一致。",
                result.getAllErrorOrValidateInfo().get(0).getMessage());
        // Success ids keep batch order, same and then otherArea, with differ left out, and the
        // store ends up with exactly those two rows.
        assertEquals(List.of(same.getPkValue(), otherArea.getPkValue()), result.getSuccessPkIds());
        assertEquals(2, EntityStore.loadAll("pcs_costpayrollcalmap").size());
    }
}
