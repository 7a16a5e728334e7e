/*
 * Builds the export rows for one page of allotment bills on a worker thread. call loads every bill
 * of the page in one query and gathers the cost setup constant ids of all their entries for a
 * single shared lookup. It then walks the page's id list in order, turning each bill it found into
 * head rows followed by entry rows. Dimension data is built once per cost structure and reused for
 * later bills of that structure through StruData. The result holds one row list per bill found.
 */
package kd.swc.pcs.business.costthread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillExportHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * Callable for one page of allotment bills: for each bill of the page, in the page's order, the
 * bill's head rows (setAllotBillInfo) followed by its entry rows (setAllotBillEntryInfo).
 */
public class CostAllotBillExportThread implements Callable<List<List<Map<String, Object>>>> {

    protected static final Log logger = LogFactory.getLog(CostAllotBillExportThread.class);
    /**
     * pageIndex and pageSize are only written to the log here.
     */
    private int pageIndex;
    private RequestContext requestContext;
    /**
     * These are the bill ids of this page; their order fixes the order of the result.
     */
    private List<Long> batchList;
    private int pageSize;
    /**
     * Maps a cost adapter id to its cost structure id; an adapter missing from the map is handled
     * under key 0.
     */
    private Map<Long, Long> adapterAndStruMap;

    public CostAllotBillExportThread(int pageIndex, RequestContext requestContext, List<Long> batchList,
                                     int pageSize, Map<Long, Long> adapterAndStruMap) {
        this.pageIndex = pageIndex;
        this.requestContext = requestContext;
        this.batchList = batchList;
        this.pageSize = pageSize;
        this.adapterAndStruMap = adapterAndStruMap;
    }

    @Override
    public List<List<Map<String, Object>>> call() {
        // The callable runs on a pool thread, so the caller's request context is copied onto that
        // thread before any data access.
        RequestContext.copyAndSet(requestContext);
        logger.info("CostAllotBillExportThread page {} of size {}", pageIndex, pageSize);
        DynamicObject[] bills = new SWCDataServiceHelper("pcs_allotbill").query(
            "id,org,billno,costadapter,amountsum,creator,createtime,description,entryentity",
            new QFilter[] {new QFilter("id", "in", batchList)});
        // Bills are keyed by id so that the page order can be restored below without relying on
        // the order the query returns them in.
        Map<Long, DynamicObject> billMap = new HashMap<>(bills.length);
        List<Long> constIds = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            billMap.put(bill.getLong("id"), bill);
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                constIds.add(entry.getLong("costsetupconst.id"));
            }
        }
        // One lookup serves all constants of the page, and every StruData shares the same map.
        Map<Long, DynamicObject> constEntryIdMap = CostCommonHelper.getConstEntryIdMap(constIds);
        Map<Long, StruData> struDataMap = new HashMap<>(16);
        List<List<Map<String, Object>>> result = new ArrayList<>(bills.length);
        // An id with no loaded bill is skipped, so the result can be shorter than batchList.
        for (Long billId : batchList) {
            DynamicObject bill = billMap.get(billId);
            if (bill == null) {
                continue;
            }
            Long struId = adapterAndStruMap.get(bill.getLong("costadapter.id"));
            // A null structure id becomes key 0L. computeIfAbsent builds the dimension data only
            // for the first bill of each structure, so three bills on one structure cause one
            // build.
            StruData stru = struDataMap.computeIfAbsent(struId == null ? 0L : struId,
                id -> new StruData(CostCommonHelper.getCostStruDimById(id), constEntryIdMap));
            // The amount precision comes from the amtprecision of the adapter's currency.
            List<Map<String, Object>> rows =
                CostAllotBillExportHelper.setAllotBillInfo(bill, bill.getInt("costadapter.currency.amtprecision"));
            // The entry rows are appended to the same rows list, after the head rows.
            CostAllotBillExportHelper.setAllotBillEntryInfo(constEntryIdMap, stru.allDimensionMap, 1, bill, rows,
                stru.baseDataValueMap, stru.dimensionPropMap);
            result.add(rows);
        }
        return result;
    }

    /** The dimensions of one cost structure and the base-data values the page's constants name. */
    private static final class StruData {
        private final Map<String, DynamicObject> allDimensionMap;
        private final Map<String, HashMap<String, DynamicObject>> baseDataValueMap;
        private final Map<String, String> dimensionPropMap;

        /**
         * All three maps are derived from the structure's dimension entries; base data is queried
         * only for what the page's constants need.
         */
        private StruData(DynamicObjectCollection dimensionEntryColl, Map<Long, DynamicObject> constEntryIdMap) {
            allDimensionMap = CostCommonHelper.getAllDimensionMap(dimensionEntryColl);
            baseDataValueMap = CostCommonHelper.getBaseDataValueMap(
                CostCommonHelper.getConstNeedQueryDbMap(constEntryIdMap, dimensionEntryColl));
            dimensionPropMap = CostCommonHelper.getBaseDataPropMap(dimensionEntryColl);
        }
    }
}
