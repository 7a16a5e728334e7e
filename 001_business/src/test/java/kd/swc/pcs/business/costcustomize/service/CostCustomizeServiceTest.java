/*
 * Checks validatorCostCustomizeInfo, which decides whether a cost split form may be saved. seed()
 * stores one required dimension in a structure. form() puts that structure's id and a changed flag
 * in the page cache, plus one entry row per split. Most refusals show one tip and leave the form
 * open. An accepted split is rewritten in place: the fallback row takes what the others leave of
 * 100 and moves to the end.
 */
package kd.swc.pcs.business.costcustomize.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class CostCustomizeServiceTest {

    private final CostCustomizeService service = new CostCustomizeService();

    private long dimId;

    private long struId;

    @BeforeEach
    void seed() {
        EntityStore.clear();
        SWCDataServiceHelper dims = new SWCDataServiceHelper("lcs_costdimension");
        DynamicObject dim = dims.generateEmptyDynamicObject();
        dim.set("name", "部门");
        dim.set("valuetype", "1");
        dimId = (Long) dims.saveOne(dim);
        SWCDataServiceHelper strus = new SWCDataServiceHelper("lcs_coststru");
        DynamicObject stru = strus.generateEmptyDynamicObject();
        DynamicObject row = stru.getDynamicObjectCollection("dimensionentry").addNew();
        row.set("costdimension", dimId);
        // The dimension is required, which is what makes a row without a department a refusal.
        row.set("isrequired", true);
        struId = (Long) strus.saveOne(stru);
    }

    /** A split form over the rows, each {percentage, fallback?, department}; the form marked changed. */
    FormView form(Object[]... rows) {
        DynamicObject data = new DynamicObject();
        data.set("costitem", 1L);
        DynamicObjectType rowType = new DynamicObjectType("entryentity");
        // The row column is basedata plus the dimension id, the key whose empty value is refused
        // as a missing department.
        rowType.getProperties().add(new FieldProp("basedata" + dimId, "haos_adminorghr"));
        DynamicObjectCollection entry = new DynamicObjectCollection(rowType, data);
        for (Object[] r : rows) {
            DynamicObject row = entry.addNew();
            row.set("decimal10007", new BigDecimal(r[0].toString()));
            row.set("checkbox10006", r[1]);
            row.set("basedata" + dimId, r[2]);
        }
        data.set("entryentity", entry);
        FormView view = new FormView(data);
        // The changed flag must be true or the service closes the form instead of validating; the
        // structure id points it at the required dimension.
        view.getPageCache().put("isdatachanged", "true");
        view.getPageCache().put("coststruid", String.valueOf(struId));
        return view;
    }

    @Test
    void acceptedSplitGivesTheFallbackTheRestAndMovesItLast() {
        // 30 and 50 leave 20 for the fallback, which moves from first to last.
        FormView view = form(new Object[] {0, true, 7L}, new Object[] {30, false, 8L}, new Object[] {50, false, 9L});
        assertTrue(service.validatorCostCustomizeInfo(view));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(List.of(8L, 9L, 7L), rows.stream().map(r -> r.getLong("basedata" + dimId))
            .collect(Collectors.toList()));
        assertEquals(0, new BigDecimal(20).compareTo(rows.get(2).getBigDecimal("decimal10007")));
        assertTrue(view.tipNotifications.isEmpty());
        // Changing the first row to 20 leaves 30; the fallback is recomputed on each call, not
        // kept at its earlier 20.
        rows.get(0).set("decimal10007", new BigDecimal(20));
        assertTrue(service.validatorCostCustomizeInfo(view));
        assertEquals(0, new BigDecimal(30).compareTo(rows.get(2).getBigDecimal("decimal10007")));
    }

    @Test
    void refusals() {
        FormView noItem = form(new Object[] {100, false, 7L});
        noItem.getModel().setValue("costitem", null);
        assertRefused(noItem, "成本项目不能为空。");

        // An unchanged form is not validated: the call returns false, closes the form and clears
        // its return data.
        FormView unchanged = form(new Object[] {100, false, 7L});
        unchanged.getPageCache().put("isdatachanged", "false");
        unchanged.setReturnData("old");
        assertFalse(service.validatorCostCustomizeInfo(unchanged));
        assertTrue(unchanged.closed);
        assertNull(unchanged.returnData);

        // A non-fallback row at 0 counts as an empty percentage.
        assertRefused(form(new Object[] {0, false, 7L}), "百分比不能为空。");
        // The fallback row still needs a department.
        assertRefused(form(new Object[] {60, false, 7L}, new Object[] {0, true, null}), "部门不能为空。");
        // 60 and 50 make 110, over 100.
        assertRefused(form(new Object[] {60, false, 7L}, new Object[] {50, false, 8L}),
            "您输入的成本设置百分比大于100%，请更正后重新保存。");
        // A second fallback row is refused.
        assertRefused(form(new Object[] {60, false, 7L}, new Object[] {0, true, 8L}, new Object[] {0, true, 9L}),
            "只能设置一个兜底，请更正后重新保存。");

        // With no rows the service asks for confirmation under a callback id instead of refusing
        // with a tip.
        FormView empty = form();
        assertFalse(service.validatorCostCustomizeInfo(empty));
        assertEquals("costcustomizedeleteall_callback", empty.confirms.get(0).listener().getCallBackId());
        assertEquals("所有费用分摊结构都已删除，该薪资档案的所有费用不会进行分摊，是否继续？", empty.confirms.get(0).message());
    }

    /**
     * A refusal returns false, shows exactly this one tip and keeps the form open.
     */
    private void assertRefused(FormView view, String tip) {
        assertFalse(service.validatorCostCustomizeInfo(view));
        assertEquals(List.of(tip), view.tipNotifications);
        assertFalse(view.closed);
    }
}
