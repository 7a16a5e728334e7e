/*
 * Checks a batch of payroll calculation tasks before cost allocation details are generated, and
 * then starts generation through the "hscs" service while showing a progress form.
 * validateCostAllotDetails runs a fixed chain of checks on one CostAllotValidateBatchResult. Each
 * check reads the batch's successTaskMap, flags the tasks that fail, and adds one message that
 * joins all their names. The chain stops after the first step that leaves any task flagged.
 * validateAdapter stores each task's cost dimension scheme on its result, and the exchange-rate
 * and freshness checks later read it, so the order of the steps matters. dealCostAllotDeatail
 * takes task ids from the page cache and, for each task, saves a record, writes a progress entry
 * and calls the service, then opens the modal progress form.
 */
package kd.swc.pcs.business.costallot.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.util.MultiLangHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.service.PCSAllotExrateService;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateBatchResult;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateResult;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;

//成本分摊明细Helper
public class AllotDetailHelper {
    /**
     * Used only for the progress markers logged by dealCostAllotDeatail.
     */
    private static final Log LOGGER = LogFactory.getLog(AllotDetailHelper.class);

    //批量测试成本分摊明细数据是否存在错误，结果在validateResult中。
    public void validateCostAllotDetails(CostAllotValidateBatchResult validateResult) {
        //校验证书
        validateCert(validateResult);
        // The certificate check can fail the whole batch through allFail, so the batch-level flag
        // is tested here. The later steps flag single tasks and are tested with isAnyFlag.
        if (validateResult.isFlag()) {
            return;
        }

        //判断核算任务的核算状态是否为“正在计算”，是则不能生成分摊数据。
        validateCalculating(validateResult);
        // Returning early means one call reports the messages of only one kind of check, even if
        // other checks would also fail.
        if (validateResult.isAnyFlag()) {
            return;
        }

        //判断核算任务的任务状态是否为“已审核”，是则能生成。
        validateCalTaskStatus(validateResult);
        if (validateResult.isAnyFlag()) {
            return;
        }
        //判断核算任务所属薪资核算组是否匹配，是则能生成。
        validateAdapter(validateResult);
        // validateAdapter has just stored each passing task's cost dimension scheme with
        // setDynamicObject. validateExistRate and validateIsLatest read it back with
        // getDynamicObject, so this step must stay ahead of them.
        if (validateResult.isAnyFlag()) {
            return;
        }
        //判断薪酬项目是否有参与成本分摊，否则不能生成分摊数据。
        validateSalaryItemIsAllot(validateResult);
        if (validateResult.isAnyFlag()) {
            return;
        }

        //判断被分摊明细相关的分摊方案是否存在，否则不能生成
        validateStructExists(validateResult);
        if (validateResult.isAnyFlag()) {
            return;
        }
        // 判断是否存在对应日期对应币别的汇率,否则不能生成
        validateExistRate(validateResult);

        if (validateResult.isAnyFlag()) {
            return;
        }

        //判断核算任务所在核算组成本设置是否启用，否则不能生成
        validateCalTaskCostSetup(validateResult);
        if (validateResult.isAnyFlag()) {
            return;
        }

        //判断核算任务所在核算组的成本设置是否已经是最新，否则不能生成
        validateIsLatest(validateResult);
        if (validateResult.isAnyFlag()) {
            return;
        }


        //清空错误集合中正常的结果。
        Map<Long, CostAllotValidateResult> resultMap = validateResult.getResultMap();
        // This is reached only when no step flagged any task. Every unflagged result is left with
        // an empty allotMap of initial capacity 1.
        for (Map.Entry<Long, CostAllotValidateResult> entry : resultMap.entrySet()) {
            if (!entry.getValue().isFlag()) {
                entry.getValue().setAllotMap(new HashMap<>(1));
            }
        }
    }

    /**
     * 成本分摊证书校验
     *
     * @param validateResult 信息
     */
    private void validateCert(CostAllotValidateBatchResult validateResult) {
        String formId = "pcs_allotdetail";
        String certBizobj = HRCertCommonHelper.getGroupIdByBizObjID("1ANC8T4UC434", formId);
        // If no certificate group id is found for this app and form, every task in the batch
        // fails, with null passed for both allFail arguments.
        if (SWCStringUtils.isEmpty(certBizobj)) {
            validateResult.allFail(null, null);
        }
    }

    //判断核算任务的核算状态是否不为“计算中”，是则不能生成分摊数据。
    private void validateCalculating(CostAllotValidateBatchResult validateResult) {
        Map<Long, DynamicObject> taskMap = validateResult.successTaskMap();
        // Existing cost allocation records, keyed by calculation task id. A task with no record
        // here is not flagged by this step.
        Map<Long, DynamicObject> costAllotObjs = CostAllotHelper.queryCostAllotByCalTaskIds(taskMap.keySet());
        if (!CollectionUtils.isEmpty(costAllotObjs)) {
            String split = MultiLangHelper.getMultiLangSlightDelimiter();
            StringBuilder calTaskName = new StringBuilder();
            for (Map.Entry<Long, DynamicObject> entry : costAllotObjs.entrySet()) {
                // A costtaskstatus of "2" is the case this step rejects, and its message reports
                // the task as still calculating. Any other value passes.
                if ("2".equals((entry.getValue().getString("costtaskstatus")))) {
                    Long taskId = entry.getKey();
                    calTaskName.append(taskMap.get(taskId).getString("name")).append(split);
                    CostAllotValidateResult result = validateResult.resultOf(taskId);
                    result.setFlag(true);
                }
            }
            if (calTaskName.length() > 0) {
                // Removes the trailing delimiter. With delimiter d and failing tasks A and B, the
                // builder holds "A" d "B" d and becomes "A" d "B".
                calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
                // One combined message covers all failing tasks. The per-task results only get the
                // flag and carry no text.
                validateResult.computeMessagesIfAbsent()
                        .add(ResManager.loadKDString("核算任务 {0}：正在计算中，无法生成分摊明细。"
                                , "AllotDetailHelper_52", "swc-pcs-business",
                                new Object[]{calTaskName}));
            }
        }
    }


    //判断核算任务的任务状态是否为“已审核”，是则可以生成，否则不能生成分摊数据。
    private void validateCalTaskStatus(CostAllotValidateBatchResult validateResult) {
        StringBuilder calTaskName = new StringBuilder();
        String split = MultiLangHelper.getMultiLangSlightDelimiter();
        Map<Long, DynamicObject> taskMap = validateResult.successTaskMap();

        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            DynamicObject calTaskInfo = entry.getValue();
            // Any status outside the four accepted by checkCalTaskStatus marks the task as failed,
            // and that includes a null status.
            if (!checkCalTaskStatus(calTaskInfo.getString("taskstatus"))) {
                calTaskName.append(entry.getValue().getString("name")).append(split);
                CostAllotValidateResult result = validateResult.resultOf(entry.getKey());
                result.setFlag(true);
            }
        }
        if (calTaskName.length() > 0) {
            calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
            validateResult.computeMessagesIfAbsent()
                    .add(ResManager.loadKDString("核算任务 {0}：未审核，无法生成分摊明细。"
                            , "AllotDetailHelper_38", "swc-pcs-business",
                            new Object[]{calTaskName}));
        }
    }

    /**
     * Returns true only for the audited code or one of the three approval codes.
     * SWCStringUtils.equals compares the enum code with the stored string, so a null or unknown
     * status gives false.
     */
    private boolean checkCalTaskStatus(String payRollTaskStatus) {
        return SWCStringUtils.equals(CalPayrollTaskStateEnum.AUDIT.getCode(), payRollTaskStatus)
                || SWCStringUtils.equals(CalPayrollTaskStateEnum.APPROVALEDING.getCode(), payRollTaskStatus)
                || SWCStringUtils.equals(CalPayrollTaskStateEnum.APPROVALED.getCode(), payRollTaskStatus)
                || SWCStringUtils.equals(CalPayrollTaskStateEnum.APPROVALED_NOT_PASS.getCode(), payRollTaskStatus);
    }


    /**
     * 判断核算任务所属薪资核算组是否和成本维度方案设置匹配，否则不能生成分摊数据。
     *
     * @param validateResult 信息
     */
    private void validateAdapter(CostAllotValidateBatchResult validateResult) {
        Map<Long, DynamicObject> taskMap = validateResult.successTaskMap();
        // The returned map is keyed by task id. A task that is missing from it has no cost
        // dimension scheme for its payroll group.
        Map<Long, DynamicObject> costAdapterObjs = CostAllotHelper.queryCostAdapterIdByCalTaskIds(taskMap);

        StringBuilder calTaskName = new StringBuilder();
        String split = MultiLangHelper.getMultiLangSlightDelimiter();

        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            DynamicObject costAdapter = costAdapterObjs.get(entry.getKey());
            CostAllotValidateResult taskResult = validateResult.resultOf(entry.getKey());
            if (costAdapter == null) {
                calTaskName.append(entry.getValue().getString("name")).append(split);
                taskResult.setFlag(true);
            } else {
                // Stored only for passing tasks. Failing tasks stop the chain, so the later
                // readers never see a result without a scheme.
                taskResult.setDynamicObject(costAdapter);
            }
        }

        if (calTaskName.length() > 0) {
            calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
            validateResult.computeMessagesIfAbsent()
                    .add(ResManager.loadKDString("核算任务 {0}：所属薪资核算组没有对应的人力成本维度方案，无法生成分摊明细。"
                            , "AllotDetailHelper_31", "swc-pcs-business",
                            new Object[]{calTaskName}));
        }
    }


    /**
     * 判断核算任务所在核算组的成本设置是否已经是最新，否则不能生成分摊数据。
     *
     * @param validateResult 信息
     */
    private void validateIsLatest(CostAllotValidateBatchResult validateResult) {
        Map<Long, DynamicObject> taskMap = validateResult.successTaskMap();
        StringBuilder calTaskName = new StringBuilder();
        String split = MultiLangHelper.getMultiLangSlightDelimiter();
        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            Long taskId = entry.getKey();
            CostAllotValidateResult taskRes = validateResult.resultOf(taskId);
            // The per-task overload sets the flag, a message and code "1". The task's own message
            // is cleared at once, so only the batch message listing all stale tasks is reported.
            this.validateIsLatest(taskId, taskRes);
            if (taskRes.isFlag()) {
                calTaskName.append(entry.getValue().getString("name")).append(split);
                taskRes.setMessage(null);
            }
        }
        if (calTaskName.length() > 0) {
            calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
            validateResult.computeMessagesIfAbsent().add(ResManager.loadKDString("核算任务 {0}：成本设置有变，请重新生成成本分摊结构。"
                    , "AllotDetailHelper_36", "swc-pcs-business",
                    new Object[]{calTaskName}));
        }

    }

    /**
     * 判断是否存在对应日期对应币别的汇率
     *
     * @param validateResult 信息
     */
    private void validateExistRate(CostAllotValidateBatchResult validateResult) {
        Map<Long, DynamicObject> taskMap = validateResult.successTaskMap();
        // The pattern is loaded once with its placeholders left open. MessageFormat fills it for
        // each failing task with the task name and the rate detail.
        String format = ResManager.loadKDString("核算任务 {0}：{1}", "AllotDetailHelper_51", "swc-pcs-business",
                new Object[0]);
        CostAllotValidateResult result;
        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            result = validateResult.resultOf(entry.getKey());
            this.validateExistRate(entry.getKey(), result);
            // Unlike the other steps, this one adds a separate message for each failing task,
            // because the text names the missing currency pair. The task's message is then cleared
            // and its code set to "2".
            if (result.isFlag()) {
                validateResult.computeMessagesIfAbsent()
                        .add(MessageFormat.format(format, entry.getValue().getString("name"), result.getMessage()));
                result.setMessage(null);
                result.setCode("2");
            }
        }
    }

    /**
     * 校验核算币别兑成本币别、成本币别兑核算币别的汇率是否存在
     *
     * @param calTaskInfo 核算任务信息
     */
    private CostAllotValidateResult validateExistRate(DynamicObject calTaskInfo, CostAllotValidateResult costAllotValidateResult) {
        DynamicObject dynamicObject = costAllotValidateResult.getDynamicObject();
        // The cost currency comes from the scheme that validateAdapter stored. Long.valueOf below
        // needs currency.id to hold a numeric string.
        String currencyId = dynamicObject.getString("currency.id");
        String currencyName = dynamicObject.getString("currency.name");

        long exrateTableId = calTaskInfo.getLong("payrollgroupv.exratetable.id");
        String exrateTableName = calTaskInfo.getString("payrollgroupv.exratetable.name");

        long calCurrencyId = calTaskInfo.getLong("payrollgroupv.currency.id");
        String calCurrencyName = calTaskInfo.getString("payrollgroupv.currency.name");

        // The task's exchange rate date is used both in the lookup and, as yyyy-MM-dd, in the
        // message.
        Date exrateDate = calTaskInfo.getDate("exratedate");
        String exrateDateStr = SWCDateTimeUtils.format(exrateDate, "yyyy-MM-dd");

        PCSAllotExrateService allotExrateService = new PCSAllotExrateService();

        // Rates are checked in both directions within the payroll group's exchange rate table.
        // Either one missing flags the task.
        ExchangeRateInfo calCurrency2CostCurrencyRate = allotExrateService.getExrate(calCurrencyId, Long.valueOf(currencyId), exrateDate, exrateTableId);
        if (calCurrency2CostCurrencyRate == null) {
            String message = ResManager.loadKDString("在“{0}”汇率表中，未找到日期为{1}“{2}”兑“{3}”的汇率。", "AllotDetailHelper_3", "swc-pcs-business",
                    new Object[]{exrateTableName, exrateDateStr, calCurrencyName, currencyName});
            costAllotValidateResult.setFlag(true);
            costAllotValidateResult.setMessage(message);
        }

        // If both directions are missing, this message overwrites the first one, so only the
        // cost-to-calculation currency pair is reported.
        ExchangeRateInfo costCurrency2CalCurrencyRate = allotExrateService.getExrate(Long.valueOf(currencyId), calCurrencyId, exrateDate, exrateTableId);
        if (costCurrency2CalCurrencyRate == null) {
            String message = ResManager.loadKDString("在“{0}”汇率表中，未找到日期为{1}“{2}”兑“{3}”的汇率。", "AllotDetailHelper_3", "swc-pcs-business",
                    new Object[]{exrateTableName, exrateDateStr, currencyName, calCurrencyName});
            costAllotValidateResult.setFlag(true);
            costAllotValidateResult.setMessage(message);
        }

        return costAllotValidateResult;
    }

    /**
     * 校验单个核算任务计算人员是否为空，是否已经存在已生成的核算人员，是否有档案权限
     *
     * @param calTaskId        信息
     * @param costAllotMessage 信息
     * @param multi            信息
     */
    public static void validateCalPersonStatus(Long calTaskId, CostAllotValidateResult costAllotMessage, boolean multi) {
        // Counts calculation person records twice on one growing filter. The first count checks
        // permission only, and the second also excludes records whose allotstatus is "B".
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask", "=", calTaskId);

        //过滤权限
        long currUserId = RequestContext.get().getCurrUserId();
        // The data rule for the salary file property limits the count to records the current user
        // may see. A null rule adds no restriction.
        QFilter salaryFileFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434",
                "pcs_allotdetail", "salaryfile", "47150e89000000ac");
        if (salaryFileFilter != null) {
            calPersonFilter.and(salaryFileFilter);
        }
        int permCount = calPersonHelper.count(new QFilter[]{calPersonFilter});
        // A task with no calculation persons at all also counts zero here, so it gets the
        // permission message rather than the empty-records one.
        if (permCount == 0) {
            costAllotMessage.setFlag(true);
            costAllotMessage.setMessage(ResManager.loadKDString("您没有所选核算任务下薪资档案的权限，无法生成分摊明细。"
                    , "AllotDetailHelper_40", "swc-pcs-business", new Object[0]));
            return;
        }


        // QFilter.and extends calPersonFilter itself, so the second count keeps the permission
        // rule added above.
        calPersonFilter.and(new QFilter("allotstatus", "!=", "B"));
        // 分摊状态不为“已生成”的核算记录数量
        int count = calPersonHelper.count(new QFilter[]{calPersonFilter});
        if (count == 0) {
            costAllotMessage.setFlag(true);

            // multi only chooses the wording of the message. A single-task call names "the
            // selected calculation task".
            if (multi) {
                costAllotMessage.setMessage(ResManager.loadKDString("没有已审核且分摊状态不为已生成的核算记录，无法生成分摊明细。"
                        , "AllotDetailHelper_42", "swc-pcs-business", new Object[0]));
            } else {
                costAllotMessage.setMessage(ResManager.loadKDString("所选核算任务下没有已审核且分摊状态不为已生成的核算记录，无法生成分摊明细。"
                        , "AllotDetailHelper_41", "swc-pcs-business", new Object[0]));
            }
        }
    }

    public void dealCostAllotDeatail(IFormView view, String className,
                                     String strategy, String salaryFile) {
        LOGGER.info("costallotconfirmCallBack begin 2-1");
        IPageCache cache = view.getPageCache();
        // The JSON list under "caltaskids" takes precedence. The single "caltaskid" key is the
        // fallback, and with neither key present nothing is generated.
        String calTaskIds = cache.get("caltaskids");
        List<Long> calTaskIdsLong;
        if (!StringUtils.isEmpty(calTaskIds)) {
            List<?> calTaskIdList = SerializationUtils.fromJsonStringToList(calTaskIds, Long.class);
            calTaskIdsLong = Lists.newArrayListWithExpectedSize(calTaskIdList.size());
            calTaskIdList.forEach(ele -> {
                calTaskIdsLong.add(ObjectConverter.convert(ele, Long.class, false));
            });
        } else {
            String calTaskId = cache.get("caltaskid");
            if (StringUtils.isEmpty(calTaskId)) {
                return;
            }
            calTaskIdsLong = Lists.newArrayList(ObjectConverter.convert(calTaskId, Long.class, true));
        }
        // 传入的选择需要生成分摊明细的薪资档案，需要转为数组String[], 则需要截取[]后根据“，”生成String数组，最终转为List<Long>

        List<Long> salaryFileList = new ArrayList<>(10);
        if (SWCStringUtils.isNotEmpty(salaryFile)) {
            // Expects the text of a list such as "[101, 202]". The brackets are stripped and the
            // rest split on ", ", giving ["101", "202"] and then [101, 202]. Other spacing makes
            // Long.valueOf throw, and so does "[]", which leaves one empty string.
            String[] salaryFileListArr = salaryFile.substring(1, salaryFile.length() - 1).split(", ");
            salaryFileList = Arrays.stream(salaryFileListArr).map(Long::valueOf).collect(Collectors.toList());
        }
        // Keyed by the new record id, with the task id as value, because the progress form needs
        // both lists.
        Map<Long, Long> taskOfRecordId = Maps.newHashMapWithExpectedSize(calTaskIdsLong.size());
        for (Long calTaskId : calTaskIdsLong) {
            // Queried one task at a time, so each task gets its own person count, record and
            // service call.
            DynamicObject[] calPersonArr = queryCalPersonIdsByCalTaskId(Collections.singletonList(calTaskId), salaryFileList, strategy);
            List<Long> calPersonIdList = Arrays.stream(calPersonArr).map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            int costFileNumber = calPersonIdList.size();
            LOGGER.info("costallotconfirmCallBack begin 2-2 size{}", costFileNumber);
            // 先新增一条分摊明细生成记录
            String calTaskIdStr = calTaskId + "";
            // The record is saved first so that its id can be passed to the service and to the
            // progress form. costFileNumber is the number of persons found for this task.
            long costAllotDetailRecordId = CostAllocationHelper.saveCostRecordInfo(costFileNumber, calTaskIdStr,
                    "1");
            taskOfRecordId.put(costAllotDetailRecordId, calTaskId);
            // 设置进度条信息
            setCostAllotDetailProgressInfo(calTaskIdStr, costFileNumber);
            // 调用hscs服务生成分摊明细
            SWCMServiceUtils.invokeSWCService("hscs",
                    "IHSCSCostAllotDetailService",
                    "generateAllotDetail",
                    new Object[]{
                            calTaskId,
                            costAllotDetailRecordId,
                            calPersonIdList,
                            strategy,
                            salaryFileList,
                            ""
                    });
        }

        // 弹出进度
        openCostAllotDetailProgress(view, className, taskOfRecordId);
        // 停顿后刷新
        try {
            // Blocks the current thread for one second and then refreshes the view. If
            // interrupted, it restores the interrupt flag and skips the refresh.
            Thread.sleep(1000L);
            view.invokeOperation("refresh");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 按核算任务查询当前用户有权限的核算人员
     *
     * @param calTaskIds 信息
     */
    public static DynamicObject[] queryCalPersonIdsByCalTaskId(Collection<Long> calTaskIds, List<Long> salaryFileList, String strategy) {
        QFilter calPersonFilter;
        // Uses "=" for a single id and "in" otherwise. An empty collection takes the "in" branch.
        if (calTaskIds.size() == 1) {
            calPersonFilter = new QFilter("caltask", "=", calTaskIds.iterator().next());
        } else {
            calPersonFilter = new QFilter("caltask", "in", calTaskIds);
        }
        // An empty or null salary file list leaves all of the task's persons in scope.
        if (!CollectionUtils.isEmpty(salaryFileList)) {
            calPersonFilter.and(new QFilter("salaryfile.id", "in", salaryFileList));
        }
        // Only strategy "3" drops records whose allotstatus is "B". Every other strategy value
        // keeps them.
        if (SWCStringUtils.equals("3", strategy)) {
            calPersonFilter.and(new QFilter("allotstatus", "!=", "B"));
        }
        //过滤权限
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter salaryFileFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434",
                "pcs_allotdetail", "salaryfile", "47150e89000000ac");
        if (salaryFileFilter != null) {
            calPersonFilter.and(salaryFileFilter);
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Selects only the record id, task id and salary file id. dealCostAllotDeatail uses just
        // the id.
        return calPersonHelper.query("id,caltask.id,salaryfile.id", new QFilter[]{calPersonFilter});
    }


    private void openCostAllotDetailProgress(IFormView view, String className, Map<Long, Long> taskOfRecordId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pcs_costallotdetailprog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("parentPageId", view.getPageId());
        // values() and keySet() of the same HashMap iterate in the same order, so the serialized
        // task ids and record ids line up by position. The map itself is also passed as
        // "taskOfRecordId".
        showParameter.setCustomParam("caltaskids", SerializationUtils.toJsonString(taskOfRecordId.values()));
        showParameter.setCustomParam("costallocationrecordids", SerializationUtils.toJsonString(taskOfRecordId.keySet()));
        showParameter.setCustomParam("taskOfRecordId", taskOfRecordId);
        // When the modal form closes, the callback goes to the caller's plugin class named by
        // className, with action id "pcs_costallotdetailprog".
        CloseCallBack closeCallBack = new CloseCallBack(className, "pcs_costallotdetailprog");
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /**
     * 设置进度条信息
     *
     * @param calTaskId       核算任务ID
     * @param costFileNumber  核算人员数量
     */
    private void setCostAllotDetailProgressInfo(String calTaskId, int costFileNumber) {
        CostAllocationProgressInfo progress = new CostAllocationProgressInfo();
        progress.setTotal(costFileNumber);
        progress.setStartDate(new Date());
        progress.setStatus(0);
        // The key holds the task id, so each task has its own progress entry, starting with status
        // 0 and a total equal to its person count.
        String key = String.format(Locale.ROOT, "cache_costallotdetail_key_%s", calTaskId);
        SWCAppCache.get("pcs").put(key, progress);
        // Clears any termination marker stored for this task in the pcs app cache before the new
        // run starts.
        AppCache.get("pcs").remove(String.format(Locale.ROOT, "isdetailtermination_%s", calTaskId));
    }

    /**
     * 判断是否存在对应日期对应币别的汇率
     *
     * @param calTaskId 核算任务id
     * @param costAllotValidateResult 信息
     */
    private CostAllotValidateResult validateExistRate(Long calTaskId, CostAllotValidateResult costAllotValidateResult) {
        // Loads only the payroll group version and the exchange rate date. The rate check reads
        // its table, currency and date from these.
        String selectProperties = "payrollgroupv,exratedate";
        DynamicObject calTaskInfo = getCalTaskInfo(calTaskId, selectProperties);

        return this.validateExistRate(calTaskInfo, costAllotValidateResult);
    }

    /**
     * Protected so that subclasses can change how the task is loaded. The task is read by its id
     * through queryOne.
     */
    protected DynamicObject getCalTaskInfo(long taskId, String selectProperties) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOne(selectProperties, Long.valueOf(taskId));
    }

    //判断核算任务所在核算组成本设置是否启用，否则不能生成分摊数据。
    private void validateCalTaskCostSetup(CostAllotValidateBatchResult validateResult) {
        Map<Long, DynamicObject> taskMap = validateResult.successTaskMap();
        // Maps each task id to the set of enable statuses of its cost allocation structures. No
        // entry means the task has no structure.
        Map<Long, Set<String>> statusOfTask = CostAllotHelper.countCostSetUpEnable(taskMap, validateResult);

        StringBuilder noStructTaskNames = new StringBuilder();
        StringBuilder invalidStructTaskNames = new StringBuilder();
        String split = MultiLangHelper.getMultiLangSlightDelimiter();


        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            Set<String> enableStatuses = statusOfTask.get(entry.getKey());
            CostAllotValidateResult taskRes = validateResult.resultOf(entry.getKey());
            if (enableStatuses == null) {
                taskRes.setFlag(true);
                taskRes.setCode("2");
                noStructTaskNames.append(entry.getValue().getString("name")).append(split);
            } else {
                // Any status of "0" in the set marks the task, since its message reports an
                // invalid structure. Both failures set code "2".
                if (enableStatuses.contains("0")) {
                    taskRes.setFlag(true);
                    taskRes.setCode("2");
                    invalidStructTaskNames.append(entry.getValue().getString("name")).append(split);
                }
            }
        }
        if (noStructTaskNames.length() > 0) {
            noStructTaskNames.delete(noStructTaskNames.length() - split.length(), noStructTaskNames.length());
            validateResult.computeMessagesIfAbsent().add(ResManager.loadKDString("核算任务 {0}：无对应的成本分摊结构，请生成成本分摊结构后重试。"
                    , "AllotDetailHelper_37", "swc-pcs-business",
                    new Object[]{noStructTaskNames}));
        }

        if (invalidStructTaskNames.length() > 0) {
            invalidStructTaskNames.delete(invalidStructTaskNames.length() - split.length(), invalidStructTaskNames.length());
            validateResult.computeMessagesIfAbsent().add(ResManager.loadKDString("核算任务 {0}：对应的成本分摊结构任务存在无效成本分摊结构，请修改后重试。"
                    , "AllotDetailHelper_34", "swc-pcs-business",
                    new Object[]{invalidStructTaskNames}));
        }
    }

    private CostAllotValidateResult validateIsLatest(Long calTaskId, CostAllotValidateResult costAllotValidateResult) {
        // A task is flagged only when its cost configuration was changed after the allocation
        // structure and no allocation detail has been created for it yet. Once details exist, a
        // newer configuration is accepted.
        Date costAllocationModifyDate = CostAllotHelper.queryCostAllocationModifyDate(calTaskId);
        Long costAdapterId = costAllotValidateResult.getDynamicObject().getLong("id");
        boolean isLaterThanCostAllocationModifyDate = CostAllotHelper.costCfgModifyTimeIsLaterThanCostAllocationModifyDate(costAdapterId, costAllocationModifyDate);
        // 成本维度方案的修改时间晚于成本分摊结构的修改时间,并且核算任务尚未生成分摊明细
        if (isLaterThanCostAllocationModifyDate && !CostAllotHelper.existCreatedAllotDetailByTaskId(calTaskId)) {
            costAllotValidateResult.setFlag(true);
            costAllotValidateResult.setMessage(
                    ResManager.loadKDString("成本设置有变，请重新生成成本分摊结构。"
                            , "AllotDetailHelper_6", "swc-pcs-business", new Object[0]));
            // Code "1" marks this staleness case. The rate and structure checks use code "2".
            costAllotValidateResult.setCode("1");
        }
        return costAllotValidateResult;

    }

    /**
     * 判断核算任务的薪酬项目是否有参与成本分摊，否则不能生成分摊数据。
     *
     * @param validateResult 信息
     */
    private void validateSalaryItemIsAllot(CostAllotValidateBatchResult validateResult) {
        Map<Long, DynamicObject> taskMap = validateResult.successTaskMap();
        // Salary items taking part in allocation, keyed by task id. A missing or empty inner map
        // fails the task.
        Map<Long, Map<Long, DynamicObject>> salaryItemIdListByCalTaskId = CostAllotHelper.getSalaryItemIdListByCalTasks(taskMap);
        StringBuilder calTaskName = new StringBuilder();
        String split = MultiLangHelper.getMultiLangSlightDelimiter();

        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            Map<Long, DynamicObject> itemMap = salaryItemIdListByCalTaskId.get(entry.getKey());
            if (CollectionUtils.isEmpty(itemMap)) {
                calTaskName.append(entry.getValue().getString("name")).append(split);
                CostAllotValidateResult taskRes = validateResult.resultOf(entry.getKey());
                taskRes.setFlag(true);
            }
        }
        if (calTaskName.length() > 0) {
            calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
            validateResult.computeMessagesIfAbsent().add(ResManager.loadKDString("核算任务 {0}：计算规则中无参与成本分摊的薪酬项目，无法生成分摊明细。"
                    , "AllotDetailHelper_35", "swc-pcs-business", new Object[]{calTaskName}));
        }
    }


    //判断成本分摊结构是否存在，是则可以生成，否则不能生成分摊数据。
    private void validateStructExists(CostAllotValidateBatchResult validateResult) {
        Map<Long, DynamicObject> taskMap = validateResult.successTaskMap();
        // A structure record must exist and have costtaskstatus "1". A missing record and any
        // other status fail in the same way.
        Map<Long, DynamicObject> costAllocationObjs = CostAllocationHelper.queryCostAllocationByCalTaskIds(taskMap.keySet());

        String split = MultiLangHelper.getMultiLangSlightDelimiter();
        StringBuilder calTaskName = new StringBuilder();

        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            DynamicObject costAllocationObj = costAllocationObjs.get(entry.getKey());
            if (costAllocationObj == null
                    || !SWCStringUtils.equals("1", costAllocationObj.getString("costtaskstatus"))) {
                // 添加失败信息。
                calTaskName.append(entry.getValue().getString("name")).append(split);
                CostAllotValidateResult result = validateResult.resultOf(entry.getKey());
                result.setFlag(true);
            }
        }

        if (calTaskName.length() > 0) {
            calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
            validateResult.computeMessagesIfAbsent()
                    .add(ResManager.loadKDString("核算任务 {0}：没有生成分摊结构，无法生成分摊明细。"
                            , "AllotDetailHelper_53", "swc-pcs-business",
                            new Object[]{calTaskName}));
        }
    }
    /**
     * 查询核算任务下已有分摊明细的薪资档案ID
     *
     * @param calTaskId 核算任务
     */
    public static List<Long> getExistSalaryFileNumber(long calTaskId) {
        // Returns the salary file id of every allocation detail row for the task. The list is not
        // deduplicated, so a file with several rows appears several times, and a task with no rows
        // gives an empty list.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter taskQFilter = new QFilter("caltask.id", "=", calTaskId);
        DynamicObject[] queryResult = helper.query("salaryfile.id", new QFilter[]{taskQFilter});
        List<Long> salaryFileList = new ArrayList<>(queryResult.length);
        for (DynamicObject dynamicObject : queryResult) {
            long salaryFileId = dynamicObject.getLong("salaryfile.id");
            salaryFileList.add(salaryFileId);
        }
        return salaryFileList;
    }
}
