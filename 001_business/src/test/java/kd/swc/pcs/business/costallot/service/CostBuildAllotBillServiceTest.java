/*
 * Tests building allotment bills from allotment details, and counting details by filter. seed
 * stores a cost structure with two dimensions and an adapter pointing at it with create org 7. It
 * also stores two cost items, two tasks, two setup constants that differ only in segment1, and
 * three details in status A. Each test then calls the service or the helper with a filter map
 * built by filter().
 */
package kd.swc.pcs.business.costallot.service;

import static kd.swc.pcs.business.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costallot.CostBuildAllotBillHelper;

public class CostBuildAllotBillServiceTest {

    private long adapter;
    private long dim1;
    private long item1;
    private long item2;
    private long task1;
    private long task2;

    static Date day(int d) {
        // The deprecated constructor counts years from 1900 and months from 0, so every day(d)
        // falls in the same January and only d varies.
        return new Date(124, 0, d);
    }

    @BeforeEach
    void seed() {
        EntityStore.clear();
        dim1 = save("lcs_costdimension", "name", "部门");
        long dim2 = save("lcs_costdimension", "name", "项目");
        long store1 = save("lcs_storageset", "number", "1");
        long store2 = save("lcs_storageset", "number", "2");
        SWCDataServiceHelper struHelper = new SWCDataServiceHelper("lcs_coststru");
        DynamicObject stru = struHelper.generateEmptyDynamicObject();
        // Each pair links a dimension to a storage set: dim1 to "1" and dim2 to "2".
        for (long[] pair : new long[][]{{dim1, store1}, {dim2, store2}}) {
            DynamicObject row = new DynamicObject(stru.getDynamicObjectCollection("dimensionentry").getDynamicObjectType());
            row.set("costdimension", pair[0]);
            row.set("storageset", pair[1]);
            stru.getDynamicObjectCollection("dimensionentry").add(row);
        }
        struHelper.saveOne(stru);
        long currency = save("bd_currency", "name", "人民币");
        adapter = save("lcs_costadaption", "coststru", stru.getLong("id"), "createorg", 7L, "currency", currency);
        item1 = save("lcs_costitem", "name", "工资");
        item2 = save("lcs_costitem", "name", "奖金");
        task1 = save("hsas_calpayrolltask", "name", "T1");
        task2 = save("hsas_calpayrolltask", "name", "T2");
        // const1 and const2 share segment2 "20" and differ in segment1, "10" against "11", so
        // splitting on dim1 separates them.
        long const1 = save("pcs_costsetupconst", "segment1", "10", "segment2", "20", "segmentvalmd5", "h1");
        long const2 = save("pcs_costsetupconst", "segment1", "11", "segment2", "20", "segmentvalmd5", "h2");
        // The details are const1 on task1 with item1 at 100 and item2 at 50, a second const1
        // detail with item1 at 30, and const2 on task2 with item1 at 5, for 185 in all.
        detail(const1, task1, day(1), day(31), day(5), item1, 100, item2, 50);
        detail(const1, task1, day(1), day(31), day(5), item1, 30);
        detail(const2, task2, day(10), day(20), day(25), item1, 5);
    }

    /**
     * Saves one detail in status A with the given constant, task and dates, plus one entry per
     * item and amount pair. The value text is "v" followed by the constant id.
     */
    private void detail(long setupConst, long task, Date start, Date end, Date pay, Object... itemAmounts) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        DynamicObject detail = helper.generateEmptyDynamicObject();
        for (Object[] kv : new Object[][]{{"costadapter", adapter}, {"allotbillstatus", "A"}, {"costsetupconst", setupConst},
                {"costsetupconstval", "v" + setupConst}, {"caltask", task}, {"startdate", start}, {"enddate", end}, {"paydate", pay}}) {
            detail.set((String) kv[0], kv[1]);
        }
        for (int i = 0; i < itemAmounts.length; i += 2) {
            DynamicObject entry = helper.generateEmptyEntryDynamicObject("pcs_allotdetailentry");
            entry.set("costitem", itemAmounts[i]);
            // Amounts must be passed as Integer, since the cast fails on any other type.
            entry.set("assuamount", new BigDecimal((Integer) itemAmounts[i + 1]));
            detail.getDynamicObjectCollection("pcs_allotdetailentry").add(entry);
        }
        helper.saveOne(detail);
    }

    private Map<String, Object> filter(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        // Every filter carries the seeded adapter id; the pairs add further keys or override that
        // one.
        map.put("costadaptionid", adapter);
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private DynamicObject[] bills() {
        // Sorting by amountsum descending makes bills[0] the larger bill.
        return new SWCDataServiceHelper("pcs_allotbill").query("", null, "amountsum desc");
    }

    private static BigDecimal amount(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("entryentity").get(row).getBigDecimal("assuamount");
    }

    @Test
    void buildsOneBillPerSplitKeyAndMarksDetails() {
        SWCDataServiceHelper ruleHelper = new SWCDataServiceHelper("pcs_splitbillrule");
        // The split rule has one dimension row, which names dim1.
        DynamicObject rule = ruleHelper.generateEmptyDynamicObject();
        DynamicObject dimRow = ruleHelper.generateEmptyEntryDynamicObject("costdimensionmul");
        dimRow.set("fbasedataid", dim1);
        rule.getDynamicObjectCollection("costdimensionmul").add(dimRow);
        ruleHelper.saveOne(rule);

        Map<String, Object> result = new CostBuildAllotBillService().buildAllotBill(filter("caltaskaccord", "0", "splitbillruleid", rule.getLong("id")));

        // All three details are counted.
        assertEquals(3, result.get("totalCount"));
        DynamicObject[] bills = bills();
        // There are two bills, one per segment1 value: const1 gives 100 + 50 + 30 = 180, and
        // const2 gives 5.
        assertEquals(2, bills.length);
        assertEquals(0, new BigDecimal(180).compareTo(bills[0].getBigDecimal("amountsum")));
        // const1's two item1 amounts, 100 and 30, merge into one row of 130, which is listed
        // before item2's 50.
        assertEquals(2, bills[0].getDynamicObjectCollection("entryentity").size());
        assertEquals(item1, bills[0].getDynamicObjectCollection("entryentity").get(0).getLong("costitem.id"));
        assertEquals(0, new BigDecimal(130).compareTo(amount(bills[0], 0)));
        assertEquals(0, new BigDecimal(50).compareTo(amount(bills[0], 1)));
        assertEquals(0, new BigDecimal(5).compareTo(bills[1].getBigDecimal("amountsum")));
        // Each entry keeps its detail's value text, which is "v" followed by the constant id.
        assertEquals("v" + bills[1].getDynamicObjectCollection("entryentity").get(0).getLong("costsetupconst.id"),
                bills[1].getDynamicObjectCollection("entryentity").get(0).getString("costsetupconstval"));
        // The bill's org comes from the adapter's create org 7, and a new bill has financing
        // status A.
        assertEquals(7L, bills[0].getLong("org.id"));
        assertEquals("A", bills[0].getString("financingstatus"));
        // Every detail moves to status B and points at the bill holding its constant, by both bill
        // number and bill id.
        for (DynamicObject detail : new SWCDataServiceHelper("pcs_allotdetail").query("", null)) {
            assertEquals("B", detail.getString("allotbillstatus"));
            DynamicObject bill = detail.getLong("costsetupconst.id") == bills[1].getDynamicObjectCollection("entryentity").get(0).getLong("costsetupconst.id") ? bills[1] : bills[0];
            assertEquals(bill.getString("billno"), detail.getString("allotbillno"));
            assertEquals(bill.getLong("id"), detail.getLong("allotbill.id"));
        }
    }

    @Test
    void buildsOneBillWithoutRule() {
        // With no rule, all three details go into one bill of 185.
        Map<String, Object> result = new CostBuildAllotBillService().buildAllotBill(filter("caltaskaccord", "0"));
        assertEquals(3, result.get("totalCount"));
        DynamicObject[] bills = bills();
        assertEquals(1, bills.length);
        assertEquals(0, new BigDecimal(185).compareTo(bills[0].getBigDecimal("amountsum")));
        // The bill has one row per constant and item: const1 item1 at 130, const1 item2 at 50 and
        // const2 item1 at 5.
        assertEquals(3, bills[0].getDynamicObjectCollection("entryentity").size());
        assertNotNull(bills[0].getString("billno"));

        // The details are now billed, so a second run counts 0 and returns an errorMsg.
        Map<String, Object> again = new CostBuildAllotBillService().buildAllotBill(filter("caltaskaccord", "0"));
        assertEquals(0, again.get("totalCount"));
        assertNotNull(again.get("errorMsg"));
    }

    @Test
    void filtersDetailsByCalTaskAccord() {
        List<Long> tasks = Arrays.asList(task2);
        // Accord "0" counts every detail of the adapter.
        assertEquals(3, CostBuildAllotBillHelper.getCostAllotDetailSize(filter("caltaskaccord", "0")));
        // Accord "1" keeps details whose start and end fall within the range. All three fit
        // between day 1 and day 31, but from day 2 only the detail running from day 10 to day 20
        // does.
        assertEquals(3, CostBuildAllotBillHelper.getCostAllotDetailSize(filter("caltaskaccord", "1", "startdate", day(1), "enddate", day(31))));
        assertEquals(1, CostBuildAllotBillHelper.getCostAllotDetailSize(filter("caltaskaccord", "1", "startdate", day(2), "enddate", day(31))));
        // Accord "2" filters on pay date: the two details paid on day 5 lie between day 1 and day
        // 6, while the one paid on day 25 does not.
        assertEquals(2, CostBuildAllotBillHelper.getCostAllotDetailSize(filter("caltaskaccord", "2", "startdate", day(1), "enddate", day(6))));
        // Accord "3" keeps the details of the listed tasks, and task2 has one.
        assertEquals(1, CostBuildAllotBillHelper.getCostAllotDetailSize(filter("caltaskaccord", "3", "caltaskidlist", tasks)));
        // A map holding only allotDetailIdList, with no adapter or accord key, counts just the
        // listed detail.
        List<Long> ids = Arrays.asList(new SWCDataServiceHelper("pcs_allotdetail").query("", null)[0].getLong("id"));
        Map<String, Object> byIds = new HashMap<>();
        byIds.put("allotDetailIdList", ids);
        assertEquals(1, CostBuildAllotBillHelper.getCostAllotDetailSize(byIds));
    }
}
