/*
 * Checks each entity in a save of a cost-to-salary-item mapping. When the cost item's area type is
 * "2", the salary item's country id must equal the cost item's. If they differ, a fatal error is
 * added for that entity.
 */
package kd.swc.pcs.opplugin.validator.costmap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 成本与薪酬项目对应的变更校验
 */
public class CostPayRollCalMapSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // The type is read through the cost item reference. Only the exact string "2" triggers
            // the country check; any other value skips it.
            String costItemAreaType = dynamicObject.getString("costitem.areatype");
            if("2".equals(costItemAreaType)){
                //薪酬项目与成本项目的国家/地区需相等，否则提示：薪酬项目与成本项目的国家/地区类型+国家/地区需一致。
                long salaryItemCountryId = dynamicObject.getLong("salaryitem.country.id");
                long costItemCountryId = dynamicObject.getLong("costitem.country.id");
                if (salaryItemCountryId != costItemCountryId){
                    String errorMsg = ResManager.loadKDString("薪酬项目与成本项目的国家/地区类型+国家/地区需一致。",
                            "CostPayRollCalMapSaveValidator_3", "swc-pcs-opplugin", new Object[0]);
                    // The error attaches to this one entity and the loop goes on, so one call can
                    // flag several entities.
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                }
            }
        }
    }
}
