/*
 * Checks imported cost-setting rows against the current user's permissions and adds a fatal error
 * to each row that fails. validate first confirms the operation is an import and takes the entity
 * name from the first row. It then fetches the batch-wide data once: the permitted organizations,
 * the import data rule filter, and per-type lists of permitted ids from getDataRulePermId and
 * getDataRuleEmployeeQueryPermId. Each row then runs through checkImportPerm, checkCreatorOrgPerm
 * and checkPermByBillType, which compares the row's source.id or creatorobj.id with a list through
 * validatorDataRule. A null id list means no restriction, and an empty list rejects every row.
 */
package kd.swc.pcs.opplugin.validator.costcfg;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 导入成本设置的权限校验器
 */
public class CostCfgPermValidator extends SWCDataBaseValidator {

    /**
     * Used only by validatorDataRule, to log at info level why a row was rejected.
     */
    private static final Log LOGGER = LogFactory.getLog(CostCfgPermValidator.class);

    @Override
    public void validate() {
        final OperateOption option = this.getOption();
        final Map<String, String> variables = option.getVariables();
        String isimport = variables.get("isimport");
        // Only the value "1" for the option variable isimport turns the checks on; a missing key
        // or any other value returns at once and adds no errors.
        if (!"1".equals(isimport)) {
            return;
        }

        final ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        if (extendedDataEntities.length == 0) {
            return;
        }
        // The entity name of the first row decides the permission queries and the type dispatch
        // for the whole batch, so every row is checked as if it had that entity type.
        final ExtendedDataEntity extendedDataEntityFirst = extendedDataEntities[0];
        String billFormId = extendedDataEntityFirst.getDataEntity().getDataEntityType().getName();
        // 获取当前用户有权限的业务组织
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("38",
            "1ANC8T4UC434", billFormId, "47150e89000000ac");
        // 获取数据规则的范围
        List<QFilter> resultFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("1ANC8T4UC434",
            billFormId, "4730fc9f000003ae");

        // 获取被核算成本的人员范围
        List<Long> sourceIdList = getDataRulePermId(billFormId, "source");

        // 获取薪资档案范围
        List<Long> salaryFileIdList = new ArrayList<>(10);
        // The creatorobj list is fetched only for this type and is used only in its switch case;
        // for other types it stays an unused empty list.
        if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            // 如果是薪酬项目的权限，再获取薪资档案权限
            salaryFileIdList = getDataRulePermId(billFormId, "creatorobj");
        }
        // 如果是人员，再获取人员权限
        List<Long> empIdList = new ArrayList<>(10);
        // The employee query list is used only in the pcs_costempcfg case, so other types skip the
        // extra query.
        if ("pcs_costempcfg".equals(billFormId)) {
            // 如果是人员，再获取人员权限
            empIdList = getDataRuleEmployeeQueryPermId();
        }

        // The permission lists are fetched once above and shared by every row, so the cost of the
        // queries does not grow with the row count.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // When the organization result is null, no check runs for any row. A user with
            // permission on all organizations skips only the organization check; the import
            // permission and the per-type data rule checks still run.
            if (hasPermOrgResult != null) {
                boolean isAllUser = hasPermOrgResult.hasAllOrgPerm();
                // 数据规则校验
                checkImportPerm(resultFilter, extendedDataEntity);
                // 所属组织校验
                if (!isAllUser) {
                    checkCreatorOrgPerm(hasPermOrgResult, extendedDataEntity);
                }

                // 根据不同单据类型，校验是否存在'被核算人员范围'在数据规则中
                checkPermByBillType(billFormId, sourceIdList, salaryFileIdList, empIdList, extendedDataEntity);
            }
        }
    }

    /**
     * 校验引入权限
     */
    private void checkImportPerm(List<QFilter> resultFilter, ExtendedDataEntity extendedDataEntity) {
        // Only a null filter list fails the row; an empty list passes, and the filters are not
        // applied to the row itself.
        if (resultFilter == null) {
            String errorMsg = ResManager.loadKDString("当前用户无引入权限，请确认后再导入。",
                "CostCfgPermValidator_1", "swc-pcs-opplugin", new Object[0]);
            addFatalErrorMessage(extendedDataEntity, errorMsg);
        }
    }

    /**
     * 校验所属组织权限
     *
     * @param hasPermOrgResult   当前用户的业务组织权限对象
     * @param extendedDataEntity 数据
     */
    private void checkCreatorOrgPerm(HasPermOrgResult hasPermOrgResult, ExtendedDataEntity extendedDataEntity) {
        DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
        // The organization is read as a primitive long from the createorg reference and then boxed
        // to Long for the set lookup.
        long creatorOrgId = costCfgDy.getLong("createorg.id");

        // A null organization list is treated as empty, so the row fails unless the user has
        // permission on all organizations, in which case this check is not called.
        List<Long> hasPermOrgList = hasPermOrgResult.getHasPermOrgs();
        if (hasPermOrgList == null) {
            hasPermOrgList = new ArrayList<>();
        }
        // Copying into a HashSet gives constant-time lookups. Duplicate organization ids collapse
        // and have no effect.
        Set<Long> hasPermOrgSets = new HashSet<>(hasPermOrgList);
        if (!hasPermOrgSets.contains(creatorOrgId)) {
            String errorMsg = ResManager.loadKDString("当前用户无该成本设置的权限，请确认后再导入。"
                , "CostCfgPermValidator_2", "swc-pcs-opplugin", new Object[0]);
            addFatalErrorMessage(extendedDataEntity, errorMsg);
        }
    }

    /**
     * 根据不同单据类型，校验是否存在'被核算人员范围'在数据规则中
     */
    private void checkPermByBillType(String billFormId, List<Long> sourceIdList, List<Long> salaryFileIdList,
                                     List<Long> empIdList, ExtendedDataEntity extendedDataEntity) {
        // Entity names not listed here fall to default and get no data rule check, only the import
        // and organization checks.
        switch (billFormId) {
            case "pcs_costitemcfg":
                // 判断薪酬项目是否在数据权限中
                checkSalaryItemDataRule(sourceIdList, extendedDataEntity);
                break;
            case "pcs_costpostcfg":
                // 判断岗位是否在数据权限中
                checkPostDataRule(sourceIdList, extendedDataEntity);
                break;
            // The row's source id must pass both the data rule list and the employee query list.
            // Each failure adds its own identical error, so one row can get the message twice.
            case "pcs_costempcfg":
                // 判断人员是否在数据权限中
                checkEmpDataRule(sourceIdList, extendedDataEntity);
                // 人员判断数据查询范围权限
                checkEmpDataRule(empIdList, extendedDataEntity);
                break;
            case "pcs_costdeptcfg":
                // 判断组织是否在数据权限中
                checkDeptDataRule(sourceIdList, extendedDataEntity);
                break;
            case "pcs_costsalaryfilecfg":
                // 判断薪资档案是否在数据权限中
                checkSalaryFileDataRule(sourceIdList, extendedDataEntity, "source.id");
                break;
            // Two ids are checked on one row: source.id against the salary item list and
            // creatorobj.id against the salary file list. Each failure adds its own message.
            case "pcs_costsalaryitemcfg":
                // 判断薪酬项目和薪资档案是否在数据权限中
                checkSalaryItemDataRule(sourceIdList, extendedDataEntity);
                checkSalaryFileDataRule(salaryFileIdList, extendedDataEntity, "creatorobj.id");
                break;
            default:
                break;
        }
    }

    private void checkSalaryFileDataRule(List<Long> salaryFileIdList, ExtendedDataEntity extendedDataEntity,
                                         String idKey) {
        DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
        // idKey selects which reference holds the salary file: source.id for salary file settings,
        // creatorobj.id for salary item settings.
        long salaryFileId = costCfgDy.getLong(idKey);
        String errorMsg = ResManager.loadKDString("当前用户无薪资档案的权限，请确认后再导入。",
            "CostCfgPermValidator_4", "swc-pcs-opplugin", new Object[0]);
        validatorDataRule(salaryFileIdList, extendedDataEntity, salaryFileId, errorMsg);
    }

    private void validatorDataRule(List<Long> baseDateIdList, ExtendedDataEntity extendedDataEntity, long baseDateId,
                                   String errorMsg) {
        // A null list passes every row. An empty list fails every row. Otherwise the id must be in
        // the list: with [5, 7], id 7 passes and id 9 fails.
        if (baseDateIdList != null && baseDateIdList.isEmpty()) {
            addFatalErrorMessage(extendedDataEntity, errorMsg);
            LOGGER.info("CostCfgPermValidator validatorDataRule baseDateIdList is empty");
        } else if (baseDateIdList != null && !baseDateIdList.contains(baseDateId)) {
            addFatalErrorMessage(extendedDataEntity, errorMsg);
            LOGGER.info("CostCfgPermValidator validatorDataRule baseDateIdList is not contains :{}", baseDateIdList);
        }
    }

    private void checkSalaryItemDataRule(List<Long> salaryItemIdList, ExtendedDataEntity extendedDataEntity) {
        DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
        long costSalaryItemId = costCfgDy.getLong("source.id");
        String errorMsg = ResManager.loadKDString("当前用户无薪酬项目的权限，请确认后再导入。", "CostCfgPermValidator_5",
            "swc-pcs-opplugin", new Object[0]);
        validatorDataRule(salaryItemIdList, extendedDataEntity, costSalaryItemId, errorMsg);
    }

    private void checkDeptDataRule(List<Long> deptIdList, ExtendedDataEntity extendedDataEntity) {
        DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
        long costDeptId = costCfgDy.getLong("source.id");
        String errorMsg = ResManager.loadKDString("当前用户无组织的权限，请确认后再导入。", "CostCfgPermValidator_6",
            "swc-pcs-opplugin", new Object[0]);
        validatorDataRule(deptIdList, extendedDataEntity, costDeptId, errorMsg);
    }

    private void checkEmpDataRule(List<Long> empIdList, ExtendedDataEntity extendedDataEntity) {
        DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
        long empId = costCfgDy.getLong("source.id");
        String errorMsg = ResManager.loadKDString("当前用户无人员的权限，请确认后再导入。", "CostCfgPermValidator_7",
            "swc-pcs-opplugin", new Object[0]);
        validatorDataRule(empIdList, extendedDataEntity, empId, errorMsg);
    }

    private void checkPostDataRule(List<Long> postIdList, ExtendedDataEntity extendedDataEntity) {
        DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
        long postId = costCfgDy.getLong("source.id");
        String errorMsg = ResManager.loadKDString("当前用户无岗位的权限，请确认后再导入。", "CostCfgPermValidator_8",
            "swc-pcs-opplugin", new Object[0]);
        validatorDataRule(postIdList, extendedDataEntity, postId, errorMsg);
    }

    /**
     * 获取数据规则中指定属性范围内有权限的数据ID，返回null表示不限制
     */
    private List<Long> getDataRulePermId(String billFormId, String propertiesKey) {
        // Builds the id list by turning the user's data rule on propertiesKey into a filter and
        // querying the matching base data table. It returns null, meaning unrestricted, when no
        // rule filter exists, except for pcs_costitemcfg.
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter dataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId,
            "1ANC8T4UC434", billFormId, propertiesKey, "47156aff000000ac");
        QFilter salaryItemBaseDataBuFilter = null;
        if (dataRuleFilter == null) {
            // For pcs_costitemcfg a missing data rule is not treated as unrestricted; the filter
            // from the permitted calculation sets is tried first, and only if that is null too
            // does the method return null.
            if (!"pcs_costitemcfg".equals(billFormId)) {
                return null;
            } else {
                salaryItemBaseDataBuFilter = getSalaryItemBuFilter();
                if (salaryItemBaseDataBuFilter == null) {
                    return null;
                }
            }
        }
        // When both the data rule and the calculation set filter exist, an item passes if it
        // matches either one. The or call changes dataRuleFilter in place.
        if ("pcs_costitemcfg".equals(billFormId)) {
            if (dataRuleFilter != null && salaryItemBaseDataBuFilter != null) {
                dataRuleFilter.or(salaryItemBaseDataBuFilter);
            } else if (salaryItemBaseDataBuFilter != null) {
                // With no data rule but a calculation set filter, that filter alone limits the
                // salary items.
                dataRuleFilter = salaryItemBaseDataBuFilter;
            }
        }

        List<Long> permIds = new ArrayList<>(10);
        // 根据单据类型获取查询的表单
        String number = getQueryBillNumber(billFormId);

        if (SWCStringUtils.isEmpty(number)) {
            // An entity name with no mapped table yields an empty list, which validatorDataRule
            // would treat as rejecting every row. checkPermByBillType never checks such names, so
            // the list goes unused.
            return permIds;
        }

        // The creatorobj property always refers to salary files, so the table is overridden
        // whatever table the entity name maps to.
        if ("creatorobj".equals(propertiesKey)) {
            number = "hsas_salaryfile";
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper(number);
        // Only ids are read. A permission rule that matches no records gives an empty list and so
        // rejects every row of that type.
        DynamicObject[] permDys = helper.query("id", new QFilter[]{dataRuleFilter});
        for (int i = 0; i < permDys.length; i++) {
            DynamicObject permDy = permDys[i];
            permIds.add(permDy.getLong("id"));
        }
        return permIds;
    }

    /**
     * 获取员工权限
     */
    private List<Long> getDataRuleEmployeeQueryPermId() {
        // Uses the employee property of pcs_costempcfg and queries hrpi_employeef7query rather
        // than hrpi_employee, so this list can differ from the source list checked beside it.
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter empDataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId,
            "1ANC8T4UC434", "pcs_costempcfg", "employee", "47156aff000000ac");
        if (empDataRuleFilter == null) {
            // No employee rule filter means the employee query check is skipped, because
            // validatorDataRule passes a null list.
            return null;
        }
        List<Long> empIds = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_employeef7query");
        DynamicObject[] queryResults = helper.query("id,name,number", new QFilter[]{empDataRuleFilter});
        for (DynamicObject queryResult : queryResults) {
            long id = queryResult.getLong("id");
            empIds.add(id);
        }
        return empIds;
    }

    private void addSalaryItemBuFilter(QFilter dataRuleFilter) {
    }

    /**
     * Builds a salary item filter from the calculation sets the permission item grants on
     * pcs_costitemcfgperm; it is used only when a pcs_costitemcfg row has no data rule of its own.
     */
    private QFilter getSalaryItemBuFilter() {
        QFilter salaryItemBaseDataBuFilter = null;
        Set<Long> payrollCalSetByPermItem = SWCPermissionServiceHelper.getPayrollCalSetByPermItem("1ANC8T4UC434",
            "pcs_costitemcfgperm", "47150e89000000ac");
        if (CollectionUtils.isEmpty(payrollCalSetByPermItem)) {
            // No permitted calculation set means no fallback filter, and the caller then treats
            // salary items as unrestricted.
            return null;
        } else {
            List<Long> payrollCalListByPermItem = new ArrayList<>(payrollCalSetByPermItem);
            salaryItemBaseDataBuFilter = SWCPermissionServiceHelper.getBaseDataFilter(
                "hsbs_salaryitem", payrollCalListByPermItem, true);
        }
        return salaryItemBaseDataBuFilter;
    }

    /**
     * 根据单据类型获取查询单据表单
     */
    private String getQueryBillNumber(String billFormId) {
        // Maps each cost-setting entity to the base data table its source reference points to. Two
        // entities share hsbs_salaryitem, and any unlisted name returns an empty string.
        String number = "";
        if ("pcs_costdeptcfg".equals(billFormId)) {
            number = "haos_adminorghr";
        } else if ("pcs_costitemcfg".equals(billFormId)) {
            number = "hsbs_salaryitem";
        } else if ("pcs_costempcfg".equals(billFormId)) {
            number = "hrpi_employee";
        } else if ("pcs_costpostcfg".equals(billFormId)) {
            number = "hbpm_positionhr";
        } else if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            number = "hsbs_salaryitem";
        } else if ("pcs_costsalaryfilecfg".equals(billFormId)) {
            number = "hsas_salaryfile";
        }
        return number;
    }


}
