/*
 * Checks that, when a cost dimension scheme uses the country/region area type, its country matches
 * the country/region of the source record. The form type of the first data entity decides both
 * which source field holds the country and which error text is shown, so the whole batch is
 * handled as one form type. validate resolves these two values once, and validatorCountry then
 * compares the two country ids on every entity.
 */
package kd.swc.pcs.opplugin.validator.costcfg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 人力成本维度方案 所属国家/地区校验
 *  来源字段:companyarea 行政组织:所属公司地区
 *          countryregion 岗位:国家/地区
 *          payrollregion 人员薪资档案:发放管理属地
 *          country 薪酬项目:国家/地区
 *  人力成本维度方案 区域类型=国家/地区 时, 国家 需等于 来源字段的国家/地区
 */
public class CostCfgCountryValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // An empty batch has nothing to check, and returning here also keeps the index 0 access
        // below from failing.
        if (extendedDataEntities.length == 0) {
            return;
        }
        ExtendedDataEntity extendedDataEntity = extendedDataEntities[0];
        String countryKey = getCountryKey(extendedDataEntity);
        String errorCountryMessage = getErrorCountryMessage(extendedDataEntity);
        this.validatorCountry(extendedDataEntities, countryKey, errorCountryMessage);
    }

    /**
     * 区域类型为国家/地区时, 校验人力成本维度方案的国家/地区与来源字段的国家/地区是否一致, 不一致时报错
     *
     * @param extendedDataEntities 扩展实体数组
     * @param errorCountryMessage 报错信息
     * @param countryKey 来源字段的国家/地区字段名
     */
    private void validatorCountry(ExtendedDataEntity[] extendedDataEntities, String countryKey, String errorCountryMessage) {
        // Builds the id path of the source country. For example, for pcs_costpostcfg the key is
        // countryregion, so the source id is read from source.countryregion.id and compared with
        // costadapter.country.id.
        String sourceCountryKey = countryKey + ".id";
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
            String costAdapterAreaType = costCfgDy.getString("costadapter.areatype");
            // Entities with any other area type are skipped entirely, so their country is not
            // compared.
            if ("2".equals(costAdapterAreaType)) { //区域类型为国家/地区
                long costAdapterCountryId = costCfgDy.getLong("costadapter.country.id");
                long sourceCountryId = costCfgDy.getLong("source." + sourceCountryKey);
                // Any difference between the two primitive ids adds a fatal error message with the
                // form-specific text to this entity.
                if (costAdapterCountryId != sourceCountryId) {
                    this.addFatalErrorMessage(extendedDataEntity, errorCountryMessage);
                }
            }
        }
    }

    /**
     * 按单据类型获取国家/地区不一致时的报错信息
     *
     * @param extendedDataEntity 扩展实体
     * @return 错误国家信息
     */
    private String getErrorCountryMessage(ExtendedDataEntity extendedDataEntity) {
        String remark = "";
        // Matched on the entity type's internal name, and a form id not listed here leaves the
        // message at its initial value.
        String billFormId = extendedDataEntity.getDataEntity().getDataEntityType().getName();
        if ("pcs_costitemcfg".equals(billFormId)) {
            remark = ResManager.loadKDString("薪酬项目与人力成本维度方案的国家/地区需一致。", "CostCfgCountryValidator_2",
                    "swc-pcs-opplugin", new Object[]{});
        } else if ("pcs_costdeptcfg".equals(billFormId)) {
            remark = ResManager.loadKDString("行政组织与人力成本维度方案的国家/地区需一致。", "CostCfgCountryValidator_3",
                    "swc-pcs-opplugin", new Object[]{});
        } else if ("pcs_costpostcfg".equals(billFormId)) {
            remark = ResManager.loadKDString("岗位与人力成本维度方案的国家/地区需一致。", "CostCfgCountryValidator_4",
                    "swc-pcs-opplugin", new Object[]{});
        } else if ("pcs_costsalaryfilecfg".equals(billFormId)) {
            remark = ResManager.loadKDString("人员薪资档案的发薪管理属地与人力成本维度方案的国家/地区需一致。", "CostCfgCountryValidator_5",
                    "swc-pcs-opplugin", new Object[]{});
        } else if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            // For pcs_costsalaryitemcfg, getCountryKey takes its default branch, so the field
            // actually compared is source.country.id.
            remark = ResManager.loadKDString("人员薪资档案的发薪管理属地、薪酬项目的国家/地区与人力成本维度方案的国家/地区需一致。", "CostCfgCountryValidator_6",
                    "swc-pcs-opplugin", new Object[]{});
        }
        return remark;
    }

    /**
     * 获取来源字段的名称
     *
     * @param extendedDataEntity 扩展实体
     */
    private String getCountryKey(ExtendedDataEntity extendedDataEntity) {
        String billName = extendedDataEntity.getDataEntity().getDataEntityType().getName();
        String countryKey;
        if ("pcs_costdeptcfg".equals(billName)) {//人力成本组织维度方案（COMPANYAREA：所属公司地区）
            countryKey = "companyarea";
        } else if ("pcs_costpostcfg".equals(billName)) {//人力成本岗位维度方案（COUNTRYREGION：国家/地区）
            countryKey = "countryregion";
        } else if ("pcs_costsalaryfilecfg".equals(billName)) {//人力成本人员维度方案人员薪资档案的发放管理属地（PAYROLLREGION：国家/地区）
            countryKey = "payrollregion";
        } else {
            countryKey = "country";//薪酬项目（COUNTRY：国家/地区）
        }
        return countryKey;
    }
}
