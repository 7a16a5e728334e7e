/*
 * Exports cost allocation bills to Excel, building one streaming workbook per bill with a
 * bill-information sheet and a detail sheet. An export starts from the list's selected rows, from
 * every bill the list's filters and the user's data permissions allow when nothing is selected, or
 * from the single bill open in a form. It first opens a modal progress form and then runs on a
 * pool thread, except for the single-bill path. Each bill id list is split into pages whose
 * queries run as FutureTasks on a shared pool, and their results are read in submission order and
 * turned into workbooks. The merged map of workbooks, keyed by bill id, is handed with the
 * instance's bill-number map to CostExportCommonHelper.writeWorkBookToFile, and the progress value
 * shown by the progress form lives in the page cache under the key "progress".
 */
package kd.swc.pcs.business.costallotbill.service;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillExportHelper;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.swc.pcs.business.costthread.CostAllotBillExportThread;
import kd.swc.pcs.common.constants.CostAllotBillConstants;
import kd.swc.pcs.common.constants.CostExportConstants;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class CostAllotBillExportService {

    protected static final Log logger = LogFactory.getLog(CostAllotBillExportService.class);
    /**
     * Instance-level map handed both to the adapter query in doExportSelected and to
     * writeWorkBookToFile, so it lives as long as this service object and is shared by every page
     * of one export.
     */
    private Map<Long, String> allotBillNumberMap = new HashMap<Long, String>();

    /**
     * Resource project key passed to every ResManager.loadKDString call here to look up the
     * localized titles.
     */
    public static final String SWC_PCS_BUSINESS = "swc-pcs-business";

    /**
     * Entry point for the list view: the view must be an IListView, because the selection is read
     * from it by casting.
     */
    public void doExport(IFormView view) {
        IListView listView = (IListView)view;
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // With no rows selected the export covers all filtered bills instead, which uses the
        // larger EXPORT_PAGE_SIZE_ALL pages and an extra outer paging loop.
        if (selectedRows.isEmpty()) {
            doExportAll(view);
        } else {
            // Selected rows can repeat the same primary key, so ids are collected once each while
            // keeping their first-seen order; that order decides the order of the resulting
            // workbook map.
            List<Long> selectIdList = new ArrayList<>(10);
            for (ListSelectedRow row:selectedRows) {
                Long primaryKeyValue = (Long)row.getPrimaryKeyValue();
                if (!selectIdList.contains(primaryKeyValue)) {
                    selectIdList.add(primaryKeyValue);
                }
            }
            // Rounds up so a partial last page still counts. For example, if PAGE_SIZE were 50,
            // then 120 ids give ceil(2.4) = 3 pages.
            int totalPages = (int)Math.ceil(selectIdList.size() * 1.0 / CostExportConstants.PAGE_SIZE);
            // The progress form is opened before the background work starts, so the cache key
            // "progress" already holds a value when the form reads it.
            openExportProgressBar(totalPages, view);
            execute(selectIdList, view);
        }
        
    }

    /**
     * Runs the whole selected-bill export once on the named pool and returns at once, so the
     * calling UI thread is not blocked while queries and workbook building run.
     */
    private void execute(List<Long> selectIdList, IFormView view) {
        logger.info("CostAllotBillExportService execute export data 1");
        // RequestContext is per thread, so it is captured here on the caller's thread and copied
        // into the pool thread before any query runs there.
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("EXPORT_EXCEL_POOL_FLUSH_DATA_ASYNC", ()-> {
            RequestContext.copyAndSet(ctx);
            Map<Long, SXSSFWorkbook> workBookMap = doExportSelected(selectIdList, view);
            // The "2" argument is passed as it stands to the shared writer, which also receives
            // the bill-number map filled during this export.
            CostExportCommonHelper.writeWorkBookToFile(workBookMap, view, allotBillNumberMap, "2");
        });
    }

    /**
     * Exports only the bill currently loaded in the form model, using its "id" field, and does all
     * the work synchronously on the calling thread, unlike the list paths.
     */
    public void exportOneBill(IFormView view) {
        List<Long> selectIdList = new ArrayList<>(10);
        selectIdList.add(Long.valueOf(view.getModel().getDataEntity().getLong("id")));
        int totalPages = (int)Math.ceil(selectIdList.size() * 1.0 / CostExportConstants.PAGE_SIZE);
        openExportProgressBar(totalPages, view);
        Map<Long, SXSSFWorkbook> workBookMap = doExportSelected(selectIdList, view);
        CostExportCommonHelper.writeWorkBookToFile(workBookMap, view, allotBillNumberMap, "2");
    }

    /**
     * Opens the common progress form modally and seeds the page cache with a starting progress
     * value before the form is shown.
     */
    private void openExportProgressBar(int totalPages, IFormView view) {
        String pageId = view.getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("pcs_costcommonprogress");
        para.getOpenStyle().setShowType(ShowType.Modal);
        // The caller's pageId is passed so the progress form can find this view's page cache,
        // where the "progress" value is written.
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("title", ResManager.loadKDString("成本分配单引出进度", "CostAllotBillExportService_13", SWC_PCS_BUSINESS, new Object[0]));
        SWCPageCache pageCache = new SWCPageCache(view);
        // Zero or negative page counts store the PROGRESS_ZERO constant instead of dividing by the
        // page count.
        if (totalPages <= 0) {
            pageCache.put("progress", CostAllotBillConstants.PROGRESS_ZERO);
        } else {
            // Both operands are ints, so quarterPages / totalPages is always 0 for any totalPages of 1
            // or more. For example, 8 / 4 = 2, and then 2 / 8 = 0.
            int quarterPages = totalPages / 4;
            pageCache.put("progress", quarterPages / totalPages);
        }
        // Values put into SWCPageCache are only stored once saveChanges is called, so the progress
        // form would not see them without this call.
        pageCache.saveChanges();
        // Closing the progress form calls back into the list plugin class named here, with
        // "openExportProgressBar" as the action id it can match on.
        CloseCallBack closeCallBack = new CloseCallBack("kd.swc.pcs.formplugin.web.costallot.CostAllotBillList", "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    /**
     * 生成成本分配单头引出标题Map<Long, Map<String, String>>
     * 
     * @param selectIdList
     *            选中的成本分配单
     * @return 成本分配单头引出标题Map
     */
    private Map<Long, Map<String, String>> getAllotBillExportHeaders(List<Long> selectIdList) {
        logger.info("CostAllotBillExportService getAllotBillExportHeaders 7");
        // One entry per bill id, in selection order, each with the two fixed keys "allotbillkey"
        // and "allotbillvalue" and empty titles; the sheet content helper later uses these keys as
        // its columns.
        Map<Long, Map<String, String>> result = new LinkedHashMap<>(selectIdList.size());
        for (Long allotBillId:selectIdList) {
            Map<String, String> map = new LinkedHashMap<>(1);
            map.put("allotbillkey", "");
            map.put("allotbillvalue", "");
            result.put(allotBillId, map);
        }
        return result;
    }

    /**
     * 生成成本分配单详情引出标题Map<Long, Map<String, String>>
     * 
     * @param selectIdList
     *            选中的成本分配单
     * @param allotBillAndAdapterMap
     *            成本分配单头Map key:成本分配单头id,value:成本要素适配器
     * @param adapterAndStruMap
     *            成本要素适配器Map key:成本要素适配器,value:成本要素结构
     * @param dynamicColumnMaps
     *            成本要素结构标题Map key:成本要素结构,value:成本要素标题map
     * @return 成本分配单详情引出标题map
     */
    private Map<Long, Map<String, String>> getAllotBillDetailExportHeaders(List<Long> selectIdList,
        Map<Long, Long> allotBillAndAdapterMap, Map<Long, Long> adapterAndStruMap,
        Map<Long, Map<String, String>> dynamicColumnMaps) {
        logger.info("CostAllotBillExportService getAllotBillDetailExportHeaders 8");
        // The column order is fixed: sequence and cost item first, then the bill's dynamic
        // cost-element columns, then amount, salary start and end dates, and expected payment
        // date; LinkedHashMap keeps that insertion order for the sheet header.
        Map<Long, Map<String, String>> allotBillColumnMaps = new LinkedHashMap<>(16);
        for (Long allotBillId:selectIdList) {
            Map<String, String> columnMap = new LinkedHashMap<>(16);
            columnMap.put("rowSeq", ResManager.loadKDString("序号", "CostAllotBillExportService_2", SWC_PCS_BUSINESS, new Object[0]));
            columnMap.put("costitem", ResManager.loadKDString("成本项目", "CostAllotBillExportService_3", SWC_PCS_BUSINESS, new Object[0]));
            // Resolves bill to adapter to cost structure to its dynamic columns, so every bill
            // must map through both lookups to a structure that has an entry in dynamicColumnMaps.
            Long costAdapterId = allotBillAndAdapterMap.get(allotBillId);
            Long costStruId = adapterAndStruMap.get(costAdapterId);
            Map<String, String> dynamicColumnMap = dynamicColumnMaps.get(costStruId);
            if (!dynamicColumnMap.isEmpty()) {
                columnMap.putAll(dynamicColumnMap);
            }
            columnMap.put("assuamount", ResManager.loadKDString("承担金额", "CostAllotBillExportService_4", SWC_PCS_BUSINESS, new Object[0]));
            columnMap.put("startdate", ResManager.loadKDString("薪资起始日期", "CostAllotBillExportService_7", SWC_PCS_BUSINESS, new Object[0]));
            columnMap.put("enddate", ResManager.loadKDString("薪资结束日期", "CostAllotBillExportService_8", SWC_PCS_BUSINESS, new Object[0]));
            columnMap.put("paydate", ResManager.loadKDString("预计支付日期", "CostAllotBillExportService_15", SWC_PCS_BUSINESS, new Object[0]));
            allotBillColumnMaps.put(allotBillId, columnMap);
        }
        return allotBillColumnMaps;
    }

    /**
     * 全部引出
     *
     */
    private void doExportAll(IFormView view) {
        // Exports every bill that the user's permission filters and the list's current filters
        // allow, rather than a selection.
        logger.info("CostAllotBillExportService doExportAll 1");
        List<QFilter> allFilterList = getAllFilterList(view, "pcs_allotdetail");
        List<Long> selectIdList = CostAllotBillExportHelper.getAllotBillList(allFilterList);
        // An empty result shows a tip and returns before the progress form is opened, so no
        // background task starts.
        if (selectIdList.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("暂无引出数据。", "CostAllotBillExportService_12", SWC_PCS_BUSINESS, new Object[0]));
            return;
        }
        // Uses EXPORT_PAGE_SIZE_ALL for the outer pages. Each outer page is split again by
        // PAGE_SIZE inside doExportSelected.
        int totalPages =
            (int)Math.ceil(selectIdList.size() * 1.0 / CostExportConstants.EXPORT_PAGE_SIZE_ALL);
        openExportProgressBar(totalPages, view);
        execute(selectIdList, totalPages, view);
    }

    /**
     * 获取全部过滤条件
     *
     * @param view
     *            视图
     * @param billFormId
     *            单据id
     * @return 过滤条件
     */
    private List<QFilter> getAllFilterList(IFormView view, String billFormId) {
        // Combines permission data-rule filters, which come first, with the filters currently
        // applied in the list control "billlistap". Either source may add nothing when it returns
        // an empty collection.
        List<QFilter> filterList = new ArrayList<>(10);
        // 通过权限获取过滤条件
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
            .getAuthorizedDataRuleQFilter("1ANC8T4UC434", billFormId,
                "47150e89000000ac");
        if (CollectionUtils.isNotEmpty(authorizedDataRuleQFilter)) {
            filterList.addAll(authorizedDataRuleQFilter);
        }
        // 获取列表过滤条件
        BillList billList = view.getControl("billlistap");
        List<QFilter> filters = billList.generalFilterParameter().getQFilters();
        if (CollectionUtils.isNotEmpty(filters)) {
            filterList.addAll(filters);
        }
        return filterList;
    }

    /**
     * 引出execute方法
     * @param selectIdList
     *            待引出的成本分配单id
     * @param totalPages
     *            总页数
     * @param view
     *            视图
     */
    private void execute(List<Long> selectIdList, int totalPages, IFormView view) {
        // Builds workbooks page by page on one pool thread and writes the file only after every
        // page has counted down the latch.
        logger.info("CostAllotBillExportService doExportAll execute 2");
        // Collects the workbooks of all pages keyed by bill id. It is filled only from the single
        // pool thread started below.
        Map<Long, SXSSFWorkbook> map = new HashMap<>(16);
        // One count per outer page. The latch is counted down inside the same loop that does the
        // work, so it tracks finished pages for the progress value.
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        SWCPageCache pageCache = new SWCPageCache(view);
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("EXPORT_BILL_EXCEL_POOL_FLUSH_DATA_ASYNC", ()-> {
            RequestContext.copyAndSet(ctx);
            logger.info("export data 7");
            logger.info("CostAllotBillExportService doExportAll execute 3");
            //每个页面的ID
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                // Slices the id list with bounds clamped to its size. For example, with a page
                // size of 100 and 250 ids, the slices are [0,100), [100,200) and [200,250).
                int fromIndex = Math.min(pageIndex * CostExportConstants.EXPORT_PAGE_SIZE_ALL, selectIdList.size());
                int toIndex = Math.min(fromIndex + CostExportConstants.EXPORT_PAGE_SIZE_ALL, selectIdList.size());
                // Takes an independent immutable copy of the slice, so later page processing does
                // not hold a view backed by the full list.
                List<Long> batchList = ImmutableList.copyOf(selectIdList.subList(fromIndex, toIndex));
                Map<Long, SXSSFWorkbook> workBookMap = doExportSelected(batchList, view);
                map.putAll(workBookMap);
                // The count drops before the progress update, so after the first of 4 pages the
                // remaining count is 3 and the progress shows 25.0.
                countDownLatch.countDown();
                updateProgressCache(totalPages, countDownLatch, pageCache);
            }

            logger.info("CostAllotBillExportService doExportAll execute 4");
            try {
                // After the loop has counted down every page the latch is already at zero, so
                // await returns true without waiting. An InterruptedException skips the file write
                // and is only logged.
                if (countDownLatch.await(10, TimeUnit.MINUTES)) {
                    logger.info("CostAllotBillExportService doExportAll execute 5");
                    CostExportCommonHelper.writeWorkBookToFile(map, view, allotBillNumberMap, "2");
                    logger.info("CostAllotBillExportService doExportAll execute 6");
                }
        
            } catch (InterruptedException e) {
                logger.error("CostAllotBillExportService execute error", e);
            }
            logger.info("CostAllotBillExportService doExportAll execute 10");
        });
    }

    /**
     * Converts finished pages into a percentage stored in the page cache, which the progress form
     * reads.
     */
    private void updateProgressCache(int totalPages, CountDownLatch countDownLatch,
        SWCPageCache pageCache) {
        Double percent;
        // A zero or negative page count would divide by zero, so it is reported as PROGRESS_FINISH
        // instead.
        if (totalPages <= 0) {
            percent = CostAllotBillConstants.PROGRESS_FINISH;
        } else {
            // Finished pages equal the total minus the latch's remaining count. With 4 pages and 1
            // remaining, (4 - 1) * 100.0 / 4 = 75.0.
            percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
        }
        pageCache.put("progress", percent);
        pageCache.saveChanges();
    }

    /**
     * 导出选中单据到Excel
     * 
     * @param selectIdList
     *            选中成本分配单集合
     * @return 包含引出数据的WorkBook集合
     */
    private Map<Long, SXSSFWorkbook> doExportSelected(List<Long> selectIdList, IFormView view) {
        // Resolves the metadata every bill's headers need before querying its content: bill to
        // adapter, adapter to cost structure, and structure to dynamic columns.
        logger.info("CostAllotBillExportService doExportSelected 2");
        // Receives the instance's bill-number map together with the ids; the same map is later
        // passed to the file writer.
        Map<Long, Long> allotBillAndAdapterMap = CostAllotBillExportHelper.queryAdapterIdByAllotBills(selectIdList, allotBillNumberMap);
        List<Long> costAdapterIds = new ArrayList<>(allotBillAndAdapterMap.values());
        logger.info("CostAllotBillExportService doExportSelected 3");
        Map<Long, Long> adapterAndStruMap = CostAllotBillExportHelper.queryCostStruByAdapter(costAdapterIds);
        List<Long> costStruIds = new ArrayList<>(adapterAndStruMap.values());
        Map<Long, Map<String, String>> dynamicColumnMaps =
            CostAllotBillExportHelper.getDynamicColumnMap(costStruIds);
        logger.info("CostAllotBillExportService doExportSelected 4");
        // Inner paging by PAGE_SIZE. Each page becomes one query task, so a list of up to
        // PAGE_SIZE ids produces exactly one task.
        int totalPages = (int)Math.ceil(selectIdList.size() * 1.0 / CostExportConstants.PAGE_SIZE);
        logger.info("CostAllotBillExportService doExportSelected 5");
        // The tasks are already submitted and running when this returns; the write step below
        // blocks on them one at a time.
        List<FutureTask<List<List<Map<String, Object>>>>> taskList = batchQuerySelectBillExportData(selectIdList, totalPages, adapterAndStruMap);
        return batchWriteExportBillContent(selectIdList, allotBillAndAdapterMap, adapterAndStruMap,
            dynamicColumnMaps, taskList);
    }

    /**
     * 分批写分配单到sheet
     * 
     * @param selectIdList
     *            选中单据id
     * @param allotBillAndAdapterMap
     *            成本分配单头Map
     * @param adapterAndStruMap
     *            成本要素适配器Map
     * @param dynamicColumnMaps
     *            成本要素结构引出字段
     * @param taskList
     *            查询线程集合
     * @return 包含引出数据的WorkBook集合
     */
    private Map<Long, SXSSFWorkbook> batchWriteExportBillContent(List<Long> selectIdList,
        Map<Long, Long> allotBillAndAdapterMap, Map<Long, Long> adapterAndStruMap,
        Map<Long, Map<String, String>> dynamicColumnMaps,
        List<FutureTask<List<List<Map<String, Object>>>>> taskList) {
        logger.info("CostAllotBillExportService batchWriteExportBillContent 6");
        // LinkedHashMap keeps the order in which workbooks are created, which follows task order
        // and then result order within each task.
        Map<Long, SXSSFWorkbook> workBookMap = new LinkedHashMap<Long, SXSSFWorkbook>(selectIdList.size());
        for (FutureTask<List<List<Map<String, Object>>>> task:taskList) {
            try {
                // Blocks until this task's query finishes. Tasks are read in submission order, so
                // a slow first page delays all later pages even if they are done.
                List<List<Map<String, Object>>> resultList = task.get();
                // Header maps are rebuilt for the full selection on every task, although each
                // task's results only use the entries for its own bills.
                Map<Long, Map<String, String>> allotBillHeaders = getAllotBillExportHeaders(selectIdList);
                Map<Long, Map<String, String>> allotBillDetailHeaders = getAllotBillDetailExportHeaders(selectIdList,
                    allotBillAndAdapterMap, adapterAndStruMap, dynamicColumnMaps);
                batchCreateWorkbook(workBookMap, resultList, allotBillHeaders, allotBillDetailHeaders);
            } catch (InterruptedException | ExecutionException e) {
                // A failed or interrupted page is logged and skipped, so its bills are missing
                // from the returned map while the other pages still export.
                logger.error("doExportSelected ExecutionException", e);
            }

        }
        logger.info("CostAllotBillExportService batchWriteExportBillContent 10");
        return workBookMap;
    }

    /**
     * 
     * 批量创建SXSSFWorkbook
     * 
     * @param workBookMap
     *            包含引出数据的WorkBook集合
     * @param resultList
     *            按页查询的分配单和分配单分录的对象集合
     * @param allotBillHeaders
     *            成本分配单头引出字段
     * @param allotBillDetailHeaders
     *            成本分配单详情引出字段
     */
    private void batchCreateWorkbook(Map<Long, SXSSFWorkbook> workBookMap,
        List<List<Map<String, Object>>> resultList, Map<Long, Map<String, String>> allotBillHeaders,
        Map<Long, Map<String, String>> allotBillDetailHeaders) {
        logger.info("CostAllotBillExportService batchCreateWorkbook 9");
        // Each inner list holds one bill's rows. Its first element must exist and carries the bill
        // id under "allotbillvalue", and that id picks the bill's headers.
        for (List<Map<String, Object>> batchList:resultList) {
            Map<String, Object> resultMap = batchList.get(0);
            Long allotBillId = (Long)resultMap.get("allotbillvalue");
            // A missing id means no workbook is built for that entry, and nothing is added to the
            // map for it.
            if (allotBillId != null) {
                SXSSFWorkbook workbook =
                    createWorkbook(batchList, allotBillHeaders, allotBillDetailHeaders, allotBillId);
                workBookMap.put(allotBillId, workbook);
            }
        }
        logger.error("CostAllotBillExportService batchCreateWorkbook error 10");
    }

    /**
     * 查询选中分配单及分录数据
     * 
     * @param selectIdList
     *            选中分配单id
     * @param totalPages
     *            总页数
     * @param adapterAndStruMap
     *            成本要素适配器Map
     * @return FutureTask<List<List<Map<String, Object>>>>集合
     */
    private List<FutureTask<List<List<Map<String, Object>>>>> batchQuerySelectBillExportData(List<Long> selectIdList, int totalPages,
        Map<Long, Long> adapterAndStruMap) {
        // Submits one query task per PAGE_SIZE slice of ids and returns the futures in page order
        // so results can be read back in that order.
        List<FutureTask<List<List<Map<String, Object>>>>> taskList = new ArrayList<>(10);
        // Captured once on the calling thread and passed into every task, since the pool threads
        // do not carry this request's context.
        RequestContext cxt = RequestContext.get();
        //每个页面的ID
        for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
            // Both indices are clamped to the list size, so the last page is shorter rather than
            // out of range.
            int fromIndex = Math.min(pageIndex * CostExportConstants.PAGE_SIZE, selectIdList.size());
            int toIndex = Math.min(fromIndex + CostExportConstants.PAGE_SIZE, selectIdList.size());
            List<Long> batchList = ImmutableList.copyOf(selectIdList.subList(fromIndex, toIndex));
            CostAllotBillExportThread task = new CostAllotBillExportThread(pageIndex, cxt, batchList,
                CostExportConstants.PAGE_SIZE, adapterAndStruMap);
            // Wrapping the task in a FutureTask lets the caller read its result with get() after
            // it is handed to the shared query pool.
            FutureTask<List<List<Map<String, Object>>>> futureTask = new FutureTask<>(task);
            CostExportConstants.QUERY_COST_ALLOT_BILL_POOL.submit(futureTask);
            taskList.add(futureTask);
        }
        return taskList;
    }

    /**
     * 创建WorkBook
     *
     * @param batchList
     *            按页查询的分配单和分配单分录的对象集合
     * @param allotBillHeaders
     *            分配单头引出字段
     * @param allotBillDetailHeaders
     *            分配单详情引出字段
     * @return 包含分配单的WorkBook
     */
    private SXSSFWorkbook createWorkbook(List<Map<String, Object>> batchList,
        Map<Long, Map<String, String>> allotBillHeaders,
        Map<Long, Map<String, String>> allotBillDetailHeaders, Long allotBillId) {
        // The streaming workbook keeps ROW_ACCESS_WINDOWS_SIZE rows in memory by default. Both
        // sheets then override that window below.
        SXSSFWorkbook wb = new SXSSFWorkbook(CostExportConstants.ROW_ACCESS_WINDOWS_SIZE);
        SXSSFSheet allotBillSheet =
            wb.createSheet(ResManager.loadKDString("分配单信息", "CostAllotBillExportService_10", SWC_PCS_BUSINESS, new Object[0]));
        SXSSFSheet allotBillDetailSheet =
            wb.createSheet(ResManager.loadKDString("分配单明细", "CostAllotBillExportService_11", SWC_PCS_BUSINESS, new Object[0]));
        // In Apache POI a random-access window of -1 means unlimited, so every row of these sheets
        // stays in memory instead of being flushed to disk.
        final int RANDOM_SEEK = -1;
        allotBillSheet.setRandomAccessWindowSize(RANDOM_SEEK);
        allotBillDetailSheet.setRandomAccessWindowSize(RANDOM_SEEK);
        // Header rows come from the per-bill maps built earlier. The same maps are passed again
        // below as the column keys for the content rows.
        CostExportCommonHelper.write2ExportHead(allotBillSheet, allotBillHeaders.get(allotBillId));
        CostExportCommonHelper.write2ExportHead(allotBillDetailSheet, allotBillDetailHeaders.get(allotBillId));
        // Fixed layout of a bill's result list: index 0 is the id marker, indices 1 to 8 are the
        // eight bill-information rows, and index 9 onward are detail rows, so the list needs at
        // least nine elements.
        List<Map<String, Object>> allotBills = batchList.subList(1,9);
        CostExportCommonHelper.write2ExportContent(allotBillSheet, 0, allotBills, allotBillHeaders.get(allotBillId));
        // All rows from index 9 to the end go to the detail sheet. A bill with exactly nine
        // elements gets an empty detail sheet under its header.
        List<Map<String, Object>> allotBillDetails = batchList.subList(9, batchList.size());
        CostExportCommonHelper.write2ExportContent(allotBillDetailSheet, 1, allotBillDetails,
            allotBillDetailHeaders.get(allotBillId));
        return wb;
    }
}
