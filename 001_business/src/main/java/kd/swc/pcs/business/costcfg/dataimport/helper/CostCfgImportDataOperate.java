/*
 * Turns parsed rows of a cost-setting import sheet into cost-setting entity objects, logging each
 * problem into a shared log cache keyed by sheet row index while processing continues.
 * mergeCostCfgImportEntity groups rows that share type, adaptation plan, optional salary file and
 * setting object under one ImportRowEntity whose JSON data list holds every grouped row.
 * baseDataColumnConvertToDy then queries base data once per column and replaces the cell strings
 * in those lists with matched DynamicObjects. importEntityConvertToCostCfgDy finally builds or
 * reuses one header object per group and fills its entry collections. Each step reads what the
 * previous one produced (the grouped lists, then resolved objects that are cast), so they must run
 * in that order.
 */
package kd.swc.pcs.business.costcfg.dataimport.helper;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportParamEntity;
import kd.swc.pcs.business.costcfg.dataimport.ImportRowEntity;

/**
 * 人力成本配置导入数据操作帮助类
 */
public class CostCfgImportDataOperate {

    private static final Log LOGGER = LogFactory.getLog(CostCfgImportDataOperate.class);

    /**
     * 基础资料列值转换为服务端的动态实体对象类型
     *
     * @param billFormId
     * @param costCfgDealResultList
     * @param colKeyAndColNameMap
     * @param columnKeyAndQueryMap
     * @param logCache
     */
    public void baseDataColumnConvertToDy(String billFormId, List<ImportRowEntity> costCfgDealResultList, Map<String, String> colKeyAndColNameMap, Map<String, Map<String, String>> columnKeyAndQueryMap, Map<Integer, List<String>> logCache) {

        // 有基础资料的列，对应的每个值在查询后的数据
        Map<String, Map<String, List<DynamicObject>>> columnKeyAndBaseDataMap = loadBaseDataByValue(costCfgDealResultList, colKeyAndColNameMap, columnKeyAndQueryMap);
        // All base data is loaded before any cell is converted, so each column issues one query
        // for the whole batch instead of one per cell.
        LOGGER.info("CostCfgImportDataOperate baseDataColumnConvertToDy end 1-1");
        // 基础资料列值转换为服务端的动态实体对象类型
        convertToDyByQueryDbResult(billFormId, costCfgDealResultList, colKeyAndColNameMap, columnKeyAndQueryMap, columnKeyAndBaseDataMap, logCache);
        LOGGER.info("CostCfgImportDataOperate convertToDyByQueryDbResult end 1-2");
    }

    /**
     * 查询基础资料根据列值
     *
     * @param costCfgDealResultList
     * @param colKeyAndColNameMap
     * @param columnKeyAndQueryMap
     * @return 列键和列值对应的数据库查询结果
     */
    private Map<String, Map<String, List<DynamicObject>>> loadBaseDataByValue(List<ImportRowEntity> costCfgDealResultList, Map<String, String> colKeyAndColNameMap, Map<String, Map<String, String>> columnKeyAndQueryMap) {

        // 获取列键和列值对应的数据库查询结果
        Map<String, Map<String, List<DynamicObject>>> columnKeyAndBaseDataMap = new HashMap<>(colKeyAndColNameMap.size());

        // Each column is handled on its own; a column missing from columnKeyAndQueryMap, or mapped
        // to an empty map, is not a base-data column and gets no entry in the result.
        for (Map.Entry<String, String> entry : colKeyAndColNameMap.entrySet()) {
            // 列键
            String columnKey = entry.getKey();
            Map<String, String> queryBillNameAndTypeMap = columnKeyAndQueryMap.get(columnKey);
            if (CollectionUtils.isEmpty(queryBillNameAndTypeMap)) {// 没有基础资料信息的列
                continue;
            }
            // 基础资料实体标识
            String billName = "";
            // 查询类型，1：编码，其他：名称
            String queryType = "";
            // The query map is expected to hold one entity id and its query type; if it held
            // several, the loop leaves billName and queryType set from the last entry iterated.
            Iterator<Map.Entry<String, String>> iterator = queryBillNameAndTypeMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                billName = next.getKey();
                queryType = next.getValue();
            }
            Set<String> values = getColumnValues(costCfgDealResultList, columnKey);

            // A column with no entity id or no non-empty cell gets an empty map, so any later
            // lookup for it finds no record and is reported as not found.
            if (StringUtils.isEmpty(billName) || values.isEmpty()) {
                columnKeyAndBaseDataMap.put(columnKey, new HashMap<>(1));
                continue;
            }

            // 按查询类型确定匹配属性，1：编码，其他：名称
            String displayPropKey = "1".equals(queryType) ? "number" : "name";
            // 员工编码特殊处理
            if ("hrpi_employee".equals(billName)) {
                // 员工按工号或姓名匹配
                displayPropKey = "1".equals(queryType) ? "empnumber" : "person.name";
            }
            // Every distinct value of the column goes into one IN filter; for example values E001
            // and E002 in an employee column with query type 1 give empnumber in (E001, E002).
            QFilter[] allFilter = new QFilter[]{new QFilter(displayPropKey, "in", values)};

            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billName);

            // Entities that keep versions are limited to rows whose iscurrentversion is true.
            if (dataEntityType.getProperty("iscurrentversion") != null) {
                allFilter = (QFilter[]) ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("iscurrentversion", "=", Boolean.TRUE)});
            }
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(billName);
            String props = SWCHisBaseDataHelper.getSelectProperties(billName);
            // The three tests match enable as a whole comma-separated token at the middle, start
            // or end of the selected property list, so a longer property name that merely contains
            // enable does not add the filter; matched records must then have enable 1.
            if (props.contains(",enable,") || props.startsWith("enable,") || props.endsWith(",enable")) {
                allFilter = (QFilter[]) ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("enable", "=", "1")});
            }
            // The same whole-token test for status; matched records must have status C.
            if (props.contains(",status,") || props.startsWith("status,") || props.endsWith(",status")) {
                allFilter = (QFilter[]) ArrayUtils.addAll(allFilter, new QFilter[]{new QFilter("status", "=", "C")});
            }

            DynamicObject[] queryResults = serviceHelper.query(props, allFilter);

            // key 当前列值，value 一条或多条查询结果
            Map<String, List<DynamicObject>> colValueAndQueryDbResultMap = new HashMap<>(16);

            // Results are grouped by the matched property value, so two records sharing a code or
            // name land in one list of size two, which conversion reports as ambiguous unless it
            // is the employee number column of pcs_costempcfg, where a date match picks one.
            for (DynamicObject queryResultDy : queryResults) {
                String propKey = queryResultDy.getString(displayPropKey);
                List<DynamicObject> queryDataList
                        = colValueAndQueryDbResultMap.get(propKey);
                if (CollectionUtils.isEmpty(queryDataList)) {
                    queryDataList = new ArrayList<>(10);
                }
                queryDataList.add(queryResultDy);
                colValueAndQueryDbResultMap.put(propKey, queryDataList);
            }
            // Each column key comes once from the entry set, so putIfAbsent stores this map as the
            // only value for the column.
            columnKeyAndBaseDataMap.putIfAbsent(columnKey, colValueAndQueryDbResultMap);
        }
        return columnKeyAndBaseDataMap;
    }

    /**
     * Collects the distinct non-empty values of one column from the grouped detail lists of every
     * row; rows whose list is null add nothing, and getJsonObjectData itself is not read here.
     */
    private Set<String> getColumnValues(List<ImportRowEntity> costCfgDealResultList, String columnKey) {
        Set<String> values = new HashSet<>(16);
        for (ImportRowEntity importRowEntity : costCfgDealResultList) {
            List<JSONObject> jsonObjectDataList = importRowEntity.getJsonObjectDataList();
            if (jsonObjectDataList == null) {
                continue;
            }

            for (JSONObject jSONObject : jsonObjectDataList) {
                String columnValue = jSONObject.getString(columnKey);
                if (SWCStringUtils.isNotEmpty(columnValue)) {
                    values.add(columnValue);
                }
            }
        }
        return values;
    }

    /**
     * 基础资料excel列的字符串转换为服务端动态实体，错误数据即时加入错误消息。
     *
     * @param billFormId
     * @param costCfgBatchList
     * @param colKeyAndColNameMap
     * @param columnKeyAndQueryMap
     * @param columnKeyAndBaseDataMap
     * @param logCache
     */
    private void convertToDyByQueryDbResult(String billFormId, List<ImportRowEntity> costCfgBatchList, Map<String, String> colKeyAndColNameMap, Map<String, Map<String, String>> columnKeyAndQueryMap, Map<String, Map<String, List<DynamicObject>>> columnKeyAndBaseDataMap, Map<Integer, List<String>> logCache) {

        // Messages are loaded once per batch and formatted per cell with MessageFormat, where {0}
        // is the column name and {1} the cell value.
        String msgNotUnique = ResManager.loadKDString("“{0}”“{1}”匹配到多条数据;", "CostCfgImportDataOperate_8", "swc-pcs-business", new Object[0]);
        String msgNumberNotMatch = ResManager.loadKDString("基础资料({0})数据不存在或者不符合字段筛选条件：编码“{1}”;", "CostCfgImportDataOperate_9", "swc-pcs-business", new Object[0]);
        String msgNameNotMatch = ResManager.loadKDString("基础资料({0})数据不存在或者不符合字段筛选条件：名称“{1}”;", "CostCfgImportDataOperate_15", "swc-pcs-business", new Object[0]);

        for (ImportRowEntity cellRowEntity : costCfgBatchList) {
            List<JSONObject> jsonObjectDataList = cellRowEntity.getJsonObjectDataList();
            // Every detail of a group is converted in place; errors are keyed by the group's sheet
            // row index together with the detail's own rowIndex field.
            for (JSONObject jsonData : jsonObjectDataList) {
                int rowIndex = cellRowEntity.getRowIndex();
                convertToDy(billFormId, msgNotUnique, msgNumberNotMatch, msgNameNotMatch, rowIndex, jsonData, colKeyAndColNameMap, columnKeyAndQueryMap, columnKeyAndBaseDataMap, logCache);
            }
        }

    }

    private void convertToDy(String billFormId, String msgNotUnique, String msgNumberNotMatch, String msgNameNotMatch, int rowIndex, JSONObject jsonData, Map<String, String> colKeyAndColNameMap, Map<String, Map<String, String>> columnKeyAndQueryMap, Map<String, Map<String, List<DynamicObject>>> columnKeyAndBaseDataMap, Map<Integer, List<String>> logCache) {

        // Every known column is visited, but only those present in columnKeyAndQueryMap are
        // converted, so plain text cells stay as strings.
        for (Map.Entry<String, String> keyNameEntry : colKeyAndColNameMap.entrySet()) {
            String columnKey = keyNameEntry.getKey();
            // 单元格未填值
            Object cellValue = jsonData.get(columnKey);
            // Skipping null keeps unfilled optional columns from raising a not-found error; an
            // empty string is not null and is still looked up.
            if (cellValue == null) {
                continue;
            }
            // 列名称
            String columnName = colKeyAndColNameMap.get(columnKey);
            // 基础资料列处理
            if (columnKeyAndQueryMap.containsKey(columnKey)) {
                // 查询结果，key：列值
                Map<String, List<DynamicObject>> queryDbResultMap
                        = columnKeyAndBaseDataMap.get(columnKey);

                // The lookup uses the cell's string form, which must equal the stored number or
                // name text exactly.
                List<DynamicObject> dynamicObjects = queryDbResultMap.get(String.valueOf(cellValue));

                // No record found: the message wording depends on whether the column matches by
                // code or by name.
                if (CollectionUtils.isEmpty(dynamicObjects)) {
                    // 未匹配上的报错
                    String errorMessage = getErrorMessage(msgNumberNotMatch, msgNameNotMatch, columnKeyAndQueryMap, columnKey, cellValue, columnName);
                    //行号
                    int rowEntryIndex = jsonData.getIntValue("rowIndex");
                    // Logging does not stop the loop, so later columns of the same detail are
                    // still converted and can add their own errors.
                    CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
                } else if (dynamicObjects.size() == 1) {
                    // 一条记录，转换
                    Object cellObject = dynamicObjects.get(0);
                    // The string cell is replaced by the matched DynamicObject, which later steps
                    // read back by casting.
                    jsonData.put(columnKey, cellObject);
                } else {
                    // 一个工号可能对应多条数据，需按生效日期匹配有效的记录；匹配不到时提示生效日期内不存在该工号
                    if ("pcs_costempcfg".equals(billFormId) && "costCfgNumber".equals(columnKey)) {
                        // 工号特殊处理
                        setEmpValue(rowIndex, jsonData, logCache, dynamicObjects);
                    } else {
                        // 匹配到多条数据的报错
                        String errorMessage = MessageFormat.format(msgNotUnique, columnName, cellValue);
                        //行号
                        int rowEntryIndex = jsonData.getIntValue("rowIndex");
                        CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
                    }
                }
            }
        }
    }

    /**
     * Picks the first employee record, in query order, whose startdate to enddate range contains
     * the detail's bsed and stores it in costCfgNumber. If none matches, including when bsed is
     * missing, the cell keeps its original string and an error naming the number and date is
     * logged.
     */
    private void setEmpValue(int rowIndex, JSONObject jsonData, Map<Integer, List<String>> logCache, List<DynamicObject> dynamicObjects) {
        boolean isMatch = false;
        Date date = jsonData.getDate("bsed");
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date startDate = dynamicObject.getDate("startdate");
            Date endDate = dynamicObject.getDate("enddate");

            if (checkBsedDate(date, startDate, endDate)) {
                jsonData.put("costCfgNumber", dynamicObject);
                isMatch = true;
                break;
            }
        }
        if (!isMatch) {
            // The cell is still the typed string here, because it is replaced only on a match, so
            // the message shows the employee number as entered.
            String empNumber = jsonData.getString("costCfgNumber");
            String empBsedNotMatch = ResManager.loadKDString("工号{0}在生效日期{1}未匹配到有效的人员信息;", "CostCfgImportDataOperate_17", "swc-pcs-business", new Object[0]);
            String formatDate = SWCDateTimeUtils.format(date, "yyyy-MM-dd");
            String errorMessage = MessageFormat.format(empBsedNotMatch, empNumber, formatDate);
            //行号
            int rowEntryIndex = jsonData.getIntValue("rowIndex");
            CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
        }
    }

    /**
     * Inclusive range test: true only when all three dates are present and start <= date <= end; a
     * date that SWCDateUtils.isEqual reports as equal to either bound also passes.
     */
    private boolean checkBsedDate(Date date, Date startDate, Date endDate) {
        return startDate != null && endDate != null && date != null
                && (SWCDateUtils.isEqual(date, endDate) || date.getTime() <= endDate.getTime())
                && (SWCDateUtils.isEqual(date, startDate) || date.getTime() >= startDate.getTime());
    }

    /**
     * Uses the first query type in the column's map: 1 picks the code message, anything else the
     * name message; a missing or empty map gives an empty message.
     */
    private String getErrorMessage(String msgNumberNotMatch, String msgNameNotMatch, Map<String, Map<String, String>> columnKeyAndQueryMap, String columnKey, Object cellValue, String columnName) {
        String errorMessage = "";
        Map<String, String> queryMap = columnKeyAndQueryMap.get(columnKey);
        if (!CollectionUtils.isEmpty(queryMap)) {
            Collection<String> queryTypes = queryMap.values();
            List<String> queryTypeList = new ArrayList<String>(queryTypes);
            if (!CollectionUtils.isEmpty(queryTypeList)) {
                String queryType = queryTypeList.get(0);
                if ("1".equals(queryType)) {
                    errorMessage = MessageFormat.format(msgNumberNotMatch, columnName, cellValue);
                } else {
                    errorMessage = MessageFormat.format(msgNameNotMatch, columnName, cellValue);
                }
            }
        }
        return errorMessage;
    }

    /**
     * 合并数据，多个人多个岗位可共用同一个成本设置
     *
     * @param conf
     * @param costCfgDealResultList
     */
    public Map<String, ImportRowEntity> mergeCostCfgImportEntity(CostCfgImportConfig conf, List<ImportRowEntity> costCfgDealResultList) {

        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();

        String billFormId = costCfgImportParamEntity.getBillFormId();
        String costAdaptionName = costCfgImportParamEntity.getCostAdaptionName();
        Long costAdaptionId = costCfgImportParamEntity.getCostAdaptionId();
        Long costCfgTypeId = costCfgImportParamEntity.getCostCfgTypeId();

        Map<Integer, List<String>> logCache = conf.getLogCache();
        // 合并的结果
        Map<String, ImportRowEntity> mergerResultMap = new LinkedHashMap<>(16);

        // Keys are built from the raw sheet strings before base data is resolved; for example type
        // id 3, adaptation id 7 and number E001 give 3_7_E001, and the salary-item form inserts
        // the salary file number before the setting number.
        for (ImportRowEntity importRowEntity : costCfgDealResultList) {
            StringBuilder sb = new StringBuilder();
            JSONObject jsonData = importRowEntity.getJsonObjectData();
            String costCfgNumber = jsonData.getString("costCfgNumber");
            // 成本类型、成本维度方案、（薪资档案、）成本设置对象相同的判断为重复
            if ("pcs_costsalaryitemcfg".equals(billFormId)) {
                String salaryFileNumber = jsonData.getString("salaryFileNumber");
                sb.append(costCfgTypeId).append('_').append(costAdaptionId).append('_').append(salaryFileNumber).append('_').append(costCfgNumber);
            } else {
                sb.append(costCfgTypeId).append('_').append(costAdaptionId).append('_').append(costCfgNumber);
            }
            String rowKey = sb.toString();
            // The key is stored on the row now and replaced later by the id-based key from
            // getRowKey.
            importRowEntity.setRowKey(rowKey);
            // 已合并的结果
            ImportRowEntity importRowEntityExist = mergerResultMap.get(rowKey);
            // The first row of a key becomes the group's representative and its list starts with
            // its own data object; later rows with the same key are folded into that
            // representative.
            if (importRowEntityExist == null) {
                // 首次出现时创建明细列表
                List<JSONObject> jsonObjectDataList = new ArrayList<>(1);
                jsonObjectDataList.add(importRowEntity.getJsonObjectData());
                importRowEntity.setJsonObjectDataList(jsonObjectDataList);
            } else {
                importRowEntity = getMergeImportData(costAdaptionName, logCache, importRowEntity, importRowEntityExist);
            }
            // A null result means the row conflicted with its group and was logged; it is dropped
            // and the stored group stays as it was. The LinkedHashMap keeps groups in the order of
            // their first sheet row.
            if (importRowEntity != null) {
                mergerResultMap.put(rowKey, importRowEntity);
            }
        }
        return mergerResultMap;
    }

    /**
     * Checks a later row against the group's first row on bsed and orgNumber; two differing
     * non-empty values reject the row with the same message in both cases, while a blank on either
     * side is accepted. An accepted row only adds its data to the group's list; its own
     * ImportRowEntity is not kept.
     */
    private ImportRowEntity getMergeImportData(String costAdaptionName, Map<Integer, List<String>> logCache,
            ImportRowEntity importRowEntity, ImportRowEntity importRowEntityExist) {
        // 有效开始日期
        String bsedExist = importRowEntityExist.getJsonObjectData()
                .getString("bsed");
        String bsed = importRowEntity.getJsonObjectData().getString("bsed");

        if (isNotEmptyAndIsNotEquals(bsedExist, bsed)) {
            // 成本结果合并-生效日期
            String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("人力成本维度方案[%s]下已有成本设置，引入失败;", "CostCfgImportDataOperate_6", "swc-pcs-business", new Object[0]), costAdaptionName);
            CostCfgImportLoggerHelper.putRowError(importRowEntity.getRowIndex(), errorMessage, logCache);
            return null;
        }

        // 人力成本管理组织
        String orgNumberExist = importRowEntityExist.getJsonObjectData().getString("orgNumber");
        String org = importRowEntity.getJsonObjectData().getString("orgNumber");

        if (isNotEmptyAndIsNotEquals(orgNumberExist, org)) {
            // 人力成本管理组织
            String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("人力成本维度方案[%s]下已有成本设置，引入失败;", "CostCfgImportDataOperate_6", "swc-pcs-business", new Object[0]), costAdaptionName);
            CostCfgImportLoggerHelper.putRowError(importRowEntity.getRowIndex(), errorMessage, logCache);
            return null;
        }

        List<JSONObject> jsonObjectDataList = importRowEntityExist.getJsonObjectDataList();

        if (CollectionUtils.isEmpty(jsonObjectDataList)) {
            jsonObjectDataList = new ArrayList<>(1);
        }

        jsonObjectDataList.add(importRowEntity.getJsonObjectData());
        importRowEntityExist.setJsonObjectDataList(jsonObjectDataList);
        return importRowEntityExist;
    }

    /**
     * True only when both strings are non-empty and differ, so a blank value never counts as a
     * conflict.
     */
    private boolean isNotEmptyAndIsNotEquals(String existValue, String value) {
        return SWCStringUtils.isNotEmpty(existValue) && SWCStringUtils.isNotEmpty(value) && !SWCStringUtils.equals(existValue, value);
    }

    /**
     * @param sourceIdList          工号或工资薪金编码
     * @param costCfgDealResultList 经过处理的导入实体数据，可能会有多个人共用同一个成本设置
     * @param keyAndCostCfgDyMap
     * @param conf
     * @return Dynamic对象类型的最终结果
     */
    public List<ImportRowEntity> importEntityConvertToCostCfgDy(List<Long> sourceIdList, List<ImportRowEntity> costCfgDealResultList, Map<String, DynamicObject> keyAndCostCfgDyMap, CostCfgImportConfig conf) {
        // Expects costCfgNumber, salaryFileNumber and orgNumber cells to be resolved
        // DynamicObjects already, since getRowKey and the fill methods cast them.
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();

        Long costAdaptionId = costCfgImportParamEntity.getCostAdaptionId();
        // 成本设置类型id
        Long costCfgTypeId = costCfgImportParamEntity.getCostCfgTypeId();
        Long costStruId = costCfgImportParamEntity.getCostStruId();

        String billFormId = costCfgImportParamEntity.getBillFormId();

        // Maps each source id to its position-org relation id, read only for the employee type in
        // fillCostCfgMainInfo.
        Map<Long, Long> empIdAndRelMap = CostCfgExportHelper.getEmpAndPosOrgRelMap(sourceIdList, costCfgTypeId);

        SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);

        // One id is reserved per group, indexed like the list; the id at index i is used only when
        // group i creates a new object.
        long[] genLongIds = ORM.create().genLongIds(billFormId, costCfgDealResultList.size());

        List<ImportRowEntity> convertImportRowList = new ArrayList<>(10);

        // Adaptation plan and structure are loaded once and set on every header built below.
        DynamicObject costAdapterDy = BusinessDataServiceHelper.loadSingleFromCache(costAdaptionId, "lcs_costadaption");
        DynamicObject costStruDy = BusinessDataServiceHelper.loadSingleFromCache(costStruId, "lcs_coststru");

        for (int i = 0; i < costCfgDealResultList.size(); i++) {
            // 生成row key，相同行
            ImportRowEntity importRowEntity = costCfgDealResultList.get(i);
            // The key rebuilt from resolved ids must equal a key of keyAndCostCfgDyMap for an
            // existing record to be reused.
            String rowKey = getRowKey(costCfgTypeId, costAdaptionId, importRowEntity);
            //创建组织
            Object orgDyObj = importRowEntity.getJsonObjectData().get("orgNumber");
            // 获取已有对象或生成新对象
            DynamicObject dynamicObject = fillCostCfgDyId(billFormId, rowKey, helper, i, genLongIds, keyAndCostCfgDyMap, orgDyObj);

            // 将导入的数据填到Dynamic对象类型中，再填充Dynamic对象类型主要信息
            fillCostCfgMainInfo(costCfgTypeId, dynamicObject, costAdapterDy, costStruDy, importRowEntity, empIdAndRelMap);

            // 将导入的数据填到Dynamic对象类型中，再填充Dynamic对象类型明细信息
            fillCostCfgEntryInfo(importRowEntity, helper, dynamicObject, conf, keyAndCostCfgDyMap);
            importRowEntity.setDyObj(dynamicObject);
            convertImportRowList.add(importRowEntity);
        }
        return convertImportRowList;
    }

    /**
     * 生成rowKey，共用的列表为一条.
     *
     * @param costCfgTypeId
     * @param costAdapterId
     * @param importRowEntity
     * @return
     */
    private String getRowKey(Long costCfgTypeId, Long costAdapterId, ImportRowEntity importRowEntity) {
        // Uses database ids instead of typed strings; for example type 3, plan 7 and setting
        // object id 1001 give 3_7_1001.
        StringBuilder sb = new StringBuilder();
        JSONObject jsonData = importRowEntity.getJsonObjectData();
        DynamicObject costCfgDy = (DynamicObject) jsonData.get("costCfgNumber");

        long costCfgId = costCfgDy.getLong("id");
        // 成本设置类型为工资薪金时
        if (SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(costCfgTypeId)) {
            DynamicObject salaryFileDy = (DynamicObject) jsonData.get("salaryFileNumber");
            long salaryFileId = salaryFileDy.getLong("id");
            // 成本类型、成本维度方案、薪资档案、成本设置对象id相同的判断为重复
            sb.append(costCfgTypeId).append('_').append(costAdapterId).append('_').append(salaryFileId).append('_').append(costCfgId);
        } else {
            sb.append(costCfgTypeId).append('_').append(costAdapterId).append('_').append(costCfgId);
        }
        // This overwrites the string key from the merge step; fillCostCfgEntryInfo reads it back
        // from the entity through getRowKey.
        importRowEntity.setRowKey(sb.toString());
        return sb.toString();
    }

    /**
     * 填充列表数据
     *
     * @param importRowEntity
     * @param helper
     * @param dynamicObject
     * @param conf
     * @param keyAndCostCfgDyMap
     */
    private static void fillCostCfgEntryInfo(ImportRowEntity importRowEntity, SWCDataServiceHelper helper, DynamicObject dynamicObject, CostCfgImportConfig conf, Map<String, DynamicObject> keyAndCostCfgDyMap) {

        // Each detail of the group becomes one entry row; detail i gets seq i + 1 counted over the
        // whole group, so when details split between the two collections each collection's seq
        // values can have gaps: types 1, 2, 1 give seq 1 and 3 in costcfgentryentity and 2 in
        // costcfgtypeentryentity.
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();

        String billFormId = costCfgImportParamEntity.getBillFormId();

        DynamicObjectCollection entryTypeEntityColl = null;

        // Only the dept and item forms have the type entry; for other forms it stays null and
        // details whose type is not 1 are skipped inside setEntryValue.
        if ("pcs_costdeptcfg".equals(billFormId) || "pcs_costitemcfg".equals(billFormId)) {
            // 成本设置类型分录
            entryTypeEntityColl = dynamicObject.getDynamicObjectCollection("costcfgtypeentryentity");
        }

        int rowIndex = importRowEntity.getRowIndex();
        String rowKey = importRowEntity.getRowKey();
        Map<Integer, List<String>> logCache = conf.getLogCache();
        Map<String, String> costTypeNameMap = costCfgImportParamEntity.getCostTypeNameMap();
        // 同一行的一个或多个对象添加到列表中
        DynamicObjectCollection entryEntityColl = dynamicObject.getDynamicObjectCollection("costcfgentryentity");

        List<JSONObject> jsonObjectDataList = importRowEntity.getJsonObjectDataList();
        for (int i = 0; i < jsonObjectDataList.size(); i++) {
            JSONObject jsonObject = jsonObjectDataList.get(i);

            // 判断管理组织是否一致
            validateCreateOrg(logCache, keyAndCostCfgDyMap, rowIndex, rowKey, jsonObject);

            // The builder and map are fresh for each detail, so dimension text and hidden values
            // never carry over between entry rows.
            StringBuilder sb = new StringBuilder();
            Map<String, Object> hideKeyAndValueMap = new HashMap<>(16);

            // 明细信息
            getFillCostCfgEntryValue(rowIndex, sb, jsonObject, hideKeyAndValueMap, costTypeNameMap, conf);

            // The sheet's type label is mapped to its code; a label missing from costTypeNameMap
            // gives null and goes to the type-entry branch.
            String costTypeName = jsonObject.getString("costCfgType");
            // 成本设置类型
            String costType = costTypeNameMap.get(costTypeName);

            if ("1".equals(costType)) {
                setEntryValue(i + 1, sb, "costcfgentryentity", helper, hideKeyAndValueMap, jsonObject, entryEntityColl);
            } else {
                setEntryValue(i + 1, sb, "costcfgtypeentryentity", helper, hideKeyAndValueMap, jsonObject, entryTypeEntityColl);
            }
        }
    }

    /**
     * 判断管理组织
     *
     * @param logCache
     * @param keyAndCostCfgDyMap
     * @param rowIndex
     * @param rowKey
     * @param jsonObject
     */
    private static void validateCreateOrg(Map<Integer, List<String>> logCache, Map<String, DynamicObject> keyAndCostCfgDyMap, int rowIndex, String rowKey, JSONObject jsonObject) {
        DynamicObject orgDyObj = (DynamicObject) jsonObject.get("orgNumber");
        long importCreateOrgId = orgDyObj.getLong("id");
        DynamicObject dbDynamicObject = keyAndCostCfgDyMap.get(rowKey);
        // Only updates of an existing record are checked; a new record takes its org from the
        // group's first row. A mismatch is logged but the detail is still added.
        if (dbDynamicObject == null) {
            return;
        }
        // Compares ids only, so any org object with the same id passes.
        long dbExistCreateOrgId = dbDynamicObject.getLong("createorg.id");
        if (importCreateOrgId != dbExistCreateOrgId) {
            // 行号
            int rowEntryIndex = jsonObject.getIntValue("rowIndex");
            // 已有数据的人力成本管理组织不允许修改
            String errorMessage =
                    ResManager.loadKDString("人力成本管理组织不允许修改，请确认引入更新的已有数据人力成本管理组织与系统数据一致;", "CostCfgImportDataOperate_11",
                            "swc-pcs-business", new Object[0]);
            CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
        }
    }

    /**
     * Builds one entry row and appends it; both collections use this method, with field names
     * chosen from entryEntityKey.
     */
    private static void setEntryValue(int seq, StringBuilder sb, String entryEntityKey, SWCDataServiceHelper helper, Map<String, Object> hideKeyAndValueMap, JSONObject jsonObject, DynamicObjectCollection entryEntityColl) {
        if (entryEntityColl == null) {
            return;
        }
        boolean isCostCfg = "costcfgentryentity".equals(entryEntityKey);

        String proportionKey = isCostCfg ? "calcostproportion" : "costcfgtypeproportion";
        String costStruCfgValueKey = isCostCfg ? "coststrucfgvalue" : "coststrutypecfgvalue";
        String hideKey = isCostCfg ? "hidekeyandvalue" : "hidetypekeyandvalue";

        DynamicObject costCfgEntryEntity = helper.generateEmptyEntryDynamicObject(entryEntityKey);
        // 占比
        String proportionStr = jsonObject.getString("proportion");
        if (SWCStringUtils.isNotEmpty(proportionStr)) {
            // proportion must be an integer string; a value such as 50.5 makes Integer.parseInt
            // throw NumberFormatException, which is not caught here.
            int proportion = Integer.parseInt(proportionStr);
            costCfgEntryEntity.set(proportionKey, proportion);
        }

        // 人力成本管理维度值
        String costStruCfgValue = sb.toString();
        if (SWCStringUtils.isNotEmpty(costStruCfgValue)) {
            // Drops the dot written after the last dimension piece; for example the builder text
            // D01. . becomes D01. followed by a space.
            costCfgEntryEntity.set(costStruCfgValueKey, costStruCfgValue.substring(0, sb.toString().length() - 1));
        }
        // 隐藏key value
        if (!CollectionUtils.isEmpty(hideKeyAndValueMap)) {
            // The hidden map holds dimension id to id||value for base-data dimensions or to the
            // plain text for text dimensions, and is stored as JSON.
            costCfgEntryEntity.set(hideKey, new JSONObject(hideKeyAndValueMap));
        }
        // 分录行号
        costCfgEntryEntity.set("seq", seq);

        entryEntityColl.add(costCfgEntryEntity);
    }

    /**
     * @param rowIndex
     * @param sb
     * @param jsonObject
     * @param hideKeyAndValueMap
     * @param costTypeNameMap
     * @param conf
     */
    private static void getFillCostCfgEntryValue(int rowIndex, StringBuilder sb, JSONObject jsonObject, Map<String, Object> hideKeyAndValueMap, Map<String, String> costTypeNameMap, CostCfgImportConfig conf) {
        // When the type is 1 but no shown dimensions are configured, an error is logged for the
        // item and dept forms (other forms get none) and the builder and map stay empty, so the
        // entry row gets only proportion and seq.
        Map<Integer, List<String>> logCache = conf.getLogCache();
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();

        Map<String, DynamicObject> needShowColumnKeyAndDimDyMap = costCfgImportParamEntity.getNeedShowColumnKeyAndDimensionDyMap();

        // 单据编码
        String billFormId = costCfgImportParamEntity.getBillFormId();
        String costAdaptionName = costCfgImportParamEntity.getCostAdaptionName();

        // 成本设置类型
        String costTypeName = jsonObject.getString("costCfgType");
        String costType = costTypeNameMap.get(costTypeName);
        if ("1".equals(costType) && CollectionUtils.isEmpty(needShowColumnKeyAndDimDyMap)) {
            // 行号
            int rowEntryIndex = jsonObject.getIntValue("rowIndex");
            if ("pcs_costitemcfg".equals(billFormId)) {
                // 未启用薪酬项目成本设置，仅可进行优先成本设置，请确认调整
                String errorMessage = ResManager.loadKDString("{0}未启用薪酬项目成本设置，仅可进行优先成本设置，请确认调整;", "CostCfgImportDataOperate_12", "swc-pcs-business",
                        new Object[]{costAdaptionName});
                CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
            } else if ("pcs_costdeptcfg".equals(billFormId)) {
                // 未启用组织薪酬成本设置，仅可进行兜底成本设置，请确认调整
                String errorMessage = ResManager.loadKDString("{0}未启用组织薪酬成本设置，仅可进行兜底成本设置，请确认调整;", "CostCfgImportDataOperate_13", "swc-pcs-business",
                        new Object[]{costAdaptionName});
                CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
            }
            return;
        }
        // 初始化明细分录中隐藏字段
        initHideKeyAndValueMap(rowIndex, costType, sb, jsonObject, hideKeyAndValueMap, logCache, needShowColumnKeyAndDimDyMap, costCfgImportParamEntity);
    }

    /**
     * Walks every column whose key contains segment, in colKeyNameMap order, and appends one
     * dot-terminated piece per configured dimension, a space when the cell is blank; two
     * dimensions with D01 and a blank cell give D01. . while columns with no dimension object add
     * nothing.
     */
    private static void initHideKeyAndValueMap(int rowIndex, String costType, StringBuilder sb, JSONObject jsonObject,
            Map<String, Object> hideKeyAndValueMap, Map<Integer, List<String>> logCache,
            Map<String, DynamicObject> needShowColumnKeyAndDimDyMap,
            CostCfgImportParamEntity costCfgImportParamEntity) {

        String showDimName = costCfgImportParamEntity.getShowDimName();
        Map<String, DynamicObject> columnKeyAndDimensionDy = costCfgImportParamEntity.getColumnKeyAndDimensionDyMap();
        Map<String, String> colKeyNameMap = costCfgImportParamEntity.getColKeyNameMap();

        Iterator<Map.Entry<String, String>> iterator = colKeyNameMap.entrySet().iterator();

        boolean flag = false;
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            // 成本维度列键
            String key = next.getKey();
            // 仅有segment字段为人力成本管理维度键
            if (key.contains("segment")) {
                DynamicObject dimensionDy = columnKeyAndDimensionDy.get(key);
                if (dimensionDy == null) {
                    continue;
                }
                // 成本设置类型 为成本设置时
                if ("1".equals(costType) && !needShowColumnKeyAndDimDyMap.containsKey(key) && SWCStringUtils.isNotEmpty(jsonObject.getString(key))) {
                    // 行号
                    int rowEntryIndex = jsonObject.getIntValue("rowIndex");
                    // 成本设置类型为成本设置时，仅可维护指定的维度
                    String errorMessage = ResManager.loadKDString("当成本设置类型=成本设置时，仅可维护{0};", "CostCfgImportDataOperate_14", "swc-pcs-business", new Object[]{showDimName});
                    // Returns at the first disallowed dimension, so later dimensions are not read
                    // and the at-least-one check is skipped; the partly built builder and map are
                    // still used by setEntryValue.
                    CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
                    return;
                }
                // 维度值类型为1或2时列值为基础资料，否则为文本
                String valueType = dimensionDy.getString("costdimension.valuetype");
                long costDimensionId = dimensionDy.getLong("costdimension.id");
                String costDimensionStr = String.valueOf(costDimensionId);
                // Value types 1 and 2 expect the cell to be a converted DynamicObject; a null cell
                // adds a blank piece and no hidden value.
                if ("1".equals(valueType) || "2".equals(valueType)) {
                    // 基础资料维度值
                    DynamicObject dy = (DynamicObject) jsonObject.get(key);
                    if (dy == null) {
                        sb.append(' ').append('.');
                        continue;
                    }
                    String displayProperty = dimensionDy.getString("costdimension.displayproperty");

                    String value;
                    // displayproperty 1 shows the record's number, anything else its name; the
                    // hidden value also keeps the id, for example 1001||D01.
                    if ("1".equals(displayProperty)) {
                        value = dy.getString("number");
                    } else {
                        value = dy.getString("name");
                    }
                    sb.append(value).append('.');
                    String id = dy.getString("id");
                    // Only a non-empty display value counts as filled; a record with an empty
                    // number or name still adds its piece but no hidden value.
                    if (SWCStringUtils.isNotEmpty(value)) {
                        flag = true;
                        hideKeyAndValueMap.put(costDimensionStr, id + "||" + value);
                    }
                    continue;
                }
                // 文本维度值
                String columnValue = jsonObject.getString(key);
                if (SWCStringUtils.isEmpty(columnValue)) {
                    sb.append(' ').append('.');
                } else {
                    sb.append(columnValue).append('.');
                }
                if (SWCStringUtils.isNotEmpty(columnValue)) {
                    flag = true;
                    hideKeyAndValueMap.put(costDimensionStr, columnValue);
                }
            }
        }

        // Logged when every dimension was blank, including when no segment column is configured.
        if (!flag) {
            // 行号
            int rowEntryIndex = jsonObject.getIntValue("rowIndex");
            // 未填写任何人力成本维度值
            String errorMessage = ResManager.loadKDString("请至少填写一个人力成本维度值;", "CostCfgImportDataOperate_16", "swc-pcs-business",
                    new Object[0]);
            CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, errorMessage, logCache);
        }
    }

    /**
     * Header fields are set on new and reused objects alike; source and bsed come from the group's
     * first row, so later details of the group do not change them.
     */
    private static void fillCostCfgMainInfo(Long costCfgTypeId, DynamicObject dynamicObject, DynamicObject costAdapterDy, DynamicObject costStruDy, ImportRowEntity importRowEntity, Map<Long, Long> empIdAndRelMap) {
        // 源数据
        Object source = importRowEntity.getJsonObjectData().get("costCfgNumber");
        Date bsed = importRowEntity.getJsonObjectData().getDate("bsed");

        // 创建人
        long userId = RequestContext.get().getCurrUserId();
        // creator is set to the current user on every import, including for reused records.
        dynamicObject.set("creator", userId);
        dynamicObject.set("sourcetype", costCfgTypeId);
        dynamicObject.set("source", source);
        dynamicObject.set("costadapter", costAdapterDy);
        dynamicObject.set("bsed", bsed);
        dynamicObject.set("coststru", costStruDy);

        // The employee type links the relation id found for the employee's id; an employee absent
        // from the map sets null.
        if (SWCCostConstants.COST_TYPE_EMP.longValue() == costCfgTypeId.longValue()) {
            DynamicObject sourceDy = (DynamicObject) source;
            Long empPosOrgRelId = empIdAndRelMap.get(sourceDy.getLong("id"));
            dynamicObject.set("empposorgrel", empPosOrgRelId);
        }

        // 成本设置类型为工资薪金时
        if (SWCCostConstants.COST_TYPE_SALARYFILEITEM.longValue() == costCfgTypeId.longValue()) {
            // For the salary-item type, creatorobj receives the resolved salary file object.
            dynamicObject.set("creatorobj", importRowEntity.getJsonObjectData().get("salaryFileNumber"));
        }
    }

    /**
     * Reuses the record stored for the key, or builds a new one with the reserved id at index i
     * and createorg taken from the group's first row.
     */
    private static DynamicObject fillCostCfgDyId(String billFormId, String rowKey, SWCDataServiceHelper helper, int i, long[] genLongIds, Map<String, DynamicObject> keyAndCostCfgDyMap, Object orgDyObj) {
        // 已存在的成本设置对象
        DynamicObject dynamicObject = keyAndCostCfgDyMap.get(rowKey);

        if (dynamicObject == null) {
            // 为空时生成新的对象，并设置id和创建组织
            dynamicObject = helper.generateEmptyDynamicObject();
            dynamicObject.set("id", genLongIds[i]);
            dynamicObject.set("createorg", orgDyObj);

        } else {
            // 清空分录 costcfgtypeentryentity costcfgentryentity
            DynamicObjectCollection costCfgEntryList = dynamicObject.getDynamicObjectCollection("costcfgentryentity");
            // Existing entries are cleared so the imported details replace them rather than
            // append; the type entry is cleared only for the dept and item forms, which are the
            // forms that fill it.
            costCfgEntryList.clear();

            if ("pcs_costdeptcfg".equals(billFormId) || "pcs_costitemcfg".equals(billFormId)) {
                DynamicObjectCollection costCfgTypeEntryList = dynamicObject.getDynamicObjectCollection("costcfgtypeentryentity");
                costCfgTypeEntryList.clear();
            }
        }
        return dynamicObject;
    }

}
