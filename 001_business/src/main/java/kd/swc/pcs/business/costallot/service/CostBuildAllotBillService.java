/*
 * Builds payroll cost allocation bills from allocation detail records and saves both in one
 * transaction. buildAllotBill reads the details page by page and passes each page to
 * doBuildAllotBill. That method picks or creates a bill for each detail, either one bill per split
 * key or one shared bill, and sums entry amounts by merge key into instance maps. saveAllotBill
 * then turns each merged group into a bill entry, totals and sorts the bills, and saves them.
 * doSave finally links every detail to the saved bill id through its bill number.
 */
package kd.swc.pcs.business.costallot.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCNumberGenerater;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.CostBuildAllotBillHelper;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;

/**
 * 根据分摊明细生成分配单
 */
public class CostBuildAllotBillService {
    /**
     * Bills keyed by the split key that getSplitKey returns, used only when a split rule supplies
     * dimensions; like the other maps it is never cleared, so its contents carry over if
     * buildAllotBill runs twice on one instance.
     */
    private Map<String, DynamicObject> dimensionsRefAllotBillMap = new HashMap<>(16);
    private static final Log LOGGER = LogFactory.getLog(CostBuildAllotBillService.class);
    /**
     * Merged entry data keyed by cost item, segment MD5 and the three formatted dates; each value
     * holds the bill, ids, value, summed amount and dates for one future bill entry.
     */
    private Map<String, Map<String, Object>> mergeAllotDetailDataMap = new HashMap<>(16);
    /**
     * Bills by bill number, filled in saveAllotBill; its values are exactly the bills that get
     * saved.
     */
    private Map<String, DynamicObject> billNoRefCostBillObjMap = new HashMap<>(16);
    /**
     * Single bill shared by every detail when no split dimensions apply.
     */
    private DynamicObject notSplitCostAllotBillObj;
    /**
     * Creating org taken from the cost adapter; createCostAllotBillObj copies it onto each new
     * bill.
     */
    private Long orgId;

    /**
     * 生成分配单
     *
     * @param filterMap 过滤条件
     * @return 结果信息（总数、错误信息）
     */
    public Map<String, Object> buildAllotBill(Map<String, Object> filterMap) {
        // Always carries totalCount; errorMsg is added only when nothing qualifies or the save
        // fails.
        Map<String, Object> resultMap = new HashMap<>(16);
        int costAllotDetailSize = CostBuildAllotBillHelper.getCostAllotDetailSize(filterMap);
        LOGGER.info("create allotbill start ,total size:{}", costAllotDetailSize);
        long startTime = System.currentTimeMillis();
        resultMap.put("totalCount", costAllotDetailSize);
        if (costAllotDetailSize < 1) {
            String message = ResManager.loadKDString("当前条件下没有可生成分配单的分摊明细，请修改条件后重试。",
                    "CostBuildAllotBillService_0", "swc-pcs-business", new Object[0]);
            resultMap.put("errorMsg", message);
            return resultMap;
        }
        // Both ids are unboxed by cast, so the filter map must hold Long values for these keys
        // when present.
        Long costAdaptionId = (Long) filterMap.get("costadaptionid");
        Long splitBillRuleId = (Long) filterMap.get("splitbillruleid");
        boolean isSplit = true;
        List<Long> splitDimensionIdList = new ArrayList<>(10);
        // A missing or non-positive rule id leaves the dimension list empty, which turns splitting
        // off below.
        if (splitBillRuleId != null && splitBillRuleId > 0) {
            splitDimensionIdList = CostBuildAllotBillHelper.getSplitDimensionIds(splitBillRuleId);
        }
        DynamicObject costAdapterObj = CostAllotBillHelper.queryAdapterObj(costAdaptionId);
        Long costStruId = costAdapterObj.getLong("coststru.id");
        // Must be set before any createCostAllotBillObj call, because new bills read orgId from
        // the field.
        orgId = costAdapterObj.getLong("createorg.id");
        // An empty list can also come from a rule that has no dimensions; either way every detail
        // goes into one bill.
        if (splitDimensionIdList.isEmpty()) {
            isSplit = false;
            notSplitCostAllotBillObj = createCostAllotBillObj(costAdaptionId);
        }
        Map<Long, String> dimensionIdRefStoragesetMap = CostBuildAllotBillHelper.queryDimensionIdRefStoragesetMap(costStruId);
        // 分页查询分摊明细，每页1000条
        int pageCount = costAllotDetailSize / 1000 + 1;
        // Each page is kept so its details can be saved after the bills exist and have ids.
        List<DynamicObject[]> queryResults = new ArrayList<>(costAllotDetailSize);
        for (int i = 0; i < pageCount; i++) {
            DynamicObject[] costAllotDetailArr = CostBuildAllotBillHelper.getCostAllotDetailArr(filterMap, i);
            queryResults.add(costAllotDetailArr);
            // Marks the details in memory and merges their entries; nothing is written to the
            // database until the transaction below.
            doBuildAllotBill(costAllotDetailArr, dimensionIdRefStoragesetMap, splitDimensionIdList, costAdaptionId, isSplit);
        }
        // Bills and details are written in one new transaction; any exception is logged, rolled
        // back and reported to the caller through errorMsg.
        TXHandle txHandle = TX.requiresNew();
        try {
            // Bills must be saved first, since doSave resolves each detail's bill id from the
            // saved bill objects.
            Object[] allotBillObjArr = saveAllotBill();
            for (DynamicObject[] costAllotDetailArr : queryResults) {
                doSave(costAllotDetailArr, allotBillObjArr);
            }
        } catch (Exception e) {
            LOGGER.error("create allotbill error:{}", e.getMessage());
            txHandle.markRollback();
            resultMap.put("errorMsg", ResManager.loadKDString("生成分配单失败：{0}",
                    "CostBuildAllotBillService_1", "swc-pcs-business", new Object[]{e.getMessage()}));
        } finally {
            txHandle.close();
        }
        long endTime = System.currentTimeMillis();
        LOGGER.info("create allotbill end,total time:{}ms", endTime - startTime);
        return resultMap;
    }

    /**
     * 按拆分维度归集分摊明细并合并分录数据
     *
     * @param costAllotDetailArr         分摊明细
     * @param dimensionIdRefStoragesetMap 维度ID及存储字段
     * @param splitDimensionIdList       拆分维度集合
     * @param costAdaptionId             成本适配ID
     * @param isSplit                    拆分标志
     */
    public void doBuildAllotBill(DynamicObject[] costAllotDetailArr, Map<Long, String> dimensionIdRefStoragesetMap, List<Long> splitDimensionIdList, Long costAdaptionId, boolean isSplit) {
        // Each detail picks or creates its bill, then folds its entries into the shared merge map.
        for (DynamicObject costAllot : costAllotDetailArr) {
            DynamicObject costAllotBillObj;
            if (isSplit) {
                String splitKey = getSplitKey(costAllot, dimensionIdRefStoragesetMap, splitDimensionIdList);
                // Details with equal split keys share one bill; a new key creates a bill with a
                // fresh number.
                costAllotBillObj = dimensionsRefAllotBillMap.get(splitKey);
                if (costAllotBillObj == null) {
                    costAllotBillObj = createCostAllotBillObj(costAdaptionId);
                    dimensionsRefAllotBillMap.put(splitKey, costAllotBillObj);
                }
            } else {
                costAllotBillObj = notSplitCostAllotBillObj;
            }
            costAllotBillObj.getString("billno");
            String costSetupConstId = costAllot.getString("costsetupconst.id");
            String segmentValMd5 = costAllot.getString("costsetupconst.segmentvalmd5");
            String costSetupConstVal = costAllot.getString("costsetupconstval");
            Date startDate = costAllot.getDate("startdate");
            Date endDate = costAllot.getDate("enddate");
            Date payDate = costAllot.getDate("paydate");
            String startDateStr;
            String endDateStr;
            String payDateStr;
            // If any of the three dates fails to format, all three become empty strings, so the
            // merge key then groups only by cost item and segment MD5.
            try {
                startDateStr = SWCDateTimeUtils.format(startDate, "yyyy-MM-dd");
                endDateStr = SWCDateTimeUtils.format(endDate, "yyyy-MM-dd");
                payDateStr = SWCDateTimeUtils.format(payDate, "yyyy-MM-dd");
            } catch (Exception e) {
                LOGGER.error("data convert to String error:{}", e.getMessage());
                startDateStr = "";
                endDateStr = "";
                payDateStr = "";
            }

            DynamicObjectCollection costAllotDetailEntryColl = costAllot.getDynamicObjectCollection("pcs_allotdetailentry");
            for (DynamicObject costAllotDetailEntry : costAllotDetailEntryColl) {
                String costItemId = costAllotDetailEntry.getString("costitem.id");
                BigDecimal assuAmount = costAllotDetailEntry.getBigDecimal("assuamount");
                // Entries from different details that share item, segment MD5 and dates merge into
                // one bill entry, whichever bill they came from.
                String mergeKey = String.join("_", costItemId, segmentValMd5, startDateStr, endDateStr, payDateStr);
                LOGGER.info("CostBuildAllotBillService doBuildAllotBill mergeKey:{}", mergeKey);
                Map<String, Object> mergedAllotDetaiInfoMap = mergeAllotDetailDataMap.get(mergeKey);
                if (mergedAllotDetaiInfoMap == null) {
                    mergedAllotDetaiInfoMap = new HashMap<>(16);
                    mergeAllotDetailDataMap.put(mergeKey, mergedAllotDetaiInfoMap);
                    // A new group starts at zero so the addition below always has a BigDecimal to
                    // add to.
                    mergedAllotDetaiInfoMap.put("assuAmount", BigDecimal.ZERO);
                }
                // These values are overwritten on every merge, so the group keeps the bill, setup
                // value and dates of the last detail merged under this key.
                mergedAllotDetaiInfoMap.put("allotBillObj", costAllotBillObj);
                mergedAllotDetaiInfoMap.put("costItemId", Long.valueOf(costItemId));
                // A null setup id is stored as 0 rather than failing Long.valueOf.
                mergedAllotDetaiInfoMap.put("costSetupConstId", Long.valueOf((costSetupConstId == null) ? "0" : costSetupConstId));
                mergedAllotDetaiInfoMap.put("costSetupConstVal", costSetupConstVal);
                // Running total, e.g. amounts 100 and 50 under one key give 150.
                mergedAllotDetaiInfoMap.put("assuAmount", assuAmount.add((BigDecimal) mergedAllotDetaiInfoMap.get("assuAmount")));
                mergedAllotDetaiInfoMap.put("startDate", startDate);
                mergedAllotDetaiInfoMap.put("endDate", endDate);
                mergedAllotDetaiInfoMap.put("payDate", payDate);
            }
            // Status B marks the detail as billed, and the bill number stored here is what
            // setAllotBillId later turns into the bill id.
            costAllot.set("allotbillstatus", "B");
            costAllot.set("allotbillno", costAllotBillObj.getString("billno"));
        }
    }

    /**
     * Turns each merged group into one entry on its bill. The first group that reaches a bill sets
     * its amountsum, and later groups add to it, so groups of 150 and 30 on one bill give 180.
     * Only bills that get at least one entry are saved. Returns the saved bills, which doSave
     * needs for their ids.
     */
    private Object[] saveAllotBill() {
        for (Map.Entry<String, Map<String, Object>> mergeAllotDetailDataEntry : mergeAllotDetailDataMap.entrySet()) {
            Map<String, Object> mergedAllotDetaiInfoMap = mergeAllotDetailDataEntry.getValue();
            DynamicObject allotBillObj = (DynamicObject) mergedAllotDetaiInfoMap.get("allotBillObj");
            String billNo = allotBillObj.getString("billno");
            DynamicObject costAllotBillEntryObj = generateCostAllotBillEntryObj(mergedAllotDetaiInfoMap);
            DynamicObject repeatAllotBillObj = billNoRefCostBillObjMap.get(billNo);
            if (repeatAllotBillObj == null) {
                billNoRefCostBillObjMap.put(billNo, allotBillObj);
                allotBillObj.set("amountsum", mergedAllotDetaiInfoMap.get("assuAmount"));
                allotBillObj.getDynamicObjectCollection("entryentity").add(costAllotBillEntryObj);
                continue;
            }
            BigDecimal amountSum = repeatAllotBillObj.getBigDecimal("amountsum");
            repeatAllotBillObj.set("amountsum", amountSum.add((BigDecimal) mergedAllotDetaiInfoMap.get("assuAmount")));
            repeatAllotBillObj.getDynamicObjectCollection("entryentity").add(costAllotBillEntryObj);
        }
        Collection<DynamicObject> costAllotBillColl = billNoRefCostBillObjMap.values();
        sortAllotBillColl(costAllotBillColl);
        SWCDataServiceHelper allotBillService = new SWCDataServiceHelper("pcs_allotbill");
        return allotBillService.save(costAllotBillColl.toArray(new DynamicObject[0]));
    }

    /**
     * Needs the array that saveAllotBill returned; each detail page is saved after its bill ids
     * are filled in.
     */
    private void doSave(DynamicObject[] costAllotDetailArr, Object[] allotbillObjArr) {
        SWCDataServiceHelper allotDetailService = new SWCDataServiceHelper("pcs_allotdetail");
        setAllotBillId(costAllotDetailArr, allotbillObjArr);
        allotDetailService.save(costAllotDetailArr);
    }

    /**
     * Sorts each bill's entries by cost item id before saving, so entry order follows item id
     * rather than map iteration order.
     */
    private void sortAllotBillColl(Collection<DynamicObject> costAllotBillColl) {
        for (DynamicObject costAllotBill : costAllotBillColl) {
            sortItemName(costAllotBill.getDynamicObjectCollection("entryentity"));
        }
    }

    private void sortItemName(DynamicObjectCollection allotBillEntry) {
        // Sorts in ascending order by costitem id and logs every comparison.
        Collections.sort(allotBillEntry, new Comparator<DynamicObject>() {
            public int compare(DynamicObject o1, DynamicObject o2) {
                LOGGER.info("CostBuildAllotBillService sortItemName costitem1={},costitem2={}", o1.getLong("costitem"), o2.getLong("costitem"));
                return Long.compare(o1.getLong("costitem"), o2.getLong("costitem"));
            }
        });
    }

    /**
     * Builds a map from bill number to id using the saved bills. Array elements that are not
     * DynamicObject are skipped. A detail whose number is not in the map gets a null bill
     * reference.
     */
    private void setAllotBillId(DynamicObject[] costAllotDetailArr, Object[] allotbillObjArr) {
        Map<String, Long> billNoRefbillIdMap = new HashMap<>(allotbillObjArr.length);
        for (Object obj : allotbillObjArr) {
            if (obj instanceof DynamicObject) {
                DynamicObject allotbillObj = (DynamicObject) obj;
                String billNo = allotbillObj.getString("billno");
                Long billId = allotbillObj.getLong("id");
                billNoRefbillIdMap.put(billNo, billId);
            }
        }

        for (DynamicObject costAllotDetail : costAllotDetailArr) {
            String allotbillNo = costAllotDetail.getString("allotbillno");
            Long allotBillId = billNoRefbillIdMap.get(allotbillNo);
            costAllotDetail.set("allotbill", allotBillId);
        }
    }

    /**
     * Creates an empty bill entry and copies the merged group's values onto it; assuamount is the
     * summed amount.
     */
    private DynamicObject generateCostAllotBillEntryObj(Map<String, Object> mergedAllotDetaiInfoMap) {
        SWCDataServiceHelper allotBillService = new SWCDataServiceHelper("pcs_allotbill");
        DynamicObject costAllotBillEntryObj = allotBillService.generateEmptyEntryDynamicObject("entryentity");
        costAllotBillEntryObj.set("costitem", mergedAllotDetaiInfoMap.get("costItemId"));
        costAllotBillEntryObj.set("costsetupconst", mergedAllotDetaiInfoMap.get("costSetupConstId"));
        costAllotBillEntryObj.set("costsetupconstval", mergedAllotDetaiInfoMap.get("costSetupConstVal"));
        costAllotBillEntryObj.set("assuamount", mergedAllotDetaiInfoMap.get("assuAmount"));
        costAllotBillEntryObj.set("startdate", mergedAllotDetaiInfoMap.get("startDate"));
        costAllotBillEntryObj.set("enddate", mergedAllotDetaiInfoMap.get("endDate"));
        costAllotBillEntryObj.set("paydate", mergedAllotDetaiInfoMap.get("payDate"));
        return costAllotBillEntryObj;
    }

    /**
     * Returns an unsaved bill with status A, finance statuses F and A, the adapter's currency and
     * the org field, which must be set first. The adapter is queried again on every call. The
     * barcode comes from the number generator with the FTFP prefix. The bill number is requested
     * last, after the other fields are set, so the code rule receives the filled object.
     */
    public DynamicObject createCostAllotBillObj(Long costAdaptionId) {
        SWCDataServiceHelper allotBillService = new SWCDataServiceHelper("pcs_allotbill");
        DynamicObject allotBillDyobj = allotBillService.generateEmptyDynamicObject();
        DynamicObject costAdapterObj = CostAllotBillHelper.queryAdapterObj(costAdaptionId);
        long currencyId = costAdapterObj.getLong("currency.id");
        allotBillDyobj.set("createtime", new Date());
        allotBillDyobj.set("creator", RequestContext.get().getCurrUserId());
        allotBillDyobj.set("billstatus", "A");
        allotBillDyobj.set("finaccountstatus", "F");
        allotBillDyobj.set("financingstatus", "A");
        allotBillDyobj.set("costadapter", costAdaptionId);
        allotBillDyobj.set("assucurrency", currencyId);
        allotBillDyobj.set("org", this.orgId);
        allotBillDyobj.set("barcode", SWCNumberGenerater.getInstance().generaterNextNumber(new Date(), "FTFP"));
        String billNo = CodeRuleServiceHelper.getNumber("pcs_allotbill", allotBillDyobj, null);
        allotBillDyobj.set("billno", billNo);
        return allotBillDyobj;
    }

    /**
     * 拼接拆分维度的值作为拆分键
     *
     * @param costAllot                  分摊明细
     * @param dimensionIdRefStoragesetMap 维度Id及存储字段号
     * @param splitDimensionIdList       拆分维度集合
     * @return 拆分键
     */
    public String getSplitKey(DynamicObject costAllot, Map<Long, String> dimensionIdRefStoragesetMap, List<Long> splitDimensionIdList) {
        // Appends each dimension's segment value plus '_' in list order, e.g. storage numbers 3
        // and 5 with values A and B read segment3 and segment5 and give "A_B_".
        StringBuilder stringBuilder = new StringBuilder();
        for (Long splitDimensionId : splitDimensionIdList) {
            String storagesetNumber = dimensionIdRefStoragesetMap.get(splitDimensionId);
            // Dimensions without a storage number are skipped; if none resolve, the key is empty
            // and every detail shares one bill.
            if (SWCStringUtils.isNotEmpty(storagesetNumber)) {
                String dimensionVal = costAllot.getString("costsetupconst." + "segment" + storagesetNumber);
                stringBuilder.append(dimensionVal).append('_');
            }
        }
        return stringBuilder.toString();
    }

}
