/*
 * Exercises the cost allocation launch flow and its supporting helpers: starting allocation for
 * payroll tasks, refusing it without permission, the task filter, the setup existence check,
 * elapsed-time text, the progress ball and filling the setup result grid. launch() replays the UI
 * sequence: it opens the generate scheme form, feeds its close callback, caches the
 * task-to-adapter map and calls preGenerateSetUp. The tests then check the records, forms, cache
 * entries and service calls that result. reset() clears every shared store used here, including
 * recorded microservice calls and background tasks, because the asynchronous launch writes into
 * them.
 */
package kd.swc.pcs.business.costcfg;

import static kd.swc.pcs.business.TestRecords.entry;
import static kd.swc.pcs.business.TestRecords.record;
import static kd.swc.pcs.business.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

class CostAllocationHelperTest {

    private long adapter;

    @BeforeEach
    void reset() {
        EntityStore.clear();
        AppCache.clear();
        SWCPermissionServiceHelper.reset();
        SWCMServiceUtils.clearInvocations();
        HRBackgroundTaskHelper.getInstance().clear();
        // Its createorg 7 later shows up as the hrorg of each new allocation.
        adapter = save("lcs_costadaption", "createorg", 7L, "name", "方案");
    }

    /**
     * kv holds field-value pairs in turn, so an odd length would read past the end of the array.
     */
    private long task(String number, Object... kv) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = helper.generateEmptyDynamicObject();
        task.set("number", number);
        for (int i = 0; i < kv.length; i += 2) {
            task.set((String) kv[i], kv[i + 1]);
        }
        helper.saveOne(task);
        return task.getLong("id");
    }

    private ListView launch(Map<Long, List<Long>> files) {
        ListView view = new ListView("pcs_costallocation");
        // launchesCostAllocationForTwoTasks expects this value to reach the generate scheme form
        // unchanged.
        view.getFormShowParameter().setCustomParam("calTaskId", "1");
        CostAllocationHelper.openCostGenerateScheme(view, "caller");
        Map<String, Object> returned = new HashMap<>();
        returned.put("calTaskFileRlsMap", files);
        returned.put("generatesStrategy", "1");
        // Replays the close of the scheme form: the returned task-to-file-ids map and strategy are
        // handed to the helper to cache on the view.
        CostAllocationHelper.setCostInfoToCache(new ClosedCallBackEvent(view, "pcs_costgeneratescheme", returned), view);
        Map<Long, Long> adapters = new HashMap<>();
        files.keySet().forEach(id -> adapters.put(id, adapter));
        // The adapter for each task goes into the page cache as JSON before preGenerateSetUp runs.
        view.getPageCache().put("calTaskCostAdapterIdRlsMap", JSON.toJSONString(adapters));
        CostAllocationHelper.preGenerateSetUp(view, "caller");
        return view;
    }

    @Test
    void launchesCostAllocationForTwoTasks() throws Exception {
        // The deprecated constructor counts years from 1900 and months from 0, so 124 + 1900 =
        // 2024 and month index 2 is March. That later yields payrolldatestr 2024-03.
        long period = save("hsbs_calperiod", "number", "P01", "perioddate", new Date(124, 2, 1));
        long task1 = task("TASK01", "period", period);
        long task2 = task("TASK02");
        // task2 already has an allocation in status 1, so the launch must update that row rather
        // than add one, leaving two allocations in total.
        long existing = save("pcs_costallocation", "caltask", task2, "costtaskstatus", "1");
        Map<Long, List<Long>> files = new LinkedHashMap<>();
        files.put(task1, Arrays.asList(11L, 12L));
        files.put(task2, Arrays.asList(21L));
        ListView view = launch(files);

        assertEquals("pcs_costgeneratescheme", view.shownForms.get(0).getFormId());
        assertEquals("1", view.shownForms.get(0).getCustomParam("calTaskId"));
        DynamicObject[] allocations = new SWCDataServiceHelper("pcs_costallocation").query("", null);
        assertEquals(2, allocations.length);
        DynamicObject updated = CostAllocationHelper.queryCostAllocationByCalTaskId(task2);
        assertEquals(existing, updated.getLong("id"));
        assertEquals("2", updated.getString("costtaskstatus"));
        DynamicObject first = CostAllocationHelper.queryCostAllocationByCalTaskId(task1);
        // Two file ids were passed for task1.
        assertEquals(2, first.getInt("costfilenum"));
        assertEquals("2024-03", first.getString("payrolldatestr"));
        assertEquals(7L, first.getLong("hrorg.id"));
        DynamicObject[] records = new SWCDataServiceHelper("pcs_costrecord").query("", new QFilter[]{new QFilter("caltask", "=", task1)});
        assertEquals(1, records.length);
        assertEquals("0", records[0].getString("recordtype"));
        // The record number is the task number followed by -COSTRECORD and digits.
        assertTrue(records[0].getString("recordnumber").matches("TASK01-COSTRECORD\\d+"));

        FormShowParameter progress = view.shownForms.get(1);
        assertEquals("pcs_costallocationprog", progress.getFormId());
        // fastjson may decode the ids as Integer or Long, so each is widened through Number before
        // comparing.
        assertEquals(Set.of(task1, task2), JSON.parseObject((String) progress.getCustomParam("caltaskids"), Set.class)
                .stream().map(o -> ((Number) o).longValue()).collect(Collectors.toSet()));
        // The list is refreshed once after the launch.
        assertEquals(Arrays.asList("refresh"), view.invokedOperations);

        // The launch continues on pool threads with this name. Waiting up to 10 seconds for each
        // lets the cache and call checks below see finished work.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("COSTALLOCATIONHELPER_POOL_ASYNC".equals(thread.getName())) {
                thread.join(10000);
                assertFalse(thread.isAlive());
            }
        }
        // Progress is kept per task in the pcs app cache, and task1's two files give a total of 2.
        CostAllocationProgressInfo progressInfo = SWCAppCache.get("pcs").get("cache_costallocation_key_" + task1, CostAllocationProgressInfo.class);
        assertEquals(2, progressInfo.getTotal());
        assertEquals(2, progressInfo.getStatus());
        List<Object[]> calls = SWCMServiceUtils.getInvocations();
        assertEquals(2, calls.size());
        assertEquals("generateCostSetUp", calls.get(1)[2]);
        // Each call entry holds the method name at index 2 and its argument array at 3. The second
        // call belongs to task2, the task inserted second into the LinkedHashMap.
        assertEquals(task2, ((Object[]) calls.get(1)[3])[3]);
    }

    @Test
    void refusesLaunchWithoutPermission() {
        // Denying this permission item for the allocation form must stop the launch before
        // anything is saved or called.
        SWCPermissionServiceHelper.denyPermItem("pcs_costallocation", "1NG6ISYFC0SM");
        Map<Long, List<Long>> files = new HashMap<>();
        files.put(task("TASK01"), Arrays.asList(11L));
        ListView view = launch(files);
        assertEquals(Arrays.asList("没有操作权限!"), view.errorNotifications);
        assertEquals(0, new SWCDataServiceHelper("pcs_costallocation").count(null));
        assertEquals(0, new SWCDataServiceHelper("pcs_costrecord").count(null));
        assertTrue(SWCMServiceUtils.getInvocations().isEmpty());
    }

    /**
     * Collects the ids of payroll tasks that pass the helper's task filter.
     */
    private List<Long> filtered() {
        return Arrays.stream(new SWCDataServiceHelper("hsas_calpayrolltask").query("", new QFilter[]{CostAllocationHelper.getTaskFilter()}))
                .map(t -> t.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void filtersTasksAndShowsProgressBall() {
        long on = save("hsas_payrollscene", "schemeaftercal", save("hsas_schemeaftercal", "costallot", true));
        long off = save("hsas_payrollscene", "schemeaftercal", save("hsas_schemeaftercal", "costallot", false));
        long group = save("hsas_payrollgrp", "name", "G1");
        save("pcs_costadaptionmap", "mapobj", SWCCostConstants.MAPOBJ_PAYROLLGROUP, "status", "C", "source", group, "costadaption", adapter);
        // Only task A meets every condition: its scene enables cost allocation, its group has a
        // status C mapping to the adapter, it has people and it is of task type 1.
        long good = task("A", "payrollgroupv", group, "calpersoncount", 3, "tasktype", "1", "org", 5L, "payrollscenev", on);
        // B fails on its scene, C on a group with no mapping, D on a zero person count and E on
        // task type 2.
        task("B", "payrollgroupv", group, "calpersoncount", 3, "tasktype", "1", "org", 5L, "payrollscenev", off);
        task("C", "payrollgroupv", save("hsas_payrollgrp", "name", "G2"), "calpersoncount", 3, "tasktype", "1", "payrollscenev", on);
        task("D", "payrollgroupv", group, "calpersoncount", 0, "tasktype", "1", "payrollscenev", on);
        task("E", "payrollgroupv", group, "calpersoncount", 3, "tasktype", "2", "payrollscenev", on);
        assertEquals(Arrays.asList(good), filtered());
        // Limiting permitted orgs to 6 drops A, whose org is 5.
        SWCPermissionServiceHelper.setAllowedOrgs(Arrays.asList(6L));
        assertTrue(filtered().isEmpty());

        assertFalse(CostAllocationHelper.isExistsCostSetUp(good));
        // A setup result that references the task is what makes it count as existing.
        save("pcs_costsetuprst", "caltask", good);
        assertTrue(CostAllocationHelper.isExistsCostSetUp(good));
        long allocation = save("pcs_costallocation", "caltask", good, "hrorg", 7L);
        assertEquals(good, CostAllocationHelper.getCalTaskId(allocation).getLong("caltask.id"));
        // 3605000 ms is 1 h 0 min 5 s, and a zero unit between larger ones is still written.
        assertEquals("1小时0分钟5秒", CostAllocationHelper.getUseTime(new Date(0), new Date(3605000)));
        // 125400 ms is 125.4 s, shown as 2 min 5 s with the fraction dropped.
        assertEquals("2分钟5秒", CostAllocationHelper.getUseTime(new Date(0), new Date(125400)));
        // 400 ms still reports 1 second rather than 0.
        assertEquals("1秒", CostAllocationHelper.getUseTime(new Date(0), new Date(400)));
        // A null start gives an empty string.
        assertEquals("", CostAllocationHelper.getUseTime(null, new Date(400)));

        FormView progressForm = new FormView();
        FormView parent = new FormView();
        progressForm.setParentView(parent);
        progressForm.getFormShowParameter().setCustomParam("costallocationid", String.valueOf(allocation));
        // The task ids arrive as a JSON array string. The allocation id from the form's params and
        // the parent page id are stored with the new background task.
        CostAllocationHelper.openProgressBallByCalTaskId(progressForm, "[" + good + "]");
        Map<String, Map<String, Object>> tasks = HRBackgroundTaskHelper.getInstance().getTasks();
        assertEquals(1, tasks.size());
        String taskId = tasks.keySet().iterator().next();
        assertEquals(parent.getPageId(), tasks.get(taskId).get("parentViewId"));
        assertEquals(String.valueOf(allocation), ((Map<?, ?>) tasks.get(taskId).get("params")).get("costallocationid"));
        progressForm.getFormShowParameter().setCustomParam("taskId", "given");
        // With a taskId already in the params no new task is registered, and the given id is shown
        // instead.
        CostAllocationHelper.openProgressBallByCalTaskId(progressForm, "[" + good + "]");
        assertEquals(1, HRBackgroundTaskHelper.getInstance().getTasks().size());
        assertEquals(Arrays.asList(taskId, "given"), HRBackgroundTaskHelper.getInstance().getShownTaskIds());
    }

    @Test
    void fillsSetUpGridFromResult() {
        long orgDim = save("lcs_costdimension", "name", "部门", "valuetype", "1");
        long textDim = save("lcs_costdimension", "name", "项目", "valuetype", "3");
        // Dimension order in the structure decides which const segment feeds each column: storage
        // set 1 for the org, 2 for the text.
        DynamicObject stru = record("lcs_coststru");
        entry(stru, "dimensionentry", "costdimension", orgDim, "storageset", save("lcs_storageset", "number", "1"));
        entry(stru, "dimensionentry", "costdimension", textDim, "storageset", save("lcs_storageset", "number", "2"));
        new SWCDataServiceHelper("lcs_coststru").saveOne(stru);
        long org = save("bos_org", "name", "财务部");
        long setupConst = save("pcs_costsetupconst", "segment1", String.valueOf(org), "segment2", "CC01");
        long item = save("hsbs_salaryitem", "name", "基本工资");
        SWCDataServiceHelper rstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        DynamicObject rst = rstHelper.generateEmptyDynamicObject();
        DynamicObject entry = rstHelper.generateEmptyEntryDynamicObject("entryentity");
        entry.set("salaryitem", item);
        // The entry's reveal-detail flag, 60 percentage and const are what the fixed and dynamic
        // grid columns should pick up.
        entry.set("isrevealdetail", true);
        entry.set("percentage", new BigDecimal("60"));
        entry.set("defcostsetupconst", setupConst);
        rst.getDynamicObjectCollection("entryentity").add(entry);
        rstHelper.saveOne(rst);

        // Fixed columns use set names, while dimension columns are named by prefix plus dimension
        // id. The grid also carries id, seq and a basedata _id companion.
        DynamicObjectType gridType = new DynamicObjectType("entryentity");
        gridType.getProperties().add(new FieldProp("id", "long"));
        gridType.getProperties().add(new FieldProp("seq", "int"));
        gridType.getProperties().add(new BasedataProp("basedata10001", "hsbs_salaryitem"));
        gridType.getProperties().add(new FieldProp("basedata10001_id", "long"));
        gridType.getProperties().add(new FieldProp("checkbox10006", "boolean"));
        gridType.getProperties().add(new FieldProp("decimal10007", "decimal"));
        gridType.getProperties().add(new BasedataProp("basedata10008", "bd_currency"));
        gridType.getProperties().add(new BasedataProp("basedata" + orgDim, "bos_org"));
        gridType.getProperties().add(new FieldProp("text" + textDim, "string"));
        List<String> fields = new ArrayList<>();
        Map<String, BasedataProp> baseDataMap = new HashMap<>();
        CostAllocationHelper.getCreateFields(gridType.getProperties(), fields, baseDataMap);
        // id, seq and basedata10001_id are left out, and the rest keep declaration order.
        assertEquals(Arrays.asList("basedata10001", "checkbox10006", "decimal10007", "basedata10008", "basedata" + orgDim, "text" + textDim), fields);
        // Only basedata properties are collected into baseDataMap.
        assertEquals(Set.of("basedata10001", "basedata10008", "basedata" + orgDim), baseDataMap.keySet());

        DynamicObject stored = rstHelper.queryOne(rst.getLong("id"));
        DynamicObject setUpEntry = stored.getDynamicObjectCollection("entryentity").get(0);
        Map<Long, DynamicObject> entryById = Map.of(setUpEntry.getLong("id"), setUpEntry);
        Map<Long, DynamicObject> constById = CostCommonHelper.getConstEntryIdMap(Arrays.asList(setupConst));
        Map<String, String> segments = CostCommonHelper.queryCostStruMap(stru.getLong("id"));
        DynamicObject salaryItem = setUpEntry.getDynamicObject("salaryitem");
        DynamicObject currency = new DynamicObject();
        DynamicObject row = new DynamicObject(gridType);
        // The orphan entry's id 1 matches neither entryById nor any const, so every column of the
        // orphan row must stay empty.
        DynamicObject orphan = new DynamicObject(gridType);
        DynamicObject orphanEntry = rstHelper.generateEmptyEntryDynamicObject("entryentity");
        orphanEntry.set("id", 1L);
        for (String field : fields) {
            // Fields in the fixed-property map take the fixed path. The rest are dimension columns
            // resolved through const segments.
            if (CostAllocationHelper.getCostSetUpFixPropertiesMap().containsKey(field)) {
                CostAllocationHelper.setEntryFixColumnInfo(entryById, CostAllocationHelper.getCostSetUpFixPropertiesMap(), salaryItem, setUpEntry, row, field, currency);
                CostAllocationHelper.setEntryFixColumnInfo(entryById, CostAllocationHelper.getCostSetUpFixPropertiesMap(), salaryItem, orphanEntry, orphan, field, currency);
            } else {
                CostAllocationHelper.setEntryDynamicColumnInfo(constById, segments, baseDataMap, setUpEntry, row, field);
                CostAllocationHelper.setEntryDynamicColumnInfo(constById, segments, baseDataMap, orphanEntry, orphan, field);
            }
        }
        assertEquals("基本工资", row.getString("basedata10001.name"));
        assertTrue(row.getBoolean("checkbox10006"));
        assertEquals(0, new BigDecimal("60").compareTo(row.getBigDecimal("decimal10007")));
        // The currency object handed in is placed into the row as the same instance.
        assertTrue(currency == row.get("basedata10008"));
        // Dimension columns come from the const: segment1 holds the org id, resolved to its name,
        // and segment2 is copied as text.
        assertEquals("财务部", row.getString("basedata" + orgDim + ".name"));
        assertEquals("CC01", row.get("text" + textDim));
        for (String field : fields) {
            assertNull(orphan.get(field));
        }
    }
}
