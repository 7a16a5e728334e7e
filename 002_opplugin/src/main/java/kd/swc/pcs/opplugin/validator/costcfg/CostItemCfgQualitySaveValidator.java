/*
 * Rejects saving a cost item config whose quality name or quality number already belongs to
 * another current-version pcs_costitemcfg record. Import saves, batches where earlier validators
 * recorded errors, entities with an empty quality name and entities of other form types are left
 * alone. For each remaining entity, two queries against pcs_costitemcfg look for the same name and
 * the same number. The results pick one of three messages, so at most one error is added per
 * entity.
 */
package kd.swc.pcs.opplugin.validator.costcfg;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪酬成本项目编码、名称不能重复
 */
public class CostItemCfgQualitySaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        // Reads the option variable importtype; the value "1" skips the whole check.
        String importType = variables.get("importtype");
        if ("1".equals(importType)) {
            return;
        }

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        ValidateContext validateContext = this.getValidateContext();
        ValidateResultCollection validateResults = validateContext.getValidateResults();
        List<ValidateResult> validateErrors = validateResults.getValidateErrors(); // 校验通过，允许存在警告
        // Any existing error ends the check for the whole batch; warnings alone do not.
        if (!validateErrors.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
            String qualityName = costCfgDy.getString("qualityname");
            long id = costCfgDy.getLong("id");
            // Entities with an empty quality name are not checked at all.
            if (!SWCStringUtils.isEmpty(qualityName)) {
                DynamicObjectType dynamicObjectType = costCfgDy.getDynamicObjectType();
                String name = dynamicObjectType.getName();
                if ("pcs_costitemcfg".equals(name)) {
                    // 薪酬成本项目名称重复判断
                    QFilter qFilter = new QFilter("qualityname", "=", qualityName);
                    // Excluding the entity's own id keeps a record that is saved again from
                    // matching itself.
                    qFilter.and(new QFilter("id", "!=", id));
                    SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("pcs_costitemcfg");
                    // 只查询当前版本数据
                    BaseDataHisHelper.addHisCurrFilter(qFilter);
                    DynamicObject[] queryname = swcDataServiceHelper.query(new QFilter[] {qFilter});
                    // 薪酬成本项目代码重复判断
                    String qualitynumber = costCfgDy.getString("qualitynumber");
                    // The number query runs whether or not the name matched, so both duplicates
                    // can be reported in one combined message.
                    QFilter numberFilter = new QFilter("qualitynumber", "=", qualitynumber);
                    numberFilter.and(new QFilter("id", "!=", id));
                    BaseDataHisHelper.addHisCurrFilter(numberFilter);
                    DynamicObject[] queryqualitynumber = swcDataServiceHelper.query(new QFilter[] {numberFilter});
                    // Both matching gives the combined message; otherwise a number match wins over
                    // a name match. For example, a number match with no name match reports only
                    // the number message.
                    if (queryqualitynumber.length > 0 && queryname.length > 0) {
                        // 编码、名称存在重复，请重新填写。
                        String message = String.format(Locale.ROOT,
                            ResManager.loadKDString("编码、名称存在重复，请重新填写。", "CostItemCfgQualitySaveValidator_0", "swc-pcs-opplugin", new Object[0]),
                            qualitynumber);
                        addErrorMessage(extendedDataEntity, message);
                        // continue only ends the current entity; later entities in the batch are
                        // still checked.
                        continue;
                    } else if (queryqualitynumber.length > 0) {
                        // 编码存在重复，请重新填写。
                        String message = String.format(Locale.ROOT,
                            ResManager.loadKDString("编码存在重复，请重新填写。", "CostItemCfgQualitySaveValidator_1", "swc-pcs-opplugin", new Object[0]),
                            qualitynumber);
                        addErrorMessage(extendedDataEntity, message);
                        continue;
                    } else if (queryname.length > 0) {
                        // 名称存在重复，请重新填写。
                        String message = String.format(Locale.ROOT,
                            ResManager.loadKDString("名称存在重复，请重新填写。", "CostItemCfgQualitySaveValidator_2", "swc-pcs-opplugin", new Object[0]),
                            qualityName);
                        addErrorMessage(extendedDataEntity, message);
                        continue;
                    }

                }
            }

        }

    }
    }
