/*
 * Builds the lookup data that importing cost configuration rows relies on. queryCostCfgDy loads
 * the stored configuration records of one form for a cost adapter. It indexes them by a composite
 * string key so imported rows can be matched to stored ones. initQueryDbNameAndTypeMap returns,
 * for each import column key, a map from the form to look values up in to a query flag of "1" or
 * "0". It fills fixed columns through setColKeyAndQueryMap, then adds one "segment" column per
 * dimension of the adapter's cost structure.
 */
package kd.swc.pcs.business.costcfg.dataimport.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

public class CostCfgImportHelper {

    private final static Log LOGGER = LogFactory.getLog(CostCfgImportHelper.class);

    /**
     * Keys are sourceType_adapter_source, with the creator object id inserted before the source
     * for the salary-file-item type. For example, type 5, adapter 10 and source 300 give
     * "5_10_300"; with creator 42 the key is "5_10_42_300".
     */
    public static Map<String,DynamicObject> queryCostCfgDy(String billFormId,long costAdapterId,List<Long> sourceIdList,List<Long> salaryFileIdList){
        Long sourceTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        QFilter filter = new QFilter("costadapter.id", QCP.equals, costAdapterId);
        filter.and( new QFilter("sourcetype", QCP.equals, sourceTypeId));
        filter.and( new QFilter("source", QCP.in, sourceIdList));

        String props = SWCHisBaseDataHelper.getSelectProperties(billFormId);
        // Only salary-file-item configurations are also limited to the given creator objects; for
        // every other type salaryFileIdList is never read.
        if(SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(sourceTypeId)){
            filter.and( new QFilter("creatorobj.id", QCP.in, salaryFileIdList ));
        }
        // The filter object is extended in place, so this call has to happen before the filter is
        // put into the array passed to the query.
        BaseDataHisHelper.addHisCurrFilter(filter);

        QFilter[] filters = new QFilter[]{filter};
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
        DynamicObject[] costCfgQueryDys = helper.query(props, filters);
        // The capacity matches the result count, but the map can end up smaller because some
        // records are skipped and records sharing a key collapse into one entry.
        Map<String,DynamicObject> keyAndCostCfgDyMap = new HashMap<>(costCfgQueryDys.length);

        for (DynamicObject costCfgQueryDy : costCfgQueryDys) {
            StringBuilder sb = new StringBuilder();
            long sourceId = costCfgQueryDy.getLong("source.id");

            if(SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(sourceTypeId)){
                long creatorObjId = costCfgQueryDy.getLong("creatorobj.id");
                sb.append(sourceTypeId).append('_').append(costAdapterId)
                        .append('_').append(creatorObjId).append('_')
                        .append(sourceId);
            }else {
                // For the item type, records with a filled qualitynumber are left out of the map,
                // so only records with an empty qualitynumber can be matched by key.
                if(SWCCostConstants.COST_TYPE_ITEM.equals(sourceTypeId)) {
                    String qualityNumber = costCfgQueryDy.getString("qualitynumber");
                    if (SWCStringUtils.isNotEmpty(qualityNumber)) {
                        continue;
                    }
                }
                sb.append(sourceTypeId).append('_').append(costAdapterId)
                        .append('_').append(sourceId);
            }
            // A later record with the same key replaces the earlier one.
            keyAndCostCfgDyMap.put(sb.toString(), costCfgQueryDy);
        }

        return keyAndCostCfgDyMap;
    }

    /**
     * Reads the isallowedsplit flag of the single lcs_costbizobj record with this id.
     */
    public static boolean queryIsAllowedSplitById(Long id){
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costbizobj");
        QFilter idFilter = new QFilter("id", QCP.equals, id);
        DynamicObject queryResult = serviceHelper.queryOne("isallowedsplit", new QFilter[]{idFilter});
        return queryResult.getBoolean("isallowedsplit");
    }
    /**
     * Each value map holds one entry: the form to query and its flag. A form id not listed in the
     * switch gets no orgNumber or costCfgNumber entry, but the dimension columns are still added.
     */
    public static Map<String, Map<String, String>> initQueryDbNameAndTypeMap(String billFormId, Long costAdapterId) {
        Map<String, Map<String, String>> columnKeyAndQueryMap = new HashMap<>(2);
        switch (billFormId) {
            case "pcs_costdeptcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "haos_adminorghr");
                break;
            case "pcs_costitemcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hsbs_salaryitem");
                break;
            case "pcs_costempcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hrpi_employee");
                break;
            case "pcs_costpostcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hbpm_positionhr");
                break;
            case "pcs_costsalaryfilecfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hsas_salaryfile");
                break;
            case "pcs_costsalaryitemcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hsbs_salaryitem");
                // The salary item configuration is the only form that also gets a salaryFileNumber
                // column, which is looked up in hsas_salaryfile with flag "1".
                addSalaryFileItemQueryMap(columnKeyAndQueryMap);
                break;
            case "pcs_costgroupcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hsas_payrollgrp");
                break;
            case "pcs_costjobcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hbjm_jobhr");
                break;
            default:
                break;
        }
        initDyColumnQueryMap(costAdapterId, columnKeyAndQueryMap);

        return columnKeyAndQueryMap;
    }

    private static void addSalaryFileItemQueryMap(Map<String, Map<String, String>> columnKeyAndQueryMap) {
        Map<String, String> billNameAndQueryType = new HashMap<>(1);
        billNameAndQueryType.put("hsas_salaryfile", "1");// 查询库
        columnKeyAndQueryMap.put("salaryFileNumber", billNameAndQueryType);
    }

    /**
     * Looks up the cost structure of the adapter and turns each of its dimensions into a column
     * keyed "segment" plus the storage set number.
     */
    private static void initDyColumnQueryMap(Long costAdapterId, Map<String, Map<String, String>> columnKeyAndQueryMap) {
        //查核算要素
        Long costStruId = CostCfgExportHelper.queryCostStruByAdapter(costAdapterId);
        DynamicObjectCollection costStruDimColl = CostCommonHelper.getCostStruDimById(costStruId);
        for (DynamicObject dimensionDy : costStruDimColl) {
            String importProperty = dimensionDy.getString("costdimension.importproperty");
            // Any importproperty other than "1", including null, gives "0".
            String queryDbType = ("1".equals(importProperty)) ? ("1") : "0";
            // 初始化map
            Map<String, String> billNameAndQueryType = new HashMap<>(1);
            String valueType = dimensionDy.getString("costdimension.valuetype");
            String storageSetNumber = dimensionDy.getString("storageset.number");

            // Value type "1" takes the lookup form from the dimension's value source id, and "2"
            // uses assistant data; any other value type adds no column. Two dimensions with the
            // same storage set number share a key, so the later one wins.
            if ("1".equals(valueType)) {
                String baseDataNumber = dimensionDy.getString("costdimension.valuesource.id");
                billNameAndQueryType.put(baseDataNumber, queryDbType);
                columnKeyAndQueryMap.put("segment" + storageSetNumber, billNameAndQueryType);
            } else if ("2".equals(valueType)) {
                billNameAndQueryType.put("bos_assistantdata_detail", queryDbType);
                columnKeyAndQueryMap.put("segment" + storageSetNumber, billNameAndQueryType);
            }
        }
    }

    /**
     * The billFormId parameter here is the form to look configuration numbers up in, not the
     * configuration form itself. orgNumber always points to bos_org, and both entries carry flag
     * "1".
     */
    private static void setColKeyAndQueryMap(Map<String, Map<String, String>> columnKeyAndQueryMap, String billFormId) {
        Map<String, String> billNameAndQueryType = new HashMap<>(1);
        billNameAndQueryType.put("bos_org", "1");
        columnKeyAndQueryMap.put("orgNumber", billNameAndQueryType);

        Map<String, String> billNameAndQueryType2 = new HashMap<>(1);
        billNameAndQueryType2.put(billFormId, "1");
        columnKeyAndQueryMap.put("costCfgNumber", billNameAndQueryType2);
    }

    /**
     * Joins the dimension names in collection order with "、". An empty collection gives an empty
     * string, and a null name is joined as the text "null".
     */
    public static String getShowDimNameByShowDim(DynamicObjectCollection needShowDimensionEntryColl) {
        List<String> dimNameList = new ArrayList<>();
        for (DynamicObject dimensionDy : needShowDimensionEntryColl) {
            String costDimensionName = dimensionDy.getString("costdimension.name");
            dimNameList.add(costDimensionName);
        }
      return String.join("、", dimNameList);
    }
}
