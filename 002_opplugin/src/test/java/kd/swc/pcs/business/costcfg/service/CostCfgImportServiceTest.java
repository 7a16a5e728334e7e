/*
 * Drives the cost configuration import end to end: a template is downloaded through the import
 * service, filled with rows and uploaded to the attachment file service. CostCfgResolveThread then
 * reads it into a header and a queue of row maps, and importCostCfgData writes configs and gathers
 * per-row errors. seed() clears the store, app cache and permissions, then rebuilds one org, five
 * departments, a structure with a required department dimension and a text dimension, and an
 * adaptation scheme before each test. Tests check header validation, resolution, new and versioned
 * saves, the result upload, cell errors, org permission and job configs.
 */
package kd.swc.pcs.business.costcfg.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportParamEntity;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportHelper;
import kd.swc.pcs.business.costcfg.dataimport.strategy.CostCfgImportStrategy;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.swc.pcs.business.costthread.CostCfgResolveThread;

class CostCfgImportServiceTest {

    private static final String DEPT = "pcs_costdeptcfg";

    private long org;
    private long adaption;
    private long stru;
    /**
     * Maps each department number D1 to D5 to its saved id, so tests can find configs by the
     * number typed into a row.
     */
    private final Map<String, Long> depts = new HashMap<>();

    @BeforeEach
    void seed() {
        EntityStore.clear();
        AppCache.clear();
        SWCPermissionServiceHelper.reset();
        org = save("bos_org", "number", "O1", "name", "HR");
        // Dept and job cost types allow splitting; the item type is saved only in the salary item
        // test, which needs it.
        save("lcs_costbizobj", "id", SWCCostConstants.COST_TYPE_DEPT, "isallowedsplit", true);
        save("lcs_costbizobj", "id", SWCCostConstants.COST_TYPE_JOB, "isallowedsplit", true);
        for (String number : new String[]{"D1", "D2", "D3", "D4", "D5"}) {
            depts.put(number, save("haos_adminorghr", "number", number, "name", "Dept " + number));
        }
        // The department dimension is a required base-data dimension; its header column ends in
        // .编码 and its cells hold department numbers.
        long deptDim = save("lcs_costdimension", "name", "部门", "valuetype", "1", "valuesource", "haos_adminorghr",
            "importproperty", "1", "displayproperty", "1");
        long textDim = save("lcs_costdimension", "name", "备注", "valuetype", "3");
        DynamicObject struDy = record("lcs_coststru", "name", "S");
        // Dimension 1 applies to dept, job and item configs, dimension 2 only to dept configs,
        // which is why dept rows can carry a seventh and an eighth cell while job rows carry one
        // dimension cell.
        DynamicObject dim1 = entry(struDy, "dimensionentry", "costdimension", deptDim, "isrequired", true,
            "storageset", save("lcs_storageset", "number", "1"));
        entry(dim1, "subentryentity", "costbizobj", SWCCostConstants.COST_TYPE_DEPT);
        entry(dim1, "subentryentity", "costbizobj", SWCCostConstants.COST_TYPE_JOB);
        entry(dim1, "subentryentity", "costbizobj", SWCCostConstants.COST_TYPE_ITEM);
        DynamicObject dim2 = entry(struDy, "dimensionentry", "costdimension", textDim,
            "storageset", save("lcs_storageset", "number", "2"));
        entry(dim2, "subentryentity", "costbizobj", SWCCostConstants.COST_TYPE_DEPT);
        stru = (Long) new SWCDataServiceHelper("lcs_coststru").saveOne(struDy);
        adaption = save("lcs_costadaption", "name", "方案A", "coststru", stru);
    }

    @Test
    void checksTheHeaderAndTheDataRowsOfAnUploadedSheet() throws Exception {
        Map<String, String> headers = CostCfgExportHelper.getExportColumnMap(DEPT, adaption);
        CostCfgImportService service = new CostCfgImportService();
        XSSFWorkbook book = template(DEPT, adaption);
        Sheet sheet = book.getSheetAt(0);
        // A template holding only its header is rejected; after one data row the check passes with
        // an empty message.
        assertEquals("解析Excel失败，除了表头没有读取到任何数据。", service.validatorImportData(headers, sheet));
        fill(sheet, new String[]{"O1", "D1", "", "2024-01-01", "成本设置", "100", "D2"});
        assertEquals("", service.validatorImportData(headers, sheet));
        // Row 1 is the header row the check compares, so writing a different text into its third
        // cell fails the header match.
        sheet.getRow(1).createCell(2).setCellValue("名称");
        assertEquals("表头字段与模板不一致，引入失败。", service.validatorImportData(headers, sheet));
        // A sheet with no rows at all fails on the first row instead.
        assertEquals("解析Excel失败，在第一行没有读取到任何数据。",
            service.validatorImportData(headers, new XSSFWorkbook().createSheet()));
    }

    @Test
    void readsTheHeaderRowAndQueuesTheDataRows() throws Exception {
        // Resolving gives one header row and one queued map per data row, keyed by column index;
        // empty cells are left out, so index 2 is absent.
        CostCfgImportConfig conf = resolve(DEPT, adaption, new String[]{"O1", "D1", "", "2024-01-01", "成本设置", "100"});
        assertEquals(1, conf.getDataHead().size());
        // Required columns carry a leading asterisk in the header; the department dimension column
        // at index 6 has none.
        assertEquals("* 人力成本管理组织.编码", conf.getDataHead().get(0).get(0));
        assertEquals("部门.编码", conf.getDataHead().get(0).get(6));
        assertEquals(List.of(Map.of(0, "O1", 1, "D1", 3, "2024-01-01", 4, "成本设置", 5, "100")),
            new ArrayList<>(conf.getDataQueues()));
        assertTrue(conf.isResolveEnd());

        // Bytes that are not a workbook make resolving throw, and the end flag stays false.
        String bad = FileServiceFactory.getAttachmentFileService().upload(
            new FileItem("in.xlsx", "import/bad.xlsx", new ByteArrayInputStream("not a workbook".getBytes())));
        conf.getCostCfgImportParamEntity().setUrl(bad);
        conf.setResolveEnd(false);
        assertThrows(RuntimeException.class, () -> new CostCfgResolveThread(RequestContext.get(), conf).call());
        assertFalse(conf.isResolveEnd());
    }

    @Test
    void importsNewAndStoredConfigsAndReportsTheBadRow() throws Exception {
        // storedId is a closed (status C) config for D2 and openId an open (status A) one for D4,
        // each with one 100 percent entry of D5.
        long storedId = storedConfig("C", "D2");
        long openId = storedConfig("A", "D4");

        CostCfgImportConfig conf = importRows(DEPT, adaption,
            new String[]{"O1", "D1", "", "2024-01-01", "成本设置", "60", "D2", "甲"},
            new String[]{"O1", "D1", "", "2024-01-01", "成本设置", "40", "D3"},
            new String[]{"O1", "D2", "", "2024-02-01", "兜底成本设置", "100", "D1"},
            new String[]{"O1", "D3", "", "2024-01-01", "成本设置", "50.5", "D1"},
            new String[]{"O1", "D4", "", "2024-03-01", "成本设置", "100", "D4"});

        // Only the D3 row fails, for its decimal percentage; dealRows counts all five rows and
        // saveExcelRows the four others.
        assertEquals(Map.of("D3", "百分比只能输入整数;"), errors(conf));
        assertEquals("O1", conf.getErrorList().get(0).get("orgNumber"));
        assertEquals(5, conf.getDealRows());
        assertEquals(1, conf.getFailRows());
        assertEquals(4, conf.getSaveExcelRows());

        // The two D1 rows, 60 and 40, merge into one new config owned by the org, with entries in
        // row order.
        DynamicObject added = one("source", depts.get("D1"));
        assertEquals(org, added.getLong("createorg.id"));
        DynamicObjectCollection rows = added.getDynamicObjectCollection("costcfgentryentity");
        assertEquals(List.of(60, 40), rows.stream().map(r -> r.getInt("calcostproportion")).collect(Collectors.toList()));
        // coststrucfgvalue joins the dimension values with a dot in dimension order, and
        // hidekeyandvalue stores the department as id||number.
        assertEquals("D2.甲", rows.get(0).getString("coststrucfgvalue"));
        assertTrue(rows.get(0).getString("hidekeyandvalue").contains("\"" + depts.get("D2") + "||D2\""));

        // The D2 fallback row targets the closed config: that record keeps status C and the
        // current-version flag, its cost entries become empty and its type entry holds 100.
        DynamicObject version = new SWCDataServiceHelper(DEPT).queryOne(storedId);
        assertEquals("C", version.getString("status"));
        assertTrue(version.getDynamicObjectCollection("costcfgentryentity").isEmpty());
        assertEquals(100, version.getDynamicObjectCollection("costcfgtypeentryentity").get(0).getInt("costcfgtypeproportion"));
        assertTrue(version.getBoolean("iscurrentversion"));
        DynamicObject updated = new SWCDataServiceHelper(DEPT).queryOne(openId);
        // The open D4 config is updated in place, and the missing text dimension shows as a single
        // space after the dot.
        assertEquals("D4. ", updated.getDynamicObjectCollection("costcfgentryentity").get(0).getString("coststrucfgvalue"));
        // Four configs in all: the two stored, the new D1 config and one extra record written for
        // the closed D2 config.
        assertEquals(4, new SWCDataServiceHelper(DEPT).count(new QFilter[0]));
    }

    @Test
    void importingAClosedConfigTwiceKeepsOneCurrentVersionUnderItsBusinessObject() throws Exception {
        // Each import of the closed config adds a version whose boid is the stored id, yet the
        // current-version flag stays only on the stored record, giving three versions after two
        // imports.
        long storedId = storedConfig("C", "D2");
        String[] row = {"O1", "D2", "", "2024-02-01", "兜底成本设置", "100", "D1"};
        importRows(DEPT, adaption, row);
        importRows(DEPT, adaption, row);
        List<DynamicObject> versions = EntityStore.loadAll(DEPT);
        assertEquals(3, versions.size());
        assertTrue(versions.stream().allMatch(v -> v.getLong("boid") == storedId));
        assertEquals(List.of(storedId), versions.stream().filter(v -> v.getBoolean("iscurrentversion"))
            .map(v -> v.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void importingTheSameTemplateTwiceUpdatesTheConfigsTheFirstAdded() throws Exception {
        // Item configs need the item cost type and a salary item numbered as in the row; the
        // second import updates the config the first one added, leaving one current record.
        save("lcs_costbizobj", "id", SWCCostConstants.COST_TYPE_ITEM, "isallowedsplit", true);
        save("hsbs_salaryitem", "number", "SI01", "name", "Base");
        String[] row = {"O1", "SI01", "", "2024-01-01", "成本设置", "100", "D1"};
        importRows("pcs_costitemcfg", adaption, row);
        importRows("pcs_costitemcfg", adaption, row);
        List<DynamicObject> configs = EntityStore.loadAll("pcs_costitemcfg");
        assertEquals(1, configs.size());
        assertTrue(configs.get(0).getBoolean("iscurrentversion"));
    }

    @Test
    void uploadsTheResultWorkbook() throws Exception {
        FormView view = importView(DEPT, adaption);
        try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
            wb.createSheet("成本设置").createRow(0).createCell(0).setCellValue("errorMessage");
            // flushAll uploads the workbook, stores its url in the page cache and sets progress to
            // 100, which the assertions read back.
            new CostCfgImportService().flushAll(wb, "result", view);
        }
        SWCPageCache cache = new SWCPageCache(view);
        assertEquals(100.0, cache.get("progress", Double.class));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(cache.get("url", String.class))) {
            assertEquals("errorMessage", new XSSFWorkbook(in).getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
        }
    }

    @Test
    void rejectsBadCells() throws Exception {
        // Each row breaks one rule: empty date, slash-separated date, percentage 0, percentage
        // 101, unknown department D9, a fallback row with no department cell, and an unknown cost
        // type.
        CostCfgImportConfig conf = importRows(DEPT, adaption,
            new String[]{"O1", "D1", "", "", "成本设置", "100", "D1"},
            new String[]{"O1", "D2", "", "2024/01/05", "成本设置", "100", "D1"},
            new String[]{"O1", "D3", "", "2024-01-01", "成本设置", "0", "D1"},
            new String[]{"O1", "D4", "", "2024-01-01", "成本设置", "101", "D1"},
            new String[]{"O1", "D9", "", "2024-01-01", "成本设置", "100", "D1"},
            new String[]{"O1", "D5", "", "2024-01-01", "兜底成本设置", "100"},
            new String[]{"O1", "D5", "", "2024-01-01", "其他", "100", "D1"});
        Map<String, String> errors = errors(conf);
        assertEquals("生效日期字段不能为空;", errors.get("D1"));
        assertEquals("生效日期格式为yyyy-mm-dd，请确认调整;", errors.get("D2"));
        assertEquals("百分比超出数值范围[1,100];", errors.get("D3"));
        assertEquals("百分比超出数值范围[1,100];", errors.get("D4"));
        assertEquals("基础资料(组织.编码)数据不存在或者不符合字段筛选条件：编码“D9”;", errors.get("D9"));
        // Both D5 rows fail, so their messages are read in order from the error list rather than
        // through errors(), which would join them.
        assertEquals(List.of("部门字段不能为空;", "成本类型不存在;"), conf.getErrorList().stream()
            .filter(e -> "D5".equals(e.get("costCfgNumber"))).map(e -> e.get("errorMessage")).collect(Collectors.toList()));
        // Every row fails, so nothing is saved.
        assertEquals(0, new SWCDataServiceHelper(DEPT).count(new QFilter[0]));
    }

    @Test
    void refusesConfigsOfOrgsTheUserMayNotUse() throws Exception {
        // Allowing only a different org id makes the row fail for permission, and nothing is
        // saved.
        SWCPermissionServiceHelper.setAllowedOrgs(List.of(org + 1));
        CostCfgImportConfig conf = importRows(DEPT, adaption, new String[]{"O1", "D1", "", "2024-01-01", "成本设置", "100", "D1"});
        assertEquals(Map.of("D1", "当前用户无该成本设置的权限，请确认后再导入;"), errors(conf));
        assertEquals(0, new SWCDataServiceHelper(DEPT).count(new QFilter[0]));
    }

    @Test
    void importsJobConfigsWithTheirEntryRowsAndNamesTheSchemeWithoutDeptDimensions() throws Exception {
        save("hbjm_jobhr", "number", "J1", "name", "Job 1");
        // Job rows have no cost type cell, so the percentage sits in the fifth cell and the
        // dimension in the sixth.
        importRows("pcs_costjobcfg", adaption, new String[]{"O1", "J1", "", "2024-01-01", "100", "D1"});
        DynamicObject job = new SWCDataServiceHelper("pcs_costjobcfg").queryOne("", new QFilter[0]);
        assertEquals(100, job.getDynamicObjectCollection("costcfgentryentity").get(0).getInt("calcostproportion"));

        // Scheme B's structure has one dimension used only by job configs; a dept config row under
        // it fails with a message naming scheme B.
        DynamicObject struDy = record("lcs_coststru", "name", "S2");
        DynamicObject dim = entry(struDy, "dimensionentry", "costdimension", EntityStore.loadAll("lcs_costdimension").get(0),
            "storageset", EntityStore.loadAll("lcs_storageset").get(0));
        entry(dim, "subentryentity", "costbizobj", SWCCostConstants.COST_TYPE_JOB);
        long other = save("lcs_costadaption", "name", "方案B", "coststru", new SWCDataServiceHelper("lcs_coststru").saveOne(struDy));
        CostCfgImportConfig conf = importRows(DEPT, other, new String[]{"O1", "D1", "", "2024-01-01", "成本设置", "100", "D1"});
        assertEquals(Map.of("D1", "方案B未启用组织薪酬成本设置，仅可进行兜底成本设置，请确认调整;"), errors(conf));
    }

    private long storedConfig(String status, String dept) {
        // Saves a config with one 100 percent entry for the given department, marked as the
        // current version, and returns its id.
        DynamicObject stored = record(DEPT, "status", status, "iscurrentversion", true, "costadapter", adaption,
            "sourcetype", SWCCostConstants.COST_TYPE_DEPT, "source", depts.get(dept), "createorg", org);
        entry(stored, "costcfgentryentity", "calcostproportion", 100, "coststrucfgvalue", "D5");
        return (Long) new SWCDataServiceHelper(DEPT).saveOne(stored);
    }

    private static DynamicObject one(String key, long value) {
        return new SWCDataServiceHelper(DEPT).queryOne("", new QFilter[]{new QFilter(key, "=", value)});
    }

    private static Map<String, String> errors(CostCfgImportConfig conf) {
        // Keys errors by the row's config number and joins messages that share a number, so two
        // errors of one row read as one string.
        return conf.getErrorList().stream().collect(Collectors.toMap(e -> (String) e.get("costCfgNumber"),
            e -> (String) e.get("errorMessage"), (a, b) -> a + b));
    }

    // ---- the import form's part ----

    private CostCfgImportConfig importRows(String form, long adaptionId, String[]... rows) throws Exception {
        // Resolves the rows, then imports a copy of the queued row maps in a single call.
        CostCfgImportConfig conf = resolve(form, adaptionId, rows);
        CostCfgImportService.importCostCfgData(conf, new ArrayList<>(conf.getDataQueues()));
        return conf;
    }

    private CostCfgImportConfig resolve(String form, long adaptionId, String[]... rows) throws Exception {
        // Writes the filled template to bytes and uploads it under a name made unique with
        // System.nanoTime, so repeated imports in one test never share a file.
        XSSFWorkbook book = template(form, adaptionId);
        fill(book.getSheetAt(0), rows);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        String url = FileServiceFactory.getAttachmentFileService().upload(
            new FileItem("in.xlsx", "import/" + System.nanoTime() + ".xlsx", new ByteArrayInputStream(out.toByteArray())));

        // The type id comes from the form id, and only dimensions of the structure that apply to
        // that type are shown, which decides the dimension columns of the template.
        Long typeId = CostCommonHelper.getCostCfgTypeIdByFormId(form);
        long struId = CostCfgExportHelper.queryCostStruByAdapter(adaptionId);
        DynamicObjectCollection dims = CostCommonHelper.getCostStruDimById(struId);
        DynamicObjectCollection shown = CostCfgHelper.getNeedShowDimensionColl(typeId, "COST", dims);
        CostCfgImportConfig conf = new CostCfgImportConfig();
        conf.setCostCfgImportParamEntity(new CostCfgImportParamEntity(adaptionId, struId, typeId, url,
            new SWCDataServiceHelper("lcs_costadaption").queryOne(adaptionId).getString("name"), form,
            CostCfgImportHelper.getShowDimNameByShowDim(shown), CostCfgImportStrategy.getCostCfgAllMustInputColumn(),
            CostExportCommonHelper.getCostTypeNameMap(), CostCfgExportHelper.getExportColumnMap(form, adaptionId),
            CostCfgImportHelper.initQueryDbNameAndTypeMap(form, adaptionId), bySegment(dims), bySegment(shown)));
        // Runs the resolve step on the calling thread, so the queue is full when this returns.
        new CostCfgResolveThread(RequestContext.get(), conf).call();
        return conf;
    }

    private static Map<String, DynamicObject> bySegment(DynamicObjectCollection dims) {
        Map<String, DynamicObject> map = new HashMap<>();
        // Keys each dimension by "segment" plus its storage set number, so the department
        // dimension saved in seed() becomes segment1 and the text dimension segment2.
        dims.forEach(d -> map.put("segment" + d.getString("storageset.number"), d));
        return map;
    }

    private XSSFWorkbook template(String form, long adaptionId) throws Exception {
        FormView view = importView(form, adaptionId);
        new CostCfgImportService().downLoadTemplate(view);
        // The template's file url is the parameter of the first client action the view records
        // after the download.
        String url = (String) view.clientActions.get(0).param();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return new XSSFWorkbook(in);
        }
    }

    private static FormView importView(String form, long adaptionId) {
        // The view carries the scheme in its model and the config form as its parent list's form
        // id; the list caption is set as well.
        ListView list = new ListView(form);
        list.getFormShowParameter().setCaption("成本设置");
        DynamicObject model = new DynamicObject(new DynamicObjectType("pcs_costcfgimport"));
        model.set("costadaption", new SWCDataServiceHelper("lcs_costadaption").queryOne(adaptionId));
        FormView view = new FormView(model);
        view.setParentView(list);
        return view;
    }

    private static void fill(Sheet sheet, String[]... rows) {
        for (String[] cells : rows) {
            // Appends each array as a new row after the last one and writes every cell as text, so
            // dates and percentages reach the import as strings.
            Row row = sheet.createRow(sheet.getLastRowNum() + 1);
            for (int i = 0; i < cells.length; i++) {
                row.createCell(i).setCellValue(cells[i]);
            }
        }
    }

    // ---- seeds ----

    private static long save(String entity, Object... keyValues) {
        // Builds a record of the entity from key-value pairs, saves it and returns the new id.
        return (Long) new SWCDataServiceHelper(entity).saveOne(record(entity, keyValues));
    }

    private static DynamicObject record(String entity, Object... keyValues) {
        // The record gets the entity's type from the metadata cache, so set() can assign its
        // declared properties.
        return set(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), keyValues);
    }

    private static DynamicObject entry(DynamicObject parent, String key, Object... keyValues) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(key);
        // The row is typed by the parent's entry type for the key, appended to that entry, and
        // returned so sub-entry rows can be added under it.
        DynamicObject row = set(new DynamicObject(parent.getDataEntityType().getEntryType(key)), keyValues);
        rows.add(row);
        return row;
    }

    private static DynamicObject set(DynamicObject record, Object... keyValues) {
        // Reads the arguments two at a time, as a property name followed by its value.
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return record;
    }
}
