/*
 * Runs the delete operation on three allocation tasks in an emptied in-memory store and checks the
 * result for each task. Allocation tasks and allocation details both point at a payroll
 * calculation task through caltask, and each detail carries an allotbillstatus. The test expects
 * the task whose detail has status B to be refused with exactly one error. The other two tasks are
 * deleted, and so are task1Other, which shares calTask1 but is not in the batch, and detail1.
 */
package kd.swc.pcs.opplugin.web.costallot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class AllotTaskDeleteOpTest {

    @BeforeEach
    void clear() {
        // Empties the shared entity store so that records left by other tests cannot change the
        // counts asserted below.
        EntityStore.clear();
    }

    /**
     * Builds a record from alternating field-name and value arguments and persists it. An odd
     * argument count fails on keyValues[i + 1].
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject record = new SWCDataServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        new SWCDataServiceHelper(entity).saveOne(record);
        return record;
    }

    /**
     * True while a row with the record's primary key can still be loaded; the test uses this to
     * tell deleted records from kept ones.
     */
    private static boolean stored(String entity, DynamicObject record) {
        return EntityStore.loadById(entity, record.getPkValue()) != null;
    }

    @Test
    void deletesTasksWithTheirCalcTasksDetailsAndRefusesTaskWhoseDetailsAreOnABill() {
        Object calTask1 = save("hsas_calpayrolltask", "name", "任务一").getPkValue();
        Object calTask2 = save("hsas_calpayrolltask", "name", "任务二").getPkValue();
        Object calTask3 = save("hsas_calpayrolltask", "name", "任务三").getPkValue();
        DynamicObject task1 = save("pcs_allottask", "caltask", calTask1);
        // Not passed to the delete call, yet the final assertion expects it to be gone as well,
        // because it shares calTask1 with task1.
        DynamicObject task1Other = save("pcs_allottask", "caltask", calTask1);
        DynamicObject task2 = save("pcs_allottask", "caltask", calTask2);
        DynamicObject task3 = save("pcs_allottask", "caltask", calTask3);
        // detail1 has status A and detail3 has status B; only the task tied to the status-B detail
        // is expected to be refused.
        DynamicObject detail1 = save("pcs_allotdetail", "caltask", calTask1, "allotbillstatus", "A");
        DynamicObject detail3 = save("pcs_allotdetail", "caltask", calTask3, "allotbillstatus", "B");

        OperationResult result = new OperationServiceImpl().localInvokeOperation("delete",
                new DynamicObject[]{task1, task2, task3}, null);

        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        IOperateInfo error = result.getAllErrorOrValidateInfo().get(0);
        assertEquals(task3.getPkValue(), error.getPkValue());
        assertEquals("任务三：分摊明细已生成分配单，不能删除。", error.getMessage());
        // Two successful ids, for task1 and task2, alongside one error for task3: refusing one
        // task does not stop the others from being deleted.
        assertEquals(2, result.getSuccessPkIds().size());
        assertFalse(stored("pcs_allottask", task1) || stored("pcs_allottask", task1Other)
                || stored("pcs_allottask", task2) || stored("pcs_allotdetail", detail1));
        assertTrue(stored("pcs_allottask", task3) && stored("pcs_allotdetail", detail3));
    }
}
