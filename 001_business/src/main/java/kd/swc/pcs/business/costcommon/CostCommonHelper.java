/*
 * Turns cost structure dimension entries into lookup maps and fills each constant row's dimension
 * values with display text. It also maps configuration form ids to cost types and finds the cost
 * adaptation linked to a payroll calculation task. The usual path is: getCostStruDimById loads the
 * dimension entries. getConstNeedQueryDbMap then collects numeric ids from the rows' segment
 * fields, grouped by data source. getBaseDataValueMap fetches name and number for those ids, and
 * setDynamicColumnValue writes a number, name or raw text for each dimension key. The
 * "basedata"/"text" key scheme built here must match between the maps passed into
 * setDynamicColumnValue. The static form-to-type map is shared by all callers.
 */
package kd.swc.pcs.business.costcommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * 核算配置公共方法类
 */
public class CostCommonHelper {

    /**
     * Used with matches(), so the whole text must be digits; partial matches such as "12a" fail.
     */
    private static final String NUM_REGEX = "[0-9]*";

    /**
     * Filled once in the static block below; getCostCfgTypeMap hands out this same instance rather
     * than a copy.
     */
    private static Map<String, Long> costCfgTypeMap = new HashMap<>();
    static{
        costCfgTypeMap.put("pcs_costdeptcfg",SWCCostConstants.COST_TYPE_DEPT);
        costCfgTypeMap.put("pcs_costpostcfg",SWCCostConstants.COST_TYPE_POST);
        costCfgTypeMap.put("pcs_costempcfg",SWCCostConstants.COST_TYPE_EMP);
        costCfgTypeMap.put("pcs_costitemcfg",SWCCostConstants.COST_TYPE_ITEM);
        costCfgTypeMap.put("pcs_costsalaryfilecfg",SWCCostConstants.COST_TYPE_SALARYFILE);
        costCfgTypeMap.put("pcs_costsalaryitemcfg",SWCCostConstants.COST_TYPE_SALARYFILEITEM);
        costCfgTypeMap.put("pcs_costgroupcfg",SWCCostConstants.COST_TYPE_PAYROLLGRP);
        costCfgTypeMap.put("pcs_costjobcfg",SWCCostConstants.COST_TYPE_JOB);
    }

    public static Map<String, Long> getCostCfgTypeMap() {
        return costCfgTypeMap;
    }

    /**
     * Returns null for any form id other than the eight registered in the static block.
     */
    public static Long getCostCfgTypeIdByFormId(String billFormId){
        return costCfgTypeMap.get(billFormId);
    }

    /**
     * Builds the key as "basedata" + dimension id for value types 1 and 2, else "text" + id; e.g.
     * dimension 1001 of type 2 gives "basedata1001". The value is the storage set number. Entries
     * that produce the same key overwrite earlier ones.
     */
    public static Map<String, String> getBaseDataPropMap(DynamicObjectCollection dimensionEntryColl) {
        Map<String, String> baseDataPropMap = new HashMap<>(16);
        for (DynamicObject dimensionDy : dimensionEntryColl) {
            String costDimensionId = dimensionDy.getString("costdimension.id");
            String valueType = dimensionDy.getString("costdimension.valuetype");
            String costDimensionIdKey;
            // 值类型1为基础资料，2为辅助资料，其余按文本处理
            if ("1".equals(valueType)
                    || "2".equals(valueType)) {
                costDimensionIdKey = "basedata" + costDimensionId;
            } else {
                costDimensionIdKey = "text" + costDimensionId;
            }
            String storageSetNumber = dimensionDy.getString("storageset.number");
            baseDataPropMap.put(costDimensionIdKey, storageSetNumber);
        }
        return baseDataPropMap;
    }

    /**
     * Same key scheme as getBaseDataPropMap but keeps the whole entry, which is the shape
     * setDynamicColumnValue expects for queryCostStruMap; the keys must match or values are
     * silently skipped.
     */
    public static Map<String, DynamicObject> getAllDimensionMap(DynamicObjectCollection dimensionEntryColl) {
        Map<String, DynamicObject> allDimensionMap = new HashMap<>(16);
        for (DynamicObject dimensionDy : dimensionEntryColl) {
            String costDimensionId = dimensionDy.getString("costdimension.id");
            String valueType = dimensionDy.getString("costdimension.valuetype");
            String costDimensionIdKey;
            // 值类型1为基础资料，2为辅助资料，其余按文本处理
            if ("1".equals(valueType)
                    || "2".equals(valueType)) {
                costDimensionIdKey = "basedata" + costDimensionId;
            } else {
                costDimensionIdKey = "text" + costDimensionId;
            }
            allDimensionMap.put(costDimensionIdKey, dimensionDy);
        }
        return allDimensionMap;
    }

    /**
     * Writes into the caller's map instead of returning one, so existing keys from other calls are
     * kept or overwritten; keys follow the same "basedata"/"text" scheme, valued with the
     * dimension name.
     */
    public static void getDynamicColumnMap(Map<String, String> dynamicColumnMap, DynamicObjectCollection entryEntity) {
        // 获取维度信息
        for (DynamicObject dimensionDy : entryEntity) {
            String costDimensionId = dimensionDy.getString("costdimension.id");
            String dimensionObjName = dimensionDy.getString("costdimension.name");
            String valueType = dimensionDy.getString("costdimension.valuetype");
            String costDimensionIdKey;
            // 值类型1为基础资料，2为辅助资料，其余按文本处理
            if ("1".equals(valueType)
                    || "2".equals(valueType)) {
                costDimensionIdKey = "basedata" + costDimensionId;
            } else {
                costDimensionIdKey = "text" + costDimensionId;
            }
            dynamicColumnMap.put(costDimensionIdKey, dimensionObjName);
        }
    }

    /**
     * 核心方法，核心方法绑定字段类型，并赋值
     *
     * @param valueMap 维度key-value
     * @param constResult 常量行
     * @param queryCostStruMap 核算维度信息
     * @param iterator 迭代器
     * @param baseDataValueMap 实体编码对应的基础资料（按id索引）
     */
    public static void setDynamicColumnValue(Map<String, Object> valueMap, DynamicObject constResult,
                                             Map<String, DynamicObject> queryCostStruMap,
                                             Iterator<Map.Entry<String, String>> iterator,
                                             Map<String, HashMap<String, DynamicObject>> baseDataValueMap) {
        // Drains the iterator, so it cannot be reused afterwards; only entry keys are read, their
        // values are ignored.
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            DynamicObject dimensionDy = queryCostStruMap.get(key);
            if (dimensionDy != null) {
                String storageSetNumber = dimensionDy.getString("storageset.number");
                // The value source id doubles as the entity name key into baseDataValueMap,
                // matching how getConstNeedQueryDbMap and getBaseDataValueMap key their maps.
                String baseDataNumber = dimensionDy.getString("costdimension.valuesource.id");
                String valueType = dimensionDy.getString("costdimension.valuetype");
                String displayProperty = dimensionDy.getString("costdimension.displayproperty");

                // Only types 1, 2 and 3 write anything; a dimension of any other type leaves its
                // key absent from valueMap even though the key builders treat it as text.
                if ("1".equals(valueType)) {
                    // 基础资料值
                    Map<String, DynamicObject> baseDataResult = baseDataValueMap.get(baseDataNumber);
                    setExportValue(valueMap, constResult, key, storageSetNumber, displayProperty, baseDataResult);
                } else if ("2".equals(valueType)) {
                    // 辅助资料值
                    Map<String, DynamicObject> baseDataResult = baseDataValueMap.get("bos_assistantdata_detail");
                    setExportValue(valueMap, constResult, key, storageSetNumber, displayProperty, baseDataResult);
                } else if ("3".equals(valueType)) {
                    // TEXT值
                    String baseDataStr = constResult.getString("segment" + storageSetNumber);
                    // Text values are stored as-is, including any "||" suffix, and may be null.
                    valueMap.put(key, baseDataStr);
                }
            }
        }
    }

    private static void setExportValue(Map<String, Object> valueMap, DynamicObject constResult, String key, String storageSetNumber,
                                String displayProperty, Map<String, DynamicObject> baseDataResult) {
        // A source with no queried rows (e.g. its id list was empty) leaves the key unset in
        // valueMap.
        if (baseDataResult == null) {
            return;
        }
        String baseDataStr = constResult.getString("segment" + storageSetNumber);
        // The id key is the segment text before any "||" suffix, as getConstNeedQueryDbMap
        // collected it.
        if (baseDataStr != null && baseDataStr.contains("||")) {
            // For example "1024||x" becomes "1024".
            baseDataStr = baseDataStr.substring(0, baseDataStr.indexOf("||"));
        }
        // Lookup is by id string; a null or non-matching segment finds nothing and leaves the key
        // unset.
        DynamicObject dynamicObject = baseDataResult.get(baseDataStr);
        if (dynamicObject == null) {
            return;
        }
        // 按编号显示
        if ("1".equals(displayProperty)) {
            valueMap.put(key, dynamicObject.getString("number"));
        } else {
            valueMap.put(key, dynamicObject.getString("name"));
        }
    }

    /**
     * 获取dynamicObjectType
     *
     * @param dimensionObjList 维度对象列表
     * @return 列表为空时取核算维度实体的类型，否则取首个对象的类型
     */
    public static DynamicObjectType getDynamicObjectType(List<DynamicObject> dimensionObjList) {
        DynamicObjectType dynamicObjectType;
        // A null list throws NullPointerException here; for a non-empty list all elements are
        // assumed to share the first one's type.
        if (dimensionObjList.isEmpty()) {
            SWCDataServiceHelper costDimensionHelper = new SWCDataServiceHelper("lcs_costdimension");
            DynamicObject generateEmptyDynamicObject = costDimensionHelper.generateEmptyDynamicObject();
            dynamicObjectType = generateEmptyDynamicObject.getDynamicObjectType();
        } else {
            dynamicObjectType = dimensionObjList.get(0).getDynamicObjectType();
        }
        return dynamicObjectType;
    }

    /**
     * 查询工资核算任务对应适配方案id
     *
     * @param calTaskId 计算任务id
     * @return 适配方案id
     */
    public static Long queryCostAdapterIdByCalTaskId(Long calTaskId) {
        DynamicObject costAdaptionObj = getCostAdapterDyObj(calTaskId);

        // Null means the task's payroll group version has no mapped adaptation.
        return costAdaptionObj == null ? null : costAdaptionObj.getLong("id");
    }

    /**
     * 查询工资核算任务对应适配方案id
     *
     * @param calTaskIds 计算任务ids
     * @return 计算任务id与适配方案id的映射
     */
    public static Map<Long, Long> queryCostAdapterIdByCalTaskIds(Set<Long> calTaskIds) {
        // Step one maps each task id to its payroll group version id; duplicate task ids keep the
        // first row.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject[] calTaskObjArr = serviceHelper.query("payrollgroupv", new QFilter[]{
                new QFilter("id", "in", calTaskIds)
        });

        Map<Long, Long> calTaskGroupVidMap = Arrays.stream(calTaskObjArr).collect(Collectors
                .toMap(dy -> dy.getLong("id"), dy -> dy.getLong("payrollgroupv.id"), (v1, v2) -> v1));


        // The same helper is reused by switching its entity; rows come back newest modification
        // first, and the merge function keeps the first per source, so the most recently modified
        // status "C" mapping wins.
        serviceHelper.setEntityName("pcs_costadaptionmap");
        DynamicObject[] costAdaptionArr = serviceHelper.query("costadaption.id,source", new QFilter[]{
                new QFilter("mapobj", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP),
                new QFilter("source", "in", calTaskGroupVidMap.values()),
                new QFilter("status","=","C")
        }, "modifytime desc");

        Map<Long, Long> groupVidAdaptionMap = Arrays.stream(costAdaptionArr).collect(Collectors
                .toMap(dy -> dy.getLong("source"), dy -> dy.getLong("costadaption.id"), (v1, v2) -> v1));

        // Tasks whose group version has no mapping get a null value; ids not found in the first
        // query are absent.
        Map<Long, Long> calTaskAdaptionIdMap = new HashMap<>(16);
        for (Map.Entry<Long,Long> entry : calTaskGroupVidMap.entrySet()) {
            calTaskAdaptionIdMap.put(entry.getKey(), groupVidAdaptionMap.get(entry.getValue()));
        }

        return calTaskAdaptionIdMap;
    }

    public static Map<Long,DynamicObject> getCalPayrollTask(Set<Long> calTaskIds) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject[] calTaskObj = serviceHelper.query("id,name", new QFilter[]{
                new QFilter("id", "in", calTaskIds)
        });

        // Keyed by task id; the rows carry only id and name.
        return Arrays.stream(calTaskObj).collect(Collectors
                .toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));
    }

    public static DynamicObject getCostAdapterDyObj(Long calTaskId){
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTaskObj = serviceHelper.queryOne("payrollgroupv", calTaskId);
        Long payrollGroupVid = calTaskObj.getLong("payrollgroupv.id");

        serviceHelper.setEntityName("pcs_costadaptionmap");
        // Single-task form of queryCostAdapterIdByCalTaskIds: newest status "C" mapping for the
        // group version, returning the adaptation reference or null when none exists.
        DynamicObject dynamicObject = serviceHelper.queryOne("costadaption", new QFilter[]{
                new QFilter("mapobj", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP),
                new QFilter("source", "=", payrollGroupVid),
                new QFilter("status","=","C")
        }, "modifytime desc");

        return dynamicObject == null ? null : dynamicObject.getDynamicObject("costadaption");
    }

    /**
     * Ids not found are simply absent from the result; repeated ids collapse to one entry.
     */
    public static Map<Long, DynamicObject> getConstEntryIdMap(List<Long> defCostSetUpConstIds) {
        SWCDataServiceHelper constHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        DynamicObject[] constQueryResult = constHelper.query(defCostSetUpConstIds.toArray());
        Map<Long, DynamicObject> constEntryIdMap = new HashMap<>(16);
        for (DynamicObject constDy : constQueryResult) {
            long constId = constDy.getLong("id");
            constEntryIdMap.put(constId, constDy);
        }
        return constEntryIdMap;
    }

    /**
     * Same loading pattern as getConstEntryIdMap, applied to the segment store entity.
     */
    public static Map<Long, DynamicObject> getCostSegStoreIdMap(List<Long> costSegStoreIds) {
        SWCDataServiceHelper constHelper = new SWCDataServiceHelper("pcs_costsegstore");
        DynamicObject[] constQueryResult = constHelper.query(costSegStoreIds.toArray());
        Map<Long, DynamicObject> constEntryIdMap = new HashMap<>(16);
        for (DynamicObject constDy : constQueryResult) {
            long constId = constDy.getLong("id");
            constEntryIdMap.put(constId, constDy);
        }
        return constEntryIdMap;
    }

    /**
     * 根据核算结构id查询核算维度及全字段映射
     *
     * @return Map<String, String>
     */
    public static Map<String,String> queryCostStruMap(long costStruId){
        // Result maps each "basedata"/"text" key to its storage set number; an unknown structure
        // id yields an empty map.
        DynamicObjectCollection dimensionEntryColl = getCostStruDimById(costStruId);
        return getBaseDataPropMap(dimensionEntryColl);
    }

    /**
     * 根据核算结构id查询核算维度
     *
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection getCostStruDimById(long costStruId){
        SWCDataServiceHelper costStruHelper = new SWCDataServiceHelper("lcs_coststru");
        QFilter filter = new QFilter("id", "=", costStruId);
        // The selected field list must include every property the other methods read from the
        // entries, such as valuetype, valuesource, displayproperty and importproperty.
        DynamicObject queryResult = costStruHelper.queryOne("id,dimensionentry,costdimension,isrequired,storageset,costdimension.valuetype,costdimension.valuesource,costdimension.valuesource.number,costdimension.displayproperty,costdimension.importproperty,costdimension.valuesource,dimensionentry.seq,subentryentity.costbizobj", new QFilter[] { filter });
        DynamicObjectCollection dimensionEntryColl;
        // An unknown id gives an empty collection, so callers iterate nothing and return empty
        // maps.
        if (queryResult != null) {
            dimensionEntryColl = queryResult.getDynamicObjectCollection("dimensionentry");
        } else {
            dimensionEntryColl = new DynamicObjectCollection();
        }
        return dimensionEntryColl;
    }

    /**
     * 根据核算结构id查询核算维度及维度存储字段映射，核算项目配置和部门配置以外的方案按配置类型过滤需要展示的维度
     *
     * @return Map<String, DynamicObject>
     */
    public static Map<String, DynamicObject> queryCostStruSegmentMap(long costStruId,String billFormId){
        DynamicObjectCollection dimensionEntryColl = getCostStruDimById(costStruId);
        // Item and department configuration forms keep every dimension; other forms filter by the
        // cost type from costCfgTypeMap and the "COST" scope.
        if(!"pcs_costitemcfg".equals(billFormId)
            && !"pcs_costdeptcfg".equals(billFormId)){
            Long costTypeId = getCostCfgTypeIdByFormId(billFormId);
            dimensionEntryColl = CostCfgHelper.getNeedShowDimensionColl(costTypeId,
                    "COST", dimensionEntryColl);
        }
        Map<String, DynamicObject> baseDataPropMap = new HashMap<>(16);
        // Keyed by storage set number; entries sharing a number keep the last one.
        for (DynamicObject dimensionDy : dimensionEntryColl) {
            String storageSetNumber = dimensionDy.getString("storageset.number");
            baseDataPropMap.put(storageSetNumber, dimensionDy);
        }
        return baseDataPropMap;
    }

    /***
     * 查询核算维度的存储字段和名称
     * @param costStruId
     * @param billFormId 核算项目配置和部门配置以外的方案按配置类型过滤需要展示的维度
     * **/
    public static Map<String, String> queryCostStruSegmentAndDimNameMap(long costStruId,String billFormId){
        DynamicObjectCollection dimensionEntryColl = getCostStruDimById(costStruId);
        if(!"pcs_costitemcfg".equals(billFormId)
            && !"pcs_costdeptcfg".equals(billFormId)){
            Long costTypeId = getCostCfgTypeIdByFormId(billFormId);
            dimensionEntryColl = CostCfgHelper.getNeedShowDimensionColl(costTypeId,
                    "COST", dimensionEntryColl);
        }
        Map<String, String> baseDataPropMap = new HashMap<>(16);
        // Localized suffixes are loaded once before the loop rather than per dimension.
        String numberSuf = ResManager.loadKDString("编码", "CostCommonHelper_3", "swc-pcs-business", new Object[0]);
        String nameSuf = ResManager.loadKDString("名称", "CostCommonHelper_4", "swc-pcs-business", new Object[0]);
        for (DynamicObject dimensionDy : dimensionEntryColl) {
            String costDimensionName = dimensionDy.getString("costdimension.name");
            String storageSetNumber = dimensionDy.getString("storageset.number");
            //标识取编码还是名称作为导出结果，1:编码，其他:名称
            String importProperty = dimensionDy.getString("costdimension.importproperty");
            // E.g. dimension "Dept" with import property "1" maps to "Dept." plus the localized
            // number suffix; any other value appends the name suffix.
            if("1".equals(importProperty)){
                costDimensionName += "." + numberSuf;
            }else{
                costDimensionName += "." + nameSuf;
            }
            baseDataPropMap.put(storageSetNumber, costDimensionName);
        }
        return baseDataPropMap;
    }

    /**
     * Runs one query per data source; sources with empty id lists are skipped and so absent, which
     * makes setExportValue leave their values unset.
     */
    public static Map<String, HashMap<String, DynamicObject>> getBaseDataValueMap(Map<String, List<Long>> constQueryResultMap) {
        Iterator<Map.Entry<String, List<Long>>> iterator = constQueryResultMap.entrySet().iterator();
        Map<String, HashMap<String, DynamicObject>> baseDataValueMap = new HashMap<>(16);
        while (iterator.hasNext()) {
            Map.Entry<String, List<Long>> next = iterator.next();
            String key = next.getKey();
            List<Long> value = next.getValue();
            if (SWCListUtils.isEmpty(value)) {
                continue;
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper(key);
            QFilter qFilter = new QFilter("id", "in", value);
            // Only name and number are fetched besides id, which is all setExportValue reads.
            DynamicObject[] queryResults = helper.query("name,number", new QFilter[]{qFilter});
            HashMap<String, DynamicObject> queryResultMap = new HashMap<>(16);
            for (DynamicObject queryResultDy : queryResults) {
                // The inner map is keyed by the id as a string, because setExportValue looks rows
                // up with the id part of the segment text.
                String id = queryResultDy.getString("id");
                queryResultMap.put(id, queryResultDy);
            }
            baseDataValueMap.put(key, queryResultMap);
        }
        return baseDataValueMap;
    }

    /**
     * Loops every constant row against every dimension entry; each source's list is fetched,
     * appended to and put back, so ids accumulate across all rows. Repeated ids are not removed.
     * The row map's keys are not used.
     */
    public static Map<String, List<Long>> getConstNeedQueryDbMap(Map<Long, DynamicObject> constEntryIdMap, DynamicObjectCollection dimensionEntryColl) {
        Iterator<Map.Entry<Long, DynamicObject>> iterator = constEntryIdMap.entrySet().iterator();
        Map<String, List<Long>> constNeedQueryDbMap = new HashMap<>(16);
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> next = iterator.next();
            DynamicObject constEntryDy = next.getValue();
            for (DynamicObject dimensionDy : dimensionEntryColl) {
                String valueType = dimensionDy.getString("costdimension.valuetype");
                String baseDataNumber = dimensionDy.getString("costdimension.valuesource.id");
                String storageSetNumber = dimensionDy.getString("storageset.number");
                // All assistant-data dimensions share one source key, so their ids are gathered
                // into a single list and queried together.
                if ("2".equals(valueType)) {
                    baseDataNumber = "bos_assistantdata_detail";
                }
                // 相同类型的值一起查询减少遍历查询
                List<Long> filterList = constNeedQueryDbMap.get(baseDataNumber);
                // An empty existing list is replaced by a new one; text dimensions also pass here
                // but their list is never stored.
                if (SWCListUtils.isEmpty(filterList)) {
                    filterList = new ArrayList<>();
                }
                if ("1".equals(valueType)
                        || "2".equals(valueType)) {
                    String segValue = constEntryDy.getString("segment" + storageSetNumber);
                    if (SWCStringUtils.isNotEmpty(segValue)) {
                        // 特殊情况取||前值
                        if (segValue.contains("||")) {
                            segValue = segValue.substring(0, segValue.indexOf("||"));
                        }
                        // Non-digit text such as "abc" is skipped; a digit string too large for a
                        // long makes Long.valueOf throw NumberFormatException.
                        if(isNumber(segValue)){
                            filterList.add(Long.valueOf(segValue));
                        }
                    }
                }
                // 基础资料值&辅助资料值进行查询
                if ("1".equals(valueType)) {
                    // Type 1 dimensions without a value source id are not registered, so nothing
                    // is queried for them.
                    if(!SWCStringUtils.isEmpty(baseDataNumber)){
                        constNeedQueryDbMap.put(baseDataNumber, filterList);
                    }
                } else if ("2".equals(valueType)) {
                    constNeedQueryDbMap.put("bos_assistantdata_detail", filterList);
                }
            }
        }
        return constNeedQueryDbMap;
    }
    /**
     * 是否仅由数字组成
     *
     * @param value 待校验的值
     * @return true/false
     */
    private static boolean isNumber(Object value) {
        // Compiles the pattern on every call; a null value is reported as a number.
        Pattern pattern = Pattern.compile(NUM_REGEX);
        boolean isNumber = true;
        if (value != null) {
            isNumber = pattern.matcher(value.toString()).matches();
        }
        return isNumber;
    }

}
