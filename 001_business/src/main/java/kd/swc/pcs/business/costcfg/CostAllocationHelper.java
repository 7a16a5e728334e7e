/*
 * Records and launches cost allocation runs for payroll calculation tasks, and supplies lookups
 * and row-filling helpers to the forms that display cost set-up results. preGenerateSetUp is the
 * main path: it reads the task-to-salary-file map and the generation strategy that
 * setCostInfoToCache stored in the page cache, then for each task seeds a progress entry in the
 * "pcs" app cache and saves a pcs_costallocation record and a pcs_costrecord record. It then opens
 * the modal progress form and hands the tasks to a background thread, which calls the remote cost
 * service and polls the same progress cache key. The query helpers build field keys such as
 * "basedata123" or "text123" from cost structure dimensions. The setEntry* methods use those keys
 * to fill entry rows from stored constant entries.
 */
package kd.swc.pcs.business.costcfg;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 成本分摊工具类
 *
 */
public class CostAllocationHelper {

    /**
     * Maps fixed grid field keys to the property names they are read from in
     * setEntryFixColumnInfo; for example "decimal10007" is filled from the source row's
     * "percentage". The getter hands out this same instance, so entries a caller adds or removes
     * are seen by every later user.
     */
    private static Map<String,String> costSetUpFixPropertiesMap = new HashMap<>();
    static {
        //字段和属性一一对应
        costSetUpFixPropertiesMap.put("basedata10001", "salaryitem");
        costSetUpFixPropertiesMap.put("checkbox10006", "isrevealdetail");
        costSetUpFixPropertiesMap.put("decimal10007", "percentage");
        costSetUpFixPropertiesMap.put("basedata10008", "calcurrencyid");
    }

    /**
     * Getter method for property <tt>costSetUpFixPropertiesMap</tt>.
     *
     * @return property value of costSetUpFixPropertiesMap
     */
    public static Map<String, String> getCostSetUpFixPropertiesMap() {
        return costSetUpFixPropertiesMap;
    }

    /**
     * 获取耗时
     */
    public static String getUseTime(Date createTime,Date finishTime){
        // The three unit labels are loaded through ResManager so the duration text follows the
        // user's language; they are appended directly after each number.
        String secondDes=ResManager.loadKDString("秒", "CostAllocationHelper_0", "swc-pcs-business");
        String minuteDes=ResManager.loadKDString("分钟", "CostAllocationHelper_1", "swc-pcs-business");
        String hourDes=ResManager.loadKDString("小时", "CostAllocationHelper_2", "swc-pcs-business");
        // Default result for a difference under one second. Integer division by 1000 turns any gap
        // below 1000 ms into 0, and the method then reports "1" plus the seconds label rather than
        // zero. The char '1' plus a String concatenates to text here.
        String useTime='1'+secondDes;
        if(null!=createTime&&null!=finishTime) {
            // Whole seconds between the two times. Example: a gap of 3,725,000 ms gives 3725 s,
            // then 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds, printed as
            // hours, minutes and seconds.
            long between = (finishTime.getTime() - createTime.getTime()) / 1000;
            if (between != 0) {
                StringBuilder sb = new StringBuilder();
                long hour = between / 3600;
                long minute = between % 3600 / 60;
                long second = between % 60;
                // Larger units are written only when non-zero, but once a larger unit is shown
                // every smaller one follows, even if zero. For example 3600 s prints 1 hour, 0
                // minutes, 0 seconds, while 65 s prints 1 minute, 5 seconds.
                if (hour != 0) {
                    sb.append(hour).append(hourDes);
                    sb.append(minute).append(minuteDes);
                    sb.append(second).append(secondDes);
                } else if (minute != 0) {
                    sb.append(minute).append(minuteDes);
                    sb.append(second).append(secondDes);
                } else {
                    sb.append(second).append(secondDes);
                }
                useTime = sb.toString();
            }
        }
        else{
            // Either time being null yields an empty string instead of a duration.
            useTime="";
        }
        return useTime;
    }

    /**
     * 保存成本分摊任务
     */
    private static long saveCostAllocationInfo(IPageCache pageCache, String calTaskId, String costAdapterId,int fileNumber) {
        // 生成成本分摊信息.仅当该工资薪酬核算任务无成本分摊信息时产生
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_costallocation");
        // One pcs_costallocation record is kept per calculation task. An existing one is reused
        // and overwritten, and createtime is set only when a new record is made, so a rerun keeps
        // the first creation time.
        DynamicObject costAllocationDy = queryCostAllocationByCalTaskId(Long.valueOf(calTaskId));
        if (costAllocationDy == null) {
            costAllocationDy = costAllocationHelper.generateEmptyDynamicObject();
            costAllocationDy.set("createtime", new Date());
        }
        costAllocationDy.set("caltask", calTaskId);
        // Each run resets the record to costtaskstatus "2" and stores the salary file count both
        // as costfilenum and caltaskpersonnum.
        costAllocationDy.set("costtaskstatus", "2");
        long userId = RequestContext.get().getCurrUserId();
        costAllocationDy.set("status", "A");
        costAllocationDy.set("enable", "1");
        costAllocationDy.set("viewdetail", "0");
        costAllocationDy.set("creator", userId);
        costAllocationDy.set("modifier", userId);
        costAllocationDy.set("modifytime", new Date());
        costAllocationDy.set("costfilenum", fileNumber);
        costAllocationDy.set("caltaskpersonnum", fileNumber);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(calTaskId));
        DynamicObject calTaskDy = helper.queryOne("id,period", new QFilter[]{qFilter});
        // The period's date is turned into a year-month string ("yyyy-MM") for payrolldatestr. If
        // the period has no date, that field keeps whatever value it held before.
        long periodId = calTaskDy.getLong("period.id");
        Date date = calTaskDy.getDate("period.perioddate");
        if(date!=null) {
            String format = SWCDateTimeUtils.format(date, "yyyy-MM");
            costAllocationDy.set("payrolldatestr", format);
        }
        // The HR org is derived from the adapter scheme through CostCfgHelper rather than from the
        // task itself.
        long adaptionOrgId = CostCfgHelper.getAdaptionOrgId(Long.valueOf(costAdapterId));
        costAllocationDy.set("hrorg", adaptionOrgId);
        costAllocationDy.set("costadapter", costAdapterId);
        costAllocationDy.set("period", periodId);
        costAllocationHelper.saveOne(costAllocationDy);
        // The id is read after saveOne, so a new record returns the id assigned on save.
        return costAllocationDy.getLong("id");
    }
    
    /**
     * Save cost allocation record
     */
    private static DynamicObject saveCostAllocationRecordInfo(int costFileNum, String calTaskId,String recordtype) {
        // Unlike the allocation record, a new pcs_costrecord is created on every call, so each run
        // leaves its own history row.
        SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
        DynamicObject costAllocationRecordDy = costRecordHelper.generateEmptyDynamicObject();
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", Long.parseLong(calTaskId));
        DynamicObject calTaskDy = calTaskHelper.queryOne("id,number,period.number,periodtype.number,", new QFilter[] { filter });
        String calTaskNumber = calTaskDy.getString("number");
        String periodNumber=calTaskDy.getString("period.number");
        String periodTypeNumber=calTaskDy.getString("periodtype.number");
        // calperiodnumber joins the period type number and the period number with '-'; for example
        // type "W" and period "003" give "W-003". Without a period number the field is an empty
        // string.
        if(periodNumber==null){
            costAllocationRecordDy.set("calperiodnumber", "");
        }
        else{
            String calPeriodAndTypeNumber=periodTypeNumber+'-'+periodNumber;
            costAllocationRecordDy.set("calperiodnumber", calPeriodAndTypeNumber);
        }
        costAllocationRecordDy.set("caltask", calTaskId);
        String recordNumber= getRecordNumber();
        // The record number is the task number, '-', and a number drawn from the pcs_costrecord
        // code rule.
        costAllocationRecordDy.set("recordnumber",calTaskNumber+'-'+recordNumber);
        costAllocationRecordDy.set("costtaskstatus", "2");
        costAllocationRecordDy.set("createtime", new Date());
        long userId = RequestContext.get().getCurrUserId();
        costAllocationRecordDy.set("creator", userId);
        costAllocationRecordDy.set("modifier", userId);
        costAllocationRecordDy.set("modifytime", new Date());
        costAllocationRecordDy.set("totalcount", costFileNum);
        // The counts start at the run's total and zero failures; the status "2" matches the one
        // written on the allocation record.
        costAllocationRecordDy.set("failcount", 0);
        costAllocationRecordDy.set("recordtype",recordtype);
        costRecordHelper.saveOne(costAllocationRecordDy);
        return costAllocationRecordDy;
    }

    /**
     * 获取唯一记录编号
     */
    private static String getRecordNumber() {
        SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
        DynamicObject costRecordDy = costRecordHelper.generateEmptyDynamicObject();
        // Asks the code rule service for the next number of pcs_costrecord, using a blank object
        // as the data the rule is evaluated against.
        return CodeRuleServiceHelper.getNumber("pcs_costrecord", costRecordDy, null);
    }

    /**
     * 查询成本结构必录维度
     */
    public static Map<String,String> queryCostStruMustInputField(long costStruId){
        // Returns only the required dimensions, keyed the same way as queryCostStruShowDisPropMap
        // so the two maps can be matched by grid field key.
        SWCDataServiceHelper costStruHelper = new SWCDataServiceHelper("lcs_coststru");
        QFilter filter = new QFilter("id", "=" , costStruId);
        DynamicObject queryResult = costStruHelper.queryOne("id,dimensionentry,costdimension,storageset,costdimension.valuetype,costdimension.name,isrequired", new QFilter[] {filter});
        DynamicObjectCollection dimensionEntryColl =  queryResult.getDynamicObjectCollection("dimensionentry");
        Map<String,String> mustInputFieldMap = new HashMap<>(16);
        for (DynamicObject dimensionDy:dimensionEntryColl) {
            long costDimensionId = dimensionDy.getLong("costdimension.id");
            String valueType = dimensionDy.getString("costdimension.valuetype");
            String costDimensionName = dimensionDy.getString("costdimension.name");
            String costDimensionIdKey;
            // Value types "1" and "2" become basedata fields and every other type, including null,
            // a text field. For example dimension 123 with type "1" gives "basedata123" and with
            // type "3" gives "text123".
            if(!"1".equals(valueType) && !"2".equals(valueType)){
                costDimensionIdKey = "text" + costDimensionId;
            }
            else{
                costDimensionIdKey = "basedata" + costDimensionId;
            }
            boolean isRequired = dimensionDy.getBoolean("isrequired");
            if(isRequired){
                mustInputFieldMap.put(costDimensionIdKey,costDimensionName);
            }
        }
        return mustInputFieldMap;
    }

    /**
     * 查询成本维度的显示属性
     */
    public static Map<String,String> queryCostStruShowDisPropMap(long costStruId){
        // Maps every dimension of the structure, required or not, to its
        // costdimension.displayproperty. The key scheme is identical to
        // queryCostStruMustInputField.
        SWCDataServiceHelper costStruHelper = new SWCDataServiceHelper("lcs_coststru");
        QFilter filter = new QFilter("id", "=" , costStruId);
        DynamicObject queryResult = costStruHelper.queryOne("id,dimensionentry,costdimension,storageset,costdimension.valuetype,costdimension.displayproperty", new QFilter[] {filter});
        DynamicObjectCollection dimensionEntryColl =  queryResult.getDynamicObjectCollection("dimensionentry");
        Map<String,String> baseDataPropMap = new HashMap<>(16);
        for (DynamicObject dimensionDy:dimensionEntryColl) {
            long costDimensionId = dimensionDy.getLong("costdimension.id");
            String valueType = dimensionDy.getString("costdimension.valuetype");
            String costDimensionIdKey;
            if(!"1".equals(valueType) && !"2".equals(valueType)){
                costDimensionIdKey = "text" + String.valueOf(costDimensionId);
            }
            else{
                costDimensionIdKey = "basedata" + String.valueOf(costDimensionId);
            }
            String displayProperty = dimensionDy.getString("costdimension.displayproperty");
            baseDataPropMap.put(costDimensionIdKey,displayProperty);
        }
        return baseDataPropMap;
    }

    /**
     * 根据成本结构id查询单据
     */
    public static DynamicObject queryCostStruObjById(Long costStruId){
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_coststru");
        return serviceHelper.queryOne("id,costdimension,storageset", new QFilter[]{new QFilter("id", "=", costStruId)});
    }

    /**
     * 查询工资薪酬核算任务的成本分摊信息
     */
    public static DynamicObject queryCostAllocationByCalTaskId(Long calTaskId){
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_costallocation");
        // Looks up the single allocation record by task id; the returned fields match what
        // saveCostAllocationInfo writes.
        return costAllocationHelper.queryOne("costtaskstatus,id,costfilenum,caltaskpersonnum,"
                + "caltask,status,enable,viewdetail,creator,modifier,createtime,modifytime,costfilenum,caltaskpersonnum,"
                + "payrolldatestr,hrorg,costadapter,period",
                new QFilter[]{new QFilter("caltask.id", "=", calTaskId)});
    }

    /**
     * Batch form of the lookup, keyed by task id. If two records share a task, the merge function
     * keeps the first one returned by the query.
     */
    public static Map<Long, DynamicObject> queryCostAllocationByCalTaskIds(Collection<Long> calTaskIds){
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_costallocation");
        DynamicObject[] query = costAllocationHelper.query("costtaskstatus,id,costfilenum,caltaskpersonnum,"
                        + "caltask,status,enable,viewdetail,creator,modifier,createtime,modifytime,costfilenum,caltaskpersonnum,"
                        + "payrolldatestr,hrorg,costadapter,period",
                new QFilter[]{new QFilter("caltask.id", "in", calTaskIds)});
        return Arrays.stream(query).collect(Collectors.toMap(ele -> ele.getLong("caltask.id"), ele -> ele, (k1, k2) -> k1));
    }

    /**
     * 设置缓存
     */
    public static void setCostInfoToCache(ClosedCallBackEvent e, IFormView view) {
        // Reads the return data of a closed child form, which must be a map holding
        // "calTaskFileRlsMap" and "generatesStrategy". Both are stored in the page cache under the
        // keys that preGenerateSetUp reads back.
        Map<String, Object> returnDataMap = (Map<String, Object>) e.getReturnData();
        Map<Long, List<Long>> calTaskFileRlsMap = (Map<Long, List<Long>>) returnDataMap.get("calTaskFileRlsMap");
        String generateStrategy = (String) returnDataMap.get("generatesStrategy");
        IPageCache pageCache = view.getPageCache();
        pageCache.put("calTaskFileRlsMap",JSON.toJSONString(calTaskFileRlsMap));
        pageCache.put("generatestrategy",generateStrategy);
    }

    /**
     * 保存成本分摊记录信息
     */
    public static long saveCostRecordInfo(int costFileNumber, String calTaskId,  String recordtype) {
        // The record is saved here first, which gives it its id and record number.
        DynamicObject costAllocationRecordDy = saveCostAllocationRecordInfo(costFileNumber,calTaskId, recordtype);
        long costAllocationRecordId = costAllocationRecordDy.getLong("id");
        String fileName = costAllocationRecordDy.getString("recordnumber");
        // The record number is cached as a file name under a key built from the saved id; for
        // example id 42 gives "cache_costallocationrecord_id_key_42". It is also written to the
        // record's filename field, followed by a second save.
        String fileNameKey = String.format(Locale.ROOT, "cache_costallocationrecord_id_key_%s",costAllocationRecordId);
        IAppCache appCache = AppCache.get("pcs");
        appCache.put(fileNameKey,fileName);
        SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
        costAllocationRecordDy.set("filename", fileName);
        costRecordHelper.saveOne(costAllocationRecordDy);
        return costAllocationRecordDy.getLong("id");
    }

    /**
     * 显示进度条
     */
    private static void openCostAllocationProgress(IFormView view, String className, Map<Long,Long> costAllocationDyIdMap, Map<Long,Long> costAllocationRecordDyIdMap) {
        // Passes task ids, allocation ids and record ids to the progress form as JSON strings. The
        // form's close event is routed to className with action id "pcs_costallocationprog".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pcs_costallocationprog");
        // 弹出页面类型
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("caltaskids", JSON.toJSONString(costAllocationDyIdMap.keySet()));
        showParameter.setCustomParam("parentPageId", view.getPageId());
        // The map must hold at least one entry, since the first value is read unconditionally.
        // With a HashMap, which entry comes first is not defined by insertion order.
        showParameter.setCustomParam("costallocationid", String.valueOf(costAllocationDyIdMap.values().iterator().next()));
        showParameter.setCustomParam("costallocationids", JSON.toJSONString(costAllocationDyIdMap.values()));
        showParameter.setCustomParam("costallocationrecordids", JSON.toJSONString(costAllocationRecordDyIdMap.values()));
        CloseCallBack closeCallBack = new CloseCallBack(className, "pcs_costallocationprog");
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /**
     * Validates the permission, persists one allocation and one record per task, opens the
     * progress form, then runs cost generation on a pool thread. It depends on the page cache keys
     * "calTaskFileRlsMap", "generatestrategy" and "calTaskCostAdapterIdRlsMap" being filled before
     * it is called.
     */
    public static void preGenerateSetUp(IFormView view, String className) {
        // 判断权限
        long userId = RequestContext.get().getCurrUserId();
        // Without the permission the user sees an error and nothing is saved or started.
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", "pcs_costallocation",
                "1NG6ISYFC0SM");
        if (!hasPerm) {
            view.showErrorNotification(ResManager.loadKDString("没有操作权限!", "CostAllocationHelper_5", "swc-pcs-business"));
            return;
        }
        IPageCache pageCache = view.getPageCache();
        String generateStrategy=pageCache.get("generatestrategy");
        String calTaskFileRlsMapStr = view.getPageCache().get("calTaskFileRlsMap");
        // Both relation maps come back from JSON text in the page cache. Lookups below turn each
        // task id into a string and back with Long.valueOf.
        Map<Long, List<Long>> calTaskFileRlsMap = (Map<Long, List<Long>>) JSON.parseObject(calTaskFileRlsMapStr,Map.class);//任务与档案关联信息
        String calTaskCostAdapterIdRlsMapStr = pageCache.get("calTaskCostAdapterIdRlsMap");
        Map<Long,Long> calTaskCostAdapterIdRlsMap = (Map<Long, Long>) JSON.parseObject(calTaskCostAdapterIdRlsMapStr,Map.class);//任务与适配方案id关联信息
        Map<Long,Long> costAllocationDyIdMap = new HashMap<>(16);
        Map<Long,Long> costAllocationRecordDyIdMap = new HashMap<>(16);
        // Per task, the progress entry is seeded before the records are saved, so a poll of the
        // cache key finds status 0 and the file total from the start.
        for (Map.Entry<Long, List<Long>> entry : calTaskFileRlsMap.entrySet()) {
            String calTaskId = String.valueOf(entry.getKey());
            List<Long> salaryFileIdList = entry.getValue();
            int costFileNumber = salaryFileIdList.size();
            /*
               设置分摊缓存信息
             */
            setCostAllocationProgressInfo(calTaskId, costFileNumber);
            //保存成本分摊信息任务
            long costAllocationDyId = saveCostAllocationInfo(pageCache, calTaskId, String.valueOf(calTaskCostAdapterIdRlsMap.get(Long.valueOf(calTaskId))), costFileNumber);
            //保存成本记录
            long costAllocationRecordDyId=saveCostRecordInfo(costFileNumber, calTaskId,"0");
            // Both id maps are keyed by task id; they feed the progress form and the background
            // service call.
            costAllocationDyIdMap.put(Long.valueOf(calTaskId),costAllocationDyId);
            costAllocationRecordDyIdMap.put(Long.valueOf(calTaskId),costAllocationRecordDyId);
        }
        // 打开进度条
        openCostAllocationProgress(view, className,costAllocationDyIdMap,costAllocationRecordDyIdMap);
        // 异步
        RequestContext requestContext = RequestContext.get();

        // 调用成本分摊服务
        ThreadPools.executeOnce("COSTALLOCATIONHELPER_POOL_ASYNC", () -> {
            // The request context is captured on the calling thread and copied into the pool
            // thread, so the remote call and cache reads run as the same user and tenant.
            RequestContext.copyAndSet(requestContext);
            //分摊任务处理
            long begin = 0L;
            long end = 0L;
            // Tasks are handled one after another: the next task's service call waits until
            // polling for the previous one ends.
            for (Map.Entry<Long, List<Long>> entry : calTaskFileRlsMap.entrySet()) {
                String calTaskId = String.valueOf(entry.getKey());
                List<Long> salaryFileIdList = entry.getValue();
                //业务处理对应的逻辑
                SWCMServiceUtils.invokeSWCService("hscs", "IHSCSCostService", "generateCostSetUp", new Object[]{costAllocationDyIdMap.get(Long.valueOf(calTaskId)),costAllocationRecordDyIdMap.get(Long.valueOf(calTaskId)),
                        calTaskCostAdapterIdRlsMap.get(Long.valueOf(calTaskId)),Long.valueOf(calTaskId), salaryFileIdList,generateStrategy});
                // The one-hour limit is measured from the point after the service call returns.
                begin = System.currentTimeMillis();
                // 轮询进度缓存，超时一小时、缓存缺失或状态为2时结束
                int status;
                do {
                    end = System.currentTimeMillis();
                    // Polling stops after 3,600,000 ms (one hour), when the progress entry is no
                    // longer in the cache, or once its status reaches 2. An interrupted sleep is
                    // ignored and polling continues.
                    if (end - begin > 3600000L) {
                        break;
                    }
                    try {
                        Thread.sleep(1000L);

                    } catch (InterruptedException interruptedException) {
                    }
                    // This key is the same one setCostAllocationProgressInfo wrote for the task,
                    // so the entry is the one the cost service is expected to update.
                    CostAllocationProgressInfo progressInfo = SWCAppCache.get("pcs")
                            .get(String.format(Locale.ROOT, "cache_costallocation_key_%s", calTaskId), CostAllocationProgressInfo.class);
                    if (progressInfo == null) {
                        break;
                    }
                    status = progressInfo.getStatus();
                } while (status != 2);
            }
        });

        try {
            // The caller waits one second and then runs the view's "refresh" operation. Only
            // changes made by the background work within that second can appear in the refreshed
            // view.
            Thread.sleep(1000L); // NOSONAR
            view.invokeOperation("refresh");

        } catch (InterruptedException interruptedException) {
        }
    }

    /**
     * 设置分摊进度条缓存
     */
    private static void setCostAllocationProgressInfo(String calTaskId, int total) {
        // Seeds the progress entry with the total file count, the start time and status 0, under
        // "cache_costallocation_key_" plus the task id.
        CostAllocationProgressInfo progress = new CostAllocationProgressInfo();
        progress.setTotal(total);
        progress.setStartDate(new Date());
        progress.setStatus(0);
        String key = String.format(Locale.ROOT, "cache_costallocation_key_%s", calTaskId);
        SWCAppCache.get("pcs").put(key, progress);
        // Removes any "istermination_" entry for the task, so the new run starts without one.
        AppCache.get("pcs")
                .remove(String.format(Locale.ROOT, "istermination_%s", calTaskId));
    }

    /**
     * 打开生成成本方案
     */
    public static void openCostGenerateScheme(IFormView view,String className) {
        // Opens the scheme form modally and passes on the calTaskId parameter of the current form.
        // Its close event goes to className with action id "pcs_costgeneratescheme".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("calTaskId", view.getFormShowParameter().getCustomParam("calTaskId"));
        showParameter.setFormId("pcs_costgeneratescheme");
        CloseCallBack closeCallBack = new CloseCallBack(className, "pcs_costgeneratescheme");
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /**
     * Despite its name, this returns the allocation record itself, with its id, task and HR org,
     * or whatever queryOne returns when no record matches.
     */
    public static DynamicObject getCalTaskId(Long costAllocationId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costallocation");
        QFilter filter = new QFilter("id", "=", costAllocationId);
        return helper.queryOne("id,caltask,hrorg", new QFilter[] { filter });
    }

    /**
     * 判断核算任务下是否有成本结果
     */
    public static boolean isExistsCostSetUp(Long calTaskId){
        // True when at least one pcs_costsetuprst row references the task.
        QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        return serviceHelper.isExists(new QFilter[]{qFilter});
    }

    /**
     * 获取新增字段
     */
    public static void getCreateFields(DataEntityPropertyCollection properties,List<String> myselfCreateFields,Map<String, BasedataProp> baseDataMap){
        // Fills both output collections in place. The system properties "id" and "seq" and every
        // name ending in "_id" are skipped.
        for (IDataEntityProperty dy:properties) {
            String propertieName = dy.getName();
            if("id".equals(propertieName) || "seq".equals(propertieName)  || propertieName.endsWith("_id")){
                continue;
            }
            // Any name containing "basedata" is cast to BasedataProp and also kept in baseDataMap.
            // Such properties must therefore be basedata properties, or the cast fails. For
            // example "basedata10001" lands in both outputs, while "basedata10001_id" lands in
            // neither.
            if (propertieName.contains("basedata")){
                BasedataProp basedataProp = (BasedataProp) dy;
                baseDataMap.put(propertieName,basedataProp);
            }
            myselfCreateFields.add(propertieName);
        }
    }

    /**
     * 设置定义选项固定列的值
     */
    public static void setEntryFixColumnInfo(Map<Long, DynamicObject> salaryItemEntryIdMap, Map<String, String> costSetUpFixPropertiesMap,
                                       DynamicObject salaryItemDy, DynamicObject setUpSalaryItemDy, DynamicObject newRow, String field,DynamicObject bdCurrencyDy) {
        // The source row is looked up by the set-up item's own id. When no row matches, the field
        // is cleared to null.
        Long defCostSetupConstId = setUpSalaryItemDy.getLong("id");
        DynamicObject costSetUpSalaryItemDy = salaryItemEntryIdMap.get(defCostSetupConstId);
        if(costSetUpSalaryItemDy == null){
            newRow.set(field,null);
        }
        else{
            // Two fixed fields take objects passed in by the caller: the salary item for
            // "basedata10001" and the currency for "basedata10008". All other fields copy the
            // source row's property named in the map, for example "checkbox10006" from
            // "isrevealdetail".
            String resultField = costSetUpFixPropertiesMap.get(field);
            if("basedata10001".equals(field)){
                newRow.set(field,salaryItemDy);
            }
            else if ("basedata10008".equals(field)){
                newRow.set(field,bdCurrencyDy);
            }
            else{
                newRow.set(field,costSetUpSalaryItemDy.get(resultField));
            }
        }
    }

    /**
     * 设置动态列的值
     */
    public static void setEntryDynamicColumnInfo(Map<Long, DynamicObject> constEntryIdMap, Map<String, String> queryCostStruMap, Map<String, BasedataProp> baseDataMap,
                                           DynamicObject setUpSalaryItemDy, DynamicObject newRow, String field) {
        // queryCostStruMap must map the field key to a segment number; the constant row is found
        // through defcostsetupconst.id. For example field "basedata55" with segment number "3"
        // reads the constant's "segment3".
        String segmentNumber = queryCostStruMap.get(field);
        Long defCostSetUpConstId = setUpSalaryItemDy.getLong("defcostsetupconst.id");
        DynamicObject constDy = constEntryIdMap.get(defCostSetUpConstId);
        if(constDy == null){
            newRow.set(field,null);
        }else{
            if(field.contains("basedata")){
                String baseDataStr = constDy.getString("segment" + segmentNumber);
                // A basedata segment holds an id as text. When it is empty the field is left
                // untouched, not cleared. Otherwise the id is parsed and the object is loaded from
                // cache using the base entity of the field's BasedataProp.
                if(!baseDataStr.isEmpty()){
                    BasedataProp basedataProp = baseDataMap.get(field);
                    String baseEntityId = basedataProp.getBaseEntityId();
                    DynamicObject loadSingleFromCache = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(baseDataStr), baseEntityId);
                    newRow.set(field,loadSingleFromCache);
                }
            }else{
                // Text fields copy the segment value as stored.
                newRow.set(field,constDy.get("segment" + segmentNumber));
            }
        }
    }

    /**
     *  过滤成本任务单的任务过滤条件
     *
     */
    public static QFilter getTaskFilter() {
        // Collects the "source" ids of pcs_costadaptionmap rows with payroll-group map objects and
        // status "C"; only tasks on those payroll group versions qualify.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costadaptionmap");
        QFilter filter = new QFilter("mapobj", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP)
                .and(new QFilter("status", "=", "C"));
        DynamicObject[] adaptionMapDys = helper.query("source", new QFilter[] {filter});
        List<Long> payrollGroupVid = Arrays.stream(adaptionMapDys).map(o -> o.getLong("source")).collect(Collectors.toList());
        // 成本任务过滤
        QFilter taskFilter = new QFilter("payrollgroupv.id", "in", payrollGroupVid);
        // 核算人数>0的任务
        taskFilter.and(new QFilter("calpersoncount", ">", 0));
        // 排除任务类型为2的任务
        taskFilter.and(new QFilter("tasktype", "!=", "2"));
        // A null result from the permission lookup adds no org restriction. A non-null set limits
        // tasks to those orgs, and an empty set matches none.
        Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem("1ANC8T4UC434", "pcs_costallocation",
                "47150e89000000ac");
        if (payRollCalSet != null) {
            QFilter payRollCalFilter = new QFilter("org.id", "in", payRollCalSet);
            taskFilter.and(payRollCalFilter);
        }
        //只过滤开启成本分摊的
        helper = new SWCDataServiceHelper("hsas_payrollscene");
        // The scene filter is added only when some payroll scene has cost allocation turned on. If
        // none has, tasks are not restricted by scene at all.
        filter = new QFilter("schemeaftercal.costallot","=", Boolean.TRUE);
        DynamicObjectCollection sceneObjs = helper.queryOriginalCollection("id", new QFilter[]{filter});
        if(!SWCListUtils.isEmpty(sceneObjs)) {
            List<Long> sceneIdList = sceneObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
            taskFilter.and("payrollscenev.id", "in", sceneIdList);
        }
        return taskFilter;
    }

    /**
     * 根据计算任务的id拿到对应成本分摊的悬浮球进度条
     */
    public static void openProgressBallByCalTaskId(IFormView view, String calTaskIds){
        // Reads the ids that openCostAllocationProgress placed on the progress form and repackages
        // them as parameters for the background task. The ids key here is "costAllocationIds", not
        // the lower-case form used on the progress form.
        String parentPageId = (String) view.getFormShowParameter().getCustomParam("parentPageId");
        String costAllocationId = (String) view.getFormShowParameter().getCustomParam("costallocationid");
        String costAllocationIds = (String) view.getFormShowParameter().getCustomParam("costallocationids");
        String costAllocationRecordDyIds = (String) view.getFormShowParameter().getCustomParam("costallocationrecordids");
        Map<String, Object> params = new HashMap<>(16);
        params.put("caltaskids", String.valueOf(calTaskIds));
        params.put("parentPageId", String.valueOf(parentPageId));
        params.put("costallocationid", costAllocationId);
        params.put("costAllocationIds", costAllocationIds);
        params.put("costallocationrecordids",costAllocationRecordDyIds);
        //主界面id
        String mainViewId = "";
        IFormView mainView = view.getMainView();
        if (mainView != null) {
            mainViewId = mainView.getPageId();
        }
        //父视图包括mainview
        IFormView parentView = view.getParentView();
        // Main and parent page ids default to empty strings when the views are absent; both are
        // handed to the background task.
        String parentViewId = parentView == null ? "" : parentView.getPageId();
        String name = ResManager.loadKDString("生成成本分摊结构悬浮球任务", "CostAllocationHelper_7", "swc-pcs-business");
        String taskId = (String) view.getFormShowParameter().getCustomParam("taskId");
        // A taskId already on the form is reused. Otherwise a new background task is created, so
        // repeated calls from one form show the same task rather than creating another.
        if(SWCStringUtils.isEmpty(taskId)) {
            taskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_pcs_costallocation", name, false, mainViewId, parentViewId, params);
        }
        try {
            // Pauses one second before showing the task; an interrupted sleep is ignored.
            Thread.sleep(1000);
        } catch (InterruptedException interruptedException) {

        }
        HRBackgroundTaskHelper.getInstance().showBaskgroundTask(taskId);
    }
}
