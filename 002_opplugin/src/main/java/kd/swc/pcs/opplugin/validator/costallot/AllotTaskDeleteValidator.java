/*
 * Blocks deletion of cost allocation tasks whose calculation task already has allocation detail
 * bills. For any operation whose key contains "delete", it gathers the caltask ids of all selected
 * rows and looks up matching allocation detail bills in one query. It then flags each row whose
 * caltask id appears in the results.
 */
package kd.swc.pcs.opplugin.validator.costallot;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;

/**
 * 分摊任务删除校验器
 */
public class AllotTaskDeleteValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        String opKey = this.getOperateKey();
        if (opKey.contains("delete")) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            List<Long> calTaskList = Arrays.stream(dataEntities).map(param -> param.getDataEntity().getLong("caltask.id"))
                    .collect(Collectors.toList());
            // One batched query covers every selected row, and the returned bills are reduced to a
            // set of caltask ids for fast membership checks in the loop below.
            DynamicObjectCollection allotDetailList = CostAllotDetailHelper.queryAllotDetailBillList("caltask.id", calTaskList);
            Set<Long> calTaskSet = allotDetailList.stream().map(param -> param.getLong("caltask.id"))
                    .collect(Collectors.toSet());
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject allotTask = dataEntity.getDataEntity();
                Long calTaskId = allotTask.getLong("caltask.id");
                String calTaskName = allotTask.getString("caltask.name");
                if (calTaskSet.contains(calTaskId)) {
                    // The message names the calculation task and is attached to this row only, and
                    // every other row in the batch is still checked on its own.
                    addMessage(dataEntity, ResManager.loadKDString("{0}：分摊明细已生成分配单，不能删除。", "AllotTaskDeleteValidator_0", "swc-pcs-opplugin", new Object[]{calTaskName}));
                }
            }
        }

    }
}
