/*
 * Checks the cost allocation bill helper against finance rows and saved bills: voucher status and
 * voucher-to-bill lookups, status labels, the financing-status reset and opening the detail list.
 * clear() wipes the entity store and reseeds T_GL_VOUCHER and T_AI_DAPTRACKER before every test,
 * so each expected value traces back to those rows.
 */
package kd.swc.pcs.business.costallotbill.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class CostAllotBillHelperTest {

    @BeforeEach
    void clear() throws Exception {
        EntityStore.clear();
        try (Connection conn = DB.getConnection(DBRoute.of("fa")); Statement st = conn.createStatement()) {
            st.execute("DELETE FROM T_GL_VOUCHER");
            st.execute("DELETE FROM T_AI_DAPTRACKER");
            // Bill 11 has one audited, unposted voucher. Bill 12 has a posted voucher 902 and a
            // status-A voucher 903.
            st.execute("INSERT INTO T_GL_VOUCHER (FID, FSOURCEBILLID, FBILLSTATUS, FISPOST) VALUES (901, 11, 'C', '0'), (902, 12, 'C', '1'), (903, 12, 'A', '0')");
            // Bill 13 gets a tracker row with no voucher, and voucher 903 has no tracker row.
            st.execute("INSERT INTO T_AI_DAPTRACKER (FSOURCEBILLID, FVOUCHERID) VALUES (11, 901), (12, 902), (13, NULL)");
        }
    }

    @Test
    void readsVouchersFromFinanceTables() {
        Map<String, String> status = CostAllotBillHelper.getVoucherStatus(Arrays.asList(11L, 12L, 13L));
        assertEquals("C", status.get("11"));
        // Bill 12 reports E rather than its audit status C because voucher 902 has FISPOST '1'.
        assertEquals("E", status.get("12"));
        // Bill 13 has a key with a null value, which is why the size below is still 3.
        assertNull(status.get("13"));
        assertEquals(3, status.size());
        assertEquals("已过账", CostAllotBillHelper.getStatusVal(status.get("12")));

        Map<String, Long> vouchers = CostAllotBillHelper.getVoucherIdMap(Arrays.asList(12L, 14L));
        // Voucher 903 is listed although only T_GL_VOUCHER holds it, and bill 14 contributes
        // nothing.
        assertEquals(Map.of("902", 12L, "903", 12L), vouchers);
        // An empty id list yields null, not an empty map.
        assertNull(CostAllotBillHelper.getVoucherIdMap(Collections.emptyList()));
        // Bill 13's only row is its tracker entry with a null voucher, yet the count is 1. Bill 14
        // has no rows anywhere and counts 0.
        assertEquals(1, CostAllotBillHelper.queryVoucherCount(13L));
        assertEquals(0, CostAllotBillHelper.queryVoucherCount(14L));

        ListView view = new ListView();
        assertEquals(1, CostAllotBillHelper.getVoucherIdRefAllotIdMap(Arrays.asList(11L), view).size());
        // This is still 1 because the view kept the map from the bill 11 call. Clearing it below
        // makes bill 12 resolve to both of its vouchers.
        assertEquals(1, CostAllotBillHelper.getVoucherIdRefAllotIdMap(Arrays.asList(12L), view).size());
        CostAllotBillHelper.clearVoucherIdMap(view);
        assertEquals(2, CostAllotBillHelper.getVoucherIdRefAllotIdMap(Arrays.asList(12L), view).size());
    }

    @Test
    void mapsStatusCodesToLabels() {
        Map<String, String> labels = new HashMap<>();
        for (String code : new String[]{"A", "B", "C", "D", "E", "", null, "X"}) {
            // String.valueOf turns the null code into the key "null".
            labels.put(String.valueOf(code), CostAllotBillHelper.getStatusVal(code));
        }
        assertEquals(Map.of("A", "暂存", "B", "已提交", "C", "已审核", "D", "已废弃", "E", "已过账",
                "", "未生成", "null", "未生成", "X", "未生成"), labels);
    }

    @Test
    void resetsFinancingStatusAndOpensDetails() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotbill");
        Long[] ids = new Long[3];
        for (int i = 0; i < 3; i++) {
            DynamicObject bill = helper.generateEmptyDynamicObject();
            bill.set("financingstatus", i == 0 ? "A" : "B");
            helper.saveOne(bill);
            ids[i] = bill.getLong("id");
        }
        List<Long> all = Arrays.asList(ids);
        // Only the bill saved with status A counts as not yet submitted.
        assertEquals(Arrays.asList(ids[0]), CostAllotBillHelper.getUnSubmitFinancePkIds(all));
        CostAllotBillHelper.updateFinancingStatus(Arrays.asList(ids[1]));
        CostAllotBillHelper.updateFinancingStatus(ids[2]);
        // Both overloads moved their B bills back, so all three ids now come back in input order.
        assertEquals(all, CostAllotBillHelper.getUnSubmitFinancePkIds(all));

        ListView view = new ListView();
        CostAllotBillHelper.showAllotDetailList(Collections.emptyList(), view);
        CostAllotBillHelper.showAllotDetailList(Arrays.asList("ALLOTBILL000001"), view);
        // The empty call opened nothing, so only the second form is recorded.
        assertEquals(1, view.shownForms.size());
        ListShowParameter shown = (ListShowParameter) view.shownForms.get(0);
        assertEquals("pcs_allotdetail", shown.getBillFormId());
        assertEquals(Arrays.asList("ALLOTBILL000001"), shown.getCustomParam("allotBillNo"));
    }
}
