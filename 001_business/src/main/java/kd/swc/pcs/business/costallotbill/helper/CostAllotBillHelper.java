/*
 * Links salary cost allocation bills to general-ledger vouchers and manages the bills' financing
 * status. Voucher ids and statuses are read with plain SQL over the "fa" route, and each result
 * set is closed before returning. The voucher-to-bill map can be cached in the form's page cache:
 * getVoucherIdRefAllotIdMap fills it on first use and clearVoucherIdMap empties it, so callers
 * must clear it whenever the set of bills changes. getVoucherStatus produces raw status codes that
 * getStatusVal turns into localized labels, with posting reported as "E".
 */
package kd.swc.pcs.business.costallotbill.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CostAllotBillHelper {
    /**
     * Page-cache key shared by getVoucherIdRefAllotIdMap, which reads and fills the entry, and
     * clearVoucherIdMap, which removes it.
     */
    private static final String VOUCHERID_REF_ALLOTID = "voucherRefAllotIdRefIdMap";
    private static final Log LOGGER = LogFactory.getLog(CostAllotBillHelper.class);

    /**
     * Returns a map from voucher FID, as a string, to the source bill id in FSOURCEBILLID, so a
     * bill with two vouchers gives two entries. It returns null for a null or empty list and when
     * the query fails; the failure is logged and not thrown.
     */
    public static Map<String, Long> getVoucherIdMap(List<Long> allotBillPkIds) {
        // The guard also matters for the SQL: with no ids the deleteCharAt below would remove the
        // "(" instead of a comma.
        if (CollectionUtils.isEmpty(allotBillPkIds)) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(" SELECT FSOURCEBILLID FSID,FID AS ID FROM T_GL_VOUCHER ");
            sb.append(" WHERE FSOURCEBILLID IN (");
            Iterator<Long> fidIterator = allotBillPkIds.iterator();

            while(fidIterator.hasNext()) {
                Long fid = fidIterator.next();
                sb.append(fid);
                sb.append(',');
            }

            // Drops the trailing comma, e.g. ids [101, 102] give "IN (101,102,", which becomes "IN
            // (101,102)".
            sb.deleteCharAt(sb.length() - 1);
            sb.append(')');
            // Every value is a bill id taken from the list passed in, because the WHERE clause
            // matches only those bills.
            Map<String, Long> returnMap = new HashMap(16);

            try {
                DataSet dataSet = DB.queryDataSet(CostAllotBillHelper.class.getName(), DBRoute.of("fa"), sb.toString(), (Object[])null);
                Throwable primaryError = null;

                try {
                    Iterator<Row> rowIterator = dataSet.iterator();

                    while(rowIterator.hasNext()) {
                        Row row = rowIterator.next();
                        returnMap.put(row.getString("id"), row.getLong("FSID"));
                    }

                    return returnMap;
                } catch (Throwable throwable) {
                    primaryError = throwable;
                    throw throwable;
                } finally {
                    if (dataSet != null) {
                        if (primaryError != null) {
                            try {
                                dataSet.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            dataSet.close();
                        }
                    }

                }
            } catch (Exception e) {
                LOGGER.error("CostAllotBillHelper getVoucherIdMap error", e.getMessage());
                return null;
            }
        }
    }

    /**
     * Returns a map from source bill id, as a string, to its voucher status code, or null for an
     * empty list or a failed query. The LEFT JOIN keeps tracker rows that have no voucher, and
     * these get a null status, which getStatusVal shows as the default label. When a bill has
     * several tracker rows, the last row read overwrites the earlier ones.
     */
    public static Map<String, String> getVoucherStatus(List<Long> fidList) {
        if (CollectionUtils.isEmpty(fidList)) {
            return null;
        } else {
            Map<String, String> returnMap = new HashMap(16);
            StringBuilder sb = new StringBuilder();
            sb.append(" SELECT AI.FSOURCEBILLID AS ID,GL.FBILLSTATUS AS VOUNCHERSTATUS,GL.FISPOST ISPOST");
            sb.append(" FROM T_ai_daptracker AI LEFT JOIN T_GL_VOUCHER GL");
            sb.append(" ON AI.FVOUCHERID = GL.FID");
            sb.append(" WHERE AI.FSOURCEBILLID IN (");
            Iterator<Long> fidIterator = fidList.iterator();

            while(fidIterator.hasNext()) {
                Long fid = fidIterator.next();
                sb.append(fid);
                sb.append(',');
            }

            // Removes the trailing comma after the last id, as in getVoucherIdMap.
            sb.deleteCharAt(sb.length() - 1);
            sb.append(')');

            try {
                DataSet dataSet = DB.queryDataSet(CostAllotBillHelper.class.getName(), DBRoute.of("fa"), sb.toString(), (Object[])null);
                Throwable primaryError = null;

                try {
                    Iterator<Row> rowIterator = dataSet.iterator();

                    while(rowIterator.hasNext()) {
                        Row row = rowIterator.next();
                        // The posted flag overrides FBILLSTATUS: a row with ISPOST "1" and status
                        // "C" is stored as "E".
                        String isPost = row.getString("ISPOST");
                        // a posted voucher is reported with status "E"
                        if ("1".equals(isPost)) {
                            returnMap.put(row.getString("id"), "E");
                        } else {
                            returnMap.put(row.getString("id"), row.getString("VOUNCHERSTATUS"));
                        }
                    }

                    return returnMap;
                } catch (Throwable throwable) {
                    primaryError = throwable;
                    throw throwable;
                } finally {
                    if (dataSet != null) {
                        if (primaryError != null) {
                            try {
                                dataSet.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            dataSet.close();
                        }
                    }

                }
            } catch (Exception e) {
                LOGGER.error("CostAllotBillHelper getVoucherStatus error", e.getMessage());
                return null;
            }
        }
    }

    /**
     * Keeps only bills whose financingstatus is "A", the same value the updateFinancingStatus
     * methods write.
     */
    public static List<Long> getUnSubmitFinancePkIds(List<Long> selectedPkList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotbill");
        QFilter qFilter = new QFilter("id", "in", selectedPkList);
        DynamicObject[] allotBillObjArr = serviceHelper.query("financingstatus", new QFilter[]{qFilter});
        // The list is sized to the number of bills loaded, and the result follows the order in
        // which the query returned them.
        List<Long> unSubmitFinancePkIdList = new ArrayList(allotBillObjArr.length);
        for(int i = 0; i < allotBillObjArr.length; ++i) {
            DynamicObject allotBillDy = allotBillObjArr[i];
            if ("A".equals(allotBillDy.getString("financingstatus"))) {
                unSubmitFinancePkIdList.add(allotBillDy.getLong("id"));
            }
        }

        return unSubmitFinancePkIdList;
    }

    /**
     * Loads only the financingstatus field of the matching bills, sets every one to "A" and saves
     * them in a single update call.
     */
    public static void updateFinancingStatus(List<Long> pkIds) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotbill");
        QFilter qFilter = new QFilter("id", "in", pkIds);
        DynamicObject[] allotBillObjArr = serviceHelper.query("financingstatus", new QFilter[]{qFilter});
        // Ids that match no bill are skipped, since only the loaded objects are changed and saved.
        for(int i = 0; i < allotBillObjArr.length; ++i) {
            DynamicObject obj = allotBillObjArr[i];
            obj.set("financingstatus", "A");
        }

        serviceHelper.update(allotBillObjArr);
    }

    /**
     * Resets one bill's "financingstatus" to "A", the same field the list version writes.
     */
    public static void updateFinancingStatus(Long pkId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotbill");
        QFilter qFilter = new QFilter("id", "=", pkId);
        DynamicObject allotBillObj = serviceHelper.queryOne("financingstatus", new QFilter[]{qFilter});
        allotBillObj.set("financingstatus", "A");
        serviceHelper.updateOne(allotBillObj);
    }

    /**
     * Opens the pcs_allotdetail list in a new main tab, filtered through the custom parameters
     * "allotbillStatus" and "allotBillNo". An empty list opens nothing.
     */
    public static void showAllotDetailList(List<String> billNoList, IFormView view) {
        if (!billNoList.isEmpty()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("pcs_allotdetail");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("allotbillStatus", "allotbill");
            showParameter.setCustomParam("allotBillNo", billNoList);
            view.showForm(showParameter);
        }
    }

    /**
     * Counts tracker rows for one source bill. Because of the LEFT JOIN, rows without a voucher
     * are counted too. It returns 0 when there are no rows; a failed query is logged and thrown.
     */
    public static int queryVoucherCount(Long fid) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(1) COUNT");
        sb.append(" FROM T_AI_DAPTRACKER AI LEFT JOIN T_GL_VOUCHER GL ");
        sb.append(" ON AI.FVOUCHERID = GL.FID ");
        sb.append(" WHERE AI.FSOURCEBILLID=");
        sb.append(fid);
        int count = 0;

        try {
            DataSet dataSet = DB.queryDataSet(CostAllotBillHelper.class.getName(), DBRoute.of("fa"), sb.toString(), (Object[])null);
            Throwable primaryError = null;

            try {
                Iterator<Row> rowIterator = dataSet.iterator();
                // COUNT gives one row; the guard keeps the count at 0 if no row comes back.
                if (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    count = row.getInteger("count");
                }

                return count;
            } catch (Throwable throwable) {
                primaryError = throwable;
                throw throwable;
            } finally {
                if (dataSet != null) {
                    if (primaryError != null) {
                        try {
                            dataSet.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        dataSet.close();
                    }
                }

            }
        } catch (Exception e) {
            LOGGER.error("CostAllotBillHelper queryVoucherCount error", e);
            throw e;
        }
    }

    /**
     * Collects the "id" of each entity in array order, one entry per entity, duplicates included.
     */
    public static List<Long> getPkIdList(DynamicObject[] dataEntities) {
        List<Long> pkIds = new ArrayList(dataEntities.length);
        for(int i = 0; i < dataEntities.length; ++i) {
            DynamicObject dataEntity = dataEntities[i];
            pkIds.add(dataEntity.getLong("id"));
        }

        return pkIds;
    }

    /**
     * Of the given detail ids, keeps only the detail rows whose allotbillstatus is "B" and loads
     * their allotbill and personorg fields.
     */
    public static DynamicObject[] getCostAllotBillByAllotDetaiIdList(List<Long> allotDetailIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("id", "in", allotDetailIdList);
        QFilter billStatusQFilter = new QFilter("allotbillstatus", "=", "B");
        return serviceHelper.query("allotbill,personorg", new QFilter[]{qFilter, billStatusQFilter});
    }

    /**
     * Loads one lcs_costadaption record by primary key with its cost structure, creating
     * organization and currency ids.
     */
    public static DynamicObject queryAdapterObj(Long costAdapterId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        return serviceHelper.queryOriginalOne("coststru.id,createorg.id,currency.id", costAdapterId);
    }

    /**
     * Removing the cached map forces the next getVoucherIdRefAllotIdMap call to query the database
     * again. Both use the key VOUCHERID_REF_ALLOTID.
     */
    public static void clearVoucherIdMap(IFormView view) {
        SWCPageCache pageCache = new SWCPageCache(view);
        pageCache.remove(VOUCHERID_REF_ALLOTID);
    }

    /**
     * The list is used only when the cache has no map. Otherwise the cached map is returned as is,
     * even for a different list, until clearVoucherIdMap removes it. A null result from
     * getVoucherIdMap is also put into the cache.
     */
    public static Map<String, Long> getVoucherIdRefAllotIdMap(List<Long> entryPkList, IFormView view) {
        SWCPageCache pageCache = new SWCPageCache(view);
        Map<String, Long> voucherIdRefAllotIdMap = pageCache.get(VOUCHERID_REF_ALLOTID, Map.class);
        if (voucherIdRefAllotIdMap == null) {
            voucherIdRefAllotIdMap = getVoucherIdMap(entryPkList);
            pageCache.put(VOUCHERID_REF_ALLOTID, voucherIdRefAllotIdMap);
        }

        return voucherIdRefAllotIdMap;
    }

    /**
     * Maps the codes "A" to "E" to localized labels from the swc-pcs-business resources, with "E"
     * being the posted code set by getVoucherStatus. Any other code, including null, gets the
     * CostAllotBillHelper_5 label.
     */
    public static String getStatusVal(String status) {
        // A switch on a null String throws, so null and empty are first turned into "", which
        // falls to the default case.
        if (SWCStringUtils.isEmpty(status)) {
            status = "";
        }

        String statusVal = "";
        switch(status) {
            case "A":
                statusVal = ResManager.loadKDString("暂存", "CostAllotBillHelper_0", "swc-pcs-business", new Object[0]);
                break;
            case "B":
                statusVal = ResManager.loadKDString("已提交", "CostAllotBillHelper_1", "swc-pcs-business", new Object[0]);
                break;
            case "C":
                statusVal = ResManager.loadKDString("已审核", "CostAllotBillHelper_2", "swc-pcs-business", new Object[0]);
                break;
            case "D":
                statusVal = ResManager.loadKDString("已废弃", "CostAllotBillHelper_3", "swc-pcs-business", new Object[0]);
                break;
            case "E":
                statusVal = ResManager.loadKDString("已过账", "CostAllotBillHelper_4", "swc-pcs-business", new Object[0]);
                break;
            default:
                statusVal = ResManager.loadKDString("未生成", "CostAllotBillHelper_5", "swc-pcs-business", new Object[0]);
        }

        return statusVal;
    }
}
