/*
 * Blocks submitting a cost split rule for a cost adapter that is already listed by CostSplitHelper
 * or was already used earlier in the same batch.
 */
package kd.swc.pcs.opplugin.validator.costcfg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.pcs.business.costallot.CostSplitHelper;

public class CostSplitSubmitValidator extends SWCDataBaseValidator {
	@Override
	public void validate()
	{
		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
		CostSplitHelper costSplitHelper = new CostSplitHelper();
		List<Long> existCostAdapterList = costSplitHelper.getExistCostAdapterList();
		List<Long> costAdapterIdList = new ArrayList<>(10);
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject costSplitDy = extendedDataEntity.getDataEntity();
			long costAdapterId = costSplitDy.getLong("costadapter.id");
			// The batch list catches duplicates within one submit. If two entities both use
			// adapter 5 and the helper's list lacks it, the first is recorded and the second gets
			// the fatal error.
			if(existCostAdapterList.contains(costAdapterId) || costAdapterIdList.contains(costAdapterId)){
				addFatalErrorMessage(extendedDataEntity,ResManager.loadKDString("该人力成本维度方案已存在对应分配单拆单规则，请重新填写。",
						"CostSplitSubmitValidator_3", "swc-pcs-opplugin", new Object[0]));
			}else{
				costAdapterIdList.add(costAdapterId);
			}
		}
	}
}
