/*
 * Tests AllotDetailHelper against seeded payroll tasks and calculation persons. The tests cover
 * validating a batch of tasks, checking the persons of one task with and without a salary file
 * data rule, and launching detail generation from a list view. Each test starts from cleared
 * stores, caches, permission rules and recorded service calls.
 */
package kd.swc.pcs.business.costallot.helper;

import static kd.swc.pcs.business.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateBatchResult;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateResult;

class AllotDetailHelperTest {

    private long task1;
    private long task2;

    @BeforeEach
    void seed() {
        // Clears everything the tests read or assert on, so state from one test cannot reach the
        // next.
        EntityStore.clear();
        AppCache.clear();
        SWCPermissionServiceHelper.reset();
        SWCMServiceUtils.clearInvocations();
        long period = save("hsbs_calperiod", "number", "2024-01");
        long periodType = save("hsbs_calperiodtype", "number", "M");
        // task1 has a period, a period type and status "2"; task2 has only status "7".
        task1 = save("hsas_calpayrolltask", "name", "T1", "number", "TASK01", "taskstatus", "2", "period", period, "periodtype", periodType);
        task2 = save("hsas_calpayrolltask", "name", "T2", "number", "TASK02", "taskstatus", "7");
        save("pcs_allottask", "caltask", task1, "costtaskstatus", "2");
        // Each triple is task, salary file and flag. task1 gets files 101 and 103 in status A and
        // file 102 in status B; task2 gets file 201 in status B.
        for (long[] p : new long[][]{{task1, 101, 0}, {task1, 102, 1}, {task1, 103, 0}, {task2, 201, 1}}) {
            save("hsas_calperson", "caltask", p[0], "salaryfile", p[1], "allotstatus", p[2] == 1 ? "B" : "A");
        }
    }

    @Test
    void licenceRefusesEveryTask() {
        Map<Long, DynamicObject> tasks = new HashMap<>();
        // Loads both seeded tasks, keyed by id, as the batch input.
        for (DynamicObject task : new SWCDataServiceHelper("hsas_calpayrolltask").query("", null)) {
            tasks.put(task.getLong("id"), task);
        }
        CostAllotValidateBatchResult result = new CostAllotValidateBatchResult(tasks);
        new AllotDetailHelper().validateCostAllotDetails(result);
        // After validation the batch flag is set, every task fails, the batch holds one null
        // message and no task succeeds.
        assertTrue(result.isFlag());
        assertTrue(result.isAllFail());
        assertEquals(Collections.singletonList(null), result.getMessages());
        assertTrue(result.resultOf(task1).isFlag());
        assertEquals(2, result.failSize());
        assertTrue(result.successTaskMap().isEmpty());
        // Once task1's result has a message, allMessagesWithDetails lists the batch's null and
        // then "T1". The assertions after the repeated call show that it returns the same list and
        // leaves getMessages unchanged.
        result.resultOf(task1).setMessage("T1");
        result.allMessagesWithDetails();
        assertEquals(Arrays.asList(null, "T1"), result.allMessagesWithDetails());
        assertEquals(Collections.singletonList(null), result.getMessages());
    }

    @Test
    void checksCalPersonsOfOneTask() {
        CostAllotValidateResult open = new CostAllotValidateResult(false, "");
        // task1 has files in status A, and no flag is set for it.
        AllotDetailHelper.validateCalPersonStatus(task1, open, false);
        assertFalse(open.isFlag());

        CostAllotValidateResult single = new CostAllotValidateResult(false, "");
        // task2's only file is in status B, and the check flags it; the boolean argument selects
        // which of the two message texts is used.
        AllotDetailHelper.validateCalPersonStatus(task2, single, false);
        assertTrue(single.isFlag());
        assertTrue(single.getMessage().startsWith("所选核算任务下没有"));
        CostAllotValidateResult multi = new CostAllotValidateResult(false, "");
        AllotDetailHelper.validateCalPersonStatus(task2, multi, true);
        assertTrue(multi.getMessage().startsWith("没有已审核"));

        // The data rule lets only file 102 be seen in pcs_allotdetail.
        SWCPermissionServiceHelper.setDataRuleForBdProp("pcs_allotdetail", "salaryfile", new QFilter("salaryfile", "in", Arrays.asList(102L)));
        CostAllotValidateResult generated = new CostAllotValidateResult(false, "");
        // Through the rule, task1's only visible file is 102, which is in status B, and the task
        // gets the same "none" message as task2 above.
        AllotDetailHelper.validateCalPersonStatus(task1, generated, false);
        assertTrue(generated.getMessage().startsWith("所选核算任务下没有"));
        CostAllotValidateResult noPerm = new CostAllotValidateResult(false, "");
        // task2's file 201 is outside the rule, so this check gives the permission message
        // instead.
        AllotDetailHelper.validateCalPersonStatus(task2, noPerm, false);
        assertTrue(noPerm.getMessage().startsWith("您没有所选核算任务下薪资档案的权限"));
    }

    @Test
    void launchRecordsAndShowsProgress() {
        ListView view = new ListView();
        // The view's page cache supplies both task ids; the call also gets a caller, type "3" and
        // the file ids as text.
        view.getPageCache().put("caltaskids", "[" + task1 + "," + task2 + "]");
        new AllotDetailHelper().dealCostAllotDeatail(view, "caller", "3", "[101, 102, 201]");

        DynamicObject[] records = new SWCDataServiceHelper("pcs_costrecord").query("", null);
        // One cost record is created per task.
        assertEquals(2, records.length);
        DynamicObject record1 = records[0].getLong("caltask.id") == task1 ? records[0] : records[1];
        assertEquals("1", record1.getString("recordtype"));
        // Of files 101, 102 and 201, task1 owns 101 and 102, and only 101 is in status A,
        // consistent with the asserted total of 1.
        assertEquals(1, record1.getInt("totalcount"));
        // The period number joins the period type number and the period number with a hyphen.
        assertEquals("M-2024-01", record1.getString("calperiodnumber"));
        assertTrue(record1.getString("recordnumber").startsWith("TASK01-"));
        assertEquals(record1.getString("recordnumber"), record1.getString("filename"));

        // Progress is cached in the pcs app cache under the key prefix plus the task id, with the
        // same total.
        CostAllocationProgressInfo progress = SWCAppCache.get("pcs").get("cache_costallotdetail_key_" + task1, CostAllocationProgressInfo.class);
        assertEquals(1, progress.getTotal());
        List<Object[]> calls = SWCMServiceUtils.getInvocations();
        // There is one service call per task. The fifth argument of the first call is the full
        // file list as Longs.
        assertEquals(2, calls.size());
        Object[] args = (Object[]) calls.get(0)[3];
        assertEquals("generateAllotDetail", calls.get(0)[2]);
        assertEquals(Arrays.asList(101L, 102L, 201L), args[4]);

        // A progress form opens, carrying the parent page id and a map linking both tasks to their
        // records, and then the list is refreshed.
        assertEquals(1, view.shownForms.size());
        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("pcs_costallotdetailprog", shown.getFormId());
        assertEquals(view.getPageId(), shown.getCustomParam("parentPageId"));
        assertEquals(2, ((Map<?, ?>) shown.getCustomParam("taskOfRecordId")).size());
        assertEquals(Arrays.asList("refresh"), view.invokedOperations);
    }
}
