/*
 * Builds the download template for cost-setting imports and imports parsed spreadsheet rows into
 * cost-setting records. On the template path, downLoadTemplate writes one header sheet with
 * dropdown validation into a streaming workbook. updateUrl then puts the file URL and full
 * progress into the page cache, and the client is asked to download the file. On the import path,
 * importCostCfgData turns cell maps into ImportRowEntity objects with JSON data keyed by column
 * key, merges them and runs fixed-size batches through validation, value conversion, lookup of
 * existing records, save validation and save. The state shared by all steps is conf's logCache,
 * which maps row index to error messages: filterRightRows drops any row that has an entry there,
 * and the progress counters and error list are built from it before it is cleared.
 */
package kd.swc.pcs.business.costcfg.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportParamEntity;
import kd.swc.pcs.business.costcfg.dataimport.ImportRowEntity;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportDataOperate;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportHelper;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportLoggerHelper;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportSheetHandler;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.swc.pcs.common.constants.CostCfgImportConstants;
import kd.swc.pcs.common.constants.CostExportConstants;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 人力成本配置导入
 */
public class CostCfgImportService {
    protected static final Log logger = LogFactory.getLog(CostCfgImportService.class);
    /**
     * Resource project key passed to every ResManager.loadKDString call in this class, so that
     * each message key resolves within the same project.
     */
    private static final String SWC_PCS_BUSINESS = "swc-pcs-business";

    /**
     * 模板下载
     * 涉及到表头的下载
     * 枚举框内容的下载，在这里写的动态的
     */
    public void downLoadTemplate(IFormView view) {
        logger.info("manageSelected begin");
        // The template headers depend on the cost adaption. A value of 0 means the field is empty,
        // so the download stops with a notification and no workbook is created.
        long costAdaptionId = view.getModel().getDataEntity().getLong("costadaption.id");
        if (costAdaptionId == 0) {
            view.showErrorNotification(ResManager.loadKDString("请填写人力成本维度方案后再下载模板。", "CostCfgImportService_19", SWC_PCS_BUSINESS, new Object[]{}));
            return;
        }
        // try-with-resources closes the streaming workbook on both the success and the error path.
        // ROW_ACCESS_WINDOWS_SIZE caps how many rows POI keeps in memory before flushing them to
        // temporary storage.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(CostExportConstants.ROW_ACCESS_WINDOWS_SIZE)) {
            // 页面标识
            String billFormId = getBillFormId(view.getParentView());
            String billName = view.getParentView().getFormShowParameter().getCaption();
            String costaAdaptionName = view.getModel().getDataEntity().getString("costadaption.name");
            // The file name is built by filling the parent list's caption and the cost adaption
            // name into the localized pattern.
            String exportFileName = ResManager.loadKDString("{0}引入模板_{1}", "CostCfgImportService_33", SWC_PCS_BUSINESS, new Object[]{billName, costaAdaptionName});

            // 整理成本配置sheet导出的数据
            Map<String, String> costCfgHeaders = CostCfgExportHelper.getExportColumnMap(billFormId, costAdaptionId);

            //1.创建成本设置的sheet
            String costCfgSheetName = ResManager.loadKDString("成本设置", "CostCfgImportService_34", SWC_PCS_BUSINESS, new Object[]{});
            // The same header map is used first to write the header rows here and then, turned
            // into a list, to build the dropdown validation.
            SXSSFSheet costCfgTypeSheet = createCostCfgSheet(wb, costCfgHeaders, costCfgSheetName, billFormId, costAdaptionId);
            // 成本类型的下拉校验
            List<Map<String, String>> headList = CostExportCommonHelper.headMapToListMap(costCfgHeaders);
            // Dropdown validation starts at row 2, below the tips and header rows.
            CostExportCommonHelper.createValidation(costCfgTypeSheet, 2, headList, billFormId);

            // 下载模版中的header数据和枚举数据
            flushAllAndDownload(wb, exportFileName, view);
        } catch (Exception e) {
            // Any failure while building or writing the file is logged with its message only and
            // reported as a generic download failure. The workbook is still closed by the try
            // block.
            logger.error("CostCfgImportService downLoadTemplate  error : {}", e.getMessage());
            view.showErrorNotification(ResManager.loadKDString("下载模板失败。", "CostCfgImportService_32", SWC_PCS_BUSINESS, new Object[]{}));
        }
    }

    /**
     * Writes the workbook to a file and turns its URL into the form-scoped URL for app "pcs". It
     * stores that URL in the page cache and then asks the client to download it, but only when the
     * URL is non-empty.
     */
    private void flushAllAndDownload(SXSSFWorkbook wb, String fileName, IFormView view) throws IOException {
        logger.info("export data 8-1");
        String url = CostExportCommonHelper.writeFile(wb, fileName);
        String billFormId = getBillFormId(view.getParentView());
        String safeUrl = SWCURLHelper.getSafeUrl("pcs", billFormId, url);

        // The page cache gets the URL and full progress even when the URL comes back empty. Only
        // the client download action below depends on the URL being present.
        updateUrl(view, safeUrl);

        logger.info("export data 8-2");
        if (SWCStringUtils.isNotEmpty(safeUrl)) {
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", safeUrl);
        }
    }

    /**
     * Does the same write and cache update as flushAllAndDownload but sends no download action, so
     * the URL reaches the caller only through the page cache keys "url", "progress" and
     * "issuccess".
     */
    public void flushAll(SXSSFWorkbook wb, String fileName, IFormView view) throws IOException {
        logger.info("CostCfgImportService flushAll writeFile begin 1-1");
        String url = CostExportCommonHelper.writeFile(wb, fileName);
        String billFormId = getBillFormId(view.getParentView());
        String safeUrl = SWCURLHelper.getSafeUrl("pcs", billFormId, url);
        updateUrl(view, safeUrl);
        logger.info("CostCfgImportService flushAll updateUrl end 1-2");
    }

    /**
     * Progress is always set to DOUBLE_HUNDRED and issuccess to the string "false", whatever URL
     * is passed. The puts only reach the cache through the single saveChanges call at the end.
     */
    private void updateUrl(IFormView view, String url) {
        SWCPageCache pageCache = new SWCPageCache(view);
        pageCache.put("url", url);
        pageCache.put("progress", CostCfgImportConstants.DOUBLE_HUNDRED);
        pageCache.put("issuccess", "false");
        pageCache.saveChanges();
    }

    /**
     * The cast has no check. A parent view that is not a ListView throws ClassCastException, which
     * in downLoadTemplate is caught and shown as a download failure.
     */
    private String getBillFormId(IFormView view) {
        ListView listView = (ListView) view;
        return listView.getBillFormId();
    }

    /**
     * 创建成本设置sheet并写入表头
     */
    private SXSSFSheet createCostCfgSheet(SXSSFWorkbook wb, Map<String, String> costCfgHeaders, String sheetName, String billFormId, long costAdaptionId) {
        // Creates the sheet under the localized name. write2ExportCostCfgHead fills its header
        // rows, which the validation call in downLoadTemplate places data-row dropdowns beneath.
        SXSSFSheet sheet = wb.createSheet(sheetName);
        CostExportCommonHelper.write2ExportCostCfgHead(sheet, costCfgHeaders, billFormId, costAdaptionId);
        return sheet;
    }

    /**
     * 导入entity数据
     */
    public static void importCostCfgData(CostCfgImportConfig conf, List<Map<Integer, String>> rowDataList) {
        // Each map in rowDataList goes from a zero-based column index to cell text. conf carries
        // counters across calls: dealRows offsets the row indexes of this call, and failRows and
        // saveExcelRows add up per call.
        logger.info("CostCfgImportService importCostCfgData rowDataList size:{}", rowDataList.size());
        // Builds one ImportRowEntity per spreadsheet row. Progress and the error list below use
        // this unmerged list, so their counts and cell data refer to spreadsheet rows rather than
        // to merged entities.
        List<ImportRowEntity> dataRowEntityList = transformDataToRowEntity(conf, rowDataList);
        // Merging groups rows under a string key. Rows already logged as failed, during
        // transformation or merging, are filtered out before batching.
        List<ImportRowEntity> importRowEntityList = getImportRowMergeList(conf, dataRowEntityList);

        // 分批执行导入
        List<List<ImportRowEntity>> subList = Lists.partition(importRowEntityList, CostCfgImportConstants.IMPORT_BATCH_SIZE);
        // Lists.partition yields consecutive views of IMPORT_BATCH_SIZE rows, and the last view
        // may be shorter. For example, if the size were 500, 1200 merged rows would run as batches
        // of 500, 500 and 200.
        for (int i = 0; i < subList.size(); i++) {
            List<ImportRowEntity> costCfgBatchList = subList.get(i);
            // A failed batch does not stop the import. Its rows are logged as failed, so the
            // returned message is not needed here.
            dataImportOneBatch(conf, costCfgBatchList);
        }

        // 设置进度信息
        setProgressInfo(conf, dataRowEntityList);
        // 设置错误信息
        setErrorList(conf, dataRowEntityList);
    }

    /**
     * Runs only when this call logged errors. For each logged row index it rebuilds the original
     * cells keyed by column key, adds an errorMessage entry and appends the result to conf's
     * existing error list.
     */
    private static void setErrorList(CostCfgImportConfig conf, List<ImportRowEntity> dataRowEntityList) {
        Map<Integer, List<String>> logCache = conf.getLogCache();
        if (!CollectionUtils.isEmpty(logCache)) {
            // Maps each rowIndex of this call back to that row's raw cell map, so the error rows
            // show what the user typed.
            Map<Integer, Map<Integer, String>> indexAndDataMap = getIndexAndDataMap(dataRowEntityList);
            List<Map<String, Object>> errorList = getErrorList(conf, logCache, indexAndDataMap);
            List<Map<String, Object>> existErrorList = conf.getErrorList();
            if (errorList != null) {
                existErrorList.addAll(errorList);
            }
            conf.setErrorList(existErrorList);
            // Clearing here is why setProgressInfo must run first: it counts failures with
            // logCache.size(), which is 0 once the cache is cleared. It also keeps the next call
            // from seeing errors from this one.
            logCache.clear();
        }
    }

    /**
     * Produces one output map per logged row index, in logCache's iteration order, keyed by column
     * key (from colIndexKeyMap) with the raw cell text as value.
     */
    private static List<Map<String, Object>> getErrorList(CostCfgImportConfig conf, Map<Integer, List<String>> logCache, Map<Integer, Map<Integer, String>> indexAndDataMap) {
        List<Map<String, Object>> errorList = new ArrayList<>(10);
        // <colIndex,colKey>
        Map<Integer, String> colIndexKeyMap = conf.getCostCfgImportParamEntity().getColIndexKeyMap();
        Iterator<Map.Entry<Integer, List<String>>> iterator = logCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, List<String>> next = iterator.next();
            Integer index = next.getKey();
            // dataMap is null when the logged index belongs to no row of this call. Its output map
            // then holds only the errorMessage entry, if any.
            Map<Integer, String> dataMap = indexAndDataMap.get(index);
            Map<String, Object> costCfgErrorDataMap = new HashMap<>(16);
            if (dataMap != null) {
                Iterator<Map.Entry<Integer, String>> dataIterator = dataMap.entrySet().iterator();
                while (dataIterator.hasNext()) {
                    Map.Entry<Integer, String> dataNext = dataIterator.next();
                    Integer columnIndex = dataNext.getKey();
                    // A header that matched no column key maps to null here. HashMap accepts a
                    // null key, so the values of all such columns share that single null entry and
                    // the last one written is kept.
                    String columnKey = colIndexKeyMap.get(columnIndex);
                    String columnValue = dataNext.getValue();
                    costCfgErrorDataMap.put(columnKey, columnValue);
                }
            }
            addErrorColumn(logCache, index, costCfgErrorDataMap);
            errorList.add(costCfgErrorDataMap);
        }
        return errorList;
    }

    /**
     * Joins a row's logged messages without a separator into the errorMessage value. A row whose
     * messages are all null or empty gets no errorMessage entry.
     */
    private static void addErrorColumn(Map<Integer, List<String>> logCache, Integer index, Map<String, Object> costCfgErrorDataMap) {
        // add errorMessage column
        if (logCache == null) {
            return;
        }
        List<String> errors = logCache.get(index);

        if (errors == null) {
            return;
        }
        // Blank messages are removed before joining. For example, ["A empty。", "", "B wrong;"]
        // becomes "A empty;B wrong;" after the full-stop replacement below, matching the ';'
        // ending used by this class's own messages.
        errors = errors.stream().filter(error -> (error != null && !error.isEmpty())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(errors)) {
            // 错误信息中的中文句号替换为;
            String allErrorMessage = String.join("", errors);
            if (allErrorMessage.indexOf('。') != -1) {
                allErrorMessage = allErrorMessage.replace('。', ';');
            }
            costCfgErrorDataMap.put("errorMessage", allErrorMessage);
        }
    }

    /**
     * The key is read from the JSON "rowIndex" value, which getImportRowEntities sets to the same
     * number it passes to the ImportRowEntity constructor. Indexes within one call are distinct
     * because they grow with the loop counter.
     */
    private static Map<Integer, Map<Integer, String>> getIndexAndDataMap(List<ImportRowEntity> dataRowEntityList) {
        Map<Integer, Map<Integer, String>> indexAndDataMap = new HashMap<>(16);
        for (ImportRowEntity importRowEntity : dataRowEntityList) {
            Map<Integer, String> data = importRowEntity.getData();
            JSONObject jsonObjectData = importRowEntity.getJsonObjectData();
            int index = jsonObjectData.getIntValue("rowIndex");
            indexAndDataMap.put(index, data);
        }
        return indexAndDataMap;
    }

    private static List<ImportRowEntity> getImportRowMergeList(CostCfgImportConfig conf, List<ImportRowEntity> dataRowEntityList) {
        CostCfgImportDataOperate costCfgImportDataOperate = new CostCfgImportDataOperate();
        Map<String, ImportRowEntity> mergerResultMap = costCfgImportDataOperate.mergeCostCfgImportEntity(conf, dataRowEntityList);
        // The merge result map is flattened into a list, and any merged entity whose rowIndex
        // already has a logCache entry is left out.
        List<ImportRowEntity> importRowEntityList = getMergeResultList(mergerResultMap, conf.getLogCache());
        logger.info("CostCfgImportService importRowEntityList:{}", importRowEntityList.size());
        return importRowEntityList;
    }

    private static void setProgressInfo(CostCfgImportConfig conf, List<ImportRowEntity> dataRowEntityList) {
        Map<Integer, List<String>> logCache = conf.getLogCache();
        // The failed count adds the number of distinct row keys in logCache, which covers only
        // this call, because logCache is cleared at the end of each call.
        int failed = logCache.size();
        conf.setFailRows(conf.getFailRows() + failed);
        // dealRows grows by the number of spreadsheet rows before merging. The next call's
        // getImportRowEntities uses the new total as its rowIndex offset.
        conf.setDealRows(conf.getDealRows() + dataRowEntityList.size());
    }

    /**
     * Copies the merged entities in the map's iteration order, so batch order follows that map and
     * not the sheet order.
     */
    private static List<ImportRowEntity> getMergeResultList(Map<String, ImportRowEntity> mergerResultMap, Map<Integer, List<String>> logCache) {
        List<ImportRowEntity> costCfgMergerResultList = new ArrayList<>(10);
        Iterator<Map.Entry<String, ImportRowEntity>> iterator = mergerResultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ImportRowEntity> next = iterator.next();
            ImportRowEntity importRowEntity = next.getValue();
            costCfgMergerResultList.add(importRowEntity);
        }

        // 只取没有错误的数据进行成本设置导入
        return filterRightRows(costCfgMergerResultList, logCache);
    }

    /**
     * Derives the lookup maps from the first header row of conf.getDataHead() and stores them on
     * the shared param entity, then builds the row entities. It must run before
     * getImportRowEntities and getErrorList, which read these maps back.
     */
    private static List<ImportRowEntity> transformDataToRowEntity(CostCfgImportConfig conf, List<Map<Integer, String>> rowDataList) {
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();

        //<列标识,列字段名>
        Map<String, String> colKeyAndColumnNameMap = costCfgImportParamEntity.getColumnKeyAndColumnNameMap();
        // <列字段名,列标识>
        Map<String, String> columnNameAndColKeyMap = new HashMap<>(colKeyAndColumnNameMap.size());
        // Inverts column key to column name. If two keys share a display name, whichever comes
        // later in iteration wins, and the other key can no longer be reached from a header.
        colKeyAndColumnNameMap.forEach((key, value) -> {
            columnNameAndColKeyMap.put(value, key);
        });

        // <列索引,字段名>
        Map<Integer, String> colIndexAndColumnNameMap = conf.getDataHead().get(0);
        // <列索引,列标识>
        Map<Integer, String> columnIndexAndColKeyMap = getColumnIndexAndColKeyMap(colIndexAndColumnNameMap, columnNameAndColKeyMap);
        // These setters must come before getImportRowEntities, which reads colIndexKeyMap and
        // colIndexNameMap from the same entity. getErrorList later reads colIndexKeyMap as well.
        costCfgImportParamEntity.setColIndexNameMap(colIndexAndColumnNameMap);
        costCfgImportParamEntity.setColKeyNameMap(colKeyAndColumnNameMap);
        costCfgImportParamEntity.setColIndexKeyMap(columnIndexAndColKeyMap);

        return getImportRowEntities(conf, rowDataList, columnNameAndColKeyMap);
    }

    /**
     * Turns each cell map into JSON data keyed by column key and adds a default costCfgType for
     * some forms and a one-based rowIndex that includes earlier calls.
     */
    private static List<ImportRowEntity> getImportRowEntities(CostCfgImportConfig conf, List<Map<Integer, String>> rowDataList, Map<String, String> columnNameAndColKeyMap) {
        // The row count already processed by earlier calls. It offsets rowIndex so that indexes
        // stay distinct across calls on the same conf.
        int dealRowNum = conf.getDealRows();
        String costCfgType = CostExportCommonHelper.getCostCfgTypeName();
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        String billFormId = costCfgImportParamEntity.getBillFormId();
        // <列索引,列标识>
        Map<Integer, String> colIndexKeyMap = costCfgImportParamEntity.getColIndexKeyMap();
        // <列索引,列字段名>
        Map<Integer, String> colIndexAndColumnNameMap = costCfgImportParamEntity.getColIndexNameMap();

        List<ImportRowEntity> dataRowEntityList = new ArrayList<>(10);
        for (int i = 0; i < rowDataList.size(); i++) {
            Map<Integer, String> rowDataMap = rowDataList.get(i);

            // entity 行数据
            Map<String, Object> columnKeyAndValueMap = new HashMap<>(colIndexKeyMap.size());
            Iterator<Map.Entry<Integer, String>> iterator = colIndexKeyMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> next = iterator.next();
                Integer colIndex = next.getKey();
                // The value is null when the row has no entry for that column index. It is stored
                // as null under the column key.
                String value = rowDataMap.get(colIndex);
                String columnName = colIndexAndColumnNameMap.get(colIndex);
                // Required columns appear in the sheet header as "* Name"; stripping "* " gives
                // "Name", which matches columnNameAndColKeyMap. "*Name" without the space would
                // stay unmatched and map to a null key.
                if (columnName.contains("* ")) {
                    columnName = columnName.replace("* ", "");
                }
                String columnKey = columnNameAndColKeyMap.get(columnName);
                columnKeyAndValueMap.put(columnKey, value);
            }
            // 成本类型默认值
            if ("pcs_costsalaryitemcfg".equals(billFormId)
                    || "pcs_costsalaryfilecfg".equals(billFormId)
                    || "pcs_costpostcfg".equals(billFormId)
                    || "pcs_costempcfg".equals(billFormId)
                    || "pcs_costjobcfg".equals(billFormId)
                    || "pcs_costgroupcfg".equals(billFormId)) {
                // For these six forms the type is forced to the default cost-setting type name,
                // overwriting any value already placed under the costCfgType key from a column.
                columnKeyAndValueMap.put("costCfgType", costCfgType);
            }

            // 行索引 算上表头
            int rowIndex = dealRowNum + i + 1;
            // The index is also put into the JSON so that later steps can read it. For example,
            // with dealRows 300, the first row of this call gets rowIndex 301 (300 + 0 + 1).
            columnKeyAndValueMap.put("rowIndex", rowIndex);

            ImportRowEntity importRowEntity = new ImportRowEntity(rowIndex, rowDataMap);
            // The JSONObject is built from columnKeyAndValueMap. From here on, validation and
            // conversion work on this JSON data rather than on the raw cell map.
            importRowEntity.setJsonObjectData(new JSONObject(columnKeyAndValueMap));
            dataRowEntityList.add(importRowEntity);
        }
        return dataRowEntityList;
    }

    /**
     * Maps each header position to its column key after stripping the "* " marker. Headers with no
     * matching name get a null key, which later lookups treat as an unknown column.
     */
    private static Map<Integer, String> getColumnIndexAndColKeyMap(Map<Integer, String> colIndexAndColumnNameMap, Map<String, String> columnNameAndColKeyMap) {
        Map<Integer, String> columnIndexAndColKeyMap = new HashMap<>(16);
        Iterator<Map.Entry<Integer, String>> iterator = colIndexAndColumnNameMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, String> next = iterator.next();
            Integer colIndex = next.getKey();
            String columnName = colIndexAndColumnNameMap.get(colIndex);
            if (columnName.contains("* ")) {
                columnName = columnName.replace("* ", "");
            }
            String columnKey = columnNameAndColKeyMap.get(columnName);
            columnIndexAndColKeyMap.put(colIndex, columnKey);
        }
        return columnIndexAndColKeyMap;
    }

    /**
     * Runs one batch through validation, conversion to records, lookup of existing records, save
     * validation and save. It calls filterRightRows after the validation, conversion and
     * record-building steps. It returns "" on success or the exception message on failure, and the
     * caller ignores the return value.
     */
    private static String dataImportOneBatch(CostCfgImportConfig conf, List<ImportRowEntity> costCfgBatchList) {
        logger.info("CostCfgImportService dataImportOneBatch begin 1-1");
        try {
            // This is the same map that conf exposes. Every step writes errors into it by row
            // index, and filterRightRows is what stops a failed row from reaching later steps.
            Map<Integer, List<String>> logCache = conf.getLogCache();

            // 校验必录及数据格式
            CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
            // A failure inside validateImportData is logged there and rethrown, so the batch stops
            // and its rows are logged as failed.
            validateImportData(costCfgBatchList, logCache, costCfgImportParamEntity);
            logger.info("CostCfgImportService validateImportData end 1-2");

            // 根据错误信息过滤出没有错误的行数据
            List<ImportRowEntity> costCfgDealResultList = filterRightRows(costCfgBatchList, logCache);

            // <列标识,查询配置>
            Map<String, Map<String, String>> columnKeyAndQueryMap = costCfgImportParamEntity.getColumnKeyAndQueryMap();
            // <列标识,列字段名>
            Map<String, String> colKeyAndColNameMap = costCfgImportParamEntity.getColumnKeyAndColumnNameMap();
            String billFormId = costCfgImportParamEntity.getBillFormId();

            //枚举、多选、基础资料类型字段都是字符串型 转成动态实体类型
            CostCfgImportDataOperate costCfgImportDataOperate = new CostCfgImportDataOperate();
            // Replaces the string values of enum, multi-select and base-data columns in each row's
            // JSON with dynamic objects. It receives logCache, and the filter right after drops
            // any row it recorded.
            costCfgImportDataOperate.baseDataColumnConvertToDy(billFormId, costCfgDealResultList, colKeyAndColNameMap, columnKeyAndQueryMap, logCache);
            logger.info("CostCfgImportService baseDataColumnConvertToDy end 1-3");

            costCfgDealResultList = filterRightRows(costCfgDealResultList, logCache);

            List<Long> sourceIdList = new ArrayList<>(10);
            List<Long> salaryFileIdList = new ArrayList<>(10);
            // Reads costCfgNumber (and salaryFileNumber for pcs_costsalaryitemcfg) as
            // DynamicObject casts. It relies on the conversion above having stored objects there
            // for every row that is left, and a string there would send the batch to the catch.
            initSourceIdList(billFormId, sourceIdList, salaryFileIdList, costCfgDealResultList);
            logger.info("CostCfgImportService initSourceIdList end 1-4");
            // 查询数据表中已经存在的成本设置数据
            Long costAdaptionId = costCfgImportParamEntity.getCostAdaptionId();
            // <rowKey,dyObject>
            Map<String, DynamicObject> keyAndCostCfgDyMap = CostCfgImportHelper.queryCostCfgDy(billFormId, costAdaptionId, sourceIdList, salaryFileIdList);
            logger.info("CostCfgImportService initSourceIdList end 1-5");

            // 转成生产业务实体
            costCfgDealResultList = costCfgImportDataOperate.importEntityConvertToCostCfgDy(sourceIdList, costCfgDealResultList, keyAndCostCfgDyMap, conf);
            logger.info("CostCfgImportService importEntityConvertToCostCfgDy end 1-6");

            // 重复校验 保存校验 再过滤
            costCfgDealResultList = filterRightRows(costCfgDealResultList, logCache);

            // Rows that pass save validation come back with new rows first and then rows that
            // update an existing record.
            costCfgDealResultList = validateSaveOp(logCache, costCfgDealResultList, keyAndCostCfgDyMap);

            // Saves the rows that are left. Its per-row errors go into logCache, and rows saved
            // without error are counted into conf's saveExcelRows.
            batchDealImportUsableData(costCfgDealResultList, keyAndCostCfgDyMap, conf);

            logger.info("CostCfgImportService batchDealImportUsableData  end 1-9");
            return "";
        } catch (Exception e) {
            logger.error("CostCfgImportService dataImportOneBatch error...", e);
            // Rows of the failed batch that no step has logged yet are reported with the error.
            String errorMessage = ResManager.loadKDString("引入失败：{0};", "CostCfgImportService_36", SWC_PCS_BUSINESS, new Object[]{e.getMessage()});
            filterRightRows(costCfgBatchList, conf.getLogCache()).forEach(row -> CostCfgImportLoggerHelper.putRowErrors(errorMessage, row, conf.getLogCache()));
            // importCostCfgData ignores this value. The failure reaches the user only through the
            // row errors logged just above.
            return e.getMessage();
        }
    }

    /**
     * Splits rows by whether their rowKey matches an existing record and runs "save_validate" on
     * each group separately, then returns only the rows that passed. The output order is new rows
     * first, then updates, which differs from the input order.
     */
    private static List<ImportRowEntity> validateSaveOp(Map<Integer, List<String>> logCache, List<ImportRowEntity> costCfgDealResultList, Map<String, DynamicObject> keyAndCostCfgDyMap) {
        // 将要更新的数据
        List<ImportRowEntity> convertImportAddRowList = new ArrayList<>(10);
        List<ImportRowEntity> convertImportUpdateRowList = new ArrayList<>(10);

        for (ImportRowEntity importableRowInfo : costCfgDealResultList) {
            String rowKey = importableRowInfo.getRowKey();
            DynamicObject dbDynamicObj = keyAndCostCfgDyMap.get(rowKey);
            if (dbDynamicObj == null) {
                convertImportAddRowList.add(importableRowInfo);
                continue;
            }
            convertImportUpdateRowList.add(importableRowInfo);
        }

        // 保存校验
        executeOp("save_validate", convertImportAddRowList, logCache);
        // Keeping the groups apart limits each OperationResult to one group. executeOp returns at
        // once for an empty group.
        executeOp("save_validate", convertImportUpdateRowList, logCache);
        logger.info("CostCfgImportService executeOp save_validate end 1-7");

        // 过滤掉有错误的数据
        convertImportAddRowList = filterRightRows(convertImportAddRowList, logCache);
        convertImportUpdateRowList = filterRightRows(convertImportUpdateRowList, logCache);

        List<ImportRowEntity> costCfgImportList = new ArrayList<>(10);
        costCfgImportList.addAll(convertImportAddRowList);
        costCfgImportList.addAll(convertImportUpdateRowList);
        logger.info("CostCfgImportService filterRightRows end 1-8");

        return costCfgImportList;
    }

    /**
     * Sends each row to one of three paths by the state of its existing record. It saves inserts
     * and updates with "save", writes history versions for records with status C, saves collected
     * segment-store objects and then counts the saved entry lines.
     */
    private static void batchDealImportUsableData(List<ImportRowEntity> costCfgDealResultList, Map<String, DynamicObject> keyAndCostCfgDyMap, CostCfgImportConfig conf) {
        logger.info("CostCfgImportService batchDealImportUsableData  begin 1-1");
        if (CollectionUtils.isEmpty(costCfgDealResultList)) {
            return;
        }

        // getIgnoreKeysSet returns an empty set, so it is the only value passed as ignore keys to
        // the second transferDynamicObject call below.
        Set<String> ignoreKeysSet = getIgnoreKeysSet();
        List<ImportRowEntity> needSaveAddList = new ArrayList<>(10);
        List<ImportRowEntity> needSaveUpdateList = new ArrayList<>(10);
        List<DynamicObject> newHisDys = new ArrayList<>(10);
        List<ImportRowEntity> newHisImportRowEntity = new ArrayList<>(10);
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        Long costStruId = costCfgImportParamEntity.getCostStruId();
        String billFormId = costCfgImportParamEntity.getBillFormId();
        // Collects segment-store objects that fillCostSegmentInfo builds across all history rows.
        // They are saved once after the loop rather than once per row.
        DynamicObjectCollection costSegTypeStoreDyList = new DynamicObjectCollection();
        SWCDataServiceHelper costSegStoreHelper = new SWCDataServiceHelper("pcs_costsegstore");
        // Maps each dimension id of the cost structure to its storage number, for use when filling
        // segment fields on history objects.
        Map<Long, String> costStruDimensionIdMap = CostCfgHelper.getCostStruDimensionIdStorageNumberMap(costStruId);
        String costSourceType = CostCfgHelper.getCostType(billFormId);

        for (ImportRowEntity importableRowInfo : costCfgDealResultList) {
            DynamicObject currEntityDyObj = importableRowInfo.getDyObj();
            String rowKey = importableRowInfo.getRowKey();
            DynamicObject dbDynamicObj = keyAndCostCfgDyMap.get(rowKey);
            if (dbDynamicObj == null) {
                needSaveAddList.add(importableRowInfo);
                continue;
            }
            String status = dbDynamicObj.getString("status");
            // C 废弃状态 生成新的作为历史数据
            if ("A".equals(status) || "B".equals(status)) {
                needSaveUpdateList.add(importableRowInfo);
            } else if ("C".equals(status)) {
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(dbDynamicObj.getDataEntityType().getName());
                // The history object is created empty from the same entity type as the existing
                // record, so both transfers target matching fields.
                DynamicObject hisDyn = serviceHelper.generateEmptyDynamicObject();

                // 先复制库中数据，再用导入数据覆盖
                SWCHisBaseDataHelper.transferDynamicObject(dbDynamicObj, hisDyn, null, null);
                SWCHisBaseDataHelper.transferDynamicObject(currEntityDyObj, hisDyn, ignoreKeysSet, null);

                // The new object is marked with status C and linked to the existing record through
                // boid, which holds that record's id.
                hisDyn.set("status", "C");
                hisDyn.set("boid", dbDynamicObj.get("id"));
                Date firstBsed = currEntityDyObj.getDate("firstbsed");
                Date bsed = currEntityDyObj.getDate("bsed");
                // Both dates must be present. firstbsed is replaced by the imported bsed only when
                // dayBefore reports bsed before firstbsed.
                if (firstBsed != null && bsed != null && SWCDateTimeUtils.dayBefore(bsed, firstBsed)) {
                    hisDyn.set("firstbsed", bsed);
                }
                // 处理维度信息
                CostCfgHelper.fillCostSegmentInfo("costCfg", "1", costSegStoreHelper, hisDyn, costStruDimensionIdMap, costSegTypeStoreDyList);
                if ("pcs_costitemcfg".equals(billFormId)
                        || "pcs_costdeptcfg".equals(billFormId)
                ) {
                    CostCfgHelper.fillCostSegmentInfo("costCfgType", costSourceType, costSegStoreHelper, hisDyn, costStruDimensionIdMap, costSegTypeStoreDyList);
                }
                // newHisDys and newHisImportRowEntity grow in step, so a history save error can be
                // logged against the same rows.
                newHisDys.add(hisDyn);
                newHisImportRowEntity.add(importableRowInfo);
            }
        }
        logger.info("CostCfgImportService batchDealImportUsableData executeOp begin 1-2");
        Map<Integer, List<String>> logCache = conf.getLogCache();
        // 保存新增数据
        executeOp("save", needSaveAddList, logCache);

        // 更新数据
        executeOp("save", needSaveUpdateList, logCache);
        logger.info("CostCfgImportService batchDealImportUsableData executeOp end 1-2");

        // 无时间轴处理
        HisResponse<VersionChangeRespData> response = BaseDataHisHelper.saveNoTimeVersion(newHisDys.toArray(new DynamicObject[newHisDys.size()]), true);
        logger.info("CostCfgImportService batchDealImportUsableData saveNoTimeVersion end 1-3");

        // The segment-store objects are saved after the history versions, in one call for the
        // whole batch.
        costSegStoreHelper.save(costSegTypeStoreDyList);

        // 返回错误信息处理
        setLogInfoByResponse(response, newHisImportRowEntity, conf.getLogCache());
        // Saved rows count the entry lines of the rows that came through the save without an error.
        int excelNum = 0;
        for (ImportRowEntity savedRow : filterRightRows(costCfgDealResultList, logCache)) {
            List<JSONObject> jsonObjectDataList = savedRow.getJsonObjectDataList();
            excelNum += (jsonObjectDataList == null) ? 0 : jsonObjectDataList.size();
        }
        // saveExcelRows accumulates across batches and calls. For example, two rows with 3 and 2
        // entry lines add 5.
        conf.setSaveExcelRows(conf.getSaveExcelRows() + excelNum);
        logger.info("CostCfgImportService batchDealImportUsableData setLogInfoByResponse end 1-4");
    }

    /**
     * A null response, or one with an empty error message, logs nothing. Otherwise the same
     * message is put on each row passed in.
     */
    private static void setLogInfoByResponse(HisResponse<VersionChangeRespData> response, List<ImportRowEntity> newHisImportRowEntity, Map<Integer, List<String>> logCache) {
        if (response != null) {
            if (SWCStringUtils.isNotEmpty(response.getErrorMessage())) {
                String errorMessage = response.getErrorMessage();
                for (ImportRowEntity importRowEntity : newHisImportRowEntity) {
                    CostCfgImportLoggerHelper.putRowErrors(errorMessage, importRowEntity, logCache);
                }
            }
        }
    }

    /**
     * Returns a new empty set on each call. The expected size of 6 only sets its initial capacity.
     */
    private static Set<String> getIgnoreKeysSet() {
        // 保存到数据库不需要设置值的字段
        return Sets.newHashSetWithExpectedSize(6);
    }

    /**
     * Fills the caller's lists in place with one source id per row, in row order. salaryFileIdList
     * is filled only for pcs_costsalaryitemcfg and stays empty for other forms.
     */
    private static void initSourceIdList(String billFormId, List<Long> sourceIdList, List<Long> salaryFileIdList, List<ImportRowEntity> costCfgDealResultList) {
        for (ImportRowEntity importRowEntity : costCfgDealResultList) {
            DynamicObject costCfgDy = (DynamicObject) importRowEntity.getJsonObjectData().get("costCfgNumber");
            long sourceId = costCfgDy.getLong("id");
            sourceIdList.add(sourceId);

            if ("pcs_costsalaryitemcfg".equals(billFormId)) {
                DynamicObject costSalaryFileItemDy = (DynamicObject) importRowEntity.getJsonObjectData().get("salaryFileNumber");
                long salaryFileId = costSalaryFileItemDy.getLong("id");
                salaryFileIdList.add(salaryFileId);
            }

        }
    }

    /**
     * Keeps rows whose getRowIndex has no key in logCache and returns a new list, leaving the
     * input unchanged. An empty cache keeps every row.
     */
    private static List<ImportRowEntity> filterRightRows(List<ImportRowEntity> costCfgDealResultList, Map<Integer, List<String>> logCache) {
        return costCfgDealResultList.stream().filter(o1 -> !logCache.containsKey(o1.getRowIndex())).collect(Collectors.toList());
    }

    /**
     * 操作
     */
    public static void executeOp(String opName, List<ImportRowEntity> costCfgDealResultList, Map<Integer, List<String>> logCache) {
        if (CollectionUtils.isEmpty(costCfgDealResultList)) {
            return;
        }

        List<DynamicObject> waitDys = new ArrayList<>(10);
        Map<Long, ImportRowEntity> costCfgDataMap = new HashMap<>(16);
        // 操作
        for (int i = 0; i < costCfgDealResultList.size(); i++) {
            ImportRowEntity rowEntity = costCfgDealResultList.get(i);
            DynamicObject dy = rowEntity.getDyObj();
            waitDys.add(dy);
            // Rows are indexed by record id. If two rows share an id, the later one replaces the
            // earlier, and an error on that id is logged only against the later row.
            costCfgDataMap.put(dy.getLong("id"), rowEntity);
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isimport", "1");
        // These option variables are passed with every operation this method runs, for both save
        // validation and save.
        operateOption.setVariableValue("hasRight", "true");
        // 实现操作不带动态表单
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult operationResult = opImpl.localInvokeOperation(opName, waitDys.toArray(new DynamicObject[0]), operateOption);

        dealOperationResult(costCfgDataMap, operationResult, logCache);
    }

    /**
     * 处理返回结果
     */
    private static void dealOperationResult(Map<Long, ImportRowEntity> costCfgDataMap, OperationResult operationResult, Map<Integer, List<String>> logCache) {
        // Successful results log nothing. On failure, each error info is logged against the row
        // whose record id equals its primary key, parsed through its string form into a Long.
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                ImportRowEntity importRowEntity = costCfgDataMap.get(Long.parseLong(String.valueOf(operateInfo.getPkValue())));
                CostCfgImportLoggerHelper.putRowErrors(operateInfo.getMessage(), importRowEntity, logCache);
            }
            String msg = operationResult.getMessage();
            // When the result has no per-record infos but carries a general message, that message
            // is logged on every row of the call, so that none of them is treated as passed.
            if (CollectionUtils.isEmpty(operateInfos) && SWCStringUtils.isNotEmpty(msg)) {
                for (ImportRowEntity importRowEntity : costCfgDataMap.values()) {
                    CostCfgImportLoggerHelper.putRowErrors(msg, importRowEntity, logCache);
                }
            }
        }
    }

    /**
     * Checks the sheet header against the template headers and that at least one data row exists.
     * It returns "" when all checks pass, and otherwise the first localized error found.
     */
    public String validatorImportData(Map<String, String> costCfgHeaders, Sheet sheetAt) {
        //  合法性校验
        List<String> excelHeader = CostCfgImportSheetHandler.getExcelHeader(sheetAt);
        if (excelHeader.isEmpty()) {
            return ResManager.loadKDString("解析Excel失败，在第一行没有读取到任何数据。", "CostCfgImportService_22", SWC_PCS_BUSINESS, new Object[]{});
        }

        // The counts must be equal before positions are compared, so the loop below cannot run
        // past valueList.
        if (excelHeader.size() != costCfgHeaders.size()) {
            return ResManager.loadKDString("表头字段与模板不一致，引入失败。", "CostCfgImportService_23", SWC_PCS_BUSINESS, new Object[]{});
        }

        Collection<String> valueCollection = costCfgHeaders.values();
        List<String> valueList = new ArrayList<>(valueCollection);
        for (int i = 0; i < excelHeader.size(); i++) {
            String column = valueList.get(i);
            String excelColumn = excelHeader.get(i);
            // Columns are compared by position in costCfgHeaders' iteration order. A template
            // header "Name" accepts "Name" or "* Name" in the sheet, but not "*Name" or a
            // reordered column.
            if (!SWCStringUtils.equals(column, excelColumn) && !SWCStringUtils.equals("* " + column, excelColumn)) {
                return String.format(Locale.ROOT, ResManager.loadKDString("表头字段与模板不一致，引入失败。", "CostCfgImportService_23", SWC_PCS_BUSINESS, new Object[]{}), excelColumn);
            }
        }
        int lastRowNum = sheetAt.getLastRowNum();
        // getLastRowNum is zero-based and rows 0 and 1 hold the tips and the header, so a value of
        // 1 or less means no data row.
        if (lastRowNum <= 1) {
            return ResManager.loadKDString("解析Excel失败，除了表头没有读取到任何数据。", "CostCfgImportService_35", SWC_PCS_BUSINESS, new Object[]{});
        }
        return "";
    }

    /**
     * 校验导入的数据
     */
    private static void validateImportData(List<ImportRowEntity> costCfgBatchList, Map<Integer, List<String>> logCache, CostCfgImportParamEntity costCfgImportParamEntity) {
        try {
            logger.info("CostCfgImportValidator validateMustInputAndRight begin 1");
            // 在这里校验是不是必录
            String billFormId = costCfgImportParamEntity.getBillFormId();
            List<String> mustInputColumn = costCfgImportParamEntity.getMustInputColumn();
            Map<String, String> colKeyAndColNameMap = costCfgImportParamEntity.getColumnKeyAndColumnNameMap();
            Map<String, DynamicObject> columnKeyAndDimensionDy = costCfgImportParamEntity.getColumnKeyAndDimensionDyMap();
            validateMustInputAndRight(billFormId, costCfgBatchList, mustInputColumn, colKeyAndColNameMap, columnKeyAndDimensionDy, logCache);
            logger.info("CostCfgImportValidator validateMustInputAndRight end 2");
        } catch (Exception e) {
            logger.error("CostCfgImportValidator validateImportData error: ", e);
            throw e;
        }
    }

    /**
     * Checks every entry line of each row. A row with no entry lines gets one row-level error. For
     * each entry, the four validators each return "" when the line is valid, so their
     * concatenation is empty only when all of them pass.
     */
    private static void validateMustInputAndRight(String billFormId, List<ImportRowEntity> costCfgDealResultList, List<String> mustInputColumn, Map<String, String> colKeyAndColNameMap, Map<String, DynamicObject> columnKeyAndDimensionDy, Map<Integer, List<String>> logCache) {
        List<String> costTypeNameList = CostExportCommonHelper.getCostTypeNameList();
        Map<String, String> costTypeNameByFormIdMap = CostExportCommonHelper.getCostTypeNameMapByFormId(billFormId);
        for (ImportRowEntity importRowEntity : costCfgDealResultList) {
            List<JSONObject> jsonObjectDataList = importRowEntity.getJsonObjectDataList();
            if (CollectionUtils.isEmpty(jsonObjectDataList)) {
                String errorMessage = ResManager.loadKDString("请填写成本设置;", "CostCfgImportDataOperate_7", SWC_PCS_BUSINESS, new Object[]{});
                int rowIndex = importRowEntity.getRowIndex();
                CostCfgImportLoggerHelper.putRowError(rowIndex, errorMessage, logCache);
                continue;
            }
            for (JSONObject jsonData : jsonObjectDataList) {
                String mustInputError = validatorMustInputColumn(jsonData, mustInputColumn, colKeyAndColNameMap, columnKeyAndDimensionDy);
                String typeError = validatorCostCfgEntryType(billFormId, jsonData, costTypeNameList, costTypeNameByFormIdMap);
                String dateError = validatorDate(jsonData);
                String percentError = validatorProportion(jsonData);
                String allErrorMessage = mustInputError + typeError + dateError + percentError;

                if (SWCStringUtils.isNotEmpty(allErrorMessage)) {
                    int rowIndex = importRowEntity.getRowIndex();
                    // The entry error is logged with both the row's index and the entry's own JSON
                    // rowIndex, so the message can point at the sheet line inside a merged row.
                    int rowEntryIndex = jsonData.getInteger("rowIndex");
                    CostCfgImportLoggerHelper.putRowEntryError(rowIndex, rowEntryIndex, allErrorMessage, logCache);
                }
            }
        }
    }

    /**
     * Returns the concatenated messages for required fields that are empty, plus missing required
     * dimension segments when the type is priority or fallback. It returns an empty string when
     * nothing is missing.
     */
    private static String validatorMustInputColumn(JSONObject jsonData, List<String> mustInputColumn, Map<String, String> colKeyAndColNameMap, Map<String, DynamicObject> columnKeyAndDimensionDy) {
        StringBuilder sb = new StringBuilder();
        for (String columnKey : mustInputColumn) {
            // Only keys present in the JSON are checked. A key that is absent passes, and a key
            // whose value is null or empty fails.
            boolean flag = jsonData.containsKey(columnKey);
            if (flag) {
                String columnValue = jsonData.getString(columnKey);
                if (SWCStringUtils.isEmpty(columnValue)) {
                    String columnName = colKeyAndColNameMap.get(columnKey);
                    String errorMessage = ResManager.loadKDString("{0}字段不能为空;", "CostCfgImportService_25", SWC_PCS_BUSINESS, new Object[]{columnName});
                    sb.append(errorMessage);
                }
            }
        }

        //优先成本设置、兜底成本设置需要维度校验
        String costCfgType = jsonData.getString("costCfgType");
        if (CostExportCommonHelper.getPriorityTypeName().equals(costCfgType)
                || CostExportCommonHelper.getRevealTypeName().equals(costCfgType)) {
            Iterator<Map.Entry<String, DynamicObject>> iterator = columnKeyAndDimensionDy.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, DynamicObject> next = iterator.next();
                //columnKey 获取对应成本维度的动态实体
                DynamicObject dimensionDy = next.getValue();
                boolean isRequired = dimensionDy.getBoolean("isrequired");//是否必录
                int storageSetNumber = dimensionDy.getInt("storageset.number");
                if (isRequired) {
                    // Dimension values are stored under "segment" plus the storage number, so a
                    // required dimension with storageset.number 3 is read from "segment3".
                    String value = jsonData.getString("segment" + storageSetNumber);
                    if (SWCStringUtils.isEmpty(value)) {
                        String costDimensionName = dimensionDy.getString("costdimension.name");
                        String errorMessage = ResManager.loadKDString("{0}字段不能为空;", "CostCfgImportService_25", SWC_PCS_BUSINESS, new Object[]{costDimensionName});
                        sb.append(errorMessage);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * A missing bsed passes. Otherwise the text must be exactly 10 characters long and parse as
     * yyyy-MM-dd, so a value with a one-digit month or day fails on length before any parsing.
     */
    private static String validatorDate(JSONObject jsonData) {
        Object bsedObj = jsonData.get("bsed");
        String error = "";
        if (bsedObj == null) {
            return error;
        }
        if (String.valueOf(bsedObj).length() != 10) {
            error = String.format(Locale.ROOT, ResManager.loadKDString("生效日期格式为yyyy-mm-dd，请确认调整;", "CostCfgImportService_26", SWC_PCS_BUSINESS, new Object[]{}), bsedObj);
        } else {
            try {
                SWCDateTimeUtils.parseDate(String.valueOf(bsedObj), "yyyy-MM-dd");
            } catch (ParseException e) {
                error = String.format(Locale.ROOT, ResManager.loadKDString("生效日期格式为yyyy-mm-dd，请确认调整;", "CostCfgImportService_26", SWC_PCS_BUSINESS, new Object[]{}), bsedObj);
            }
        }
        return error;
    }

    /**
     * Accepts whole numbers from 1 to 100 and writes the parsed int back into the JSON. For
     * example, "50.00" has all-zero decimals and becomes 50, "50.5" fails as non-integer, "0"
     * fails the range check and "abc" fails parsing.
     */
    private static String validatorProportion(JSONObject jsonData) {
        Object proportionObj = jsonData.get("proportion");
        String error = "";
        if (proportionObj == null) {
            return error;
        }
        String proportionStr = String.valueOf(proportionObj);
        try {
            String proportion;
            if (proportionStr.contains(".")) {
                int length = proportionStr.length();
                String substring = proportionStr.substring(proportionStr.indexOf('.') + 1, length);
                boolean flag = isAllZero(substring);
                if (!flag) {
                    return ResManager.loadKDString("百分比只能输入整数;", "CostCfgImportService_27", SWC_PCS_BUSINESS, new Object[]{});
                }
                // Only the digits before the first '.' are parsed. For example, "100." has an
                // empty fraction, which isAllZero accepts, so it becomes 100, while "." alone
                // parses "" and fails as non-integer.
                proportion = proportionStr.substring(0, proportionStr.indexOf('.'));
            } else {
                proportion = String.valueOf(proportionObj);
            }
            int i = Integer.parseInt(proportion);
            if (i < 1 || i > 100) {
                error = ResManager.loadKDString("百分比超出数值范围[1,100];", "CostCfgImportService_28", SWC_PCS_BUSINESS, new Object[]{});
            } else {
                // The value is replaced with an Integer, so later conversion sees a number instead
                // of the original text.
                jsonData.put("proportion", i);
            }
        } catch (Exception e) {
            error = ResManager.loadKDString("百分比只能输入整数;", "CostCfgImportService_27", SWC_PCS_BUSINESS, new Object[]{});
        }
        return error;
    }

    /**
     * Returns true only if every character is '0'. An empty string has no characters to test, so
     * it returns true.
     */
    public static boolean isAllZero(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!("0".equals(str.substring(i, i + 1)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty type passes here. Otherwise the type must be a known name. For pcs_costitemcfg and
     * pcs_costdeptcfg it must also appear in this form's own type map, and other forms only need
     * the global check.
     */
    private static String validatorCostCfgEntryType(String billFormId, JSONObject jsonData, List<String> costTypeNameList, Map<String, String> costTypeNameByFormIdMap) {
        String errorMessage = "";
        String costTypeName = jsonData.getString("costCfgType");
        if (SWCStringUtils.isEmpty(costTypeName)) {
            return errorMessage;
        }

        // 是否存在
        if (costTypeNameList.contains(costTypeName)) {
            String costTypeNameValue = costTypeNameByFormIdMap.get(costTypeName);
            if ("pcs_costitemcfg".equals(billFormId) && SWCStringUtils.isEmpty(costTypeNameValue)) {
                errorMessage = ResManager.loadKDString("薪酬项目成本设置中只有成本设置和优先成本设置两种类型;", "CostCfgImportService_29", SWC_PCS_BUSINESS, new Object[]{});
            } else if ("pcs_costdeptcfg".equals(billFormId) && SWCStringUtils.isEmpty(costTypeNameValue)) {
                errorMessage = ResManager.loadKDString("组织薪酬成本设置中只有成本设置和兜底成本设置两种类型;", "CostCfgImportService_30", SWC_PCS_BUSINESS, new Object[]{});
            }

        } else {
            errorMessage = ResManager.loadKDString("成本类型不存在;", "CostCfgImportService_31", SWC_PCS_BUSINESS, new Object[]{});
        }
        return errorMessage;
    }

}
