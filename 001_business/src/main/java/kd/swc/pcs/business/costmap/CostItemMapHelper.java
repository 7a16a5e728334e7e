/*
 * Looks up cost-mapping records in the pcs mapping entities through a data service helper, with no
 * shared state between calls. The mapping object id is resolved from a form id and returns 0 when
 * nothing matches. Both query methods resolve that id first, then match rows on mapping object,
 * payroll calculation org, HR org (and the payroll group in the source field for the group
 * variant) and a fixed set of datastatus values. They can leave out one record by id.
 */
package kd.swc.pcs.business.costmap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CostItemMapHelper {

    /**
     * 根据单据id查询映射对象id
     * 
     * @param formId
     *            单据ID
     * @return long 映射对象Id
     */
    public static long getCostMapObjId(String formId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_mapobj");
        QFilter mapObjIdFilter = new QFilter("entityobject.id", QCP.equals, formId);
        DynamicObject mapObjResultDy = helper.queryOne("id", new QFilter[] { mapObjIdFilter });
        // A missing mapping object yields 0, so the callers below then filter on mapobj.id = 0
        // rather than failing.
        return mapObjResultDy == null ? 0L : mapObjResultDy.getLong("id");
    }

    public static DynamicObject[] queryExistDBSalaryItemByOrg(long hrOrgId, long payRollCalOrgId, long id,
            String billName) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costpayrollcalmap");
        long costMapObjId = CostItemMapHelper.getCostMapObjId(billName);
        QFilter filter = new QFilter("mapobj.id", QCP.equals, costMapObjId);
        filter.and(new QFilter("payrollcal.id", QCP.equals, payRollCalOrgId));
        filter.and(new QFilter("hrorg.id", QCP.equals, hrOrgId));
        filter.and(new QFilter("datastatus", QCP.in, new String[] { "0", "1", "2", "-3" }));
        // An id of 0 adds no exclusion, as for a bill not yet saved; any other id drops that
        // record from the results.
        if (id != 0) {
            filter.and(new QFilter("id", QCP.not_equals, id));
        }
        // Only these four fields are loaded; the service reads salaryitem.id from each returned
        // row.
        return helper.query("id,costitem,payrollcal,salaryitem", new QFilter[] { filter });
    }

    public static DynamicObject[] queryExistDBSalaryItemByOrgAndGroup(long hrOrgId, long payRollCalOrgId,
            long payrollGroupId, long id, String billName) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costpayrollgroupmap");
        long costMapObjId = CostItemMapHelper.getCostMapObjId(billName);
        QFilter filter = new QFilter("mapobj.id", QCP.equals, costMapObjId);
        filter.and(new QFilter("payrollcal.id", QCP.equals, payRollCalOrgId));
        // Same conditions as the by-org query, additionally narrowed to the payroll group held in
        // the source field.
        filter.and(new QFilter("source.id", QCP.equals, payrollGroupId));
        filter.and(new QFilter("hrorg.id", QCP.equals, hrOrgId));
        filter.and(new QFilter("datastatus", QCP.in, new String[] { "0", "1", "2", "-3" }));
        if (id != 0) {
            filter.and(new QFilter("id", QCP.not_equals, id));
        }
        return helper.query("id,costitem,payrollcal,salaryitem", new QFilter[] { filter });
    }
}
