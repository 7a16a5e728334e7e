/*
 * Validates cost-config saves in two stages for each entity: entry checks by form type, then
 * percentage checks. validate skips the whole batch for imports or when earlier validators left
 * errors. Otherwise it reads the form id and the split flag once and hands each entity to
 * validateCostCfgEntryInfo. Only entities that pass go on to checkProportion. The entry checks
 * stop at the first problem and add ordinary errors, while the percentage checks add fatal errors.
 */
package kd.swc.pcs.opplugin.validator.costcfg;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 人力成本设置保存校验
 *
 */
public class CostCfgSaveValidator extends SWCDataBaseValidator {

	@Override
	public void validate()
	{
		OperateOption option = this.getOption();
		Map<String, String> variables = option.getVariables();
		// When the option variable isimport is "1", the whole check is skipped, so imported saves
		// bypass these entry and percentage rules.
		String importType = variables.get("isimport");
		if("1".equals(importType)){
			return;
		}
		ValidateContext validateContext = this.getValidateContext();
		ValidateResultCollection validateResults = validateContext.getValidateResults();
		List<ValidateResult> validateErrors = validateResults.getValidateErrors();//校验通过，允许存在警告
		// The entry rules run only when earlier validators on this operation recorded no errors;
		// warnings alone do not block them.
		if(validateErrors.isEmpty()){
			ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
			// The form id, and from it whether splitting is allowed, is read once from the first
			// entity and applied to every entity in the batch.
			DynamicObject dataEntity = extendedDataEntities[0].getDataEntity();
			String billFormId = dataEntity.getDataEntityType().getName();

            // 校验成本拆分与成本设置百分比
            Long costBizObjId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
            boolean isAllowedSplit = CostCfgImportHelper.queryIsAllowedSplitById(costBizObjId);

			for(ExtendedDataEntity extendedDataEntity:extendedDataEntities){
                DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
				DynamicObjectCollection costCfgEntryColl=costCfgDy.getDynamicObjectCollection("costcfgentryentity");
				// An entity that fails the entry check skips its proportion check; the remaining
				// entities are still validated.
				boolean flag=validateCostCfgEntryInfo(extendedDataEntity,costCfgDy);
				if(!flag){
					continue;
				}
				checkProportion(billFormId, isAllowedSplit, extendedDataEntity, costCfgEntryColl);
            }
		}
	}

    /**
     * With splitting, nonzero percentages are summed: rows of 60 and 50 give 110 and fail, while
     * 60 and 40 give 100 and pass. Without splitting, two or more rows fail outright, a single row
     * must be exactly 100, and an empty or null collection raises nothing.
     */
    private void checkProportion(String billFormId, boolean isAllowedSplit, ExtendedDataEntity extendedDataEntity,
        DynamicObjectCollection costCfgEntryColl) {
        /*
         * 薪酬成本拆分部门/地点成本设置百分比校验：
         * 若支持成本拆分，百分比之和不能大于100
         * 若不支持成本拆分，最大百分比只能设置为100
         */
        int costCfgTotal = 0; // 成本设置百分比之和
        if (isAllowedSplit) {
            for (DynamicObject costCfgEntryDy : costCfgEntryColl) {
                int calCostProportion = costCfgEntryDy.getInt("calcostproportion");
                if (calCostProportion != 0) {
                    costCfgTotal += calCostProportion;
                }
            }
        } else if (costCfgEntryColl != null && costCfgEntryColl.size() > 1) {
            // %s不支持成本分拆,成本设置百分比必须设置为100。
            String errorMsg = String.format(Locale.ROOT,
                ResManager.loadKDString("%s不支持成本分拆,成本设置百分比必须设置为100。", "CostCfgSaveValidator_12",
                    "swc-pcs-opplugin", new Object[0]), billFormId);
            addFatalErrorMessage(extendedDataEntity, errorMsg);
        } else if (costCfgEntryColl != null && costCfgEntryColl.size() == 1) {
            DynamicObject costCfgEntryDy = costCfgEntryColl.get(0);
            int calCostProportion = costCfgEntryDy.getInt("calcostproportion");
            if (calCostProportion != 100) {
                // %s不支持成本分拆,成本设置百分比必须设置为100。
                String errorMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString("%s不支持成本分拆,成本设置百分比必须设置为100。", "CostCfgSaveValidator_12",
                        "swc-pcs-opplugin", new Object[0]), billFormId);
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }

        // costCfgTotal stays 0 outside the split branch, so this check can only fire when
        // splitting is allowed.
        if (costCfgTotal > 100) {
            addFatalErrorMessage(extendedDataEntity, ResManager
                .loadKDString("您输入的成本设置百分比大于100%，请更正后重新保存。", "CostCfgSaveValidator_1",
                    "swc-pcs-opplugin", new Object[0]));
        }
    }

	/**
	 * Chooses the rules by the entity's form name. Forms other than pcs_costitemcfg and
	 * pcs_costdeptcfg have no entry rules here and return true, so their percentages are still
	 * checked.
	 */
	private boolean validateCostCfgEntryInfo(ExtendedDataEntity extendedDataEntity,DynamicObject costCfgDy)
	{
        String name = costCfgDy.getDataEntityType().getName();
        if ("pcs_costitemcfg".equals(name))
            return validateCostItemCfgEntryInfo(extendedDataEntity, costCfgDy);//校验成本项目分类成本的场景
        else if ("pcs_costdeptcfg".equals(name))
            return validateCostDeptCfgEntryInfo(extendedDataEntity, costCfgDy);//兜底成本设置最多只能有一行
        else
            return true;
    }

    /**
     * Needs at least one row across the main and priority entries and at most one priority row. It
     * then checks the main rows before the priority rows, and the first failure stops the rest, so
     * each entity gets at most one message from here.
     */
    private boolean validateCostItemCfgEntryInfo(ExtendedDataEntity extendedDataEntity, DynamicObject costCfgDy) {
        DynamicObjectCollection costCfgEntryDy = costCfgDy.getDynamicObjectCollection("costcfgentryentity");
        DynamicObjectCollection costCfgTypeEntryDy = costCfgDy.getDynamicObjectCollection("costcfgtypeentryentity");
        if (costCfgEntryDy.isEmpty() && costCfgTypeEntryDy.isEmpty()) {
            addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("请填写“成本设置”或“优先成本设置”。", "CostCfgSaveValidator_3",
                    "swc-pcs-opplugin", new Object[0]));
            return false;
        }
        if (costCfgTypeEntryDy.size() > 1) {
            addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("只允许设置一个优先成本设置。", "CostCfgSaveValidator_10",
                    "swc-pcs-opplugin", new Object[0]));
            return false;
        }
        boolean costCfgFlag =
            validatorEntryInfo(extendedDataEntity, costCfgEntryDy, "calcostproportion", "coststrucfgvalue", "1");
        if (!costCfgFlag) {
            return false;
        }
        return validatorEntryInfo(extendedDataEntity, costCfgTypeEntryDy, "costcfgtypeproportion",
            "coststrutypecfgvalue", "2");
    }

    /**
     * Same shape as the item check, but the single allowed fallback row is not passed to the row
     * check; only the main entries are validated.
     */
    private boolean validateCostDeptCfgEntryInfo(ExtendedDataEntity extendedDataEntity, DynamicObject costCfgDy) {
        DynamicObjectCollection costCfgEntryDy = costCfgDy.getDynamicObjectCollection("costcfgentryentity");
        DynamicObjectCollection costCfgTypeEntryDy = costCfgDy.getDynamicObjectCollection("costcfgtypeentryentity");
        if (costCfgEntryDy.isEmpty() && costCfgTypeEntryDy.isEmpty()) {
            addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("请填写“成本设置”或“兜底成本设置”。", "CostCfgSaveValidator_4",
                    "swc-pcs-opplugin", new Object[0]));
            return false;
        }
        if (costCfgTypeEntryDy.size() > 1) {
            addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("只允许设置一个兜底成本设置。", "CostCfgSaveValidator_11",
                    "swc-pcs-opplugin", new Object[0]));
            return false;
        }
        return validatorEntryInfo(extendedDataEntity, costCfgEntryDy, "calcostproportion", "coststrucfgvalue", "1");
    }

	/**
	 * Checks rows in order and stops at the first bad one. The type code only picks the localized
	 * label used in the messages, and a code with no match leaves the label blank.
	 */
	private boolean validatorEntryInfo(ExtendedDataEntity extendedDataEntity, 
			DynamicObjectCollection costCfgTypeEntryDy, String proportionKey, String valueKey, String entryEntityType){
		String entryEntityName = "";
		switch(entryEntityType){
		case "1":
			entryEntityName = ResManager.loadKDString("“成本设置”", "CostCfgSaveValidator_5", "swc-pcs-opplugin", new Object[0]);
			break;
		case "2":
			entryEntityName = ResManager.loadKDString("“优先成本设置”", "CostCfgSaveValidator_6", "swc-pcs-opplugin", new Object[0]);
			break;
		case "3":
			entryEntityName = ResManager.loadKDString("“兜底成本设置”", "CostCfgSaveValidator_7", "swc-pcs-opplugin", new Object[0]);
			break;
			default:
				break;
		}
		for (int i = 0; i < costCfgTypeEntryDy.size(); i++) {     
			DynamicObject costCfgEntryDy = costCfgTypeEntryDy.get(i);
			int costCfgTypeProportion = costCfgEntryDy.getInt(proportionKey);//第i行百分比
			String costStruTypeCfgValue	= costCfgEntryDy.getString(valueKey);//第i行成本维度组合值
			// The combination value is checked before the percentage, so a row missing both
			// reports only the value. Row numbers are 1-based, so index 0 is reported as row 1.
			if(costStruTypeCfgValue.isEmpty()){
				String errorInfo = ResManager.loadKDString("请填写{0}第{1}行:“成本维度组合值”。",
                        "CostCfgSaveValidator_8", "swc-pcs-opplugin", new Object[]{entryEntityName, i+1});
				addErrorMessage(extendedDataEntity, errorInfo);
				return false;
			}
			// A zero percentage counts as not filled in, so 0 cannot be saved as a real share.
			if (costCfgTypeProportion == 0) {
                String errorInfo = ResManager.loadKDString("请填写{0}第{1}行:“百分比(%)”。",
                        "CostCfgSaveValidator_13", "swc-pcs-opplugin", new Object[]{entryEntityName, i+1});
                addErrorMessage(extendedDataEntity, errorInfo);
                return false;
			}			
 		}
		return true;
	}
}
