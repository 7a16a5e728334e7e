/*
 * Exports cost setting records from a list view to Excel, building one streaming workbook per cost
 * adaptation scheme. doExport picks a path: with no rows selected it counts every record that
 * matches the default, permission and on-screen filters; otherwise it takes the selected ids.
 * Either path opens a modal progress form and then works on a background thread. That thread
 * splits the query into page tasks on a query pool, merges the task results by scheme id and fills
 * each workbook with rows built from two entry tables and their dimension values.
 * executeExportData refills costAdaptionNumberMap with one file name per scheme before
 * CostExportCommonHelper.writeWorkBookToFile reads it, so the workbooks must be built before the
 * files are written.
 */
package kd.swc.pcs.business.costcfg.service;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.swc.pcs.business.costthread.CostCfgExportThread;
import kd.swc.pcs.common.constants.CostExportConstants;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 工资成本-成本设置导出
 */
public class CostCfgExportService {
    /**
     * Resource module name passed to ResManager.loadKDString for every localized text in this
     * class.
     */
    public static final String SWC_PCS_BUSINESS = "swc-pcs-business";

    /**
     * Log messages carry step markers such as "6-1" and "6-3" that show which stage of the export
     * produced them.
     */
    protected static final Log logger = LogFactory.getLog(CostCfgExportService.class);

    // 适配方案id与导出文件名称
    private Map<Long, String> costAdaptionNumberMap = new HashMap<>();

    /**
     * @Description : 根据List查询内容的选择，判断执行哪种导出操作
     * @Param : [view]
     * @Return : void
     */
    public void doExport(IFormView view) {
        // The view must be a list view. getBillFormId and getBillFormName cast it further, to the
        // concrete ListView class, so any other view type fails with ClassCastException.
        IListView listView = (IListView) view;
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // 没有选中
        if (selectedRows.isEmpty()) {
            // 全量导出
            doExportAll(view);
        } else {
            // 选中导出
            List<Long> selectIdList = new ArrayList<>(10);
            // Duplicate primary keys are dropped and the first-seen order is kept. That order
            // decides which ids share a page in getSelectExportDataFutureTask.
            for (ListSelectedRow row : selectedRows) {
                // Assumes the list's primary key is a Long. Any other key type throws
                // ClassCastException.
                Long primaryKeyValue = (Long) row.getPrimaryKeyValue();
                if (!selectIdList.contains(primaryKeyValue)) {
                    selectIdList.add(primaryKeyValue);
                }
            }


            // The selection is never empty here, so updateProgress starts the progress at zero,
            // not at the finished value.
            doExportSelectedById(selectIdList, view);
        }
    }

    /**
     * @Description : 导出选中数据
     * @Param : [selectIdList, view]
     * @Return : void
     */
    private void doExportSelectedById(List<Long> selectIdList, IFormView view) {
        logger.info("CostCfgExportService doExportSelected 6-1");
        // The progress form opens on the request thread before the background work starts, so the
        // user sees it while the export runs.
        openExportProgressBar(selectIdList.size(), view);
        execute(selectIdList, view);
    }

    /**
     * @Description : 导出数据入口
     * @Param : [selectIdList, view]
     * @Return : void
     */
    private void execute(List<Long> selectIdList, IFormView view) {
        logger.info("CostCfgExportService execute export data 1");
        // The request context is captured here because the lambda runs on a pool thread. It is
        // copied into that thread first, so every query there runs with the caller's context.
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("EXPORT_COST_CFG_EXCEL_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            // 选中导出
            Map<Long, SXSSFWorkbook> workBookMap = doExportSelected(selectIdList, view);
            // 3、根据EXCEL文件对象生成多个文件（流）
            CostExportCommonHelper.writeWorkBookToFile(workBookMap, view, costAdaptionNumberMap,  "1");
        });
    }

    /**
     * @Description : 按组织权限查询选中数据并生成工作簿
     * @Param : [selectIdList, view]
     * @Return : java.util.Map<java.lang.Long, org.apache.poi.xssf.streaming.SXSSFWorkbook>
     */
    private Map<Long, SXSSFWorkbook> doExportSelected(List<Long> selectIdList, IFormView view) {
        logger.info("CostCfgExportService doExportSelected 6-1");
        /*
         * 选中导出
         * 数据量：不固定，多个线程查询
         */

        // 导出数据权限分配
        String billFormId = getBillFormId(view);
        List<QFilter> filters = new ArrayList<>(10);
        // When the user lacks permission for every org, rows are limited to the permitted create
        // orgs. A null result, or permission for all orgs, adds no filter. This path applies only
        // the org check, not the source type, current version or data rule filters that
        // doExportAll uses.
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper
            .getPermOrgs("1ANC8T4UC434", billFormId);
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> hasPermOrgList = hasPermOrgResult.getHasPermOrgs();
            filters.add(new QFilter("createorg", "in", hasPermOrgList));
            logger.info("CostCfgExportService doExportSelected hasPermOrgList: {}", hasPermOrgList);
        }
        // The page tasks are already submitted to the query pool when this returns.
        // executeExportData only waits for their results.
        List<FutureTask<Map<Long, List<DynamicObject>>>> taskList = getSelectExportDataFutureTask(
            selectIdList, billFormId, filters);
        return executeExportData(view, taskList);
    }

    /**
     * @Description : 查询符合条件的所有数据并导出
     * @Param : [view]
     * @Return : void
     */
    private void doExportAll(IFormView view) {
        logger.info("CostCfgExportService doExportAll 6-1");
        /*
         * 全量导出
         * 数据量：不固定，多个线程查询
         */
        String billFormId = getBillFormId(view);
        // The source type id is also derived again inside addOtherFilter. Here it is used only for
        // the count query.
        Long sourceTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        List<QFilter> allFilterList = getAllFilterList(view,billFormId);
        // 获取总数0不写出，向前台返回提示消息；
        int totalSize = CostCfgExportHelper.getExportTotalSize(billFormId, sourceTypeId,allFilterList);
        // With nothing to export, only a tip is shown. No progress form opens and no background
        // work starts.
        if (totalSize == 0) {
            view.showTipNotification(ResManager.loadKDString("暂无引出数据。", "CostAllotBillExportService_12",
                    SWC_PCS_BUSINESS, new Object[0]));
            return;
        }
        // 大于0，打开进度显示界面
        openExportProgressBar(totalSize, view);
        RequestContext ctx = RequestContext.get();
        // Count, pagination, query and file writing all run on this pool thread under the copied
        // request context. The request thread returns once the progress form is shown.
        ThreadPools.executeOnce("EXPORT_ALL_COST_CFG_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            // 全量数据查询及请求
            List<FutureTask<Map<Long, List<DynamicObject>>>> taskList = getAllExportDataFutureTask(totalSize,
                   billFormId, allFilterList);
            // 全量数据写出

            Map<Long, SXSSFWorkbook> workBookMap = executeExportData(view,taskList);

            // 3、根据EXCEL文件对象生成多个文件（流）
            CostExportCommonHelper.writeWorkBookToFile(workBookMap, view,costAdaptionNumberMap, "1");
        });
    }

    /**
     * Builds the filter list: default filters first, then the conditions the user set in the
     * list's filter panel.
     */
    private List<QFilter> getAllFilterList(IFormView view,String billFormId) {
        List<QFilter> allFilter = new ArrayList<>(10);
        // 添加默认过滤条件
        List<QFilter> otherQFilters = addOtherFilter(billFormId);
        if (CollectionUtils.isNotEmpty(otherQFilters)) {
            allFilter.addAll(otherQFilters);
        }
        // Needs a list control with key "billlistap" on the view. Its current filter parameters
        // are read at call time, so later changes on screen do not affect this export.
        BillList billList = (BillList) ((IListView) view).getControl("billlistap");
        // 获取界面配置过滤条件
        List<QFilter> filters = billList.generalFilterParameter().getQFilters();
        if (CollectionUtils.isNotEmpty(filters)) {
            allFilter.addAll(filters);
        }
        return allFilter;
    }
    /**
     * Default filters: the cost setting type that matches the form, current-version records only,
     * and any data-rule permission filters for the user.
     */
    private List<QFilter> addOtherFilter(String billFormId){
        List<QFilter> filterList = new ArrayList<>(10);
        Long sourceTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        QFilter sourceTypeQFilter = new QFilter("sourcetype.id", "=",sourceTypeId);
        filterList.add(sourceTypeQFilter);
        QFilter isCurrentVersionQFilter = new QFilter("iscurrentversion", "=","1");
        filterList.add(isCurrentVersionQFilter);
        // 权限过滤
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("1ANC8T4UC434", billFormId, "47150e89000000ac");
        if(authorizedDataRuleQFilter != null){
            filterList.addAll(authorizedDataRuleQFilter);
        }
        return filterList;
    }
    /**
     * @Description : 获取单据标识
     * @Param : [view]
     * @Return : java.lang.String
     */
    private String getBillFormId(IFormView view) {
        ListView listView = (ListView) view;
        return listView.getBillFormId();
    }

    /**
     * The list caption becomes the prefix of every exported file name in queryAdapterFileNameMap.
     */
    private String getBillFormName(IFormView view) {
        ListView listView = (ListView) view;
        return listView.getFormShowParameter().getCaption();
    }

    /**
     * @Description : 打开引出进度条
     * @Param : [totalSize, view]
     * @Return : void
     */
    private void openExportProgressBar(int totalSize, IFormView view) {
        // 更新进度
        updateProgress(totalSize, view);
        // 打开进度条
        FormShowParameter para = new FormShowParameter();
        // The progress form receives the list's pageId, so it can read the "progress" value that
        // updateProgress stores in that page's cache.
        para.setFormId("pcs_costcommonprogress");
        para.getOpenStyle().setShowType(ShowType.Modal);
        IListView listView = (IListView) view;
        // 标题界面显示
        String costCfgName = listView.getFormShowParameter().getCaption();
        para.setCustomParam("title", ResManager.loadKDString("{0}引出进度", "CostCfgExportService_40",
                SWC_PCS_BUSINESS, costCfgName));
        // 页面缓存相关 --begin
        String pageId = view.getPageId();
        // Without this pageId the progress form could not find the cache entry that belongs to the
        // export's list page.
        para.setCustomParam("pageId", pageId);
        // 页面缓存相关 --end
        view.showForm(para);
    }

    /**
     * @Description : 更新进度，进度为100表示结束
     * @Param : [totalSize, view]
     * @Return : void
     */
    private void updateProgress(int totalSize, IFormView view) {
        SWCPageCache pageCache = new SWCPageCache(view);
        // A size of zero or less marks the export as finished at once. Any positive size starts at
        // zero.
        if (totalSize <= 0) {
            pageCache.put("progress", CostExportConstants.DOUBLE_HUNDRED);
        } else {
            pageCache.put("progress", CostExportConstants.DOUBLE_ZERO);
        }
        // The value is saved before showForm is called, so the progress form's first read already
        // sees the starting value.
        pageCache.saveChanges();
    }

    /**
     * @Description : 汇总查询任务结果并生成工作簿
     * @Param : [view, taskList]
     * @Return : java.util.Map<java.lang.Long, org.apache.poi.xssf.streaming.SXSSFWorkbook>
     */
    private Map<Long, SXSSFWorkbook> executeExportData(IFormView view,
        List<FutureTask<Map<Long, List<DynamicObject>>>> taskList) {
        // Sent with the full path's tasks as well as with the selected path's tasks.
        logger.info("CostCfgExportService executeExportData begin 6-3");
        // 3、根据查询的内容封装导出数据
        // 查询任务执行结果并合并查询数据
        Map<Long, List<DynamicObject>> allResultMap = new HashMap<>(16);
        // Each get blocks until that page task is done. Tasks are waited on in submit order, so
        // the loop ends only after the slowest page.
        for (FutureTask<Map<Long, List<DynamicObject>>> task : taskList) {
            try {
                Map<Long, List<DynamicObject>> resultMap = task.get();
                // Results are merged by adaptation scheme id, each page's list added to the earlier
                // pages' lists under the same key. A failed or interrupted task is only logged, so
                // the export goes on without that page's data.
                resultMap.forEach((id, list) -> allResultMap.computeIfAbsent(id, k -> new ArrayList<>()).addAll(list));
            } catch (InterruptedException | ExecutionException e) {
                logger.error("doExportSelected Exception", e);
            }
        }


        // 获取单据名称
        String billFormName = getBillFormName(view);

        // 查询适配方案名称
        costAdaptionNumberMap = queryAdapterFileNameMap(new ArrayList<>(allResultMap.keySet()), billFormName);

        // costAdaptionNumberMap now holds names only for the merged scheme ids, and the caller
        // passes it to writeWorkBookToFile. This reassignment must therefore finish before the
        // files are written.
        logger.info("CostAllotBillExportService doExportSelected 3");
        String billFormId = getBillFormId(view);
        return batchCreateWorkbook(billFormId, allResultMap);
    }

    /**
     * @Description : 查询适配方案name
     * @Param : [costAdapterIds, billFormName]
     * @Return : java.util.Map<java.lang.Long, java.lang.String>
     */
    private Map<Long, String> queryAdapterFileNameMap(List<Long> costAdapterIds  , String billFormName) {
        // One query loads every scheme found in the results. Ids with no matching lcs_costadaption
        // record get no entry in the returned map.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter idFilter = new QFilter("id", "in", costAdapterIds);
        DynamicObject[] costAdaptionArr = serviceHelper
            .query("id,number,name",
                new QFilter[] {idFilter});
        // Although the map's name says "number", each value is the scheme name. For example,
        // caption "Cost Item Setting" and scheme name "SchemeA" give "Cost Item Setting_SchemeA".
        Map<Long, String> costAdaptionIdAndNumberMap = new HashMap<>(costAdaptionArr.length);
        for (int i = 0; i < costAdaptionArr.length; i++) {
            DynamicObject costAdaptionDy = costAdaptionArr[i];
            String costAdapterName = costAdaptionDy.getString("name");
            long costAdaptionDyId = costAdaptionDy.getLong("id");
            costAdaptionIdAndNumberMap
                .put(costAdaptionDyId, billFormName +'_' + costAdapterName);
        }
        return costAdaptionIdAndNumberMap;
    }

    /**
     * @Description : 按适配方案分别创建工作簿
     * @Param : [billFormId, allResultMap]
     * @Return : java.util.Map<java.lang.Long, org.apache.poi.xssf.streaming.SXSSFWorkbook>
     */
    private Map<Long, SXSSFWorkbook> batchCreateWorkbook(String billFormId, Map<Long, List<DynamicObject>> allResultMap) {
        // Workbooks are stored in the iteration order of allResultMap, a HashMap, so the order of
        // the files is not tied to the order of the pages.
        Map<Long, SXSSFWorkbook> workBookMap = new LinkedHashMap<>(allResultMap.size());
        Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = allResultMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Long, List<DynamicObject>> next = iterator.next();
            List<DynamicObject> resultList = next.getValue();
            Long costAdapterId = next.getKey();
            SXSSFWorkbook workbook = createSheetAndWriteData(billFormId, resultList, costAdapterId);
            workBookMap.put(costAdapterId,workbook);
        }
        logger.info("CostCfgExportService manageSelected 6-7");
        return workBookMap;
    }


    /**
     * @Description : 创建sheet并写入数据
     * @Param : [billFormId, allData, costAdapterId]
     * @Return : org.apache.poi.xssf.streaming.SXSSFWorkbook
     */
    private SXSSFWorkbook createSheetAndWriteData(String billFormId, List<DynamicObject> allData,Long costAdapterId) {
        // SXSSF keeps only a window of rows in memory and flushes older rows to temporary storage.
        // createCostCfgSheet then sets an unlimited window for this sheet, so all of its rows stay
        // in memory.
        SXSSFWorkbook wb = new SXSSFWorkbook(CostExportConstants.ROW_ACCESS_WINDOWS_SIZE);

        // 查询表头信息
        Map<String, String> costCfgHeaders = CostCfgExportHelper.getExportColumnMap(billFormId,costAdapterId);

        // 创建成本设置sheet
        String costCfgSheetName = ResManager.loadKDString("成本设置", "CostCfgExportService_18", SWC_PCS_BUSINESS, new Object[0]);
        SXSSFSheet costCfgSheet = createCostCfgSheet(wb, costCfgHeaders, costCfgSheetName, billFormId,costAdapterId);

        logger.info("CostCfgExportService manageSelected 6-5");
        // headList is the header map turned into a list form for createValidation.
        List<Map<String, String>> headList = CostExportCommonHelper
            .headMapToListMap(costCfgHeaders);
        // Validation is set and data is written from row index 2, after the header rows that
        // createCostCfgSheet writes.
        CostExportCommonHelper.createValidation(costCfgSheet, 2,
            headList, billFormId);
        // 维度取值表
        List<Long> costSegmentIds = new ArrayList<>(10);
        // Segment ids from both entry tables are collected first, so all segment records load in a
        // single getCostSegmentMap call.
        for (DynamicObject costCfgDy : allData) {
            // 成本设置维度放入costSegmentIds
            getSegmentIdFromCostCfg(costSegmentIds, costCfgDy);
            // 成本设置类型分录维度放入costSegmentIds
            getSegmentIdFromCostCfgType(costSegmentIds, costCfgDy);
        }
        Map<Long, DynamicObject> costSegmentIdMap = CostCfgExportHelper.getCostSegmentMap(costSegmentIds);


        // 成本项目维度数据
        List<Map<String, Object>> costCfgList = new ArrayList<>(10);
        logger.info("CostCfgExportService manageSelected 6-6");
        // Fills costCfgList with one map per entry row. write2ExportContent then writes these rows
        // from row index 2, the same start row as the validation.
        convertColumnValue(costCfgList,allData, costSegmentIdMap, costAdapterId, billFormId);
        CostExportCommonHelper
            .write2ExportContent(costCfgSheet, 2,
                costCfgList, costCfgHeaders);
        return wb;
    }

    /**
     * 成本设置维度放入costSegmentIds
     *
     * @param costSegmentIds
     * @param costCfgDy
     */
    private void getSegmentIdFromCostCfg(List<Long> costSegmentIds, DynamicObject costCfgDy) {
        // Reads the segment id of each row in the main cost setting entry table.
        getSegmentIdListByType(costSegmentIds, costCfgDy,
            "costcfgentryentity", "costsegstore.id");
    }

    /**
     * 成本设置类型分录维度放入costSegmentIds
     *
     * @param costSegmentIds
     * @param costCfgDy
     */
    private void getSegmentIdFromCostCfgType(List<Long> costSegmentIds, DynamicObject costCfgDy) {
        // The bill check here must match the one in packageCostCfgTypeEntryValue. Otherwise
        // segments would be loaded for rows that are never written, or rows would be written
        // without their segments.
        String billName = costCfgDy.getDataEntityType().getName();
        // 仅成本项目设置、成本部门设置有成本设置类型分录
        if ("pcs_costitemcfg".equals(billName) || "pcs_costdeptcfg".equals(billName)) {
            getSegmentIdListByType(costSegmentIds, costCfgDy,
                "costcfgtypeentryentity", "costtypesegstore.id");
        }
    }

    /**
     * 根据数据类型获取维度信息
     *
     * @param costSegmentIds
     * @param costCfgDy
     * @param entityKey
     * @param idKey
     */
    private void getSegmentIdListByType(List<Long> costSegmentIds, DynamicObject costCfgDy, String entityKey,
                                        String idKey) {
        // Every entry row adds its id and duplicates are kept. The list is passed as collected to
        // getCostSegmentMap.
        DynamicObjectCollection entryEntityDys = costCfgDy
            .getDynamicObjectCollection(entityKey);
        for (DynamicObject entryEntityDy : entryEntityDys) {
            // 获取成本设置维度
            long segStoreId = entryEntityDy.getLong(idKey);
            costSegmentIds.add(segStoreId);
        }
    }

    /**
     * @Description : 生成tab并写入表头信息
     * @Param : [wb, costCfgHeaders, sheetName, billName, costAdapterId]
     * @Return : org.apache.poi.xssf.streaming.SXSSFSheet
     */
    private SXSSFSheet createCostCfgSheet(SXSSFWorkbook wb, Map<String, String> costCfgHeaders,
        String sheetName, String billName, Long costAdapterId) {
        // Each workbook has exactly one sheet, with the localized "成本设置" name.
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // A window of -1 turns off row flushing for this sheet, so every row of it stays reachable
        // in memory.
        sheet.setRandomAccessWindowSize(-1);
        CostExportCommonHelper
            .write2ExportCostCfgHead(sheet, costCfgHeaders, billName, costAdapterId);
        return sheet;
    }

    /**
     * @Description : 成本设置数据转成导出行数据
     * @Param : [costCfgList, coll, costSegmentIdMap, costAdapterId, billFormId]
     * @Return : void
     */
    private void convertColumnValue(List<Map<String, Object>> costCfgList, List<DynamicObject> coll, Map<Long, DynamicObject> costSegmentIdMap, Long costAdapterId, String billFormId) {
        // Steps: find the scheme's cost structure, load its dimension settings keyed by segment
        // index, bulk-load the referenced dimension values, then build the rows record by record.
        logger.info("convertColumnValue begin");

        // 成本结构从适配方案查
        Long costStruId = CostCfgExportHelper.queryCostStruByAdapter(costAdapterId);
        // 成本结构维度对象数据
        Map<String,DynamicObject> segmentAndDimNameMap = CostCommonHelper.queryCostStruSegmentMap(costStruId,billFormId);
        // 查询维度取值
        Map<String, Map<Long, DynamicObject>> segmentValMap = queryCostSegmentVal(coll, costSegmentIdMap,
            segmentAndDimNameMap);
        // A record adds one row for each main entry and, for item and dept settings, one row for
        // each type entry. Its fixed header values are copied into every one of its rows.
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject costCfgDy = coll.get(i);
            // 获取单据编码
            String billName = costCfgDy.getDataEntityType().getName();
            logger.info("convertColumnValue costCfgDyType ：{}",billName);
            // 表头固定内容字段
            Map<String, Object> valueMap = packageFixColumnValue(costCfgDy);
            // 成本设置分录
            packageCostCfgEntryValue(costCfgList, costSegmentIdMap, valueMap, costCfgDy,segmentAndDimNameMap,segmentValMap);
            // 成本设置类型分录
            packageCostCfgTypeEntryValue(costCfgList, costSegmentIdMap, valueMap, costCfgDy,segmentAndDimNameMap,segmentValMap);
        }
        logger.info("convertColumnValue end");
    }

    private Map<String, Map<Long, DynamicObject>> queryCostSegmentVal(List<DynamicObject> coll,Map<Long, DynamicObject> costSegmentIdMap,
                                                                       Map<String, DynamicObject> segmentAndDimNameMap){
        // Maps a value-source entity to the ids referenced in that entity, then to the loaded
        // records. An entity's records are loaded in one query.
        Map<String, Map<Long, DynamicObject>> segmentValMap = new HashMap<>(16);
        Map<String, List<Long>> entityIdsMap = new HashMap<>(16);
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject costCfgDy =coll.get(i);
            // 成本设置分录
            // 维度取值表id数组
            collectDataId(costSegmentIdMap, segmentAndDimNameMap, entityIdsMap, costCfgDy, "costcfgentryentity", "costsegstore.id");
            // 成本设置类型分录
            // 维度取值表id数组
            collectDataId(costSegmentIdMap, segmentAndDimNameMap, entityIdsMap, costCfgDy, "costcfgtypeentryentity", "costtypesegstore.id");
        }

        // One query per value-source entity. An entity listed here got at least one id in
        // collectDataId.
        for (Map.Entry<String, List<Long>> entry : entityIdsMap.entrySet()) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entry.getKey());
            DynamicObject[] dataDyArr = serviceHelper
                .query(entry.getValue().toArray());

            // The merge function keeps the first record when an id comes back twice. Without it,
            // Collectors.toMap would throw IllegalStateException on the duplicate key.
            Map<Long, DynamicObject> dataMap = Arrays.stream(dataDyArr).collect(
                Collectors.toMap(dy -> dy.getLong("id"), dy -> dy,(v1,v2) -> v1));
            segmentValMap.put(entry.getKey(), dataMap);
        }
        return segmentValMap;
    }

    private void collectDataId(Map<Long, DynamicObject> costSegmentIdMap, Map<String, DynamicObject> segmentAndDimNameMap,
                               Map<String, List<Long>> entityIdsMap, DynamicObject costCfgDy, String entityKey,
                               String costsegstoreKey) {
        // Bills whose type has no such entry table are skipped. This lets the type entry key be
        // passed for every bill.
        if(!costCfgDy.getDataEntityType().getProperties().containsKey(entityKey)){
            return;
        }
        DynamicObjectCollection entryEntityDys = costCfgDy
            .getDynamicObjectCollection(entityKey);
        for (DynamicObject dyna : entryEntityDys) {
            // 维度值
            long costSegmentId = dyna.getLong(costsegstoreKey);
            // Segment ids missing from the loaded segment map add nothing.
            DynamicObject costSegmentDy = costSegmentIdMap.get(costSegmentId);
            if (costSegmentDy == null) {
                continue;
            }
            Iterator<Map.Entry<String, DynamicObject>> iterator = segmentAndDimNameMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, DynamicObject> next = iterator.next();
                String index = next.getKey();
                DynamicObject dimVal = next.getValue();
                // Segment columns are named "segment" plus the structure's index key. For example,
                // index "3" reads property "segment3".
                String propertyName = "segment" + index;
                String segmentResult = costSegmentDy.getString(propertyName);
                // Only values that hold "||" refer to a record. Values without it, and null
                // values, are written as they stand by setEntryValue.
                if (segmentResult == null || !segmentResult.contains("||")) {
                    continue;
                }
                // The referenced id is the text before the first "||". For example, "1001||x"
                // gives "1001". A prefix that is not a number makes parseLong throw
                // NumberFormatException.
                String dataId = segmentResult.substring(0, segmentResult.indexOf("||"));
                // Dimensions with no value source add no ids, so their values are never looked up.
                String valuesource = getValueSource(dimVal);
                if(SWCStringUtils.isEmpty(valuesource)){
                    continue;
                }
                List<Long> dataIds = entityIdsMap.get(valuesource);
                if (dataIds == null) {
                    dataIds = new ArrayList<>(10);
                    entityIdsMap.put(valuesource, dataIds);
                }
                dataIds.add(Long.parseLong(dataId));
            }
        }
    }

    /**
     * @Description : 成本设置中字段封装
     * @Param : [costCfgEntryList]
     * @Return : void
     */
    private void packageCostCfgEntryValue(List<Map<String, Object>> costCfgEntryList, Map<Long, DynamicObject> costSegmentIdMap, Map<String, Object> valueMap,
                                          DynamicObject costCfgDy, Map<String, DynamicObject> segmentAndDimNameMap, Map<String, Map<Long, DynamicObject>> segmentValMap) {
        // 成本设置封装分录数据
        packageDateByType(costCfgEntryList,costSegmentIdMap, valueMap, costCfgDy,segmentAndDimNameMap,"costCfg",segmentValMap);
    }

    /**
     * @Description : 成本设置类型分录字段封装
     * @Param : [costCfgEntryList]
     * @Return : void
     */
    private void packageCostCfgTypeEntryValue(List<Map<String, Object>> costCfgEntryList, Map<Long, DynamicObject> costSegmentIdMap, Map<String, Object> valueMap,
                                              DynamicObject costCfgDy, Map<String, DynamicObject> segmentAndDimNameMap, Map<String, Map<Long, DynamicObject>> segmentValMap) {
        String billName = costCfgDy.getDataEntityType().getName();
        // 仅成本项目设置、成本部门设置有成本设置类型分录
        if ("pcs_costitemcfg".equals(billName) || "pcs_costdeptcfg".equals(billName)) {
            packageDateByType(costCfgEntryList,costSegmentIdMap, valueMap, costCfgDy,segmentAndDimNameMap,"costCfgType",segmentValMap);
        }
    }

    /**
     * 成本设置、成本设置类型分录封装
     *
     * @param costCfgEntryList
     * @param costSegmentIdMap
     * @param valueMap
     * @param costCfgDy
     * @param segmentAndDimNameMap
     * @param costCfg
     * @param segmentValMap
     */
    private void packageDateByType(List<Map<String, Object>> costCfgEntryList, Map<Long, DynamicObject> costSegmentIdMap, Map<String, Object> valueMap,
                                   DynamicObject costCfgDy, Map<String, DynamicObject> segmentAndDimNameMap, String costCfg, Map<String, Map<Long, DynamicObject>> segmentValMap) {
        // The costCfg flag picks the entry table, the segment key and the proportion field. Any
        // value other than "costCfg" selects the type entry table.
        boolean isCostCfg = "costCfg".equals(costCfg);
        String entityKey = isCostCfg ? "costcfgentryentity" : "costcfgtypeentryentity";
        String costSegStoreId_KEY = isCostCfg ? "costsegstore.id" :
            "costtypesegstore.id";
        String costDistr_KEY = isCostCfg ? "calcostproportion" :
            "costcfgtypeproportion";
        // Type label: main entries always get the "成本设置" label. Type entries get the "优先" label
        // for item settings and the "兜底" label for dept or group settings. Any other bill keeps an
        // empty label.
        String costTypeName = "";
        String billName = costCfgDy.getDataEntityType().getName();
        if(isCostCfg){
            costTypeName = ResManager.loadKDString("成本设置", "CostCfgExportService_18", SWC_PCS_BUSINESS, new Object[0]);
        }else if ("pcs_costitemcfg".equals(billName)) {
            costTypeName = ResManager.loadKDString("优先成本设置", "CostCfgExportService_19", SWC_PCS_BUSINESS, new Object[0]);
        } else if ("pcs_costdeptcfg".equals(billName) || "pcs_costgroupcfg".equals(billName)) {
            costTypeName = ResManager.loadKDString("兜底成本设置", "CostCfgExportService_20", SWC_PCS_BUSINESS, new Object[0]);
        }
        DynamicObjectCollection entryEntityDys = costCfgDy
            .getDynamicObjectCollection(entityKey);
        for (DynamicObject dynamicObject : entryEntityDys) {
            // 每行数据新封装成新的map
            Map<String, Object> newEntryValueMap = new LinkedHashMap<>(16);
            // Each row starts from a copy of the fixed values, so changing one row does not affect
            // the record's other rows.
            newEntryValueMap.putAll(valueMap);
            // 成本结构维度值
            long costSegmentId = dynamicObject.getLong(costSegStoreId_KEY);
            DynamicObject costSegmentDy = costSegmentIdMap.get(costSegmentId);
            newEntryValueMap.put("costCfgType", costTypeName);
            // 比例
            int proportion ;
            // 成本部门设置的成本设置类型分录比例固定为100
            if((!isCostCfg && "pcs_costdeptcfg".equals(billName))){
                // Type entries of a dept setting always export 100. They never read
                // costcfgtypeproportion.
                proportion = 100;
            }else{
                // The proportion is read as an int, so any fractional part stored in the field
                // does not appear in the export.
                proportion = dynamicObject.getInt(costDistr_KEY);
            }

            String exportProportion =  String.valueOf(proportion);
            newEntryValueMap.put("proportion", exportProportion.isEmpty() ? "":exportProportion);
            // A row whose segment record was not loaded keeps its fixed values, type and
            // proportion but gets no segment columns.
            if(costSegmentDy != null){
                Iterator<Map.Entry<String, DynamicObject>> iterator = segmentAndDimNameMap.entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry<String, DynamicObject> next = iterator.next();
                    String index = next.getKey();
                    DynamicObject dimensionDy = next.getValue();
                    String propertyName = "segment" + index;
                    // segmentValMap is looked up with the same getValueSource key that
                    // collectDataId used when it grouped the ids, so the two must stay in step.
                    Map<Long, DynamicObject> segmentVals = segmentValMap.get(getValueSource(dimensionDy));
                    // 设置分录列数据
                    setEntryValue(newEntryValueMap,costSegmentDy,propertyName,dimensionDy,segmentVals);
                }
            }
           // The row is added even when some of its segment columns were skipped.
           costCfgEntryList.add(newEntryValueMap);
        }
    }

    /** 值类型1取基础资料实体编码，辅助资料取bos_assistantdata_detail */
    private static String getValueSource(DynamicObject dimensionDy) {
        // The result is both the entity queried in queryCostSegmentVal and the key for reading its
        // records back.
        return "2".equals(dimensionDy.getString("costdimension.valuetype")) ? "bos_assistantdata_detail"
            : dimensionDy.getString("costdimension.valuesource.number");
    }

    /**
     * 根据维度设置分录列数据
     *
     * @param newEntryValueMap
     * @param costSegmentDy
     * @param propertyName
     * @param dimensionDy
     * @param segmentVals
     */
    private void setEntryValue( Map<String, Object> newEntryValueMap,DynamicObject costSegmentDy,String propertyName,DynamicObject dimensionDy,Map<Long, DynamicObject> segmentVals) {
        // Fills one segment column. A value without "||" (null included) is written raw. A
        // reference is replaced by the record's name, or by its number when the import property is
        // "1".
        String segmentResult = costSegmentDy.getString(propertyName);
        if (segmentResult == null || !segmentResult.contains("||")) {
            newEntryValueMap.put(propertyName, segmentResult);
            return;
        }
        String dataId = segmentResult.substring(0, segmentResult.indexOf("||"));
        // When a reference points to an entity that loaded nothing, or to a record that is
        // missing, the column is left out of the row, not written blank.
        if(segmentVals == null){
            return;
        }
        DynamicObject segmentDy = segmentVals.get(Long.parseLong(dataId));
        if (segmentDy == null || dimensionDy == null) {
            return;
        }
        String importProperty = dimensionDy.getString("costdimension.importproperty");
        String dataVal = segmentDy.getString("name");
        if ("1".equals(importProperty)) {
            dataVal = segmentDy.getString("number");
        }
        newEntryValueMap.put(propertyName, dataVal);
    }

    /**
     * 封装表头固定字段值
     *
     * @param costCfgDy
     * @return
     */
    private Map<String, Object> packageFixColumnValue(DynamicObject costCfgDy) {
        // A LinkedHashMap keeps the order effective date, org number, name, number, and then the
        // two salary-item columns where they apply.
        Map<String, Object> valueMap = new LinkedHashMap<>(16);
        // bsed 生效日期
        valueMap.put("bsed",
                costCfgDy.getDate("bsed"));
        // 组织编码 、成本设置名称 、成本设置编码
        valueMap.put("orgNumber",
                costCfgDy.getString("createorg.number"));
        String billFormId = costCfgDy.getDataEntityType().getName();
        setCostCfgName(valueMap, billFormId, costCfgDy);
        return valueMap;
    }

    private void setCostCfgName(Map<String, Object> valueMap, String billFormId, DynamicObject costCfgDy) {
        // 成本设置名称在 员工薪资成本设置界面使用不同字段名称取值
        if ("pcs_costempcfg".equals(billFormId)) {
            valueMap.put("costCfgName",
                    costCfgDy.getString("source.person.name"));
            // 成本设置编码 在 员工薪资成本设置界面使用不同字段名称取值
            valueMap.put("costCfgNumber",
                    costCfgDy.getString("source.person.number"));
        } else {
            valueMap.put("costCfgName",
                    costCfgDy.getString("source.name"));
            valueMap.put("costCfgNumber",
                    costCfgDy.getString("source.number"));
        }
        // Only salary item settings add the personName and salaryFileNumber columns, which are
        // taken from creatorobj.
        if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            valueMap.put("personName",
                    costCfgDy.getString("creatorobj.name"));
            valueMap.put("salaryFileNumber",
                    costCfgDy.getString("creatorobj.number"));
        }
    }

    /**
     * 全量数据查询及请求
     *
     * @param totalSize
     * @param billFormId
     * @param filters
     * @return
     */
    private List<FutureTask<Map<Long, List<DynamicObject>>>> getAllExportDataFutureTask(int totalSize,String billFormId,
        List<QFilter> filters) {
        logger.info("CostCfgExportService getAllExportDataFutureTask 6-2");
        // The page count is rounded up. For example, 2500 rows with a page size of 1000 give 3
        // pages, and the last page holds 500 rows.
        int totalPages = (int) Math.ceil((totalSize * 1.0) / CostExportConstants.PAGE_SIZE);

        RequestContext cxt = RequestContext.get();
        List<FutureTask<Map<Long, List<DynamicObject>>>> taskList = new ArrayList<>(10);
        for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
            // 开多线程查询
            CostCfgExportThread task = new CostCfgExportThread(pageIndex, cxt, Collections.emptyList(),
                    CostExportConstants.PAGE_SIZE,billFormId,filters);
            FutureTask<Map<Long, List<DynamicObject>>> futureTask = new FutureTask<>(task);
            // 线程提交
            CostExportConstants.QUERY_COST_CFG_POOL.submit(futureTask);
            taskList.add(futureTask);
        }
        return taskList;
    }

    /**
     * 选中导出请求的id查询
     *
     * @param selectIdList
     * @param billFormId
     * @param filters
     * @return
     */
    private List<FutureTask<Map<Long, List<DynamicObject>>>> getSelectExportDataFutureTask(
        List<Long> selectIdList, String billFormId, List<QFilter> filters) {
        logger.info("CostCfgExportService getSelectExportDataFutureTask 6-2");
        int totalSize = selectIdList.size();
        int totalPages = (int) Math.ceil((totalSize * 1.0) / CostExportConstants.PAGE_SIZE);

        RequestContext cxt = RequestContext.get();
        List<FutureTask<Map<Long, List<DynamicObject>>>> taskList = new ArrayList<>(10);
        for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
            // Page bounds are clamped to the list size. For example, 2500 ids with a page size of
            // 1000 give slices [0,1000), [1000,2000) and [2000,2500).
            int fromIndex = Math.min(pageIndex * CostExportConstants.PAGE_SIZE, totalSize);
            int toIndex = Math.min(fromIndex + CostExportConstants.PAGE_SIZE, totalSize);
            // ImmutableList.copyOf copies the slice, so the task does not hold a subList view
            // backed by selectIdList.
            List<Long> batchList = ImmutableList.copyOf(selectIdList.subList(fromIndex, toIndex));
            // The page size is passed along with each task even though that task's ids already fit
            // in one page.
            CostCfgExportThread costCfgExportThread = new CostCfgExportThread(pageIndex, cxt, batchList,
                    CostExportConstants.PAGE_SIZE, billFormId,filters);
            FutureTask<Map<Long, List<DynamicObject>>> futureTask = new FutureTask<>(
                costCfgExportThread);
            CostExportConstants.QUERY_COST_CFG_POOL.submit(futureTask);
            taskList.add(futureTask);
        }
        return taskList;
    }

}
