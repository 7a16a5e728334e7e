/*
 * Saves cost configurations of each source kind through the platform's save and save_validate
 * operations and checks the validation messages and stored results. Every test starts from a
 * cleared store, cache and permission state. Setup then seeds a country, two cost dimensions, a
 * structure that joins them to storage sets, an adaption, and a business-object record for every
 * configuration type with splitting turned off. The cfg helper builds an unsaved configuration on
 * top of that adaption, and source seeds the record it points at. The save and validateImport
 * helpers run the operations, and errors flattens their messages for the assertions.
 */
package kd.swc.pcs.opplugin.web.costcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.business.costcfg.service.CostCfgExportService;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

class CostCfgSaveOpTest {

    /**
     * Ids of the records seeded in seedAdaption; each test gets fresh values.
     */
    private long country;
    private long adapter;
    private long stru;
    private long dim1;
    private long dim2;

    /**
     * Builds a record without saving it, taking field names and values in pairs.
     */
    static DynamicObject record(String entity, Object... kv) {
        DynamicObject d = new SWCDataServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < kv.length; i += 2) {
            d.set((String) kv[i], kv[i + 1]);
        }
        return d;
    }

    /**
     * Saves the record built from the pairs and returns its new primary key, cast to Long.
     */
    static long seed(String entity, Object... kv) {
        return (Long) new SWCDataServiceHelper(entity).saveOne(record(entity, kv));
    }

    @BeforeEach
    void seedAdaption() {
        EntityStore.clear();
        AppCache.clear();
        SWCPermissionServiceHelper.reset();
        country = seed("bd_country", "name", "CN");
        dim1 = seed("lcs_costdimension", "name", "Dept");
        dim2 = seed("lcs_costdimension", "name", "Account");
        DynamicObject s = record("lcs_coststru", "name", "Stru");
        for (long dim : new long[] {dim1, dim2}) {
            DynamicObject row = s.getDynamicObjectCollection("dimensionentry").addNew();
            row.set("costdimension", dim);
            // Each dimension row gets its own storage set: number 1 for dim1 and number 2 for
            // dim2.
            row.set("storageset", seed("lcs_storageset", "number", dim == dim1 ? "1" : "2"));
        }
        stru = (Long) new SWCDataServiceHelper("lcs_coststru").saveOne(s);
        adapter = seed("lcs_costadaption", "coststru", stru, "areatype", "2", "country", country);
        // Seeds one business-object record for each type id in the map, all with isallowedsplit
        // false. Tests that need splitting turn it on through setSplit.
        CostCommonHelper.getCostCfgTypeMap().values()
            .forEach(id -> seed("lcs_costbizobj", "id", id, "isallowedsplit", false));
    }

    private DynamicObject cfg(String entity, long source, int... proportions) {
        // createorg is fixed at 1, which is why importChecksOrgsAndProportions passes only once
        // org 1 is allowed.
        DynamicObject cfg = record(entity, "costadapter", adapter, "coststru", stru, "source", source,
            "sourcetype", CostCommonHelper.getCostCfgTypeIdByFormId(entity), "createorg", 1L);
        for (int p : proportions) {
            DynamicObject row = cfg.getDynamicObjectCollection("costcfgentryentity").addNew();
            row.set("calcostproportion", p);
            row.set("coststrucfgvalue", "D1.A1");
            // Maps each dimension id to its value, for example {"<dim1>":"D1","<dim2>":"A1"},
            // matching the "D1.A1" combination in dimension order. The snapshot's segment1 and
            // segment2 are later expected to hold D1 and A1.
            row.set("hidekeyandvalue", "{\"" + dim1 + "\":\"D1\",\"" + dim2 + "\":\"A1\"}");
        }
        return cfg;
    }

    /**
     * Runs save on a one-record batch with no operation variables.
     */
    private static OperationResult save(DynamicObject cfg) {
        return new OperationServiceImpl().localInvokeOperation("save", new DynamicObject[] {cfg}, option());
    }

    /**
     * Joins every error or validation message with "|"; the result is empty when there are none.
     * It serves both as the assertion failure text and as input to contains checks.
     */
    private static String errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
            .collect(Collectors.joining("|"));
    }

    /**
     * Seeds the record that a configuration of the given kind points at, each with name Ann and
     * number P1 where set. Employees are saved through a person, and salary files carry
     * payrollregion instead of a country.
     */
    private long source(String entity) {
        switch (entity) {
            case "pcs_costempcfg":
                return seed("hrpi_employee", "person", seed("hrpi_person", "name", "Ann", "number", "P1"));
            case "pcs_costsalaryfilecfg":
                return seed("hsas_salaryfile", "name", "Ann", "number", "P1", "payrollregion", country);
            default:
                // An entity that is not in this map yields null and makes the seed call fail. The
                // country is written under three field names so that one call fits every source
                // entity.
                String src = Map.of("pcs_costdeptcfg", "haos_adminorghr", "pcs_costitemcfg", "hsbs_salaryitem",
                    "pcs_costjobcfg", "hbjm_jobhr", "pcs_costpostcfg", "hbpm_positionhr",
                    "pcs_costgroupcfg", "hsas_payrollgrp", "pcs_costsalaryitemcfg", "hsbs_salaryitem").get(entity);
                return seed(src, "name", "Ann", "number", "P1", "country", country, "companyarea", country,
                    "countryregion", country);
        }
    }

    @ParameterizedTest
    @CsvSource({"pcs_costdeptcfg", "pcs_costempcfg", "pcs_costgroupcfg", "pcs_costitemcfg", "pcs_costjobcfg",
        "pcs_costpostcfg", "pcs_costsalaryfilecfg", "pcs_costsalaryitemcfg"})
    void savesEachKind(String entity) {
        DynamicObject cfg = cfg(entity, source(entity), 100);
        OperationResult result = save(cfg);
        assertTrue(result.isSuccess(), errors(result));
        DynamicObject stored = new SWCDataServiceHelper(entity).queryOne(result.getSuccessPkIds().get(0));
        assertEquals("Ann", stored.getString("name"));
        assertEquals("P1", stored.getString("number"));
        // A single saved row gives exactly one segment snapshot record.
        assertEquals(1, EntityStore.loadAll("pcs_costsegstore").size());
    }

    private void setSplit(String entity, boolean split) {
        // Saves the business object again under the type's id with the new flag; the following
        // assertions rely on the new value taking effect.
        seed("lcs_costbizobj", "id", CostCommonHelper.getCostCfgTypeIdByFormId(entity), "isallowedsplit", split);
    }

    @Test
    void proportionsFollowTheSplitSetting() {
        long post = source("pcs_costpostcfg");
        // With splitting off, both a 50+50 pair and a single 80 row are refused, so any share
        // other than one 100 row counts as a split.
        assertTrue(errors(save(cfg("pcs_costpostcfg", post, 50, 50))).contains("不支持成本分拆"));
        assertTrue(errors(save(cfg("pcs_costpostcfg", post, 80))).contains("不支持成本分拆"));
        setSplit("pcs_costpostcfg", true);
        // With splitting on, 60+50 = 110 is refused as over 100%, while 60+30 = 90 below is
        // accepted.
        assertTrue(errors(save(cfg("pcs_costpostcfg", post, 60, 50))).contains("大于100%"));
        assertTrue(save(cfg("pcs_costpostcfg", post, 60, 30)).isSuccess());
    }

    @Test
    void entryRowsMustBeFilled() {
        long item = source("pcs_costitemcfg");
        // A configuration with no rows in either entry is refused.
        assertTrue(errors(save(cfg("pcs_costitemcfg", item))).contains("请填写“成本设置”或“优先成本设置”"));
        DynamicObject noValue = cfg("pcs_costitemcfg", item, 100);
        noValue.getDynamicObjectCollection("costcfgentryentity").get(0).set("coststrucfgvalue", "");
        assertEquals("请填写“成本设置”第1行:“成本维度组合值”。", errors(save(noValue)));
        // A proportion of 0 is reported as an unfilled percentage on row 1.
        assertEquals("请填写“成本设置”第1行:“百分比(%)”。", errors(save(cfg("pcs_costitemcfg", item, 0))));
        DynamicObject dept = cfg("pcs_costdeptcfg", source("pcs_costdeptcfg"));
        dept.getDynamicObjectCollection("costcfgtypeentryentity").addNew();
        dept.getDynamicObjectCollection("costcfgtypeentryentity").addNew();
        // Two empty rows in the fallback entry break the rule that allows at most one fallback
        // row.
        assertEquals("只允许设置一个兜底成本设置。", errors(save(dept)));
        DynamicObject[] batch = {cfg("pcs_costitemcfg", item), cfg("pcs_costitemcfg", item, 80)};
        // In a batch, the first record has no rows and the second has a single 80 row, so each
        // fails its own check.
        assertTrue(errors(new OperationServiceImpl().localInvokeOperation("save", batch, option())).contains("不支持成本分拆"));
        // No configuration is stored after the refused batch.
        assertTrue(EntityStore.loadAll("pcs_costitemcfg").isEmpty());
    }

    @Test
    void sourceCountryMustMatchTheAdaption() {
        long other = seed("bd_country", "name", "SG");
        long org = seed("haos_adminorghr", "name", "Org", "companyarea", other);
        // An organization whose companyarea is SG does not match the CN adaption and is refused
        // with the country-mismatch message.
        assertEquals("行政组织与人力成本维度方案的国家/地区需一致。", errors(save(cfg("pcs_costdeptcfg", org, 100))));
        long emp = seed("hrpi_employee", "person", seed("hrpi_person", "name", "Bob"));
        // An employee whose person has no country still saves, so this source kind is not refused
        // by the country check here.
        assertTrue(save(cfg("pcs_costempcfg", emp, 100)).isSuccess());
    }

    @Test
    void itemQualityNameAndNumberAreUnique() {
        long item = source("pcs_costitemcfg");
        DynamicObject first = cfg("pcs_costitemcfg", item, 100);
        first.set("qualityname", "Bonus");
        first.set("qualitynumber", "B1");
        assertTrue(save(first).isSuccess());
        DynamicObject stored = EntityStore.loadAll("pcs_costitemcfg").get(0);
        assertEquals("Bonus", stored.getString("name"));
        assertEquals("B1", stored.getString("number"));
        // Re-saving the stored record itself succeeds, so the uniqueness check does not count a
        // record against itself.
        assertTrue(save(stored).isSuccess());
        // Each case gives a name, a number and the expected message prefix: Bonus/B1 clashes on
        // both, Bonus/B2 on the name only, and Other/B1 on the number only.
        String[][] cases = {{"Bonus", "B1", "编码、名称存在重复"}, {"Bonus", "B2", "名称存在重复"}, {"Other", "B1", "编码存在重复"}};
        for (String[] c : cases) {
            DynamicObject dup = cfg("pcs_costitemcfg", item, 100);
            dup.set("qualityname", c[0]);
            dup.set("qualitynumber", c[1]);
            assertTrue(errors(save(dup)).startsWith(c[2]), c[2]);
        }
    }

    @Test
    void costDateNotBeforeTheSalaryFileFirstDate() {
        // The date is 86,400,000 ms per day times 20000 days after the epoch; the early date below
        // is one day before it, 19999 days.
        long file = seed("hsas_salaryfile", "name", "Ann", "payrollregion", country, "firstbsed", new Date(86_400_000L * 20000));
        DynamicObject early = cfg("pcs_costsalaryfilecfg", file, 100);
        early.set("bsed", new Date(86_400_000L * 19999));
        assertEquals("生效日期需等于或晚于该薪资档案最早生效日期。", errors(save(early)));
        DynamicObject item = cfg("pcs_costsalaryitemcfg", source("pcs_costsalaryitemcfg"), 100);
        item.set("creatorobj", file);
        // One hour (3,600,000 ms) after the salary file's first date, reached through creatorobj,
        // is accepted.
        item.set("bsed", new Date(86_400_000L * 20000 + 3_600_000L));
        assertTrue(save(item).isSuccess());
    }

    @Test
    void importChecksOrgsAndProportions() {
        long org = source("pcs_costdeptcfg");
        // The data rule hides this organization from the user, so import validation reports
        // missing organization permission.
        SWCPermissionServiceHelper.setDataRuleForBdProp("pcs_costdeptcfg", "source", new QFilter("id", "!=", org));
        assertEquals("当前用户无组织的权限，请确认后再导入。", errors(validateImport(cfg("pcs_costdeptcfg", org, 100))));
        SWCPermissionServiceHelper.setDataRuleForBdProp("pcs_costdeptcfg", "source", null);
        // Only org 2 is allowed while the configuration's createorg is 1, so the configuration
        // itself is refused.
        SWCPermissionServiceHelper.setAllowedOrgs(List.of(2L));
        assertEquals("当前用户无该成本设置的权限，请确认后再导入。", errors(validateImport(cfg("pcs_costdeptcfg", org, 100))));
        SWCPermissionServiceHelper.setAllowedOrgs(List.of(1L));
        assertTrue(validateImport(cfg("pcs_costdeptcfg", org, 100)).isSuccess());
        setSplit("pcs_costdeptcfg", true);
        DynamicObject over = cfg("pcs_costdeptcfg", org, 60, 50);
        over.getDynamicObjectCollection("costcfgtypeentryentity").addNew().set("costcfgtypeproportion", 90);
        // Entry rows of 60+50 = 110 exceed 100, and the fallback row of 90 is not 100; both
        // messages come back in that order.
        assertEquals("成本设置百分比之和超过100;|兜底成本设置百分比必须设置为100;", errors(validateImport(over)));
        assertTrue(EntityStore.loadAll("pcs_costdeptcfg").isEmpty());
    }

    /**
     * Runs save_validate with isimport set to "1", which enables the import-only permission
     * checks.
     */
    private static OperationResult validateImport(DynamicObject cfg) {
        return new OperationServiceImpl().localInvokeOperation("save_validate", new DynamicObject[] {cfg},
            option("isimport", "1"));
    }

    @Test
    void snapshotsSegmentsAndCopiesThemIntoRows() {
        DynamicObject cfg = cfg("pcs_costitemcfg", source("pcs_costitemcfg"), 100);
        cfg.set("boid", 77L);
        DynamicObject typeRow = cfg.getDynamicObjectCollection("costcfgtypeentryentity").addNew();
        typeRow.set("costcfgtypeproportion", 100);
        typeRow.set("coststrutypecfgvalue", "D2");
        typeRow.set("hidetypekeyandvalue", "{\"" + dim1 + "\":\"D2\"}");
        assertTrue(save(cfg).isSuccess());
        DynamicObject stored = EntityStore.loadAll("pcs_costitemcfg").get(0);
        // A filled fallback entry leaves iscostcfgtype at 1 on the stored record.
        assertEquals(1, stored.getInt("iscostcfgtype"));
        Map<String, DynamicObject> stores = EntityStore.loadAll("pcs_costsegstore").stream()
            .collect(Collectors.toMap(d -> d.getString("costsourcetype"), d -> d));
        DynamicObject plain = stores.get("1");
        assertEquals("D1", plain.getString("segment1"));
        assertEquals("A1", plain.getString("segment2"));
        assertEquals("D2", stores.get("2").getString("segment1"));
        // The entry row links to the snapshot with costsourcetype 1, and the fallback row links to
        // the one with type 2.
        assertEquals(plain.getLong("id"), stored.getLong("costcfgentryentity.costsegstore.id"));
        assertEquals(stores.get("2").getLong("id"), stored.getLong("costcfgtypeentryentity.costtypesegstore.id"));
        // No cache entry is expected under the key built from boid 77, the entry name and 0 after
        // the save.
        assertEquals(null, AppCache.get("pcs").get("77costcfgentryentity0", String.class));
    }

    @Test
    void itemSaveRelinksSiblingParents() {
        long item = source("pcs_costitemcfg");
        DynamicObject sibling = cfg("pcs_costitemcfg", item, 100);
        sibling.set("qualityname", "Bonus");
        sibling.set("iscurrentversion", true);
        // The sibling is written straight through the data helper, bypassing the save operation.
        long siblingId = (Long) new SWCDataServiceHelper("pcs_costitemcfg").saveOne(sibling);
        DynamicObject main = cfg("pcs_costitemcfg", item, 100);
        OperationResult result = save(main);
        long mainId = (Long) result.getSuccessPkIds().get(0);
        // After main is saved through the operation, the sibling's parentid points at main, while
        // main's own parentid stays 0.
        assertEquals(mainId, new SWCDataServiceHelper("pcs_costitemcfg").queryOne(siblingId).getLong("parentid"));
        assertEquals(0L, new SWCDataServiceHelper("pcs_costitemcfg").queryOne(mainId).getLong("parentid"));
    }

    @Test
    void aSavedConfigIsExportedByExportAll() throws Exception {
        assertTrue(save(cfg("pcs_costjobcfg", source("pcs_costjobcfg"), 100)).isSuccess());
        ListView list = new ListView("pcs_costjobcfg");
        list.getFormShowParameter().setCaption("List");
        new CostCfgExportService().doExport(list);
        SWCPageCache cache = new SWCPageCache(list);
        // Polls up to 500 times at 20 ms intervals, about 10 seconds, until the export has set a
        // url and reported progress of exactly 100.0.
        for (int i = 0; i < 500 && (cache.get("url", String.class) == null
            || !Double.valueOf(100.0).equals(cache.get("progress", Double.class))); i++) {
            Thread.sleep(20);
        }
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(cache.get("url", String.class))) {
            // Reads row index 2, cell index 1 of the exported sheet and expects the source number
            // P1 there.
            Row row = new XSSFWorkbook(in).getSheet("成本设置").getRow(2);
            assertEquals("P1", new DataFormatter().formatCellValue(row.getCell(1)));
        }
    }

    /**
     * Turns name and value pairs into operation variables; an odd count throws on the missing
     * value.
     */
    private static OperateOption option(String... vars) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < vars.length; i += 2) {
            option.setVariableValue(vars[i], vars[i + 1]);
        }
        return option;
    }
}
