/*
 * Checks that setDynamicColumnValue fills a dimension column from a constant's segment. The path
 * runs from a saved structure, through the dimension maps, to a base-data lookup.
 */
package kd.swc.pcs.business.costcommon;

import static kd.swc.pcs.business.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class CostCommonHelperTest {

    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    @Test
    void showsSegmentValuesKeptWithTheirDisplayText() {
        long dept = save("haos_adminorghr", "number", "D1", "name", "Dept A");
        long dim = save("lcs_costdimension", "name", "部门", "valuetype", "1", "valuesource", "haos_adminorghr");
        // The structure is built from entity metadata and saved, so getCostStruDimById and
        // queryCostStruMap read its one department dimension back by id.
        DynamicObject struDy = new DynamicObject(EntityMetadataCache.getDataEntityType("lcs_coststru"));
        DynamicObjectCollection rows = struDy.getDynamicObjectCollection("dimensionentry");
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("costdimension", dim);
        row.set("storageset", save("lcs_storageset", "number", "1"));
        rows.add(row);
        long stru = (Long) new SWCDataServiceHelper("lcs_coststru").saveOne(struDy);
        // The text after || is the number D1, yet the expected value is the record's name, Dept A.
        // So the value comes from the base-data lookup, not from the text kept in the segment.
        long constId = save("pcs_costsetupconst", "segment1", dept + "||D1");

        DynamicObjectCollection dims = CostCommonHelper.getCostStruDimById(stru);
        Map<Long, DynamicObject> consts = CostCommonHelper.getConstEntryIdMap(List.of(constId));
        Map<String, Object> values = new HashMap<>();
        CostCommonHelper.setDynamicColumnValue(values, consts.get(constId), CostCommonHelper.getAllDimensionMap(dims),
            CostCommonHelper.queryCostStruMap(stru).entrySet().iterator(),
            CostCommonHelper.getBaseDataValueMap(CostCommonHelper.getConstNeedQueryDbMap(consts, dims)));
        // The column key is basedata followed by the dimension id.
        assertEquals(Map.of("basedata" + dim, "Dept A"), values);
    }
}
