/*
 * Exercises the cost configuration helper behind the salary item, employee and department cost
 * setting forms. It covers opening the add and setting forms, filling a new bill, deriving
 * dimension columns from a cost structure, building F7 filters and assorted lookups. stru() saves
 * a cost structure from compact per-dimension arrays, so each test can choose which business
 * object a dimension is costed by and which one its default rule applies to. reset() clears the
 * entity store, app cache, permission settings and salary parameters, since several helpers read
 * those stores.
 */
package kd.swc.pcs.business.costcfg;

import static kd.swc.pcs.business.TestRecords.record;
import static kd.swc.pcs.business.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import static kd.swc.hsbp.common.constants.SWCCostConstants.COST_TYPE_DEPT;
import static kd.swc.hsbp.common.constants.SWCCostConstants.COST_TYPE_EMP;
import static kd.swc.hsbp.common.constants.SWCCostConstants.COST_TYPE_ITEM;

class CostCfgHelperTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        AppCache.clear();
        SWCPermissionServiceHelper.reset();
        SWCSalaryParameterServiceHelper.reset();
    }

    /**
     * Returns matching ids sorted, so assertions do not depend on query order.
     */
    static List<Long> ids(String entity, List<QFilter> filters) {
        return Arrays.stream(new SWCDataServiceHelper(entity).query("id", filters.toArray(new QFilter[0])))
            .map(d -> d.getLong("id")).sorted().collect(Collectors.toList());
    }

    /** A cost structure: per dimension {dimension id, seq, storage set id, cost biz obj id, default-rule biz obj id}. */
    static long stru(long[]... dims) {
        DynamicObject stru = record("lcs_coststru");
        for (long[] d : dims) {
            DynamicObject row = stru.getDynamicObjectCollection("dimensionentry").addNew();
            row.set("costdimension", d[0]);
            row.set("seq", (int) d[1]);
            row.set("storageset", d[2]);
            // Every dimension is required and gets exactly one cost business object row and one
            // default-rule row.
            row.set("isrequired", true);
            row.getDynamicObjectCollection("subentryentity").addNew().set("costbizobj", d[3]);
            DynamicObject def = row.getDynamicObjectCollection("defsubentryentity").addNew();
            def.set("defcostbizobj", d[4]);
            // The default rule embeds the dimension's own id, so a looked-up rule shows which
            // dimension it came from.
            def.set("defaultrule", "[{\"rule\":" + d[0] + "}]");
        }
        return (Long) new SWCDataServiceHelper("lcs_coststru").saveOne(stru);
    }

    @Test
    void addFormAndConfigBillOpenFromTheList() {
        ListView list = new ListView("pcs_costitemcfg");
        // The second argument becomes the close callback's class name, and the list's entity id
        // becomes its action id.
        CostCfgHelper.clickCostCfgAdd(list, "AddPlugin");
        FormShowParameter add = list.shownForms.get(0);
        assertEquals("pcs_costcfgadd", add.getFormId());
        assertEquals(ShowType.Modal, add.getOpenStyle().getShowType());
        assertEquals("新增薪酬项目成本设置", add.getCaption());
        assertEquals("AddPlugin", add.getCloseCallBack().getClassName());
        assertEquals("pcs_costitemcfg", add.getCloseCallBack().getActionId());

        Map<String, Object> chosen = Map.of("id", 7L, "costadaption", 8L, "coststruid", 9L, "orgid", 10L,
            "salaryfile", 11L);
        // A choice that is not a map opens nothing, so only two setting bills join the add form.
        CostCfgHelper.openCostCfgByType("not a map", "pcs_costempcfg", "人员", list, "id");
        CostCfgHelper.openCostCfgByType(chosen, "pcs_costsalaryitemcfg", "档案薪酬项目", list, "id");
        CostCfgHelper.openCostCfgByType(chosen, "pcs_costempcfg", "人员", list, "id");
        assertEquals(3, list.shownForms.size());
        BaseShowParameter bill = (BaseShowParameter) list.shownForms.get(1);
        assertEquals("pcs_costsalaryitemcfg", bill.getFormId());
        assertEquals("档案薪酬项目", bill.getCaption());
        assertEquals(ShowType.MainNewTabPage, bill.getOpenStyle().getShowType());
        assertEquals(OperationStatus.ADDNEW, bill.getStatus());
        // The chosen values are renamed on the way: id becomes sourceid and costadaption becomes
        // costadapterid.
        assertEquals(Map.of("sourceid", 7L, "costadapterid", 8L, "coststruid", 9L, "orgid", 10L, "salaryfile", 11L),
            bill.getCustomParams());
        // The employee setting gets no salaryfile parameter, unlike the salary item setting above.
        assertFalse(list.shownForms.get(2).getCustomParams().containsKey("salaryfile"));

        FormShowParameter dim = CostCfgHelper.getDimensionFormShowParameter(new com.alibaba.fastjson.JSONObject());
        assertEquals("pcs_showdimension", dim.getFormId());
        assertEquals(ShowType.Modal, dim.getOpenStyle().getShowType());
    }

    @Test
    void newBillFilledFromCustomParams() {
        ListView parent = new ListView("pcs_costempcfg");
        BillView bill = new BillView("pcs_costempcfg", record("pcs_costempcfg"));
        bill.setParentView(parent);
        FormShowParameter p = bill.getFormShowParameter();
        p.setCustomParam("sourceid", 1L);
        p.setCustomParam("costadapterid", 2L);
        p.setCustomParam("coststruid", 3L);
        p.setCustomParam("orgid", 4L);
        // Custom params fill source, adapter, structure and create org, and the cost type becomes
        // sourcetype.
        CostCfgHelper.setCostCfgInfo(bill, COST_TYPE_EMP);
        DynamicObject d = bill.getModel().getDataEntity();
        assertEquals(List.of(1L, 2L, 3L, 4L, COST_TYPE_EMP), List.of(d.getLong("source.id"),
            d.getLong("costadapter.id"), d.getLong("coststru.id"), d.getLong("createorg.id"), d.getLong("sourcetype.id")));
        // Without a cached default the effective date is today with no time part.
        assertEquals(SWCDateTimeUtils.getTodayDateWithoutTime(), d.getDate("bsed"));

        // This is 20000 whole days after the epoch.
        Date cached = new Date(86_400_000L * 20000);
        // A defaultbsed in the parent list's page cache takes precedence over today.
        new SWCPageCache(parent).put("defaultbsed", cached);
        CostCfgHelper.setCostCfgInfo(bill, COST_TYPE_EMP);
        assertEquals(cached, d.getDate("bsed"));
    }

    @Test
    void dimensionColumnsFollowTheStructure() {
        long set1 = save("lcs_storageset", "number", "1");
        long set2 = save("lcs_storageset", "number", "2");
        long dept = save("lcs_costdimension", "name", "部门", "valuetype", "1", "displayproperty", "1",
            "valuesource", "haos_adminorghr");
        long fixed = save("lcs_costdimension", "name", "备注", "valuetype", "3");
        // dept has seq 2, storage set 1, is costed by employee and has its default rule for
        // department. fixed has seq 1, storage set 2, is costed by department and has its default
        // rule for employee.
        long struId = stru(new long[] {dept, 2, set1, COST_TYPE_EMP, COST_TYPE_DEPT},
            new long[] {fixed, 1, set2, COST_TYPE_DEPT, COST_TYPE_EMP});

        // COST keeps dimensions whose cost business object matches the type, so only dept.
        assertEquals(List.of(dept), CostCfgHelper.getSortedDimensionList(struId, COST_TYPE_EMP, "COST").stream()
            .map(o -> o.getLong("id")).collect(Collectors.toList()));
        // ALL keeps both and orders them by seq: fixed (1) before dept (2).
        assertEquals(List.of(fixed, dept), CostCfgHelper.getSortedDimensionList(struId, COST_TYPE_EMP, "ALL")
            .stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        // An unknown structure id yields an empty list.
        assertTrue(CostCfgHelper.getSortedDimensionList(-1L, COST_TYPE_EMP, "COST").isEmpty());
        // Default rules are keyed by dimension id and taken from rows whose default business
        // object matches the type. fixed's rule carries its own id.
        assertEquals(Map.of(fixed, fixed),
            CostCfgHelper.getDimensionEntIdIdRefDefRuleMap(struId, COST_TYPE_EMP).entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getJSONObject(0).getLong("rule"))));
        // A null type finds no rules.
        assertTrue(CostCfgHelper.getDimensionEntIdIdRefDefRuleMap(struId, null).isEmpty());
        // Storage set number maps to dimension id.
        assertEquals(Map.of("1", dept, "2", fixed), CostCfgHelper.getBaseDatapropMap(struId));

        DynamicObject stru = new SWCDataServiceHelper("lcs_coststru").queryOne("id", struId);
        DynamicObject org = record("haos_adminorghr", "number", "D01", "name", "研发");
        HashMap<String, DynamicObject> orgs = new HashMap<>(Map.of("100", org));
        DynamicObject entry = new DynamicObject();
        // segment1 is cut at || and 100 looks up the org, whose number D01 is used. segment2 B is
        // copied, and the two parts are joined with a dot.
        CostCfgHelper.setCostCfgValue(stru.getDynamicObjectCollection("dimensionentry"),
            Map.of("haos_adminorghr", orgs), entry, record("pcs_costsegstore", "segment1", "100||x", "segment2", "B"), "v");
        assertEquals("D01.B", entry.getString("v"));
        // An unknown org 200 and a missing segment2 each leave a single space, giving a dot
        // between two spaces.
        CostCfgHelper.setCostCfgValue(stru.getDynamicObjectCollection("dimensionentry"),
            Map.of("haos_adminorghr", orgs), entry, record("pcs_costsegstore", "segment1", "200"), "v");
        assertEquals(" . ", entry.getString("v"));

        BillView bill = new BillView("pcs_costempcfg", record("pcs_costempcfg"));
        bill.getModel().getEntryEntity("costcfgentryentity").addNew().set("costsegstore", 5L);
        // The segment store id of each entry row is collected.
        assertEquals(List.of(5L), CostCfgHelper.getSegmentStoreIds("costcfgentryentity", bill));
    }

    @Test
    void f7FiltersWithAndWithoutDataRule() {
        long orgA = save("bos_org", "name", "A");
        long orgB = save("bos_org", "name", "B");
        long empStru = stru(new long[] {1L, 1, 0L, COST_TYPE_EMP, 0L});
        long deptStru = stru(new long[] {2L, 1, 0L, COST_TYPE_DEPT, 0L});
        long adA = save("lcs_costadaption", "createorg", orgA, "number", "A1", "coststru", empStru);
        long adB = save("lcs_costadaption", "createorg", orgB, "number", "B1", "coststru", deptStru);
        save("lcs_costadaption", "createorg", orgB, "number", "B2", "coststru", deptStru);

        BeforeF7SelectEvent plain = new BeforeF7SelectEvent();
        // Without a data rule the filter keeps adaptions of orgA whose structure is costed by
        // employee, giving A1.
        CostCfgHelper.addCostAdaptionBaseDataBuFilter(plain, "pcs_costempcfg", "costadapter", orgA);
        assertEquals(List.of(adA), ids("lcs_costadaption", plain.getCustomQFilters()));
        SWCPermissionServiceHelper.setDataRuleForBdProp("pcs_costempcfg", "costadapter",
            new QFilter("number", "=", "B1"));
        BeforeF7SelectEvent ruled = new BeforeF7SelectEvent();
        CostCfgHelper.addCostAdaptionBaseDataBuFilter(ruled, "pcs_costempcfg", "costadapter", orgA);
        // The data rule is folded into a single filter with the org and structure conditions, so
        // B1, of another org and structure, is excluded too.
        assertEquals(1, ruled.getCustomQFilters().size());
        assertTrue(ids("lcs_costadaption", ruled.getCustomQFilters()).isEmpty());

        BillView bill = new BillView();
        bill.setParentView(new ListView("pcs_costempcfg"));
        BeforeF7SelectEvent stru = new BeforeF7SelectEvent();
        // Under a pcs_costempcfg parent only adaptions among the given orgs with an
        // employee-costed structure pass. B1 and B2 use a department structure.
        CostCfgHelper.addCostStruFilter(stru, bill, List.of(orgA, orgB));
        assertEquals(List.of(adA), ids("lcs_costadaption", stru.getCustomQFilters()));
        stru = new BeforeF7SelectEvent();
        CostCfgHelper.addCostStruFilter(stru, bill, List.of(orgB));
        assertTrue(ids("lcs_costadaption", stru.getCustomQFilters()).isEmpty());
        // Under a pcs_costitemcfg parent no structure filter is added at all.
        bill.setParentView(new ListView("pcs_costitemcfg"));
        stru = new BeforeF7SelectEvent();
        CostCfgHelper.addCostStruFilter(stru, bill, List.of(orgA));
        assertTrue(stru.getCustomQFilters().isEmpty());

        long group = save("bos_assistantdatagroup", "name", "G");
        long assist = save("lcs_costdimension", "valuetype", "2", "assistant", group);
        long base = save("lcs_costdimension", "valuetype", "1");
        // Field names end in the dimension id, and an assistant-data dimension gives a group.id
        // filter on its group.
        assertEquals("group.id", CostCfgHelper.setAssistantQFilter("basedata" + assist).getProperty());
        assertEquals(group, CostCfgHelper.setAssistantQFilter("basedata" + assist).getValue());
        // A basedata dimension (valuetype 1) gets null instead of a filter.
        assertNull(CostCfgHelper.setAssistantQFilter("basedata" + base));

        long p1 = save("hrpi_person", "name", "P1");
        long e1 = save("hrpi_employee", "person", p1);
        save("hrpi_employee", "person", save("hrpi_person", "name", "P2"));
        save("hrpi_employeef7query", "id", e1, "createorg", orgA);
        List<QFilter> filters = new ArrayList<>();
        // A null org filter adds nothing to the list.
        CostCfgHelper.isNeedAddPersonF7Filter(filters, null);
        assertTrue(filters.isEmpty());
        CostCfgHelper.isNeedAddPersonF7Filter(filters, new QFilter("createorg.id", "=", orgA));
        // Only P1's employee has an F7 query row in orgA, so only P1 passes.
        assertEquals(List.of(p1), ids("hrpi_person", filters));
    }

    @Test
    void lookUps() {
        long adapter = save("lcs_costadaption", "createorg", 42L);
        save("pcs_costitemcfg", "sourcetype", COST_TYPE_ITEM, "costadapter", adapter, "source", 1L);
        save("pcs_costitemcfg", "sourcetype", COST_TYPE_ITEM, "costadapter", adapter, "source", 1L);
        save("pcs_costitemcfg", "sourcetype", COST_TYPE_ITEM, "costadapter", adapter, "source", 2L,
            "qualityname", "Q");
        save("pcs_costempcfg", "sourcetype", COST_TYPE_EMP, "costadapter", adapter, "source", 3L);
        // This row belongs to another adapter and is not returned.
        save("pcs_costempcfg", "sourcetype", COST_TYPE_EMP, "costadapter", adapter + 1, "source", 4L);
        // Only source 1 is expected: its two rows give one id, and the row with a qualityname is
        // not returned.
        assertEquals(List.of(1L), CostCfgHelper.getCostCfgTypeIds("pcs_costitemcfg", adapter));
        assertEquals(List.of(3L), CostCfgHelper.getCostCfgTypeIds("pcs_costempcfg", adapter));
        assertEquals(42L, CostCfgHelper.getAdaptionOrgId(adapter));
        // An unknown adapter gives 0 rather than null.
        assertEquals(0L, CostCfgHelper.getAdaptionOrgId(-1L));

        save("hrpi_empposorgrel", "employee", 9L, "iscurrentversion", false);
        long current = save("hrpi_empposorgrel", "employee", 9L, "iscurrentversion", true);
        // Only the current-version relation of employee 9 is returned, and an unknown employee
        // gives 0.
        assertEquals(current, CostCfgHelper.getEmpPosOrgRelId(9L));
        assertEquals(0L, CostCfgHelper.getEmpPosOrgRelId(8L));

        assertFalse(CostCfgHelper.isOpenFinance());
        SWCSalaryParameterServiceHelper.setSalaryParam("finance_swc", Map.of("enablefinance", true));
        assertTrue(CostCfgHelper.isOpenFinance());
        // A value in the hsbs_finance_param app cache overrides the salary parameter set above.
        AppCache.get("hsbs_finance_param").put("hsbs_finance_param", Map.of("enablefinance", false));
        assertFalse(CostCfgHelper.isOpenFinance());

        new SWCDataServiceHelper("bos_entityobject").saveOne(
            record("bos_entityobject", "id", "haos_adminorghr", "number", "haos_adminorghr", "dentityid", "D1"));
        long dim = save("lcs_costdimension", "valuetype", "1", "valuesource", "haos_adminorghr");
        DynamicObject base = CostCfgHelper.queryDimensionById(String.valueOf(dim));
        // A basedata dimension resolves through the entity object named by its valuesource.
        assertEquals("D1", CostCfgHelper.getDentityId(base));
        assertEquals("haos_adminorghr", CostCfgHelper.getFormNumber(base));
        DynamicObject assist = record("lcs_costdimension", "valuetype", "2");
        // An assistant-data dimension maps to this fixed entity id and to the assistant data
        // detail form.
        assertEquals("b649c83f00000aac", CostCfgHelper.getDentityId(assist));
        assertEquals("bos_assistantdata_detail", CostCfgHelper.getFormNumber(assist));
    }
}
