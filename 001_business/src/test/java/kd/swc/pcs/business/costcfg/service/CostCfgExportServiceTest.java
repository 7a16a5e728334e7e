/*
 * Exports cost configuration lists to zipped workbooks and downloads import templates, then reads
 * the produced files back to check names, headers, rows and drop-downs. seed() rebuilds an
 * in-memory store before each test: two orgs, a cost structure of three dimensions shared by two
 * adaption plans, one segment store holding a value for each dimension, and one salary item.
 * config() saves a config record that points at these. list() and importView() build the views the
 * services receive. For exports, awaitUrl() waits for the file URL on the list view before
 * anything is read.
 */
package kd.swc.pcs.business.costcfg.service;

import static kd.swc.pcs.business.ExportedFiles.awaitUrl;
import static kd.swc.pcs.business.ExportedFiles.cells;
import static kd.swc.pcs.business.ExportedFiles.name;
import static kd.swc.pcs.business.ExportedFiles.read;
import static kd.swc.pcs.business.TestRecords.record;
import static kd.swc.pcs.business.TestRecords.entry;
import static kd.swc.pcs.business.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

class CostCfgExportServiceTest {

    /**
     * Expected export names end with today's date in yyyy-MM-dd form, computed once when the class
     * loads.
     */
    private static final String TODAY = SWCDateTimeUtils.format(new java.util.Date(), "yyyy-MM-dd");

    private long org1;
    private long org2;
    private long planA;
    private long planB;
    private long segStore;
    private long salaryItem;

    @BeforeEach
    void seed() {
        // Clearing the store and the permission helper keeps records, data rules and allowed orgs
        // from carrying over between tests.
        EntityStore.clear();
        SWCPermissionServiceHelper.reset();
        org1 = save("bos_org", "number", "O1");
        org2 = save("bos_org", "number", "O2");
        // Registers haos_adminorghr as an entity object with that id and number; the department
        // dimension below names it as its value source.
        new SWCDataServiceHelper("bos_entityobject").saveOne(record("bos_entityobject", "id", "haos_adminorghr", "number", "haos_adminorghr"));
        long deptDim = save("lcs_costdimension", "name", "部门", "valuetype", "1", "valuesource", "haos_adminorghr");
        // The kind dimension has no value source. Its asserted header is 类别.编码, and its value KX
        // is the number of the bos_assistantdata_detail record, not the name kept in the segment
        // store.
        long kindDim = save("lcs_costdimension", "name", "类别", "valuetype", "2", "importproperty", "1");
        long textDim = save("lcs_costdimension", "name", "备注", "valuetype", "3");
        DynamicObject stru = record("lcs_coststru", "name", "Stru");
        // The department dimension is required and bound to the job and salary-file-item cost
        // types, the kind dimension only to the job type, and the text dimension to none. The
        // per-kind test expects job configs to show department and kind columns, and salary-item
        // configs only department.
        dimension(stru, deptDim, "1", true, SWCCostConstants.COST_TYPE_JOB, SWCCostConstants.COST_TYPE_SALARYFILEITEM);
        dimension(stru, kindDim, "2", false, SWCCostConstants.COST_TYPE_JOB);
        dimension(stru, textDim, "3", false);
        Object struId = new SWCDataServiceHelper("lcs_coststru").saveOne(stru);
        // Both plans share one structure, so their workbooks differ only in name and rows.
        planA = save("lcs_costadaption", "name", "Plan A", "coststru", struId);
        planB = save("lcs_costadaption", "name", "Plan B", "coststru", struId);
        long dept = save("haos_adminorghr", "name", "Dept A", "number", "DA");
        long kind = save("bos_assistantdata_detail", "name", "Kind X", "number", "KX");
        // Base-data segments hold the record id and its name joined by ||; the text segment holds
        // the value as written.
        segStore = save("pcs_costsegstore", "segment1", dept + "||Dept A", "segment2", kind + "||Kind X",
            "segment3", "free text");
        salaryItem = save("hsbs_salaryitem", "name", "Base Pay", "number", "SI01");
    }

    @Test
    void exportsSelectedConfigsOneWorkbookPerAdaption() throws Exception {
        ListView list = list("pcs_costitemcfg", config("pcs_costitemcfg", planA, org1, true),
            config("pcs_costitemcfg", planB, org1, true));
        new CostCfgExportService().doExport(list);

        // The progress form is the first form shown; the URL is read only after it.
        assertEquals("pcs_costcommonprogress", list.shownForms.get(0).getFormId());
        String url = awaitUrl(list, 1000);
        assertEquals("引出数据_List_" + TODAY + ".zip", name(url));
        TreeMap<String, XSSFWorkbook> books = read(url);
        // read returns a TreeMap, so the two workbooks come back sorted by name, Plan A before
        // Plan B.
        assertEquals(List.of("引出数据_List_Plan A_" + TODAY + ".xlsx", "引出数据_List_Plan B_" + TODAY + ".xlsx"),
            new ArrayList<>(books.keySet()));
        // Row 0 holds tips above their columns, row 1 the head, and data starts at row 2; the date
        // tip sits over 生效日期 in column 3.
        XSSFSheet sheet = books.firstEntry().getValue().getSheet("成本设置");
        assertEquals("日期格式为yyyy-mm-dd", cell(sheet, 0, 3));
        assertEquals(List.of("* 人力成本管理组织.编码", "* 薪酬项目.编码", "薪酬项目.名称", "* 生效日期", "* 成本设置类型",
            "* 百分比(%)", "部门.名称", "类别.编码", "备注.名称"), cells(sheet.getRow(1)));
        // The assistant-data dimension (类别) is read from bos_assistantdata_detail.
        assertEquals(List.of("O1", "SI01", "Base Pay", "2024-01-01", "成本设置", "60", "Dept A", "KX", "free text"),
            cells(sheet.getRow(2)));
        // An item config gives two rows: the cost-setting entry at 60 and the cost-type entry at
        // 100, the latter marked 优先成本设置.
        assertEquals(List.of("O1", "SI01", "Base Pay", "2024-01-01", "优先成本设置", "100", "Dept A", "KX", "free text"),
            cells(sheet.getRow(3)));
        // A last row of 3 means exactly rows 0 to 3, so plan B's config does not appear in plan
        // A's workbook.
        assertEquals(3, sheet.getLastRowNum());
        assertCostTypeDropDown(sheet, 4, "成本设置", "优先成本设置");
    }

    /**
     * With no rows selected the export covers what the list shows. Of four job configs, three drop
     * out: the non-current one, the org2 one (cut by the data rule) and the one cut by the list
     * filter. That leaves a single data row, hence last row 2.
     */
    @Test
    void exportsEveryCurrentConfigTheListShowsOrTipsWhenThereIsNone() throws Exception {
        config("pcs_costjobcfg", planA, org1, true);
        config("pcs_costjobcfg", planA, org1, false);
        config("pcs_costjobcfg", planA, org2, true);
        long filtered = config("pcs_costjobcfg", planA, org1, true);
        SWCPermissionServiceHelper.setDataRule("pcs_costjobcfg", new QFilter("createorg", "=", org1));
        ListView list = list("pcs_costjobcfg");
        list.setListFilter(new QFilter("id", "!=", filtered));
        new CostCfgExportService().doExport(list);
        XSSFSheet sheet = read(awaitUrl(list, 1000)).firstEntry().getValue().getSheet("成本设置");
        assertEquals(2, sheet.getLastRowNum());
        assertEquals("O1", cells(sheet.getRow(2)).get(0));

        // A kind with no configs gives a tip and opens no progress form.
        ListView empty = list("pcs_costpostcfg");
        new CostCfgExportService().doExport(empty);
        assertEquals(List.of("暂无引出数据。"), empty.tipNotifications);
        assertTrue(empty.shownForms.isEmpty());
    }

    @Test
    void downloadsTheImportTemplateOfTheChosenAdaption() throws Exception {
        // The template takes its plan from the form's costadaption and its kind from the parent
        // list's entity. It has tips and head but no data (last row 1), yet still carries the
        // cost-type drop-down.
        FormView view = importView("pcs_costitemcfg", planA);
        new CostCfgImportService().downLoadTemplate(view);
        assertEquals("download", view.clientActions.get(0).name());
        String url = (String) view.clientActions.get(0).param();
        assertEquals("List引入模板_Plan A.xlsx", name(url));
        XSSFSheet sheet = read(url).firstEntry().getValue().getSheet("成本设置");
        assertEquals("* 成本设置类型", cells(sheet.getRow(1)).get(4));
        assertEquals(1, sheet.getLastRowNum());
        assertCostTypeDropDown(sheet, 4, "成本设置", "优先成本设置");

        // No plan with id 0 is seeded, so the form has no plan: an error shows, and neither a
        // download nor a cached url results.
        FormView none = importView("pcs_costitemcfg", 0L);
        new CostCfgImportService().downLoadTemplate(none);
        assertEquals(List.of("请填写人力成本维度方案后再下载模板。"), none.errorNotifications);
        assertTrue(none.clientActions.isEmpty());
        assertNull(new SWCPageCache(none).get("url", String.class));
    }

    /**
     * Every config kind known to getCostCfgTypeMap must be listed here. Each head starts with the
     * org column, and the space after * is removed before comparing. The date tip must sit over
     * 生效日期 wherever that column falls.
     */
    @Test
    void eachConfigKindHasItsColumnsRequiredMarksAndDateTip() throws Exception {
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("pcs_costdeptcfg", "*组织.编码|组织.名称|*生效日期|*成本设置类型|*百分比(%)|部门.名称|类别.编码|备注.名称");
        expected.put("pcs_costitemcfg", "*薪酬项目.编码|薪酬项目.名称|*生效日期|*成本设置类型|*百分比(%)|部门.名称|类别.编码|备注.名称");
        expected.put("pcs_costjobcfg", "*职位.编码|职位.名称|*生效日期|*百分比(%)|部门.名称|类别.编码");
        expected.put("pcs_costsalaryitemcfg", "*薪资档案编号|姓名|*薪酬项目.编码|薪酬项目.名称|*生效日期|*百分比(%)|部门.名称");
        expected.put("pcs_costempcfg", "*工号|姓名|*生效日期|*百分比(%)");
        expected.put("pcs_costpostcfg", "*岗位.编码|岗位.名称|*生效日期|*百分比(%)");
        expected.put("pcs_costsalaryfilecfg", "*薪资档案编号|姓名|*生效日期|*百分比(%)");
        expected.put("pcs_costgroupcfg", "*薪资核算组.编码|薪资核算组.名称|*生效日期|*百分比(%)");
        assertEquals(CostCommonHelper.getCostCfgTypeMap().keySet(), expected.keySet());
        for (Map.Entry<String, String> kind : expected.entrySet()) {
            FormView view = importView(kind.getKey(), planA);
            new CostCfgImportService().downLoadTemplate(view);
            XSSFSheet sheet = read((String) view.clientActions.get(0).param()).firstEntry().getValue().getSheet("成本设置");
            List<String> head = cells(sheet.getRow(1));
            assertEquals("*人力成本管理组织.编码|" + kind.getValue(), String.join("|", head).replace("* ", "*"), kind.getKey());
            assertEquals("日期格式为yyyy-mm-dd", cell(sheet, 0, head.indexOf("* 生效日期")), kind.getKey());
        }
    }

    /**
     * 1001 configs are selected (i runs 0 to 1000), and last row 1002 is two head rows plus one
     * row each, so none past the first 1000 is lost. The second run adds an org2 config and allows
     * only org1: the count stays 1002 and every data row is O1.
     */
    @Test
    void selectedExportKeepsEveryPageAndOnlyThePermittedOrgs() throws Exception {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i <= 1000; i++) {
            ids.add(config("pcs_costjobcfg", planA, org1, true));
        }
        ListView list = list("pcs_costjobcfg", ids.toArray(new Long[0]));
        new CostCfgExportService().doExport(list);
        assertEquals(1002, read(awaitUrl(list, 1000)).firstEntry().getValue().getSheet("成本设置").getLastRowNum());

        ids.add(config("pcs_costjobcfg", planA, org2, true));
        SWCPermissionServiceHelper.setAllowedOrgs(List.of(org1));
        ListView permitted = list("pcs_costjobcfg", ids.toArray(new Long[0]));
        new CostCfgExportService().doExport(permitted);
        XSSFSheet sheet = read(awaitUrl(permitted, 1000)).firstEntry().getValue().getSheet("成本设置");
        assertEquals(1002, sheet.getLastRowNum());
        for (Row row : sheet) {
            assertTrue(row.getRowNum() < 2 || "O1".equals(cells(row).get(0)));
        }
    }

    /**
     * Needs at least one validation. Every validation must list the options in the given order and
     * cover only ranges that start in the given column at row 2 or below, so tips and head stay
     * free.
     */
    private static void assertCostTypeDropDown(XSSFSheet sheet, int column, String... options) {
        List<XSSFDataValidation> validations = sheet.getDataValidations();
        assertTrue(!validations.isEmpty());
        for (XSSFDataValidation validation : validations) {
            assertEquals(Arrays.asList(options), Arrays.asList(validation.getValidationConstraint().getExplicitListValues()));
            for (CellRangeAddress range : validation.getRegions().getCellRangeAddresses()) {
                assertTrue(range.getFirstRow() >= 2 && range.getFirstColumn() == column, range.formatAsString());
            }
        }
    }

    /**
     * Saves a new config with a unique number from nanoTime, effective 2024-01-01, sourced from
     * the seeded salary item and typed by its form id. Every config gets a 60% cost-setting entry,
     * and item configs also get a 100% cost-type entry. Returns the saved id.
     */
    private long config(String entity, long adaption, long org, boolean current) {
        DynamicObject config = record(entity, "number", "C" + System.nanoTime(), "costadapter", adaption,
            "createorg", org, "bsed", Date.valueOf("2024-01-01"), "iscurrentversion", current, "source", salaryItem,
            "sourcetype", CostCommonHelper.getCostCfgTypeIdByFormId(entity));
        entry(config, "costcfgentryentity", "costsegstore", segStore, "calcostproportion", new BigDecimal("60"));
        if ("pcs_costitemcfg".equals(entity)) {
            entry(config, "costcfgtypeentryentity", "costtypesegstore", segStore, "costcfgtypeproportion",
                new BigDecimal("100"));
        }
        return (Long) new SWCDataServiceHelper(entity).saveOne(config);
    }

    /**
     * The caption List appears in export names. The given ids become the selected rows; passing
     * none leaves the selection empty.
     */
    private static ListView list(String entity, Long... selected) {
        ListView list = new ListView(entity);
        list.getFormShowParameter().setCaption("List");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Long id : selected) {
            rows.add(new ListSelectedRow(id));
        }
        list.setSelectedRows(rows);
        return list;
    }

    /**
     * Sets the plan by querying the given id and hangs a list of the entity under the form as its
     * parent view.
     */
    private static FormView importView(String entity, long adaption) {
        DynamicObject model = new DynamicObject();
        model.set("costadaption", new SWCDataServiceHelper("lcs_costadaption").queryOne(adaption));
        FormView view = new FormView(model);
        view.setParentView(list(entity));
        return view;
    }

    /**
     * Adds a dimension row with a new storage set numbered by storage, the required flag, and one
     * sub-entry per cost business type the dimension applies to.
     */
    private static void dimension(DynamicObject stru, long dimension, String storage, boolean required, Long... types) {
        DynamicObject row = stru.getDynamicObjectCollection("dimensionentry").addNew();
        row.set("costdimension", dimension);
        row.set("storageset", save("lcs_storageset", "number", storage));
        row.set("isrequired", required);
        for (Long type : types) {
            row.getDynamicObjectCollection("subentryentity").addNew().set("costbizobj", type);
        }
    }

    /**
     * Returns null when the cell is absent; the row itself must exist.
     */
    private static String cell(XSSFSheet sheet, int row, int column) {
        return sheet.getRow(row).getCell(column) == null ? null : sheet.getRow(row).getCell(column).getStringCellValue();
    }
}
