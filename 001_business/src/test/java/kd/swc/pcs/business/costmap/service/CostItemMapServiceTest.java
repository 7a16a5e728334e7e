/*
 * Exercises CostItemMapService against an entity store and a permission helper that are both reset
 * before each test, so records and rules set by one test never reach another. Each test builds its
 * inputs through small helpers: an org record, a bill view with a list parent, and a lookup-closed
 * event carrying one picked id. It then checks what the service did to the bill's data entity, its
 * confirmations, page cache and parent list, or to a list of query filters. The cases cover org
 * changes, lookup callbacks, parent refresh after operations, already mapped salary items and
 * permission or data-rule filters.
 */
package kd.swc.pcs.business.costmap.service;

import static kd.swc.pcs.business.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

class CostItemMapServiceTest {

    /**
     * JUnit 5 makes a new test instance for each test method by default, so this service is not
     * shared between tests.
     */
    private final CostItemMapService service = new CostItemMapService();

    @BeforeEach
    void reset() {
        // Clearing the store keeps the ids and queries in the mapped-item and filter tests limited
        // to the records that test saves itself.
        EntityStore.clear();
        // Drops allowed orgs and data rules, so the filter methods start from the state where none
        // of them adds a filter, which the filter test checks first.
        SWCPermissionServiceHelper.reset();
    }

    /**
     * Two calls with the same id give distinct objects, so the unchanged-org case shows that two
     * objects with one id count as no change.
     */
    static DynamicObject org(long id) {
        DynamicObject d = new DynamicObject();
        d.set("id", id);
        return d;
    }

    /**
     * The data entity comes empty from the data helper, and the parent list view of the same form
     * is what updateParentView refreshes.
     */
    static BillView mapBill(String parentList) {
        BillView bill = new BillView(parentList, new SWCDataServiceHelper(parentList).generateEmptyDynamicObject());
        bill.setParentView(new ListView(parentList));
        return bill;
    }

    /**
     * The field name doubles as the action id of the closed event, and the service uses it to pick
     * the field to set and the confirmation callback id.
     */
    static ClosedCallBackEvent picked(String field, long id) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(id));
        return new ClosedCallBackEvent(new Object(), field, rows);
    }

    @Test
    void orgChangeClearsTheDependentField() {
        BillView bill = mapBill("pcs_costpayrollcalmap");
        DynamicObject d = bill.getModel().getDataEntity();
        d.set("salaryitem", 5L);
        // Neither a first pick (null old value) nor the same org id clears salaryitem, so its id
        // stays 5.
        service.orgChange(new PropertyChangedArgs(new ChangeData(null, org(1))), "salaryitem", bill);
        service.orgChange(new PropertyChangedArgs(new ChangeData(org(1), org(1))), "salaryitem", bill);
        assertEquals(5L, d.getLong("salaryitem.id"));
        // A different org id clears the dependent field.
        service.orgChange(new PropertyChangedArgs(new ChangeData(org(1), org(2))), "salaryitem", bill);
        assertNull(d.get("salaryitem"));
        d.set("salaryitem", 5L);
        // Clearing the org (null new value) also counts as a change and clears the field again.
        service.orgChange(new PropertyChangedArgs(new ChangeData(org(2), null)), "salaryitem", bill);
        assertNull(d.get("salaryitem"));
    }

    @Test
    void firstPickIsSetAndChangedPickAsksForConfirmation() {
        BillView bill = mapBill("pcs_costpayrollcalmap");
        // A closed event with no selection changes nothing; the first real pick, with payrollcal
        // still empty, is written straight to the entity with no confirmation.
        service.costMapCloseCallBack(new ClosedCallBackEvent(new Object(), "payrollcal", null), bill, "Plugin");
        service.costMapCloseCallBack(picked("payrollcal", 11L), bill, "Plugin");
        assertEquals(11L, bill.getModel().getDataEntity().getLong("payrollcal.id"));
        assertTrue(bill.confirms.isEmpty());

        // Once payrollcal holds 11, picking 12 does not overwrite it: the new id goes to the page
        // cache as the string "12" and a confirmation is queued, whose callback id is the field
        // and whose owner is the plugin name passed in.
        service.costMapCloseCallBack(picked("payrollcal", 12L), bill, "Plugin");
        assertEquals(11L, bill.getModel().getDataEntity().getLong("payrollcal.id"));
        assertEquals("12", bill.getPageCache().get("newValue"));
        FormView.Confirm confirm = bill.confirms.get(0);
        assertEquals("更改算发薪管理组织将清空薪酬项目，是否继续？", confirm.message());
        assertEquals("payrollcal", confirm.listener().getCallBackId());
        assertEquals("Plugin", confirm.listener().getOwner());

        // On the group map form all three lookups already hold values, so each pick of a new id
        // queues its own confirmation, and the message depends on both field and form.
        BillView group = mapBill("pcs_costpayrollgroupmap");
        DynamicObject g = group.getModel().getDataEntity();
        g.set("payrollcal", 1L);
        g.set("source", 2L);
        g.set("hrorg", 3L);
        service.costMapCloseCallBack(picked("payrollcal", 4L), group, "Plugin");
        service.costMapCloseCallBack(picked("source", 4L), group, "Plugin");
        service.costMapCloseCallBack(picked("hrorg", 4L), group, "Plugin");
        assertEquals(List.of("更改算发薪管理组织将清空薪资核算组及薪酬项目，是否继续？", "更改薪资核算组将清空薪酬项目，是否继续？",
            "更改人力成本管理组织将清空对应成本项目，是否继续？"),
            group.confirms.stream().map(FormView.Confirm::message).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void successfulSaveOrSubmitRefreshesTheParent() {
        BillView bill = mapBill("pcs_costpayrollcalmap");
        ListView parent = (ListView) bill.getParentView();
        OperationResult ok = new OperationResult();
        ok.setSuccess(true);
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        // A failed save and a successful audit both leave the parent untouched; only successful
        // save and submit refresh it.
        service.updateParentView(new AfterDoOperationEventArgs(new FormOperate("save"), failed), bill);
        service.updateParentView(new AfterDoOperationEventArgs(new FormOperate("audit"), ok), bill);
        assertTrue(parent.invokedOperations.isEmpty());
        service.updateParentView(new AfterDoOperationEventArgs(new FormOperate("save"), ok), bill);
        service.updateParentView(new AfterDoOperationEventArgs(new FormOperate("submit"), ok), bill);
        assertEquals(List.of("refresh", "refresh"), parent.invokedOperations);
        // Each refresh is also sent as a form action aimed at the parent view, one per refreshing
        // operation.
        assertEquals(List.of(parent, parent), bill.sentFormActions);
    }

    @Test
    void alreadyMappedSalaryItemsOfAnOrgAndOfAPayrollGroup() {
        long calMap = save("pcs_mapobj", "entityobject", "pcs_costpayrollcalmap");
        long grpMap = save("pcs_mapobj", "entityobject", "pcs_costpayrollgroupmap");
        long own = save("pcs_costpayrollcalmap", "mapobj", calMap, "hrorg", 1L, "payrollcal", 2L, "salaryitem", 30L,
            "datastatus", "1");
        save("pcs_costpayrollcalmap", "mapobj", calMap, "hrorg", 1L, "payrollcal", 2L, "salaryitem", 31L,
            "datastatus", "-3");
        save("pcs_costpayrollcalmap", "mapobj", calMap, "hrorg", 1L, "payrollcal", 2L, "salaryitem", 32L,
            "datastatus", "-1");
        save("pcs_costpayrollcalmap", "mapobj", calMap, "hrorg", 1L, "payrollcal", 9L, "salaryitem", 33L,
            "datastatus", "1");
        save("pcs_costpayrollcalmap", "mapobj", grpMap, "hrorg", 1L, "payrollcal", 2L, "salaryitem", 34L,
            "datastatus", "1");
        // Among rows with hrorg 1 and payrollcal 2, only those whose mapobj points at the cal form
        // and whose datastatus is 1 or -3 count: the -1 row, the payrollcal 9 row and the row
        // under grpMap are left out.
        assertEquals(Set.of(30L, 31L), service.getCalDBExistSalaryItemIdList(1L, 2L, 0L, "pcs_costpayrollcalmap"));
        // Passing a row's own id leaves it out, so row 30 does not see its own salary item as
        // taken; 0 leaves nothing out.
        assertEquals(Set.of(31L), service.getCalDBExistSalaryItemIdList(1L, 2L, own, "pcs_costpayrollcalmap"));

        save("pcs_costpayrollgroupmap", "mapobj", grpMap, "hrorg", 1L, "payrollcal", 2L, "source", 5L,
            "salaryitem", 40L, "datastatus", "0");
        save("pcs_costpayrollgroupmap", "mapobj", grpMap, "hrorg", 1L, "payrollcal", 2L, "source", 6L,
            "salaryitem", 41L, "datastatus", "0");
        // The group lookup also matches source, so only the source 5 row counts, and status 0 rows
        // count here; naming the cal form for the same keys gives an empty set.
        assertEquals(Set.of(40L), service.getGroupDBExistSalaryItemIdList(1L, 2L, 5L, 0L, "pcs_costpayrollgroupmap"));
        assertTrue(service.getGroupDBExistSalaryItemIdList(1L, 2L, 5L, 0L, "pcs_costpayrollcalmap").isEmpty());
    }

    @Test
    void permissionAndDataRuleFilters() {
        List<QFilter> filters = new ArrayList<>();
        service.addOrgPermFilter(filters, "pcs_costpayrollcalmap", "payrollcal.id");
        service.addCostItemFilter(filters, "pcs_costpayrollcalmap");
        service.addSalaryItemCalFilter(filters, "pcs_costpayrollcalmap");
        // With no allowed orgs and no data rule set, none of the three methods adds a filter.
        assertTrue(filters.isEmpty());

        // With org 1 as the only allowed org, the org filter is on the given property with the
        // collection {1}, and the cost item filter keeps only items created by org 1.
        SWCPermissionServiceHelper.setAllowedOrgs(List.of(1L));
        long mine = save("lcs_costitem", "createorg", 1L, "number", "A");
        save("lcs_costitem", "createorg", 2L, "number", "B");
        service.addOrgPermFilter(filters, "pcs_costpayrollcalmap", "payrollcal.id");
        assertEquals("payrollcal.id", filters.get(0).getProperty());
        assertEquals(Set.of(1L), Set.copyOf((java.util.Collection<?>) filters.get(0).getValue()));
        filters.clear();
        service.addCostItemFilter(filters, "pcs_costpayrollcalmap");
        assertEquals(List.of(mine), ids("lcs_costitem", filters));

        filters.clear();
        // The data rule for the source property widens the salary item query into a single filter:
        // items of org 1 plus items numbered B, while org 2's item C stays out.
        SWCPermissionServiceHelper.setDataRuleForBdProp("pcs_costpayrollcalmap", "source",
            new QFilter("number", "=", "B"));
        service.addSalaryItemCalFilter(filters, "pcs_costpayrollcalmap");
        long item = save("hsbs_salaryitem", "createorg", 1L, "number", "A");
        long ruledItem = save("hsbs_salaryitem", "createorg", 2L, "number", "B");
        save("hsbs_salaryitem", "createorg", 2L, "number", "C");
        assertEquals(1, filters.size());
        assertEquals(List.of(item, ruledItem), ids("hsbs_salaryitem", filters));
    }

    /**
     * Runs the filters against the given entity and returns ids in the order the query yields
     * them, which the list assertions depend on.
     */
    static List<Long> ids(String entity, List<QFilter> filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject d : new SWCDataServiceHelper(entity).query("id", filters.toArray(new QFilter[0]))) {
            ids.add(d.getLong("id"));
        }
        return ids;
    }
}
