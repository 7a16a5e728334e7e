/*
 * Loads cost configuration records of the form named by billFormId for export and groups them by
 * cost adapter id. Each instance handles one page and runs as a Callable. call() first copies the
 * caller's RequestContext onto the worker thread. getExportData then either loads every selected
 * row by id or loads one page using the supplied filters. Before the query, convertFilter drops
 * null filters and widens any "bsed" filter into an effective-date range check, and
 * queryExportData keys the loaded rows by costadapter.id.
 */
package kd.swc.pcs.business.costthread;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class CostCfgExportThread implements Callable<Map<Long, List<DynamicObject>>> {

    private int pageIndex;
    private RequestContext requestContext;
    private List<Long> batchList;
    private int pageSize;
    private String billFormId;
    private List<QFilter> filters;

    public CostCfgExportThread(int pageIndex, RequestContext requestContext, List<Long> batchList,
                               int pageSize, String billFormId, List<QFilter> filters) {

        this.pageIndex = pageIndex;
        this.requestContext = requestContext;
        this.batchList = batchList;
        this.pageSize = pageSize;
        this.billFormId = billFormId;
        this.filters = filters;
    }

    protected static final Log logger = LogFactory.getLog(CostCfgExportThread.class);

    @Override
    public Map<Long, List<DynamicObject>> call() {
        // set requestContext
        RequestContext.copyAndSet(requestContext);

        // The context is copied before this call because the load below runs on the worker thread,
        // not on the thread that built this task.
        return getExportData(batchList, pageIndex, pageSize, billFormId, filters);

    }

    /**
     * When selectRows is non-empty, paging is ignored and every matching id is loaded in one
     * query. The id filter is appended to a copy of the filters list, which page tasks share.
     */
    public Map<Long, List<DynamicObject>> getExportData(List<Long> selectRows, int pageIndex, int pageSize, String billFormId, List<QFilter> filters) {

        // Both the id filter and convertFilter's null removal change this list, so working on a
        // copy leaves the caller's list untouched; null or empty input yields an empty list.
        filters = CollectionUtils.isEmpty(filters) ? new ArrayList<>() : new ArrayList<>(filters);

        // The id filter is combined with the other filters rather than replacing them, so a
        // selected row that fails any of them is not returned.
        if (selectRows.size() > 0) {
            filters.add(new QFilter("id", "in", selectRows));
            QFilter[] selectIdFilter = convertFilter(filters);

            return queryExportData(selectIdFilter, billFormId);
        }

        QFilter[] queryFilter = convertFilter(filters);

        return queryExportData(queryFilter, pageIndex, pageSize, billFormId);
    }

    private QFilter[] convertFilter(List<QFilter> filters) {
        // Null entries are removed before the array is sized, so each index i lines up with a
        // non-null QFilter whose property can be read.
        filters.removeAll(Collections.singleton(null));
        QFilter[] qFilterArray = new QFilter[filters.size()];
        for (int i = 0; i < filters.size(); i++) {
            QFilter qFilter = filters.get(i);
            String property = qFilter.getProperty();

            // Only a filter on property "bsed" is rewritten; every other filter is copied into the
            // same slot unchanged.
            if ("bsed".equals(property)) {
                dealDataFilter(qFilterArray, i, qFilter);
            } else {
                qFilterArray[i] = filters.get(i);
            }
        }
        return qFilterArray;
    }

    /**
     * Reads the "bsed" filter's value, whatever its operator, as a date D and builds bsed <= D and
     * bsled >= D, so a record matches when its range from bsed to bsled contains D; a record
     * effective from D-10 to D+5 matches, one starting at D+1 does not.
     */
    private void dealDataFilter(QFilter[] qFilterArray, int i, QFilter qFilter) {
        Object leftDateObj = qFilter.getValue();
        try {
            Date date = SWCDateTimeUtils.parseDate(String.valueOf(leftDateObj));
            QFilter qFilterDate = new QFilter("bsed", "<=", date);
            qFilterArray[i] = qFilterDate.and(new QFilter("bsled", ">=", date));
        } catch (ParseException e) {
            logger.error("dealDataFilter error", e.getMessage());
        }
    }

    private Map<Long, List<DynamicObject>> queryExportData(QFilter[] filters, String billFormId) {

        // Page 0 with Integer.MAX_VALUE as the size loads every matching row in one call instead
        // of a single page.
        return queryExportData(filters, 0, Integer.MAX_VALUE, billFormId);
    }

    /**
     * get export data grouped by cost adapter id
     */
    private Map<Long, List<DynamicObject>> queryExportData(QFilter[] filters, int pageIndex, int pageSize, String billFormId) {

        String selectField = getSelectField();

        Map<Long, List<DynamicObject>> dataMap = new HashMap<>(16);

        // Sorting by number ascending gives every page task the same order, and the rows inside
        // each cost adapter's list keep that order.
        DynamicObject[] coll = BusinessDataServiceHelper.load(billFormId, selectField, filters, "number asc", pageIndex, pageSize);

        for (DynamicObject dy : coll) {
            long costAdapterId = dy.getLong("costadapter.id");
            List<DynamicObject> dynamicObjects = dataMap.get(costAdapterId);
            // A key not yet seen returns null, which isEmpty treats as empty, so the first row for
            // an adapter starts a new list and later rows append to it.
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                dynamicObjects = new ArrayList<>();
            }
            dynamicObjects.add(dy);
            dataMap.put(costAdapterId, dynamicObjects);
        }

        return dataMap;
    }

    /**
     * get select field
     */
    private String getSelectField() {
        // Only these fields are loaded, so any field the export later reads from the returned
        // objects must be listed here.
        return "number,source,qualityname,qualitynumber,createorg,creatorobj,person,costadapter,bsed,status,enable,costcfgentryentity" +
                ",calcostproportion,coststrucfgvalue,costsegstore,costcfgtypeentryentity,costcfgtypeproportion,coststrutypecfgvalue,costtypesegstore";
    }

}
