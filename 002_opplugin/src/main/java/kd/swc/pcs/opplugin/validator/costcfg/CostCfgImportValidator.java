/*
 * Validates imported cost dimension schemes by checking the percentages on the cost setting entry.
 * For salary-item and administrative-organization schemes, it also checks the single priority or
 * fallback cost setting row. It runs only when the operation option variable isimport equals "1".
 * The first entity's form id selects the cost business object, whose allow-split flag then governs
 * the whole batch, and checkProportionAndMustInput applies either the sum rule or the single-100
 * rule to each entity before the form-specific check. Each failure adds a fatal error message, and
 * one entity can collect several.
 */
package kd.swc.pcs.opplugin.validator.costcfg;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 人力成本维度方案校验器 => 导入时校验
 * 优先成本/成本设置 校验
 *
 */
public class CostCfgImportValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        String importType = variables.get("isimport");//是否导入 1:导入
        // Any value other than "1" skips all checks, and because the constant comes first in
        // equals, a missing isimport variable is treated as a mismatch rather than failing.
        if (!"1".equals(importType)) {
            return;
        }
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        if (extendedDataEntities.length == 0) {
            return;
        }
        DynamicObject dataEntity = extendedDataEntities[0].getDataEntity();
        String billFormId = dataEntity.getDataEntityType().getName();
        // The split flag is looked up once from the first entity and reused for every entity, so
        // the batch is treated as a single form type.
        Long costBizObjId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        boolean isAllowedSplit = CostCfgImportHelper.queryIsAllowedSplitById(costBizObjId);
        this.checkProportionAndMustInput(extendedDataEntities, isAllowedSplit);
    }

    private void checkProportionAndMustInput(ExtendedDataEntity[] extendedDataEntities, boolean isAllowedSplit) {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection costCfgEntryColl = dataEntity.getDynamicObjectCollection("costcfgentryentity");
            // This is the display name in the current locale, used only to fill the non-split
            // error message.
            String billName = dataEntity.getDataEntityType().getDisplayName().getLocaleValue();
            // An entity without the cost setting collection gets no checks at all, not even the
            // form-specific ones below.
            if (costCfgEntryColl != null) {
                if (isAllowedSplit) {
                    this.validateEntryProportionInfo(costCfgEntryColl, extendedDataEntity);
                } else {
                    this.checkIsNotAllowSplitProportion(costCfgEntryColl, billName, extendedDataEntity);
                }
                // Only these two form ids get an extra check on costcfgtypeentryentity, and other
                // scheme types stop after the percentage check.
                String billFormId = dataEntity.getDataEntityType().getName();
                if ("pcs_costitemcfg".equals(billFormId)) {//导入薪酬项目维度方案
                    this.validatorCostItem(extendedDataEntity, costCfgEntryColl);
                } else if ("pcs_costdeptcfg".equals(billFormId)) {//导入行政组织维度方案
                    this.validatorCostDept(extendedDataEntity, costCfgEntryColl);
                }
            }
        }
    }


    /**
     * 行政组织维度方案兜底成本设置校验
     *
     * @param extendedDataEntity 扩展实体
     * @param costCfgEntryColl   成本设置
     */
    private void validatorCostDept(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection costCfgEntryColl) {
        DynamicObjectCollection costCfgTypeEntryColl = extendedDataEntity.getDataEntity()
                .getDynamicObjectCollection("costcfgtypeentryentity");
        if (costCfgTypeEntryColl == null) {
            return;
        }
        // At least one of the two entries must have rows. When both are empty, the size checks
        // below add nothing further, so only this message appears.
        if (costCfgEntryColl.isEmpty() && costCfgTypeEntryColl.isEmpty()) {
            String errorMsg = ResManager.loadKDString("请填写成本设置或兜底成本设置;", "CostCfgImportValidator_0",
                    "swc-pcs-opplugin", new Object[]{});
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        }
        if (costCfgTypeEntryColl.size() > 1) {
            String errorMsg = ResManager.loadKDString("只允许设置一个兜底成本设置;", "CostCfgImportValidator_1",
                    "swc-pcs-opplugin", new Object[]{});
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        } else if (costCfgTypeEntryColl.size() == 1) {
            DynamicObject dynamicEntryObject = costCfgTypeEntryColl.get(0);
            int costCfgTotal = dynamicEntryObject.getInt("costcfgtypeproportion");
            // The fallback row must be exactly 100, so 99 and 101 both fail, unlike the priority
            // row in validatorCostItem, which passes at any value up to 100.
            if (costCfgTotal != 100) {
                String errorMsg = ResManager.loadKDString("兜底成本设置百分比必须设置为100;", "CostCfgImportValidator_3",
                        "swc-pcs-opplugin", new Object[]{});
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

    /**
     * 薪酬项目维度方案优先成本设置校验
     *
     * @param extendedDataEntity 扩展实体
     * @param costCfgEntryColl   成本设置
     */
    private void validatorCostItem(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection costCfgEntryColl) {
        DynamicObjectCollection costCfgTypeEntryColl = extendedDataEntity.getDataEntity()
                .getDynamicObjectCollection("costcfgtypeentryentity");
        if (costCfgTypeEntryColl == null) {
            return;
        }
        if (costCfgEntryColl.isEmpty() && costCfgTypeEntryColl.isEmpty()) {
            String errorMsg = ResManager.loadKDString("请填写成本设置或优先成本设置;", "CostCfgImportValidator_4",
                    "swc-pcs-opplugin", new Object[]{});
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        }
        if (costCfgTypeEntryColl.size() > 1) {
            String errorMsg = ResManager.loadKDString("只允许设置一个优先成本设置;", "CostCfgImportValidator_5",
                    "swc-pcs-opplugin", new Object[]{});
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        } else if (costCfgTypeEntryColl.size() == 1) {
            DynamicObject dynamicEntryObject = costCfgTypeEntryColl.get(0);
            int costCfgTotal = dynamicEntryObject.getInt("costcfgtypeproportion");
            // Only values above 100 fail here, so 70 is accepted and 120 is rejected.
            if (costCfgTotal > 100) {
                String errorMsg = ResManager.loadKDString("优先成本设置百分比超过100;", "CostCfgImportValidator_6",
                        "swc-pcs-opplugin", new Object[]{});
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }


    /**
     * 不允许拆分的情况
     *
     * @param costCfgEntryColl    成本设置
     * @param costCfgTypeName     单据名称
     * @param extendedDataEntity  扩展实体
     */
    public void checkIsNotAllowSplitProportion(DynamicObjectCollection costCfgEntryColl, String costCfgTypeName,
                                                       ExtendedDataEntity extendedDataEntity) {
        // Without splitting, two or more rows fail regardless of their values, a single row must
        // be exactly 100, and an empty entry passes this check.
        if (costCfgEntryColl.size() > 1) {
            // The localized template holds a %s placeholder that is filled with the form's display
            // name. Locale.ROOT only fixes the formatting rules, not the language of the text.
            String errorMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString("%s不支持成本分拆,成本设置百分比必须设置为100;", "CostCfgImportValidator_7",
                            "swc-pcs-opplugin", new Object[]{}), costCfgTypeName);
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        } else if (costCfgEntryColl.size() == 1) {
            DynamicObject costCfgEntryDy = costCfgEntryColl.get(0);
            int calCostProportion = costCfgEntryDy.getInt("calcostproportion");
            if (calCostProportion != 100) {
                String errorMsg = String.format(Locale.ROOT,
                        ResManager.loadKDString("%s不支持成本分拆,成本设置百分比必须设置为100;", "CostCfgImportValidator_7",
                                "swc-pcs-opplugin", new Object[]{}), costCfgTypeName);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

    /**
     * 允许拆分的情况，成本设置百分比之和是否超过100
     *
     * @param costCfgEntryColl    成本设置
     * @param extendedDataEntity  扩展实体
     */
    public void validateEntryProportionInfo(DynamicObjectCollection costCfgEntryColl,
                                            ExtendedDataEntity extendedDataEntity) {
        // Sums calcostproportion over all rows: 60 + 30 + 20 = 110 fails, 60 + 40 = 100 passes,
        // and any total below 100 is also accepted.
        int costCfgTotal = 0;
        for (DynamicObject costCfgEntryDy : costCfgEntryColl) {
            int calCostProportion = costCfgEntryDy.getInt("calcostproportion");
            if (calCostProportion != 0) {
                costCfgTotal += calCostProportion;
            }
        }
        if (costCfgTotal > 100) {
            String errorMsg = ResManager.loadKDString("成本设置百分比之和超过100;", "CostCfgImportValidator_8",
                    "swc-pcs-opplugin", new Object[]{});
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        }
    }
}
