/*
 * Rejects a salary-file cost dimension whose effective date bsed falls before the earliest
 * effective date of its salary file. That date is read through source.firstbsed on
 * pcs_costsalaryfilecfg and through creatorobj.firstbsed on any other form. An empty batch returns
 * at once.
 */
package kd.swc.pcs.opplugin.validator.costcfg;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪资档案成本维度生效时间校验
 *
 */
public class CostSalaryfileBsedValidator extends SWCDataBaseValidator {

	@Override
	public void validate()
	{
		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
		if (extendedDataEntities.length == 0) {
            return;
        }
		validatorBSed(extendedDataEntities);
	}
	
	private void validatorBSed(ExtendedDataEntity[] extendedDataEntities)	{
		ExtendedDataEntity extendedDataEntityFirst = extendedDataEntities[0];
		String billName = extendedDataEntityFirst.getDataEntity().getDataEntityType().getName();
		// The key is chosen once from the first entity's form name and then used for every entity
		// in the batch.
		String salaryFileBSedKey = "pcs_costsalaryfilecfg".equals(billName) ? "source.firstbsed" : "creatorobj.firstbsed";
		for(ExtendedDataEntity extendedDataEntity:extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			Date salaryFileBSed = dataEntity.getDate(salaryFileBSedKey);
			Date costCfgBSed = dataEntity.getDate("bsed");
			// A missing date on either side skips the entity without an error.
			if (costCfgBSed == null || salaryFileBSed == null) {
                continue;
            }
			boolean flag = SWCDateTimeUtils.dayBefore(costCfgBSed, salaryFileBSed);
			if (flag) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("生效日期需等于或晚于该薪资档案最早生效日期。", "CostSalaryfileBsedValidator_1", "swc-pcs-opplugin", new Object[0]));
            }
		}
	}		
}
