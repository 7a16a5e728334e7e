/*
 * Answers the questions the cost allotment flow asks about payroll calculation tasks, using
 * payroll tasks, cost setup results, cost adaptions and permission sets. Most lookups come in a
 * single-task form and a batch form keyed by task id. The batch forms group tasks by a shared key,
 * such as rule version or payroll group version, so one query serves every task in a group. The
 * three single-task cost setup checks reuse the filter from getCostSetUpPartitionFilter. Both
 * permission checks share isPermDenied, where a null permission set imposes no limit.
 */
package kd.swc.pcs.business.costallot.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateBatchResult;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateResult;

/**
 * 成本分摊工具类
 */
public class CostAllotHelper {

    /**
     * Used only when the single-task permission check denies a task.
     */
    private static final Log LOGGER = LogFactory.getLog(CostAllotHelper.class);

    /**
     * Returns, for each task id that has cost setup rows, the distinct enable values found for it.
     * A task with no rows gets no key, so callers must read a missing key as no rows. The filter
     * covers the payroll dates of all the tasks and, when the batch results carry adapter objects,
     * their creating organisations. This applies the period and organisation narrowing of
     * getCostSetUpPartitionFilter to many tasks at once.
     */
    public static Map<Long, Set<String>> countCostSetUpEnable(final Map<Long, DynamicObject> taskMap, final CostAllotValidateBatchResult batchResult) {
        final QFilter qFilter = new QFilter("caltask.id", "in", taskMap.keySet());
        final Set<Date> payrollDateSet = Sets.newHashSetWithExpectedSize(taskMap.size());
        final Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(taskMap.size());
        for (final Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            // Dates come from the task objects but organisation ids come from the per-task
            // validation result, so a task without an adapter adds a date and no organisation.
            payrollDateSet.add(entry.getValue().getDate("payrolldate"));
            final CostAllotValidateResult result = batchResult.resultOf(entry.getKey());
            final DynamicObject adapter = result.getDynamicObject();
            if (adapter != null) {
                orgIdSet.add(adapter.getLong("createorg.id"));
            }
        }
        // A single value uses = instead of in. For example, three tasks in one period give
        // belongperiod = that one date.
        if (payrollDateSet.size() == 1) {
            qFilter.and(new QFilter("belongperiod", "=", payrollDateSet.iterator().next()));
        } else {
            qFilter.and(new QFilter("belongperiod", "in", payrollDateSet));
        }
        // When no task has an adapter, the hrorg condition is left out entirely, so rows of every
        // organisation for those tasks and periods are read.
        if (!orgIdSet.isEmpty()) {
            if (orgIdSet.size() == 1) {
                qFilter.and(new QFilter("hrorg.id", "=", orgIdSet.iterator().next()));
            } else {
                qFilter.and(new QFilter("hrorg.id", "in", orgIdSet));
            }
        }
        final Map<Long, Set<String>> result = Maps.newHashMapWithExpectedSize(taskMap.size());
        // groupBy on task id and enable yields one row per distinct pair, so each status lands in
        // a task's set at most once. Try-with-resources closes both DataSets even when iteration
        // fails.
        try (final DataSet dataSet = QueryServiceHelper.queryDataSet("countCostSetUpEnable", "pcs_costsetuprst", "caltask.id,enable", new QFilter[]{qFilter}, "");
             final DataSet countSet = dataSet.groupBy(new String[]{"caltask.id", "enable"}).finish()) {
            for (final Row row : countSet) {
                final Long taskId = row.getLong("caltask.id");
                final String allotStatus = row.getString("enable");
                // The expected size of 4 is only a capacity hint for the per-task status set.
                final Set<String> allotStatusSet = result.computeIfAbsent(taskId, ky -> Sets.newHashSetWithExpectedSize(4));
                allotStatusSet.add(allotStatus);
            }
        }
        return result;
    }

    /**
     * 是否创建了该算薪任务产生的成本信息
     *
     * @param calTaskId 算薪任务ID
     * @return 是否创建了该算薪任务产生的成本信息
     */
    public static boolean isOwnCostSetUp(final Long calTaskId) {
        // Uses the same task filter as the two error checks below but without the enable
        // condition, so any cost setup row of the task makes this true.
        final QFilter qFilter = getCostSetUpPartitionFilter(calTaskId);
        final SWCDataServiceHelper costSetUpHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        return costSetUpHelper.isExists(new QFilter[]{qFilter});
    }

    /**
     * 成本分摊过滤条件 步骤1  根据算薪任务ID获取该算薪任务的归属期间
     * 成本过滤条件 步骤二  获取该算薪任务存在的成本适配
     * 成本过滤条件 步骤三  如果该算薪任务存在成本适配 添加过滤条件 hrorg.id = 成本适配的创建组织
     *
     * @param calTaskId 算薪任务ID
     * @return 成本信息过滤条件
     */
    private static QFilter getCostSetUpPartitionFilter(final Long calTaskId) {

        // The task row supplies only the payroll date here. The adaption is resolved separately
        // through queryCostAdapterIdByCalTaskId, which goes through the payroll group version
        // mapping.
        final SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");

        final DynamicObject calTaskDy = calTaskHelper.queryOne("payrollgroup.costadaption.id,payrolldate", new QFilter[]{new QFilter("id", "=", calTaskId)});

        final Date payrollDate = calTaskDy.getDate("payrolldate");

        // Matching belongperiod to the task's payroll date keeps the query inside that single
        // period as well as the task.
        final QFilter qFilter = new QFilter("belongperiod", "=", payrollDate);
        qFilter.and(new QFilter("caltask.id", "=", calTaskId));

        final DynamicObject costAdapterObj = queryCostAdapterIdByCalTaskId(calTaskId);
        // When no active mapping exists for the task's payroll group version, the filter stays on
        // period and task only.
        if (costAdapterObj != null) {

            final long costAdapterId = costAdapterObj.getLong("id");

            final SWCDataServiceHelper adaptionHelper = new SWCDataServiceHelper("lcs_costadaption");

            // The adaption's creating organisation is then compared with hrorg.id of the cost
            // setup rows, narrowing them to that organisation.
            final DynamicObject adaptionDy = adaptionHelper.queryOne("createorg.id", new QFilter[]{new QFilter("id", "=", costAdapterId)});

            final long createOrgId = adaptionDy.getLong("createorg.id");

            qFilter.and(new QFilter("hrorg.id", "=", createOrgId));

        }
        return qFilter;

    }

    /**
     * 是否创建了该算薪任务产生的错误的成本信息
     *
     * @param calTaskId 算薪任务id
     * @return 是否创建了该算薪任务产生的错误的成本信息
     */
    public static boolean isOwnErrorCostSetUp(final Long calTaskId) {
        final QFilter qFilter = getCostSetUpPartitionFilter(calTaskId);
        // enable = "0" is the condition these error checks add. isOwnCostSetUpTmp2 applies the
        // same condition but counts the rows instead of testing for them.
        qFilter.and(new QFilter("enable", "=", "0"));
        final SWCDataServiceHelper costSetUpHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        return costSetUpHelper.isExists(new QFilter[]{qFilter});
    }

    /**
     * 统计该算薪任务错误的成本数据条数
     *
     * @param calTaskId 算薪任务id
     * @return 该算薪任务错误的成本数据条数
     */
    public static int isOwnCostSetUpTmp2(final Long calTaskId) {
        final QFilter qFilter = getCostSetUpPartitionFilter(calTaskId);
        qFilter.and(new QFilter("enable", "=", "0"));
        final SWCDataServiceHelper costSetUpHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        // Returns the number of matching rows rather than a boolean, so zero means the task has no
        // such rows.
        return costSetUpHelper.count(new QFilter[]{qFilter});
    }

    /**
     * 根据算薪任务id查询算薪规则关联的允许分摊成本的薪酬项目
     *
     * @param calTaskId 算薪任务id
     * @return 算薪规则关联的允许分摊成本的薪酬项目
     */
    public static Map<Long, DynamicObject> getSalaryItemIdListByCalTaskId(final Long calTaskId) {
        // Maps salary item id to its id and name row. An empty map comes back when the rule
        // version is not found or none of its entries allows cost allotment.
        final Map<Long, DynamicObject> salaryItemIdRefIsCostallotCostMap = new HashMap<>(16);

        // 查询算薪任务信息
        final DynamicObject calTaskObj = queryCalPalRollTaskObj(calTaskId);
        // 查询算薪任务引用的算薪方案（历史）
        final Long calRuleHisId = calTaskObj.getLong("calrulev.id");
        final SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calrule");
        // calrulev.id is the rule version id, looked up by primary key in hsas_calrule. Selecting
        // salaryitem and iscostallot loads the calruleitementry rows read below.
        final DynamicObject calRuleHisObj = serviceHelper.queryOne("salaryitem,iscostallot", calRuleHisId);
        if (calRuleHisObj == null) {
            return salaryItemIdRefIsCostallotCostMap;
        }
        final DynamicObjectCollection calRuleItemEntryColl = calRuleHisObj.getDynamicObjectCollection("calruleitementry");
        // 允许分摊成本的薪酬项目id集合
        final List<Long> salaryfileItemIdList = new ArrayList<>(calRuleItemEntryColl.size());
        // Only entries flagged iscostallot contribute. An item listed twice is harmless, since the
        // in filter and the map keys collapse duplicates.
        calRuleItemEntryColl.forEach(calRuleItemEntry -> {
            if (calRuleItemEntry.getBoolean("iscostallot")) {
                salaryfileItemIdList.add(calRuleItemEntry.getLong("salaryitem.id"));
            }
        });

        if (salaryfileItemIdList.isEmpty()) {
            return salaryItemIdRefIsCostallotCostMap;
        }

        // The same helper is reused by switching its entity, so the next query reads salary items
        // instead of rules.
        serviceHelper.setEntityName("hsbs_salaryitem");

        // Ids with no salary item row simply do not appear in the returned map.
        final DynamicObject[] queryOriginalArray = serviceHelper.queryOriginalArray("id,name", new QFilter[]{
                new QFilter("id", "in", salaryfileItemIdList)
        });

        for (final DynamicObject salaryfileItem : queryOriginalArray) {
            salaryItemIdRefIsCostallotCostMap.put(salaryfileItem.getLong("id"), salaryfileItem);
        }

        return salaryItemIdRefIsCostallotCostMap;
    }

    /**
     * Batch form of getSalaryItemIdListByCalTaskId. Tasks sharing a rule version are grouped so
     * each rule is read once, and each task gets its own item map. The values are the entry's
     * salaryitem object, not a separate salary item query. A task whose rule has no allowed
     * entries still gets an empty map, while a task whose rule is not returned gets no key at all.
     */
    public static Map<Long, Map<Long, DynamicObject>> getSalaryItemIdListByCalTasks(final Map<Long, DynamicObject> taskMap) {
        final Map<Long, List<DynamicObject>> taskGroupByRuleHisId = taskMap.values().stream()
                .collect(Collectors.groupingBy(ele -> ele.getLong("calrulev.id")));
        final SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calrule");
        final DynamicObject[] calRuleHisObjs = serviceHelper.query("fid,salaryitem,iscostallot", new QFilter[]{
                new QFilter("id", "in", taskGroupByRuleHisId.keySet())
        });
        final Map<Long, Map<Long, DynamicObject>> result = Maps.newHashMapWithExpectedSize(taskMap.size());
        for (final DynamicObject calRuleHisObj : calRuleHisObjs) {
            // For example, two tasks on rule version 10 both receive the allowed items of that one
            // rule row, each in its own map.
            final List<DynamicObject> tasks = taskGroupByRuleHisId.get(calRuleHisObj.getLong("id"));
            if (tasks != null) {
                final DynamicObjectCollection calRuleItemEntryColl = calRuleHisObj.getDynamicObjectCollection("calruleitementry");
                for (final DynamicObject task : tasks) {
                    final Map<Long, DynamicObject> itemMap = result.computeIfAbsent(task.getLong("id"), ky -> Maps.newHashMapWithExpectedSize(16));
                    calRuleItemEntryColl.forEach(calRuleItemEntry -> {
                        if (calRuleItemEntry.getBoolean("iscostallot")) {
                            itemMap.put(calRuleItemEntry.getLong("salaryitem.id"),
                                    calRuleItemEntry.getDynamicObject("salaryitem"));
                        }
                    });
                }
            }
        }
        return result;
    }

    /**
     * 根据算薪任务ID获取算薪任务
     *
     * @param calTaskId 算薪任务ID
     * @return 算薪任务
     */
    public static DynamicObject queryCalPalRollTaskObj(final Long calTaskId) {
        // Selects only the rule version, org and payroll group ids, the fields read by the salary
        // item and permission methods in this class.
        final SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return serviceHelper.queryOne("calrulev.id,org.id,payrollgroup.id", calTaskId);
    }

    /**
     * 根据算薪任务ID集合获取算薪任务
     *
     * @param calTaskIds 算薪任务ID集合
     * @return 算薪任务
     */
    public static DynamicObject[] queryCalPalRollTaskObj(final Collection<Long> calTaskIds) {
        final SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Ids with no task row are left out of the array, so callers match rows back by their id
        // rather than by position.
        return serviceHelper.query("calrulev.id,org.id,payrollgroup.id", new QFilter[]{new QFilter("id", "in", calTaskIds)});
    }

    /**
     * 根据算薪任务id查询成本分摊的修改时间
     *
     * @param calTaskId 算薪任务id
     * @return 成本分摊的修改时间
     */
    public static Date queryCostAllocationModifyDate(final Long calTaskId) {
        final SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costallocation");
        final DynamicObject costAllocation = serviceHelper.queryOriginalOne("modifytime", new QFilter[]{
                new QFilter("caltask.id", "=", calTaskId)
        });
        // The loaded row is dereferenced directly, so the method relies on a cost allocation row
        // existing for the task.
        return costAllocation.getDate("modifytime");
    }

    /**
     * 判断成本适配下的成本配置是否在成本分摊修改之后被修改过
     *
     * @param costAdapterId            成本适配id
     * @param costAllocationModifyDate 成本分摊修改时间
     * @return 是否存在更晚修改的成本配置
     */
    public static boolean costCfgModifyTimeIsLaterThanCostAllocationModifyDate
    (final Long costAdapterId, final Date costAllocationModifyDate) {

        // True as soon as any configuration of the adapter meets every condition below, with a
        // source type among the six listed.
        final SWCDataServiceHelper costSetupRstHelper = new SWCDataServiceHelper("pcs_costcfg");

        final QFilter commonFilter = new QFilter("costadapter.id", "=", costAdapterId);
        commonFilter.and(new QFilter("sourcetype.id", "in", new long[]{
                SWCCostConstants.COST_TYPE_DEPT,
                SWCCostConstants.COST_TYPE_ITEM,
                SWCCostConstants.COST_TYPE_POST,
                SWCCostConstants.COST_TYPE_EMP,
                SWCCostConstants.COST_TYPE_SALARYFILE,
                SWCCostConstants.COST_TYPE_SALARYFILEITEM
        }));
        commonFilter.and(new QFilter("datastatus", "=", "1"));
        // The strict > means a configuration modified at exactly the allocation time does not
        // count as later.
        commonFilter.and(new QFilter("modifytime", ">", costAllocationModifyDate));
        commonFilter.and(new QFilter("iscurrentversion", "=", "0"));

        return costSetupRstHelper.isExists(new QFilter[]{commonFilter});

    }

    /**
     * 根据算薪任务和人员信息 查询成本分摊结果
     *
     * @param calTaskId      算薪任务id
     * @param salaryfileList 员工信息
     * @return 成本分摊结果
     */
    public static DynamicObject[] queryCostSetUpArr(final Long calTaskId, final List<Long> salaryfileList) {
        final SWCDataServiceHelper costSetupRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        final QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
        calTaskFilter.and(new QFilter("salaryfile.id", "in", salaryfileList));
        // Reads the full cost setup fields for each listed salary file of the task. Unlike
        // getCostSetUpPartitionFilter, it applies no period, organisation or enable condition.
        final String properties = "caltask,salaryfile,salaryitem,costadapter,percentage,defcostsetupconst,defcostsetupconstval,maxmount,isrevealdetail,costitem";
        return costSetupRstHelper.query(properties, new QFilter[]{
                calTaskFilter
        });
    }

    /**
     * 查询人力成本适配
     *
     * @param calTaskId 算薪任务id
     * @return 人力成本适配
     */
    public static DynamicObject queryCostAdapterIdByCalTaskId(final Long calTaskId) {

        final SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Loads the payroll group version reference, whose id is used as the source key of the
        // adaption mapping.
        final DynamicObject calTaskObj = serviceHelper.queryOne("payrollgroupv", calTaskId);
        final Long payrollGroupVid = calTaskObj.getLong("payrollgroupv.id");

        serviceHelper.setEntityName("pcs_costadaptionmap");
        // Only mappings with status C for this payroll group version are considered. Ordering by
        // modifytime desc puts the latest of several first.
        final DynamicObject dynamicObject = serviceHelper.queryOne("costadaption", new QFilter[]{
                new QFilter("mapobj", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP),
                new QFilter("source", "=", payrollGroupVid),
                new QFilter("status", "=", "C"),
        }, "modifytime desc");

        // Returns null when no mapping matches, which getCostSetUpPartitionFilter treats as having
        // no adaption.
        return dynamicObject == null ? null : dynamicObject.getDynamicObject("costadaption");
    }

    /**
     * Batch form of queryCostAdapterIdByCalTaskId. Tasks are grouped by payroll group version, and
     * all status-C mappings for those versions are read in one query, newest first. Removing a
     * group from taskByGroup when its first mapping is met gives each group only its newest
     * mapping and skips older ones. For example, with mappings for group 9 modified on day 5 and
     * day 3, every task of group 9 gets the day-5 adaption. Tasks without a mapping get no key.
     */
    public static Map<Long, DynamicObject> queryCostAdapterIdByCalTaskIds(final Map<Long, DynamicObject> calTasks) {
        final Map<Long, List<DynamicObject>> taskByGroup = calTasks.values().stream()
                .collect(Collectors.groupingBy(ele -> ele.getLong("payrollgroupv.id")));
        final SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costadaptionmap");
        final DynamicObject[] costAdaptionMaps = serviceHelper.query("costadaption,source",
                new QFilter[]{new QFilter("mapobj", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP),
                        new QFilter("source", "in", taskByGroup.keySet()),
                        new QFilter("status", "=", "C"),
                }, "modifytime desc");
        final Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(calTasks.size());
        for (final DynamicObject costAdaptionMap : costAdaptionMaps) {
            final long payrollGroup = costAdaptionMap.getLong("source");
            final List<DynamicObject> tasks = taskByGroup.remove(payrollGroup);
            if (tasks != null) {
                for (final DynamicObject task : tasks) {
                    result.put(task.getLong("id"), costAdaptionMap.getDynamicObject("costadaption"));
                }
            }
        }
        return result;
    }

    /**
     * 根据算薪任务id查询分摊明细
     *
     * @param selectProperties 查询字段集合
     * @param calTaskId        算薪任务id
     * @return 分摊明细
     */
    public static DynamicObject[] queryCostAllotByCalTask(final String selectProperties, final Long calTaskId) {
        // The caller chooses the selected fields. The filter compares caltask directly with the
        // task id.
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        return helper.query(selectProperties, new QFilter[]{
                new QFilter("caltask", "=", calTaskId)
        });
    }

    /**
     * True when at least one calculation person row of the task has allotstatus B.
     */
    public static boolean existCreatedAllotDetailByTaskId(final Long calTaskId) {
        final QFilter calPersonFilter = new QFilter("caltask", "=", calTaskId);
        calPersonFilter.and(new QFilter("allotstatus", "=", "B"));

        final SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        return calPersonHelper.isExists(new QFilter[]{calPersonFilter});
    }

    /**
     * 根据id查询成本分摊单的信息
     *
     * @param costAllocationId 成本分摊单的id
     * @return 成本单的信息
     */
    public static DynamicObject getCostAllotCalTaskId(final Long costAllocationId) {
        // Returns the allotment task row with its id and caltask reference, from which callers
        // read the calculation task.
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allottask");
        final QFilter filter = new QFilter("id", "=", costAllocationId);
        return helper.queryOne("id,caltask", new QFilter[]{
                filter
        });
    }

    /**
     * 根据id获取成本分摊单的id及算薪任务
     *
     * @param costAllocationIds 成本分摊单的ids
     * @return 成本分摊单的id及算薪任务
     */
    public static DynamicObject[] getCostAllotCalTaskIds(final Collection<Long> costAllocationIds) {
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allottask");
        final QFilter filter = new QFilter("id", "in", costAllocationIds);
        return helper.query("id,caltask", new QFilter[]{
                filter
        });
    }

    /**
     * 根据操作编码和权限项生成分摊单的权限(权限项用户角色没有权限)
     */
    public static boolean checkGenerateAllotPerm(final long calTaskId) {
        // Reads the task's org and payroll group. Both must pass the permission sets below for the
        // task to be allowed.
        final DynamicObject calTaskDy = queryCalPalRollTaskObj(calTaskId);
        final long orgId = calTaskDy.getLong("org.id");
        final long payrollGroupId = calTaskDy.getLong("payrollgroup.id");
        // Both sets are fetched with the same three arguments: one lists calculation orgs and the
        // other lists payroll groups for that permission item.
        final Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem("1ANC8T4UC434", "pcs_allotdetail", "47150e89000000ac");
        final Set<Long> payrollGroupIdSet = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem("1ANC8T4UC434", "pcs_allotdetail", "47150e89000000ac");
        // isPermDenied returns true on denial, so a true flag makes this method return false. For
        // example, orgId 5 with payRollCalSet {7} gives flag true and the result false.
        boolean flag = isPermDenied(orgId, payrollGroupId, payRollCalSet, payrollGroupIdSet);
        if (flag) {
            LOGGER.info("dimvalueresult no perm");
            return false;
        }
        return true;
    }

    /**
     * 根据操作编码和权限项生成分摊单的权限(权限项用户角色没有权限)
     */
    public static Map<Long, DynamicObject> checkGenerateAllotPerm(final Collection<Long> calTaskIds) {
        // Batch form of the permission check. The permission sets are fetched once and reused for
        // every task, and denied tasks are left out, so the map holds only permitted tasks keyed
        // by id. When no task rows are found, it returns an empty map without fetching
        // permissions.
        final DynamicObject[] calTaskDys = queryCalPalRollTaskObj(calTaskIds);
        if (ArrayUtils.isEmpty(calTaskDys)) {
            return Maps.newHashMap();
        }
        final Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem("1ANC8T4UC434", "pcs_allotdetail", "47150e89000000ac");
        final Set<Long> payrollGroupIdSet = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem("1ANC8T4UC434", "pcs_allotdetail", "47150e89000000ac");
        final Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(calTaskDys.length);
        for (final DynamicObject calTaskDy : calTaskDys) {
            final long orgId = calTaskDy.getLong("org.id");
            final long payrollGroupId = calTaskDy.getLong("payrollgroup.id");
            if (!isPermDenied(orgId, payrollGroupId, payRollCalSet, payrollGroupIdSet)) {
                result.put(calTaskDy.getLong("id"), calTaskDy);
            }
        }
        return result;
    }

    /**
     * Denied when a non-null org set lacks orgId or a non-null group set lacks payrollGroupId.
     * Because && binds tighter than ||, a null set removes only its own restriction. For example,
     * a null org set with group set {3} and group 4 gives true.
     */
    private static boolean isPermDenied(final long orgId, final long payrollGroupId, Set<Long> payRollCalSet, Set<Long> payrollGroupIdSet) {
        return payRollCalSet != null && !payRollCalSet.contains(orgId) || payrollGroupIdSet != null && !payrollGroupIdSet.contains(payrollGroupId);
    }

    /**
     * 根据算薪任务查询成本分摊单
     *
     * @param calTaskId 算薪任务
     * @return 成本分摊单
     */
    public static DynamicObject queryCostAllotByCalTaskId(Long calTaskId) {
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_allottask");
        // Returns the allotment task row of the calculation task together with its costtaskstatus.
        return costAllocationHelper.queryOne("id,caltask,costtaskstatus", new QFilter[]{new QFilter("caltask.id", "=", calTaskId)});
    }

    /**
     * 根据算薪任务查询成本分摊单
     *
     * @param calTaskIds 算薪任务
     * @return 成本分摊单
     */
    public static Map<Long, DynamicObject> queryCostAllotByCalTaskIds(Collection<Long> calTaskIds) {
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_allottask");
        DynamicObject[] query = costAllocationHelper.query("id,caltask,costtaskstatus", new QFilter[]{new QFilter("caltask.id", "in", calTaskIds)});
        // Keyed by calculation task id. When two allotment rows share a task, the merge function
        // keeps the first one met, so no duplicate-key exception is thrown.
        return Arrays.stream(query).collect(Collectors.toMap(ele -> ele.getLong("caltask.id"), ele -> ele, (k1, k2) -> k1));
    }
}
