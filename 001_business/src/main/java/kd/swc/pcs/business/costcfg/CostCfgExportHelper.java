/*
 * Builds the ordered list of export columns for cost configuration bills and provides the queries
 * an export needs. getExportColumnMap returns a map from column key to localized title, and
 * insertion order sets the column order: orgNumber, then the bill's identity columns
 * (addFixExportColumnByBillName), then effective date, the optional cost setting type and
 * percentage (addFixExportColumn), then one column per segment of the cost structure reached
 * through the adapter (addDynamicsExportColumn via queryCostStruByAdapter). The other public
 * methods are separate lookups used around an export. getExportTotalSize counts rows of a source
 * type. getCostSegmentMap loads segments by id. getEmpAndPosOrgRelMap maps employee ids to their
 * current position relation ids.
 */
package kd.swc.pcs.business.costcfg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 人力成本前置配置导出辅助类
 *
 */
public class CostCfgExportHelper {

    /**
     * Resource module passed to every ResManager.loadKDString call here, so each column title is
     * looked up in this module's resources by its key.
     */
    public static final String SWC_PCS_BUSINESS = "swc-pcs-business";

    /**
     * 获取导出列的key、名字
     *
     * @param billFormId
     * @param costAdapterId
     * @return
     */
    public static Map<String, String> getExportColumnMap(String billFormId, Long costAdapterId) {

        // A LinkedHashMap is used because its insertion order becomes the column order of the
        // export. Re-putting an existing key replaces the title but keeps the column where it was
        // first added.
        LinkedHashMap<String, String> entryHeadMap = new LinkedHashMap<>(16);

        // 人力成本管理组织编码
        entryHeadMap.put("orgNumber",
            ResManager.loadKDString("人力成本管理组织.编码", "CostCfgExportHelper_36", SWC_PCS_BUSINESS, new Object[0]));
        // 固有列，区分单据
        addFixExportColumnByBillName(billFormId, entryHeadMap);
        // 固有列
        addFixExportColumn(entryHeadMap, billFormId);
        // 动态列
        addDynamicsExportColumn(costAdapterId, entryHeadMap, billFormId);

        return entryHeadMap;
    }

    /**
     * The effective date and percentage columns are added for every bill. The cost setting type
     * column is placed between them only for the department and salary item bills.
     */
    private static void addFixExportColumn(LinkedHashMap<String, String> entryHeadMap, String billFormId) {

        entryHeadMap.put("bsed", ResManager.loadKDString("生效日期", "CostCfgExportHelper_38", SWC_PCS_BUSINESS, new Object[0]));
        if ("pcs_costdeptcfg".equals(billFormId)
            || "pcs_costitemcfg".equals(billFormId)) {
            entryHeadMap.put("costCfgType",
                ResManager.loadKDString("成本设置类型", "CostCfgExportHelper_37", SWC_PCS_BUSINESS, new Object[0]));
        }
        entryHeadMap.put("proportion", ResManager.loadKDString("百分比(%)", "CostCfgExportHelper_26", SWC_PCS_BUSINESS, new Object[0]));
    }

    private static void addDynamicsExportColumn(Long costAdapterId, LinkedHashMap<String, String> entryHeadMap,
                                                String billFormId) {

        // A null or 0 adapter means no segment columns, and the export then ends at the percentage
        // column.
        if (costAdapterId == null || costAdapterId == 0L) {
            return;
        }

        // queryCostStruByAdapter returns 0L when no adapter row exists, and that 0 is passed on as
        // the structure id.
        Long costStruId = queryCostStruByAdapter(costAdapterId);
        Map<String, String> segmentAndDimNameMap = CostCommonHelper.queryCostStruSegmentAndDimNameMap(costStruId, billFormId);
        Iterator<Map.Entry<String, String>> iterator = segmentAndDimNameMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            String value = next.getValue();
            // The "segment" prefix keeps these keys apart from the fixed ones, since none of the
            // fixed keys starts with it. For example, a segment key "3" becomes the column
            // "segment3".
            entryHeadMap.put("segment" + key, value);
        }
    }

    /**
     * 根据不同配置项，获取导出列
     *
     * @param billFormId
     * @param map
     */
    public static void addFixExportColumnByBillName(String billFormId, LinkedHashMap<String, String> map) {

        // A null billFormId throws NullPointerException at this switch. An unknown id reaches
        // default, adds nothing, and leaves only orgNumber and the shared columns.
        switch (billFormId) {
            case "pcs_costempcfg":
                // 工号
                map.put("costCfgNumber", ResManager.loadKDString("工号", "CostCfgExportHelper_25", SWC_PCS_BUSINESS, new Object[0]));
                // 姓名
                map.put("costCfgName", ResManager.loadKDString("姓名", "CostCfgExportHelper_10", SWC_PCS_BUSINESS, new Object[0]));
                break;
            case "pcs_costdeptcfg":
                // 组织编码
                map.put("costCfgNumber", ResManager.loadKDString("组织.编码", "CostCfgExportHelper_27", SWC_PCS_BUSINESS, new Object[0]));
                // 组织名称
                map.put("costCfgName", ResManager.loadKDString("组织.名称", "CostCfgExportHelper_39", SWC_PCS_BUSINESS, new Object[0]));
                break;
            case "pcs_costpostcfg":
                // 岗位编码
                map.put("costCfgNumber", ResManager.loadKDString("岗位.编码", "CostCfgExportHelper_31", SWC_PCS_BUSINESS, new Object[0]));
                // 岗位名称
                map.put("costCfgName", ResManager.loadKDString("岗位.名称", "CostCfgExportHelper_30", SWC_PCS_BUSINESS, new Object[0]));
                break;
            case "pcs_costjobcfg":
                // 职位编码
                map.put("costCfgNumber", ResManager.loadKDString("职位.编码", "CostCfgExportHelper_34", SWC_PCS_BUSINESS, new Object[0]));
                // 职位名称
                map.put("costCfgName", ResManager.loadKDString("职位.名称", "CostCfgExportHelper_35", SWC_PCS_BUSINESS, new Object[0]));
                break;
            case "pcs_costsalaryfilecfg":
                // 薪资档案编号
                map.put("costCfgNumber", ResManager.loadKDString("薪资档案编号", "CostCfgExportHelper_18", SWC_PCS_BUSINESS, new Object[0]));
                // 姓名
                map.put("costCfgName", ResManager.loadKDString("姓名", "CostCfgExportHelper_10", SWC_PCS_BUSINESS, new Object[0]));
                break;
            // This is the only case that adds four columns: the salary file number and person name
            // come before the item's own number and name.
            case "pcs_costsalaryitemcfg":
                // 薪资档案编号
                map.put("salaryFileNumber", ResManager.loadKDString("薪资档案编号", "CostCfgExportHelper_18", SWC_PCS_BUSINESS, new Object[0]));
                // 姓名
                map.put("personName", ResManager.loadKDString("姓名", "CostCfgExportHelper_10", SWC_PCS_BUSINESS, new Object[0]));
                // 薪酬项目编码
                map.put("costCfgNumber", ResManager.loadKDString("薪酬项目.编码", "CostCfgExportHelper_28", SWC_PCS_BUSINESS, new Object[0]));
                // 薪酬项目名称
                map.put("costCfgName", ResManager.loadKDString("薪酬项目.名称", "CostCfgExportHelper_29", SWC_PCS_BUSINESS, new Object[0]));
                break;
            case "pcs_costitemcfg":
                // 薪酬项目编码
                map.put("costCfgNumber", ResManager.loadKDString("薪酬项目.编码", "CostCfgExportHelper_28", SWC_PCS_BUSINESS, new Object[0]));
                // 薪酬项目名称
                map.put("costCfgName", ResManager.loadKDString("薪酬项目.名称", "CostCfgExportHelper_29", SWC_PCS_BUSINESS, new Object[0]));
                break;

            case "pcs_costgroupcfg":
                // 薪资核算组编码
                map.put("costCfgNumber", ResManager.loadKDString("薪资核算组.编码", "CostCfgExportHelper_32", SWC_PCS_BUSINESS, new Object[0]));
                // 薪资核算组名称
                map.put("costCfgName", ResManager.loadKDString("薪资核算组.名称", "CostCfgExportHelper_33", SWC_PCS_BUSINESS, new Object[0]));
                break;
            default:
                break;
        }

    }

    /**
     * 根据成本段id查询成本段，返回id与成本段的map
     *
     * @param costSegmentIds
     * @return
     */
    public static Map<Long, DynamicObject> getCostSegmentMap(List<Long> costSegmentIds) {

        // costSegmentIds must not be null because toArray is called on it. Ids with no stored
        // segment are simply missing from the returned map.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costsegstore");
        DynamicObject[] costSegmentQueryResult = helper.query(costSegmentIds.toArray());
        // The map is sized to the number of rows found, not to the number of ids asked for.
        Map<Long, DynamicObject> costSegmentIdMap = new HashMap<>(costSegmentQueryResult.length);
        for (DynamicObject costSegmentDy : costSegmentQueryResult) {
            long costSegmentId = costSegmentDy.getLong("id");
            costSegmentIdMap.put(costSegmentId, costSegmentDy);
        }
        return costSegmentIdMap;
    }

    /**
     * 获取导出数据量
     *
     * @param billFormId
     * @return
     */
    public static int getExportTotalSize(String billFormId, Long sourceTypeId, List<QFilter> filters) {

        // Every filter in the list is AND-ed onto this one. With a null or empty list, the count
        // covers every row of the given source type in the bill's table.
        QFilter sourceTypeQFilter = new QFilter("sourcetype.id", "=", sourceTypeId);
        if (!CollectionUtils.isEmpty(filters)) {
            for (QFilter filter : filters) {
                sourceTypeQFilter.and(filter);
            }
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(billFormId);
        return serviceHelper.count(new QFilter[] {sourceTypeQFilter});
    }

    /**
     * 获取成本结构
     *
     * @param costAdapterId
     * @return
     */
    public static Long queryCostStruByAdapter(Long costAdapterId) {
        // Only id and coststru are read. The result is the adaption's cost structure id.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter idFilter = new QFilter("id", "=", costAdapterId);
        DynamicObject costAdaptionDy = serviceHelper.queryOne("id,coststru", new QFilter[] {idFilter});

        // 0L rather than null signals a missing adaption, so callers test for 0, as
        // addDynamicsExportColumn does with its own id.
        return costAdaptionDy == null ? 0L : costAdaptionDy.getLong("coststru.id");
    }

    /**
     * 获取员工id与人员岗位的关系map
     *
     * @param sourceIdList
     * @param costCfgTypeId
     * @return
     */
    public static Map<Long, Long> getEmpAndPosOrgRelMap(List<Long> sourceIdList, Long costCfgTypeId) {

        // The map stays empty for any cost setting type other than employee, and then no query is
        // made.
        Map<Long, Long> empIdAndRelMap = new HashMap<>(16);
        // costCfgTypeId is unboxed for the == comparison, so a null value throws
        // NullPointerException here.
        if (SWCCostConstants.COST_TYPE_EMP.longValue() == costCfgTypeId) {
            // 基础人事-人员岗位表ID，员工id
            SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hrpi_empposorgrel");
            QFilter empFilter = new QFilter("employee.id", "in", sourceIdList);
            // Only current-version rows are read. If several rows still match one employee, the
            // last one read wins, so each employee keeps a single relation id.
            empFilter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
            DynamicObject[] queryResultArray = empHelper.query("id,employee", new QFilter[] {empFilter});
            for (DynamicObject queryResult : queryResultArray) {
                long empPosOrgRelId = queryResult.getLong("id");
                long employeeId = queryResult.getLong("employee.id");
                empIdAndRelMap.put(employeeId, empPosOrgRelId);
            }
        }

        return empIdAndRelMap;
    }

}
