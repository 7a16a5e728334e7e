/*
 * Provides static helpers for the cost configuration bills. They read a cost structure's dimension
 * entries to decide which dimensions apply to a cost business object and in what order, build the
 * show parameters for the add dialog, the bill form and the dimension form, and add permission,
 * organisation and cost-structure filters to F7 selection events. openCostCfgByType puts sourceid,
 * costadapterid, coststruid and orgid into custom parameters, and setCostCfgInfo later copies them
 * into the new bill's model. Dimension values typed into an entry row travel as a JSON map from
 * dimension id to value. fillCostSegmentInfo turns that map into new segment store records keyed
 * by storage column, and setCostCfgValue reads those columns back into a dot-joined display
 * string. Apart from segment ids put into the application cache, nothing is kept between calls.
 */
package kd.swc.pcs.business.costcfg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * @description:成本字段配置帮助类
 */
public class CostCfgHelper {
    
    /**
     * Application cache region and key under which the finance parameter map is looked up first.
     */
    private static final String HSBS_FINANCE_PARAM = "hsbs_finance_param";
    
    /**
     * Salary parameter number passed to the parameter service when the cached finance map is
     * absent.
     */
    private static final String FINANCE_SWC = "finance_swc";
    /**
     * Maps each dimension id of the cost structure to its entry sequence, which
     * getSortedDimensionList uses as the sort key. With costType COST, only dimensions whose
     * sub-entries name costBizObjId are kept; any other costType keeps every dimension. Example:
     * entries A (seq 1, sub-objects 5 and 7) and B (seq 2, sub-object 9) with costBizObjId 7 give
     * {A:1}; with another cost type they give {A:1, B:2}.
     */
    private static Map<Long, Integer> getDimensionIdRefSeqMap(Long costStruId, Long costBizObjId, String costType) {
        
        String properties = "dimensionentry.costdimension,dimensionentry.seq,subentryentity.costbizobj";
        
        DynamicObject costStru = getCostStruObj(properties, costStruId);
        
        /*
         * id=维度id,value=序列号
         */
        Map<Long, Integer> dimensionIdRefSeqMap = new HashMap<>(16);
        
        // An unknown structure id gives an empty map, which getSortedDimensionList turns into an
        // empty list.
        if (costStru == null) {
            return dimensionIdRefSeqMap;
        }
        
        DynamicObjectCollection entryEntity = costStru.getDynamicObjectCollection("dimensionentry");
        
        for (DynamicObject dimensionObj : entryEntity) {
            
            DynamicObjectCollection subEntryEntity = dimensionObj.getDynamicObjectCollection("subentryentity");
            
            Long dimensionalityId = dimensionObj.getLong("costdimension.id");
            
            int seq = dimensionObj.getInt("seq");
            
            if ("COST".equals(costType)) {
                
                // Only the sub-entries of this dimension are scanned; the first one naming the
                // requested cost business object decides that the dimension applies.
                for (DynamicObject subEntity : subEntryEntity) {
                    long subCostBizObjId = subEntity.getLong("costbizobj.id");
                    
                    if (costBizObjId == subCostBizObjId) {
                        
                        dimensionIdRefSeqMap.put(dimensionalityId, seq);
                        
                        // The break stops after the first matching sub-entry, so later sub-entries
                        // of the same dimension are not checked.
                        break;
                    }
                }
                
            } else {
                
                // Non-COST types are not tied to a business object, so every dimension of the
                // structure is shown.
                dimensionIdRefSeqMap.put(dimensionalityId, seq);
            }
        }
        
        return dimensionIdRefSeqMap;
    }
    
    /**
     * Loads the single cost structure with only the requested properties; getDimensionIdRefSeqMap
     * treats a null result as an empty structure.
     */
    private static DynamicObject getCostStruObj(String properties, Long costStruId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_coststru");
        
        QFilter idFilter = new QFilter("id", "=", costStruId);
        
        return serviceHelper.queryOne(properties, new QFilter[] {idFilter});
    }
    
    /**
     * 获取维度id=默认规则
     */
    public static Map<Long, JSONArray> getDimensionEntIdIdRefDefRuleMap(Long costStruId, Long costBizObjId) {
        
        // For each dimension entry, finds the first default-rule sub-entry whose cost business
        // object equals costBizObjId and whose rule text is non-empty. That text is parsed as a
        // JSON array and stored under the dimension id. Dimensions without such a sub-entry are
        // absent from the result, and a null costBizObjId matches nothing, so the map comes back
        // empty.
        String properties = "dimensionentry.costdimension,defsubentryentity.defcostbizobj,defsubentryentity.defaultrule";
        
        DynamicObject costStru = getCostStruObj(properties, costStruId);
        
        DynamicObjectCollection costStruEnt = costStru.getDynamicObjectCollection("dimensionentry");
        
        Map<Long, JSONArray> costDimensionEntIdIdRefDefRuleMap = new HashMap<>(16);
        
        costStruEnt.forEach(costStruEntObj -> {
            
            Long dimensionId = costStruEntObj.getLong("costdimension.id");
            
            DynamicObjectCollection subEntryEntity = costStruEntObj.getDynamicObjectCollection("defsubentryentity");
            
            for (DynamicObject subEntryEntityObj : subEntryEntity) {
                long subCostBizObjId = subEntryEntityObj.getLong("defcostbizobj.id");
                String defaultRule = subEntryEntityObj.getString("defaultrule");
                
                // The null test comes first, so the Long-to-long comparison is only reached for a
                // non-null id.
                if (costBizObjId != null && costBizObjId == subCostBizObjId && SWCStringUtils.isNotEmpty(defaultRule)) {
                    
                    JSONArray defaultRuleArr = JSONObject.parseArray(defaultRule);
                    
                    costDimensionEntIdIdRefDefRuleMap.put(dimensionId, defaultRuleArr);
                    
                    // Only the first matching rule per dimension is kept.
                    break;
                }
            }
        });
        
        return costDimensionEntIdIdRefDefRuleMap;
        
    }
    
    /**
     * Fetches the dimension records for the given ids with the fields the dynamic columns need.
     * Their order follows the query, not the structure, which is why getSortedDimensionList sorts
     * afterwards.
     */
    private static List<DynamicObject> getDimensionListByIds(Object dimensionIds) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costdimension");
        
        QFilter idFilter = new QFilter("id", "in", dimensionIds);
        
        DynamicObject[] dimensionObjArr =
            serviceHelper.query("name,valuetype,valuesource,dentityid,displayproperty", new QFilter[] {idFilter});
        
        List<DynamicObject> dimensionList = new ArrayList<>(dimensionObjArr.length);
        
        Collections.addAll(dimensionList, dimensionObjArr);
        
        return dimensionList;
    }
    
    /**
     * Returns the dimension records that apply to the cost business object, ordered by their entry
     * sequence in the cost structure.
     */
    public static List<DynamicObject> getSortedDimensionList(Long costStruId, Long costBizObjId, String costType) {
        
        final Map<Long, Integer> dimensionIdRefSeqMap = getDimensionIdRefSeqMap(costStruId, costBizObjId, costType);
        
        if (dimensionIdRefSeqMap == null || dimensionIdRefSeqMap.isEmpty()) {
            return new ArrayList<>();
        }
        
        List<DynamicObject> dimensionList = getDimensionListByIds(dimensionIdRefSeqMap.keySet());
        
        dimensionList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // Ascending by sequence; for example, sequences {d1:3, d2:1} put d2 before d1.
                // Every fetched id is a key of the map, because the ids came from its key set.
                return dimensionIdRefSeqMap.get(o1.getLong("id")).compareTo(dimensionIdRefSeqMap.get(o2.getLong("id")));
            }
        });
        
        return dimensionList;
    }
    
    /**
     * Builds a column appearance whose id and key are both the given key. The column is visible,
     * left aligned, 100 wide, shows black text and has update events enabled.
     */
    public static FieldAp createFieldAp(String name, String key) {
        
        FieldAp fieldAp = new FieldAp();
        
        fieldAp.setId(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setKey(key);
        fieldAp.setBackColor("");
        fieldAp.setLock("");
        fieldAp.setHidden(false);
        fieldAp.setHyperlink(false);
        fieldAp.setFireUpdEvt(true);
        fieldAp.setWidth(new LocaleString("100"));
        fieldAp.setTextAlign("left");
        fieldAp.setQuickAddNew(false);
        fieldAp.setFieldForeColor("#000000");
        return fieldAp;
    }
    
    /**
     * 成本配置单初始数据
     *
     * @param view
     */
    public static void setCostCfgInfo(IFormView view, long sourceTypeId) {
        // Copies the custom parameters placed by openCostCfgByType into the new bill, together
        // with the sourceTypeId supplied by the caller.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        
        Object sourceId = formShowParameter.getCustomParam("sourceid");
        Object costAdapterId = formShowParameter.getCustomParam("costadapterid");
        Object costStruId = formShowParameter.getCustomParam("coststruid");
        Object orgId = formShowParameter.getCustomParam("orgid");
        view.getModel().setValue("costadapter", costAdapterId);
        view.getModel().setValue("coststru", costStruId);
        view.getModel().setValue("sourcetype", sourceTypeId);
        view.getModel().setValue("source", sourceId);
        view.getModel().setValue("createorg", orgId);
        // The default effective date is read from the parent view's page cache; when none is
        // stored there, today's date without time is used.
        SWCPageCache pageCache = new SWCPageCache(view.getParentView());
        Date date = pageCache.get("defaultbsed", Date.class);
        if (date == null) {
            view.getModel().setValue("bsed", SWCDateTimeUtils.getTodayDateWithoutTime());
        } else {
            view.getModel().setValue("bsed", date);
        }
    }
    
    /**
     * 获取人员当前版本的人岗信息id
     *
     * @param sourceId
     * @return
     */
    public static long getEmpPosOrgRelId(Long sourceId) {
        // 获取人员当前人岗信息id
        long empPosOrgRelId = 0;

        // Looks up the current version of the employee's position-organisation relation. The
        // result is 0 when none exists, so callers must read 0 as not found.
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hrpi_empposorgrel");
        
        QFilter empFilter = new QFilter("employee.id", "=", sourceId);

        empFilter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));

        DynamicObject empPosRelDy = empHelper.queryOne("id", new QFilter[] {empFilter});
        
        if (empPosRelDy != null) {
            
            empPosOrgRelId = empPosRelDy.getLong("id");
        }
        
        return empPosOrgRelId;
    }
    
    /**
     * 成本配置横向列表点击新增按钮
     *
     * @param view
     */
    public static void clickCostCfgAdd(IFormView view, String className) {
        // Only delegates; the list view opens the add dialog.
        openCostCfgAddForm(view, className);
    }
    
    /**
     * Opens pcs_costcfgadd as a modal dialog. The close callback uses the list's bill form id as
     * its action id, so the plugin named by className can tell which bill to create.
     */
    private static void openCostCfgAddForm(IFormView view, String className) {
        // The view must be a ListView, otherwise this cast throws ClassCastException.
        String billFormId = ((ListView)view).getBillFormId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("pcs_costcfgadd");
        showParameter.setCloseCallBack(
            new CloseCallBack(className, billFormId));
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billFormId);
        // The caption is set to the localized "add" text around the entity display name only when
        // metadata for the bill is found; otherwise the dialog keeps its default caption.
        if (mainEntityType != null) {
            String displayName = mainEntityType.getDisplayName().getLocaleValue();
            showParameter.setCaption(String.format(Locale.ROOT,
                ResManager.loadKDString("新增%s", "CostCfgHelper_6", "swc-pcs-business", new Object[0]), displayName));
        }
        view.showForm(showParameter);
    }
    
    /**
     * 查询关联人员对象标识已经配置了成本原则的成本配置单
     *
     * @param billFormId
     *            单据id
     * @param costAdapterId
     *            成本适应id
     */
    public static List<Long> getCostCfgTypeIds(String billFormId, Long costAdapterId) {
        // Collects the distinct source ids of bills of this form's cost configuration type under
        // one cost adapter, that is, the sources already configured.
        SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper(billFormId);

        Map<String, Long> costCfgTypeMap = CostCommonHelper.getCostCfgTypeMap();

        // The form id is translated into the type id stored in the sourcetype field of those
        // bills.
        Long costCfgTypeId = costCfgTypeMap.get(billFormId);

        QFilter qFilter = new QFilter("sourcetype", "=", costCfgTypeId);

        qFilter.and(new QFilter("costadapter", "=", costAdapterId));

        // The queried fields depend on the form, so qualityname is only available for item
        // configuration bills.
        String queryField = getQueryField(billFormId);

        DynamicObject[] dynamicObjects = costCfgHelper.query(queryField, new QFilter[] {qFilter});

        List<Long> sourceIds = new ArrayList<>(10);

        // pcs_costitemcfg counts only bills without a quality name, pcs_costsalaryitemcfg counts
        // none, so its list is always empty, and every other form counts every bill.
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 如果是成本项配置单，则只需要判断是否是质量配置
            if ("pcs_costitemcfg".equals(billFormId)) {
                String qualityName = dynamicObject.getString("qualityname");
                // 没有质量名称时才收集来源id
                if (SWCStringUtils.isEmpty(qualityName)) {
                    long sourceId = dynamicObject.getLong("source.id");
                    // A contains check on the list drops duplicate sources and keeps them in order
                    // of first appearance; each check is linear in the list size.
                    if (!sourceIds.contains(sourceId)) {
                        sourceIds.add(sourceId);
                    }
                }
            } else if (!"pcs_costsalaryitemcfg".equals(billFormId)) {
                // 工资成本配置单不收集来源id
                long sourceId = dynamicObject.getLong("source.id");
                if (!sourceIds.contains(sourceId)) {
                    sourceIds.add(sourceId);
                }
            }
        }

        return sourceIds;
    }

    /**
     * Picks the fields to query per bill form so that getCostCfgTypeIds can read qualityname for
     * item bills; salary item bills also fetch the creator.
     */
    private static String getQueryField(String billFormId) {

        String filed;
        // 如果是成本项配置单，则需要查询是否是质量配置
        if ("pcs_costitemcfg".equals(billFormId)) {
            filed = "id,source.id,qualityname";
        } else if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            // 工资成本配置单额外查询创建者
            filed = "id,source.id,creatorobj.id";
        } else {
            filed = "id,source.id";
        }

        return filed;
    }

    /**
     * Returns the creating organisation id of the cost adaption, or 0 when no adaption with that
     * id exists.
     */
    public static long getAdaptionOrgId(Long adaptionId) {
        SWCDataServiceHelper adaptionHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter qFilter = new QFilter("id", "=", adaptionId);
        DynamicObject adaptionDy = adaptionHelper.queryOne("id,createorg", new QFilter[] {qFilter});
        return adaptionDy == null ? 0 : adaptionDy.getLong("createorg.id");
    }
    
    /**
     * 打开成本配置单
     *
     * @param returnData
     * @param costCfgType
     * @param costCfgName
     * @param view
     */
    public static void openCostCfgByType(Object returnData, String costCfgType, String costCfgName, IFormView view, String key) {
        // Handles the data returned by the add dialog; nothing happens if it closed without data
        // or returned something other than a Map.
        if (returnData == null) {
            return;
        }

        if (returnData instanceof Map) {
            Map<String, Object> returnDataMap = (Map)returnData;

            // 源数据主键
            Object primaryKeyValue = returnDataMap.get(key);
            // 所属成本适应
            Object costAdapterId = returnDataMap.get("costadaption");
            // 成本结构
            Object costStruId = returnDataMap.get("coststruid");
            // 组织
            Object orgId = returnDataMap.get("orgid");

            // These parameter names are the ones setCostCfgInfo reads back when the new bill
            // initialises, so both sides must change together.
            BaseShowParameter showParameter = new BaseShowParameter();

            showParameter.setCustomParam("sourceid", primaryKeyValue);
            showParameter.setCustomParam("costadapterid", costAdapterId);
            showParameter.setCustomParam("coststruid", costStruId);
            showParameter.setCustomParam("orgid", orgId);

            // Only salary item bills receive the salary file.
            if ("pcs_costsalaryitemcfg".equals(costCfgType)) {
                Object salaryFileId = returnDataMap.get("salaryfile");
                showParameter.setCustomParam("salaryfile", salaryFileId);
            }

            // 表单id
            showParameter.setFormId(costCfgType);

            // 页面标题
            showParameter.setCaption(costCfgName);

            // 页面打开方式
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // 页面打开状态
            showParameter.setStatus(OperationStatus.ADDNEW);

            // The bill opens in a new main tab in add-new status, with the given caption.
            view.showForm(showParameter);
        }
    }
    
    /**
     * The id text is parsed as a long, so a non-numeric id throws NumberFormatException before any
     * query runs.
     */
    public static DynamicObject queryDimensionById(String dimensionId) {
        
        SWCDataServiceHelper dimensionHelper = new SWCDataServiceHelper("lcs_costdimension");
        
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(dimensionId));
        
        return dimensionHelper.queryOne("displayproperty,valuesource,valuetype,assistant", new QFilter[] {qFilter});
    }
    
    /**
     * Wraps the given JSON in the paramData custom parameter of a modal pcs_showdimension form;
     * the caller still has to show it.
     */
    public static FormShowParameter getDimensionFormShowParameter(JSONObject paramJSONObject) {
        FormShowParameter parameter = new FormShowParameter();
        
        parameter.setFormId("pcs_showdimension");
        
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        
        parameter.setShowTitle(true);
        
        parameter.setCustomParam("paramData", paramJSONObject);
        
        return parameter;
    }
    
    /**
     * Reads the finance parameter map from the application cache, falling back to the salary
     * parameter service. The fallback result is not written back to the cache, so each cache miss
     * queries the service again. Returns true only when a map is found and its enablefinance value
     * is true.
     */
    public static boolean isOpenFinance() {
        ISWCAppCache appCache = SWCAppCache.get(HSBS_FINANCE_PARAM);
        Map<String, Object> paramMap = appCache.get(HSBS_FINANCE_PARAM, Map.class);
        if (paramMap == null) {
            paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(FINANCE_SWC);
        }
        
        return paramMap != null && (boolean)paramMap.get("enablefinance");
    }
    
    /**
     * Maps each dimension id of the structure to its storage set number, which names the segment
     * store column ("segment" followed by the number). fillCostSegmentInfo uses this map to place
     * values.
     */
    public static Map<Long, String> getCostStruDimensionIdStorageNumberMap(Long costStruId) {
        SWCDataServiceHelper costStruHelper = new SWCDataServiceHelper("lcs_coststru");
        QFilter costStruIdsFilter = new QFilter("id", "=", costStruId);
        DynamicObject costStruQueryDbResult = costStruHelper.queryOne("dimensionentry,costdimension,storageset",
            new QFilter[] {costStruIdsFilter});
        Map<Long, String> costStruDimensionIdMap = new HashMap<>(16);
        // 循环维度单据体，构造map，维度id为key，storageset编码为value
        DynamicObjectCollection dimensionEntryCol = costStruQueryDbResult.getDynamicObjectCollection("dimensionentry");
        for (DynamicObject dimensionEntry : dimensionEntryCol) {
            long dimensionId = dimensionEntry.getLong("costdimension.id");
            String storageSetNumber = dimensionEntry.getString("storageset.number");
            costStruDimensionIdMap.put(dimensionId, storageSetNumber);

        }
        return costStruDimensionIdMap;
    }
    
    /**
     * Value type 1 returns the data entity id of the dimension's value source; any other value
     * type returns the fixed entity id.
     */
    public static String getDentityId(DynamicObject dimensionObj) {
        // 取值类型
        String valueType = dimensionObj.getString("valuetype");
        // 1是取值为基础数据/核算，取基础数据/核算的实体id, 否则取固定值
        return "1".equals(valueType) ? dimensionObj.getString("valuesource.dentityid") : "b649c83f00000aac";
    }
    
    
    /**
     * Value type 1 returns the form number of the value source; any other value type returns the
     * assistant data detail form.
     */
    public static String getFormNumber(DynamicObject dimensionObj) {
        // 取值类型
        String valueType = dimensionObj.getString("valuetype");
        // 1是取值为基础数据/核算，取基础数据/核算的表单编码, 否则取固定值为bos_assistantdata_detail
        return "1".equals(valueType) ? dimensionObj.getString("valuesource.number") : "bos_assistantdata_detail";
    }
	

    /**
     * F7 keys are "basedata" followed by the dimension id, so removing that text leaves the id;
     * for example, basedata123 becomes 123. A filter on group.id is returned only for dimensions
     * of value type 2, using the dimension's assistant id; otherwise the result is null and
     * callers must not add it.
     */
    public static QFilter setAssistantQFilter(String key){

        String dimensionId = key.replace("basedata", "");
        DynamicObject dimensionObj = queryDimensionById(dimensionId);
        if (dimensionObj != null) {
            String valueType = dimensionObj.getString("valuetype");
            if ("2".equals(valueType)) {
                Long assistantId = dimensionObj.getLong("assistant.id");
                // 过滤条件核算组，核算类型
                return new QFilter("group.id", "=", assistantId);
            }

        }
        return null;
    }

    public static void addCostAdaptionBaseDataBuFilter(BeforeF7SelectEvent event, String entityNumber, String key,
        long hrOrgId) {

        // Takes the current user's data rule for this property and the organisation isolation
        // filter of cost adaptions for hrOrgId, then hands both to addBaseDataAndBuFilter.
        long currUserId = RequestContext.get().getCurrUserId();

        // 获取数据范围
        QFilter baseDataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId,
            // 应用id
            "1ANC8T4UC434",
            // 实体编码
            entityNumber,
            // 权限项编码
            key,
            // 权限点
            "47156aff000000ac");

        // 获取组织隔离
        QFilter adaptionBaseDataBuFilter =
            BaseDataServiceHelper.getBaseDataFilter("lcs_costadaption", hrOrgId);
        addBaseDataAndBuFilter(event, baseDataRuleFilter, adaptionBaseDataBuFilter);
    }

    public static void addBaseDataAndBuFilter(BeforeF7SelectEvent event, QFilter baseDataRuleFilter,
        QFilter baseDataBuFilter) {
        // With both filters present the data-rule filter is narrowed by AND with the org filter, so
        // only records passing both are shown; the rule filter object itself is changed.
        if (baseDataRuleFilter != null && baseDataBuFilter != null) {
            baseDataRuleFilter.and(baseDataBuFilter);
            event.addCustomQFilter(baseDataRuleFilter);
        } else {
            // Otherwise each filter that is present is added on its own; when both are null, the
            // event is left unchanged.
            if (baseDataRuleFilter != null) {
                event.addCustomQFilter(baseDataRuleFilter);
            }
            if (baseDataBuFilter != null) {
                event.addCustomQFilter(baseDataBuFilter);
            }
        }

    }
    /**
     * Applies the same selection rule as getDimensionIdRefSeqMap, but to entries already loaded:
     * COST keeps only entries whose sub-entries contain costTypeId, and other types keep all of
     * them. Input order is preserved. A null collection gives an empty one.
     */
    public static DynamicObjectCollection getNeedShowDimensionColl(Long costTypeId, String costType, DynamicObjectCollection dimensionEntryColl) {
        
        // 需要展示的维度单据体
        DynamicObjectCollection needShowDimensionEntryColl = new DynamicObjectCollection();
        if (dimensionEntryColl == null) {
            return needShowDimensionEntryColl;
        }
        for (DynamicObject dimensionObj : dimensionEntryColl) {
            
            DynamicObjectCollection subEntryEntity = dimensionObj.getDynamicObjectCollection("subentryentity");
            // 维度子分录有成本业务类型，且成本字段配置的成本业务类型相应的成本业务维度才显示
            if ("COST".equals(costType)) {
                
                for (DynamicObject subEntity : subEntryEntity) {
                    long subCostBizObjId = subEntity.getLong("costbizobj.id");
                    // 维度子分录的成本业务类型
                    if (subCostBizObjId == costTypeId) {
                        
                        // The break adds each entry at most once, even if several sub-entries
                        // match.
                        needShowDimensionEntryColl.add(dimensionObj);
                        
                        break;
                    }
                }
                
            } else {
                // 其他则都显示
                needShowDimensionEntryColl.add(dimensionObj);
            }
        }
		return needShowDimensionEntryColl;
    }


    /**
     * Reads the segment store id of each row of the named entry, in row order. The cost entry uses
     * costsegstore, and any other entry key uses costtypesegstore.
     */
    public static List<Long> getSegmentStoreIds(String entityKey, IFormView view) {
        // 获取成本字段配置分录
        // 成本值对应的成本维度
        String segmentIdKey = "costcfgentryentity".equals(entityKey) ? "costsegstore.id":"costtypesegstore.id";
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(entityKey);

        List<Long> segmentStoreIds = new ArrayList<>(10);

        for (DynamicObject costCfgEntry : entryEntity) {
            long segmentStoreId = costCfgEntry.getLong(segmentIdKey);
            segmentStoreIds.add(segmentStoreId);
        }
        return segmentStoreIds;
    }

    /**
     * Builds the display text of one entry row by walking the shown dimensions in order, taking
     * one part per dimension from column "segment" plus storage number of costSegStoreDy. Fixed
     * values (type 3) are shown as stored. Other types are looked up in baseDataValueMap by entity
     * and stored value, showing number when displayproperty is 1 and name otherwise. Any missing
     * part becomes a space, so positions stay aligned, and the trailing dot is cut at the end.
     * Example: parts D01, missing, Sales give "D01. .Sales".
     */
    public static void setCostCfgValue(DynamicObjectCollection needShowDimensionEntryColl,
        Map<String, HashMap<String, DynamicObject>> baseDataValueMap, DynamicObject costCfgEntry,
        DynamicObject costSegStoreDy, String costCfgKey) {
        StringBuilder builder = new StringBuilder();
        for (DynamicObject dimensionEntryDy : needShowDimensionEntryColl) {

            // 基础数据列
            String storageSetNumber = dimensionEntryDy.getString("storageset.number");
            // 取值类型：1是基础数据；2是辅助资料；3是固定值
            String valueType = dimensionEntryDy.getString("costdimension.valuetype");
            // 标识
            String baseDataNumber = dimensionEntryDy.getString("costdimension.valuesource.id");
            String displayProperty = dimensionEntryDy.getString("costdimension.displayproperty");
            // The storage set number chooses which segment column of the store holds this
            // dimension's raw value.
            String baseDataStr = costSegStoreDy.getString("segment" + storageSetNumber);

            // 如果：取值类型为固定值
            if ("3".equals(valueType)) {
                if (SWCStringUtils.isEmpty(baseDataStr)) {
                    builder.append(' ').append('.');
                } else {
                    builder.append(baseDataStr).append('.');
                }
                continue;
            } else if ("2".equals(valueType)) {
                // 辅助资料
                baseDataNumber = "bos_assistantdata_detail";
            }
            
            // 其余：从已查询的基础数据中获取
            HashMap<String, DynamicObject> baseDataResult = baseDataValueMap.get(baseDataNumber);
            // A missing stored value and an entity with no loaded records both give the blank
            // part.
            if (SWCStringUtils.isEmpty(baseDataStr) || CollectionUtils.isEmpty(baseDataResult)) {

                builder.append(' ').append('.');
                continue;
            } else {
                // 含“||”的值只取其前面的部分
                if (baseDataStr.contains("||"))
                    baseDataStr = baseDataStr.substring(0, baseDataStr.indexOf("||"));

                // The lookup key is the trimmed value; for example, a stored 1001||abc looks up
                // 1001.
                DynamicObject dynamicObject = baseDataResult.get(baseDataStr);

                // 从基础资料和核算实体获取对象
                if (dynamicObject == null) {
                    builder.append(' ').append('.');
                    continue;
                } else {
                    String value;
                    // 基础数据显示属性
                    if ("1".equals(displayProperty))
                        value = dynamicObject.getString("number");
                    else
                        value = dynamicObject.getString("name");

                    // A record with an empty number or name also gives a blank part rather than
                    // being skipped, so later parts keep their position.
                    if (SWCStringUtils.isEmpty(value)) {
                        builder.append(' ').append('.');
                        continue;

                    } else {
                        // 其余赋值
                        builder.append(value).append('.');
                    }
                }

            }
        }
        // 成本字段配置中，填充成本值
        costCfgEntry
            .set(costCfgKey, builder.length() > 0 ? builder.substring(0, builder.lastIndexOf(".")) : "");

    }

    /**
     * Creates one segment store record for each entry row that carries the hidden dimension-value
     * JSON, and links the row to that record by id. New records are only appended to
     * costSegStoreDyList; saving them is left to the caller. A costCfg value of "costCfg" selects
     * the cost entry and its fields, and any other value selects the cost type entry.
     */
    public static void fillCostSegmentInfo(String costCfg, String costCfgType,
        SWCDataServiceHelper costSegStoreHelper, DynamicObject costCfgDy, Map<Long, String> costStruDimensionIdMap,
        DynamicObjectCollection costSegStoreDyList) {
        // With no dimensions in the structure, no records are created and rows keep their existing
        // links.
        if (CollectionUtils.isEmpty(costStruDimensionIdMap)) {
            return;
        }
        // 成本字段配置
        boolean isCostCfg = "costCfg".equals(costCfg);
        // 成本字段配置单据体
        String entryEntityKey = isCostCfg ? "costcfgentryentity" : "costcfgtypeentryentity";
        // 隐藏字段，json格式，维度id和值的映射
        String hideKey = isCostCfg ? "hidekeyandvalue" : "hidetypekeyandvalue";
        // 成本值字段
        String costSegStoreKey = isCostCfg ? "costsegstore" : "costtypesegstore";

        long boId = costCfgDy.getLong("boid");
        DynamicObjectCollection dynamicObjectCollection = costCfgDy.getDynamicObjectCollection(entryEntityKey);

        // 批量获取成本值的id
        long[] genLongIds = ORM.create().genLongIds("pcs_costsegstore", dynamicObjectCollection.size());

        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject costEntryDy = dynamicObjectCollection.get(i);

            String hideKeyAndValueStr = costEntryDy.getString(hideKey);
            // 有隐藏字段的值才生成成本值
            if (!SWCStringUtils.isEmpty(hideKeyAndValueStr)) {
                // 填充成本值和成本维度的中间表
                DynamicObject costSegStoreDy = costSegStoreHelper.generateEmptyDynamicObject();
                // Keys in the hidden JSON are dimension ids as text, hence String.valueOf below.
                // For example, {"101":"A"} with map {101:"3"} sets segment3 to A.
                Map<String, Object> hideKeyAndValueMap = JSON.parseObject(hideKeyAndValueStr, Map.class);

                for (Iterator<Map.Entry<Long, String>> iterator = costStruDimensionIdMap.entrySet().iterator(); iterator
                    .hasNext();) {
                    Map.Entry<Long, String> next = iterator.next();
                    Long dimensionId = next.getKey();
                    String storageSetNumber = next.getValue();
                    // 获取隐藏字段数据
                    Object dimensionValue = hideKeyAndValueMap.get(String.valueOf(dimensionId));
                    // Dimensions missing from the JSON leave their column unset in the new record.
                    if (dimensionValue == null) {
                        continue;
                    }
                    String propertyName = "segment" + storageSetNumber;
                    costSegStoreDy.set(propertyName, dimensionValue);
                }
                costSegStoreDy.set("id", genLongIds[i]);
                costSegStoreDy.set("costsourcetype", costCfgType);
                costSegStoreDyList.add(costSegStoreDy);
                // 将成本值id放入分录中
                costEntryDy.set(costSegStoreKey, genLongIds[i]);
                // When the bill has a boid, the new id is also cached under boid + entry key + row
                // index; for example, boid 88 and row 2 of costcfgentryentity give key
                // 88costcfgentryentity2.
                if (boId != 0) {
                    String dimensionKey = boId + entryEntityKey + i;
                    AppCache.get("pcs").put(dimensionKey, String.valueOf(genLongIds[i]));
                }

            }
        }
    }

    /**
     * Maps a bill form id to a cost type code: department and group bills give 3, item bills give
     * 2, and any other form gives 1.
     */
    public static String getCostType(String name) {
        String costType;
        if (SWCStringUtils.equals("pcs_costdeptcfg", name) || "pcs_costgroupcfg".equals(name)){
            costType = "3";
        } else if (SWCStringUtils.equals("pcs_costitemcfg", name)){
            costType = "2";
        } else {
            costType = "1";
        }
        return costType;
    }

    /**
     * The inverse of getCostStruDimensionIdStorageNumberMap: storage set number to dimension id.
     * If two entries shared a storage number, the later entry would win.
     */
    public static Map<String, Long> getBaseDatapropMap(long costStruId){
        SWCDataServiceHelper costStruHelper = new SWCDataServiceHelper("lcs_coststru");
        QFilter filter = new QFilter("id", "=", costStruId);
        DynamicObject queryResult = costStruHelper.queryOne("id,dimensionentry,costdimension,storageset", new QFilter[] {filter});

        DynamicObjectCollection dimensionEntrys = queryResult.getDynamicObjectCollection("dimensionentry");

        Map<String, Long> baseDataPropMap = new HashMap<>(16);

        for (DynamicObject dimensionDy : dimensionEntrys) {
            long costDimensionId = dimensionDy.getLong("costdimension.id");
            // 多列对应的列名id
            String storageSetNumber = dimensionDy.getString("storageset.number");
            baseDataPropMap.put(storageSetNumber, costDimensionId);
        }
        return baseDataPropMap;
    }

    public static void addCostStruFilter(BeforeF7SelectEvent event, IFormView view, List<Long> list) {
        // Limits the adaption F7 to adaptions whose cost structure has at least one dimension tied
        // to the parent list's cost type. Item and department bills return early and are not
        // limited.
        String parentBillFormId = getParentBillFormId(view);
        // 成本项配置和部门配置不追加过滤
        if ("pcs_costitemcfg".equals(parentBillFormId) || "pcs_costdeptcfg".equals(parentBillFormId))
            return;

        // 去成本适应实体中判断该成本适应使用了哪些成本方案
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("lcs_costadaption", list, true);

        SWCDataServiceHelper adaptionHelper = new SWCDataServiceHelper("lcs_costadaption");

        // Only adaptions visible for the given organisations are read, and their structure ids are
        // collected without duplicates.
        DynamicObject[] costAdaptionQueryResults = adaptionHelper.query("id,coststru", new QFilter[] {baseDataFilter});

        if (costAdaptionQueryResults == null) {
            return;
        }

        Set<Long> costStruSet = new HashSet<>(16);
        // 收集使用的成本方案
        for (DynamicObject costAdaptionDy : costAdaptionQueryResults) {
            long costStruId = costAdaptionDy.getLong("coststru.id");
            costStruSet.add(costStruId);
        }

        SWCDataServiceHelper struHelper = new SWCDataServiceHelper("lcs_coststru");
        String properties = "dimensionentry.costdimension,dimensionentry.seq,subentryentity.costbizobj";
        QFilter idFilter = new QFilter("id", "in", costStruSet);

        DynamicObject[] struQueryResults = struHelper.query(properties, new QFilter[] {idFilter});

        if (struQueryResults == null) {
            return;
        }

        // The parent form id is turned into the cost business object id that dimension sub-entries
        // are compared with.
        Long costTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(parentBillFormId);

        // 收集符合条件的成本方案
        Set<Long> costStruMatchSet = new HashSet<>(16);

        // 遍历成本方案，看看哪些使用了相同类型的维度
        for (DynamicObject struDy : struQueryResults) {
            addCostStruMatchSet(costTypeId, costStruMatchSet, struDy);
        }

        // 符合的成本方案ID加入过滤
        if (!costStruMatchSet.isEmpty()) {
            QFilter costStruFilter = new QFilter("coststru.id", "in", costStruMatchSet);
            event.addCustomQFilter(costStruFilter);
        } else {
            // 都不符合时加入恒假条件，不显示任何数据
            QFilter notFindFilter = new QFilter("1", "!=", 1);
            // An always-false condition, so the F7 shows no rows instead of all rows when no
            // structure matches.
            event.addCustomQFilter(notFindFilter);
        }

    }

    /**
     * Adds the structure id as soon as a dimension has a sub-entry whose cost business object
     * equals costTypeId. The break only ends the current dimension, so later dimensions may add
     * the same id again, which the set absorbs.
     */
    public static void addCostStruMatchSet(Long costTypeId, Set<Long> costStruMatchSet, DynamicObject struDy) {
        DynamicObjectCollection entryEntity = struDy.getDynamicObjectCollection("dimensionentry");

        for (DynamicObject dimensionObj : entryEntity) {

            DynamicObjectCollection subEntryEntity = dimensionObj.getDynamicObjectCollection("subentryentity");

            for (DynamicObject subEntity : subEntryEntity) {
                long subCostBizObjId = subEntity.getLong("costbizobj.id");

                if (costTypeId == subCostBizObjId) {
                    costStruMatchSet.add(struDy.getLong("id"));
                    break;
                }
            }
        }
    }

    /**
     * The parent view must be a list view; its bill form id tells which cost configuration bill is
     * being worked on.
     */
    public static String getParentBillFormId(IFormView view) {
        // 父视图
        IListView listView = (IListView)view.getParentView();
        return listView.getBillFormId();
    }

    /**
     * Turns an employee data filter into a person id filter in two steps: the ids of employees
     * matching empBaseDataFilter are collected, then addPersonF7IdFilter maps them to person ids.
     * A null filter adds nothing, and no matching employees gives an empty id list.
     */
    public static void isNeedAddPersonF7Filter(List<QFilter> filters, QFilter empBaseDataFilter) {

        // 需要找到人员归属组织在没在主数据范围内的人员id
        if (empBaseDataFilter != null) {

            SWCDataServiceHelper employeeQueryHelper = new SWCDataServiceHelper("hrpi_employeef7query");

            DynamicObject[] queryResults = employeeQueryHelper.query("id,name,number", new QFilter[] {empBaseDataFilter});

            List<Long> empIds = new ArrayList<>(10);

            if (queryResults != null) {
                for (DynamicObject queryResult : queryResults) {
                    long id = queryResult.getLong("id");
                    empIds.add(id);
                }
            }

            QFilter qFilter = new QFilter("id", "in", empIds);

            addPersonF7IdFilter(filters, qFilter);
        }
    }

    /**
     * Queries employees with the given filter and appends an id-in condition over their person ids
     * to filters. The condition is added even when the list is empty.
     */
    public static void addPersonF7IdFilter(List<QFilter> filters, QFilter sourceBaseDataFilter) {
        List<Long> personIds = new ArrayList<>(10);
        SWCDataServiceHelper employeeHelper = new SWCDataServiceHelper("hrpi_employee");
        DynamicObject[] employeeQueryResults = employeeHelper.query("id,person", new QFilter[] {sourceBaseDataFilter});
        if (employeeQueryResults != null) {
            for (DynamicObject employeeQueryResult : employeeQueryResults) {
                long personId = employeeQueryResult.getLong("person.id");
                personIds.add(personId);
            }
        }
        QFilter personIdQFilter = new QFilter("id", "in", personIds);
        filters.add(personIdQFilter);
    }
}
