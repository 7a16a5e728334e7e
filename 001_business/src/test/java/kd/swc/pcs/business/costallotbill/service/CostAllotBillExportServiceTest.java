/*
 * Drives the cost allocation bill export end to end and reads back the generated files. seed()
 * builds the master data every bill points to: two organisations, a two-decimal currency, a
 * structure with a department dimension and a free-text dimension, and a setup const whose
 * segments fill those dimension columns. List exports run in the background behind a progress form
 * and are awaited through awaitUrl, while a single open bill is exported on the calling thread.
 * Several bills arrive as one zip of workbooks and a single bill as a bare workbook.
 */
package kd.swc.pcs.business.costallotbill.service;

import static kd.swc.pcs.business.ExportedFiles.awaitUrl;
import static kd.swc.pcs.business.ExportedFiles.cells;
import static kd.swc.pcs.business.ExportedFiles.name;
import static kd.swc.pcs.business.ExportedFiles.read;
import static kd.swc.pcs.business.TestRecords.record;
import static kd.swc.pcs.business.TestRecords.entry;
import static kd.swc.pcs.business.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

class CostAllotBillExportServiceTest {

    /**
     * Export file names embed the current date in this format.
     */
    private static final String TODAY = SWCDateTimeUtils.format(new java.util.Date(), "yyyy-MM-dd");

    private long org1;
    private long org2;
    private long adaption;
    private long constId;
    private long item;

    @BeforeEach
    void seed() {
        EntityStore.clear();
        SWCPermissionServiceHelper.reset();
        org1 = save("bos_org", "name", "HR Org");
        org2 = save("bos_org", "name", "Other Org");
        long dept = save("bos_org", "name", "Dept A");
        long currency = save("bd_currency", "name", "CNY", "amtprecision", 2);
        long deptDim = save("lcs_costdimension", "name", "部门", "valuetype", "1", "valuesource", "bos_org");
        long textDim = save("lcs_costdimension", "name", "备注维度", "valuetype", "3");
        DynamicObject stru = record("lcs_coststru", "name", "Stru");
        // Storage set numbers 1 and 2 tie each dimension to segment1 and segment2 of the setup
        // const.
        entry(stru, "dimensionentry", "costdimension", deptDim, "storageset", save("lcs_storageset", "number", "1"));
        entry(stru, "dimensionentry", "costdimension", textDim, "storageset", save("lcs_storageset", "number", "2"));
        adaption = save("lcs_costadaption", "name", "Plan A", "currency", currency,
            "coststru", new SWCDataServiceHelper("lcs_coststru").saveOne(stru));
        // segment1 holds the department id as text and resolves to Dept A in the detail sheet.
        // segment2 is shown as is.
        constId = save("pcs_costsetupconst", "segment1", String.valueOf(dept), "segment2", "T-1");
        item = save("lcs_costitem", "name", "Wages");
    }

    @Test
    void exportsSelectedBillsAsZipOfWorkbooks() throws Exception {
        long b1 = bill("B1", org1);
        long b2 = bill("B2", org1);
        ListView list = new ListView("pcs_allotbill");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(b1));
        rows.add(new ListSelectedRow(b2));
        list.setSelectedRows(rows);
        new CostAllotBillExportService().doExport(list);

        // The progress form opens first, and the file link appears only once the background export
        // finishes.
        assertEquals("pcs_costcommonprogress", list.shownForms.get(0).getFormId());
        String url = awaitUrl(list, 500);
        assertEquals("成本分配单引出_" + TODAY + ".zip", name(url));
        TreeMap<String, XSSFWorkbook> books = read(url);
        // There is one workbook per bill, named by its bill number, and read returns them sorted
        // by name.
        assertEquals(List.of("成本分配单引出_B1_" + TODAY + ".xlsx", "成本分配单引出_B2_" + TODAY + ".xlsx"),
            new ArrayList<>(books.keySet()));
        XSSFWorkbook book = books.firstEntry().getValue();
        assertEquals(List.of("人力成本管理组织", "HR Org"), cells(book.getSheet("分配单信息").getRow(0)));
        assertEquals(List.of("分配单编号", "B1"), cells(book.getSheet("分配单信息").getRow(1)));
        // The stored 24.685 is shown with the currency's two decimals, the half rounding up to
        // 24.69.
        assertEquals(List.of("费用总额", "24.69"), cells(book.getSheet("分配单信息").getRow(3)));
        Sheet detail = book.getSheet("分配单明细");
        // Dimension columns sit between the cost item and the amount, in structure order.
        assertEquals(List.of("序号", "成本项目", "部门", "备注维度", "承担金额", "薪资起始日期", "薪资结束日期", "预计支付日期"),
            cells(detail.getRow(0)));
        assertEquals(List.of("1", "Wages", "Dept A", "T-1", "12.35", "2024-01-01", "2024-01-31", "2024-02-05"),
            cells(detail.getRow(1)));
        // The second entry row carries sequence number 2.
        assertEquals("2", cells(detail.getRow(2)).get(0));
    }

    @Test
    void exportsEveryBillWhenNothingIsSelected() throws Exception {
        bill("B1", org1);
        bill("B2", org2);
        ListView list = new ListView("pcs_allotbill");
        // With no selected rows every bill is exported, across both organisations.
        new CostAllotBillExportService().doExport(list);
        assertEquals(2, read(awaitUrl(list, 500)).size());
    }

    @Test
    void exportsTheOpenBillOnTheCallersThread() throws Exception {
        long b1 = bill("B1", org1);
        BillView view = new BillView("pcs_allotbill", new SWCDataServiceHelper("pcs_allotbill").queryOne(b1));
        // exportOneBill returns after writing the file and leaves its link in the page cache under
        // url, so no waiting is needed.
        new CostAllotBillExportService().exportOneBill(view);
        String url = new SWCPageCache(view).get("url", String.class);
        // A single bill gives a plain workbook, not a zip.
        assertEquals("成本分配单引出_B1_" + TODAY + ".xlsx", name(url));
        Sheet detail = read(url).firstEntry().getValue().getSheet("分配单明细");
        assertEquals("Dept A", cells(detail.getRow(1)).get(2));
    }

    @Test
    void exportAllIsNarrowedByTheListFilterAndTheDataRule() throws Exception {
        bill("B1", org1);
        bill("B2", org2);
        bill("B3", org1);
        ListView list = new ListView("pcs_allotbill");
        // The list filter removes B3 and the data rule on pcs_allotdetail removes B2. That leaves
        // only B1, which is why the result is a lone workbook.
        list.setListFilter(new QFilter("billno", "!=", "B3"));
        SWCPermissionServiceHelper.setDataRule("pcs_allotdetail", new QFilter("org", "=", org1));
        new CostAllotBillExportService().doExport(list);
        String url = awaitUrl(list, 500);
        assertEquals("成本分配单引出_B1_" + TODAY + ".xlsx", name(url));

        ListView none = new ListView("pcs_allotbill");
        // The data rule set above still applies, so this filter leaves no bill at all.
        none.setListFilter(new QFilter("billno", "=", "B2"));
        new CostAllotBillExportService().doExport(none);
        // With nothing to export only a tip is shown and no progress form opens.
        assertEquals(List.of("暂无引出数据。"), none.tipNotifications);
        assertTrue(none.shownForms.isEmpty());
    }

    private long bill(String number, long org) {
        // Each bill totals 24.685 over two entries of 12.345. Both values carry a third decimal,
        // which the sheets round to two.
        DynamicObject bill = record("pcs_allotbill", "billno", number, "org", org, "costadapter", adaption,
            "amountsum", new BigDecimal("24.685"), "creator", save("bos_user", "name", "Alice"));
        for (int i = 0; i < 2; i++) {
            entry(bill, "entryentity", "costitem", item, "costsetupconst", constId, "assuamount",
                new BigDecimal("12.345"), "startdate", Date.valueOf("2024-01-01"), "enddate", Date.valueOf("2024-01-31"),
                "paydate", Date.valueOf("2024-02-05"));
        }
        // Returns the new bill's id as given by saveOne.
        return (Long) new SWCDataServiceHelper("pcs_allotbill").saveOne(bill);
    }
}
