/*
 * Builds export rows for the cost setup results of one calculation task, stored in form
 * "pcs_costsetuprst", with one task per page. call() installs the caller's RequestContext.
 * getExportData then loads either every selected record by id or one page of the task's records,
 * filtered by caltask.id plus the cached list filters. queryExportData uses CostCommonHelper to
 * resolve each entry's default cost setup constant, the dimensions of cost structure costStruId,
 * and the base data values those constants refer to. setColumnValue turns the results into maps of
 * fixed and dynamic column values, numbering rows continuously from pageIndex * pageSize.
 */
package kd.swc.pcs.business.costthread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.pcs.business.costcfg.CostSetUpExportHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

public class CostSetUpExportThread implements Callable<List<Map<String, Object>>> {

    protected static final Log logger = LogFactory.getLog(CostSetUpExportThread.class);
    private int pageIndex;
    private RequestContext requestContext;
    private List<Long> batchList;
    private Long calTaskId;
    private int pageSize;
    private Long costStruId;
    private Map<String, String> dynamicColumnMap;
    private List<QFilter> costSetUpFiltersFromCache;

    public CostSetUpExportThread(int pageIndex, RequestContext requestContext, List<Long> batchList,
                                 Long calTaskId, int pageSize, Long costStruId, Map<String, String> dynamicColumnMap,
                                 List<QFilter> costSetUpFiltersFromCache) {
        this.pageIndex = pageIndex;
        this.requestContext = requestContext;
        this.batchList = batchList;
        this.calTaskId = calTaskId;
        this.pageSize = pageSize;
        this.costStruId = costStruId;
        this.dynamicColumnMap = dynamicColumnMap;
        this.costSetUpFiltersFromCache = costSetUpFiltersFromCache;
    }

    @Override
    public List<Map<String, Object>> call() {
        // set requestContext
        RequestContext.copyAndSet(requestContext);
        return getExportData(batchList, calTaskId, pageIndex, pageSize, costStruId);

    }

    /**
     * get export data
     */
    private List<Map<String, Object>> getExportData(List<Long> selectRows, Long calTaskId, int pageIndex,int pageSize, Long costStruId) {

        // Selected ids bypass both the task filter and the cached filters and ignore paging, so
        // one task returns all selected rows.
        if (selectRows.size() > 0) { // if list is not empty, query export data by ids.
            QFilter[] selectIdFilter = {new QFilter("id", "in", selectRows)};

            return queryExportData(selectIdFilter, costStruId);
        }
        logger.info("CostSetUpExportThread getExportData begin, pageIndex : {}", pageIndex);
        // query export data by filter.
        QFilter calTaskIdFilter = new QFilter("caltask.id", "=", calTaskId);
        if (null != costSetUpFiltersFromCache) {
            for (QFilter filterFromCache : costSetUpFiltersFromCache) {
                calTaskIdFilter.and(filterFromCache);

            }
        }
        return queryExportData(new QFilter[]{calTaskIdFilter}, pageIndex, pageSize, costStruId);

    }

    /**
     * get all export data matching the filters.
     */
    private List<Map<String, Object>> queryExportData(QFilter[] filters, Long costStruId) {

        // Page 0 with Integer.MAX_VALUE rows loads every match at once, and because pageIndex is 0
        // the row numbers start at 0.
        return queryExportData(filters, 0, Integer.MAX_VALUE, costStruId);
    }

    /**
     * get export data and replace value.
     */
    private List<Map<String, Object>> queryExportData(QFilter[] filters, int pageIndex, int pageSize, Long costStruId) {

        String selectField = getSelectField();

        List<Map<String, Object>> dataList = new ArrayList<>(10);

        logger.info("CostSetUpExportThread load data begin");
        // Ordering by salary file and then by salary item keeps the order the same for every page
        // task, which the paging relies on.
        DynamicObject[] coll = BusinessDataServiceHelper.load("pcs_costsetuprst", selectField, filters, "salaryfile.id asc, salaryitem.id asc", pageIndex, pageSize);
        logger.info("CostSetUpExportThread load data end");
        // 1.get need query costStruConst info of query result
        List<Long> defCostSetUpConstIds = new ArrayList<>(10);
        for (DynamicObject dy : coll) {
            DynamicObjectCollection salaryItemEntryDys = dy.getDynamicObjectCollection("entryentity");
            for (DynamicObject salaryItemEntryDy : salaryItemEntryDys) {
                long defCostSetUpConstId = salaryItemEntryDy.getLong("defcostsetupconst.id");
                defCostSetUpConstIds.add(defCostSetUpConstId);
            }
        }
        // 2. get targetEntry by defCostSetUpConst.
        Map<Long, DynamicObject> constEntryIdMap = CostCommonHelper.getConstEntryIdMap(defCostSetUpConstIds);
        DynamicObjectCollection dimensionEntryColl = CostCommonHelper.getCostStruDimById(costStruId);
        Map<String, DynamicObject> allDimensionMap = CostCommonHelper.getAllDimensionMap(dimensionEntryColl);
        // 3. get constsTargetDB  and  const value type and query db filter.
        Map<String, List<Long>> constQueryResultMap = CostCommonHelper.getConstNeedQueryDbMap(constEntryIdMap, dimensionEntryColl);
        // query detail information of const need to query db.
        Map<String, HashMap<String, DynamicObject>> baseDataValueMap = CostCommonHelper.getBaseDataValueMap(constQueryResultMap);
        // The first row of this page is numbered pageIndex * pageSize, for example 1000 for
        // pageIndex 2 and pageSize 500.
        int rowSeq = pageIndex * pageSize;
        setColumnValue(dataList, coll, constEntryIdMap, allDimensionMap, rowSeq, baseDataValueMap);
        logger.info("CostSetUpExportThread getExportData end , pageIndex :{} ", pageIndex);

        return dataList;
    }

    /**
     * get select field
     */
    private String getSelectField() {

        return "caltask,salaryfile,person,costadapter,enable,salaryitem,costitem,entryentity,percentage,aotucostsetupconst,defcostsetupconst,isrevealdetail,maxmount,aotucostsetupconstval,defcostsetupconstval";
    }


    /**
     * Each record yields one row per salary item entry, or a single row when it has none. rowSeq
     * is incremented after each row, so a record with three entries starting at 1000 uses 1000 to
     * 1002 and the next record starts at 1003.
     */
    private void setColumnValue(List<Map<String, Object>> dataList, DynamicObject[] coll, Map<Long, DynamicObject> constEntryIdMap, Map<String, DynamicObject> queryCostStruMap,
                                int rowSeq, Map<String, HashMap<String, DynamicObject>> baseDataValueMap) {
        int size = coll.length;
        for (int i = 0; i < size; i++) {
            DynamicObject costSetUpDy = coll[i];
            DynamicObjectCollection salaryItemEntryDys = costSetUpDy.getDynamicObjectCollection("entryentity");
            // A record with no entries still gets one row, whose fixed columns are built with a
            // null entry.
            if (salaryItemEntryDys.isEmpty()) {
                // dynamic columnNumber map must be added,that ensure dynamic column is displayed after export.
                Map<String, Object> valueMap = CostSetUpExportHelper.setFixColumnValue(rowSeq, null, costSetUpDy);
                setDynamicColumnValue(valueMap);
                rowSeq++;
                dataList.add(valueMap);
            } else {
                for (DynamicObject salaryItemEntryDy : salaryItemEntryDys) {
                    // Each entry row starts from the record's fixed columns and the entry's own
                    // values, then receives the dynamic cost structure columns.
                    Map<String, Object> valueMap = CostSetUpExportHelper.setFixColumnValue(rowSeq, salaryItemEntryDy, costSetUpDy);
                    setDynamicColumnValueByEntryInfo(constEntryIdMap, queryCostStruMap, valueMap, salaryItemEntryDy, baseDataValueMap);
                    dataList.add(valueMap);
                    rowSeq++;
                }
            }
        }
    }

    /**
     * Fills the dynamic columns of one entry row from its default cost setup constant. When the
     * constant id is not in constEntryIdMap, the method returns early and adds no dynamic column
     * values.
     */
    private void setDynamicColumnValueByEntryInfo(Map<Long, DynamicObject> constEntryIdMap, Map<String, DynamicObject> queryCostStruMap, Map<String, Object> valueMap, DynamicObject salaryItemEntryDy, Map<String, HashMap<String, DynamicObject>> baseDataValueMap) {
        long defCostSetUpConstId = salaryItemEntryDy.getLong("defcostsetupconst.id");
        // get defCostSetUp targetEntry
        DynamicObject constResult = constEntryIdMap.get(defCostSetUpConstId);
        if (constResult == null) {
            return;
        }
        // A fresh iterator is taken for each row because an iterator can be walked only once; the
        // helper uses it to visit every dynamic column key.
        Iterator<Map.Entry<String, String>> iterator = dynamicColumnMap.entrySet().iterator();
        CostCommonHelper.setDynamicColumnValue(valueMap, constResult, queryCostStruMap, iterator, baseDataValueMap);

    }

    /**
     * Every key of dynamicColumnMap gets an empty string, and the map's values are not read here.
     */
    private void setDynamicColumnValue(Map<String, Object> valueMap) {
        Iterator<Map.Entry<String, String>> iterator = dynamicColumnMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            // if db not contains this colum data.
            valueMap.put(key, "");
        }

    }

}
