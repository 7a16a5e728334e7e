/*
 * Static lookups over allotment details and tasks. queryAllotDetailBillList returns only the
 * fieldKey column of the details whose field matches any of the given ids and whose bill status is
 * "B". deleteAllotTaskAndDetail removes the details, then the tasks, that belong to the given
 * payroll calculation tasks.
 */
package kd.swc.pcs.business.costallot;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 分摊明细公共方法类
 */
public class CostAllotDetailHelper {

    /**
     * 查询已生成分配单的分摊明细
     */
    public static DynamicObjectCollection queryAllotDetailBillList(String fieldKey, List<Long> values) {
        QFilter filter = new QFilter(fieldKey, "in", values).and(new QFilter("allotbillstatus", "=", "B"));
        return new SWCDataServiceHelper("pcs_allotdetail").queryOriginalCollection(fieldKey, new QFilter[]{filter});
    }

    /**
     * 删除核算任务下的分摊作业和分摊明细
     */
    public static void deleteAllotTaskAndDetail(List<Long> calTaskIds) {
        QFilter[] filters = new QFilter[]{new QFilter("caltask.id", "in", calTaskIds)};
        // Both deletes use the same filter on caltask.id, and the details are removed before the
        // tasks.
        new SWCDataServiceHelper("pcs_allotdetail").deleteByFilter(filters);
        new SWCDataServiceHelper("pcs_allottask").deleteByFilter(filters);
    }
}
