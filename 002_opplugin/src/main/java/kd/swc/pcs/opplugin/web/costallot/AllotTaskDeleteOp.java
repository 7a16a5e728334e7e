/*
 * Handles deleting cost-allocation jobs. It adds the delete validator after the base validators
 * and loads caltask. Inside the transaction of a delete, it gathers each entity's caltask id and
 * passes the list to a helper that removes the allocation tasks and their details.
 */
package kd.swc.pcs.opplugin.web.costallot;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.opplugin.validator.costallot.AllotTaskDeleteValidator;

/**
 * @Description: 成本分摊作业列表删除交易
 */
public class AllotTaskDeleteOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new AllotTaskDeleteValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Loading caltask lets caltask.id be read from the entities later, in
        // beginOperationTransaction.
        args.getFieldKeys().add("caltask");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operatorKey = args.getOperationKey();
        // Only the "delete" operation key triggers the cleanup; other keys run through this method
        // unchanged.
        if ("delete".equals(operatorKey)) {
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Long> calTaskIds =
                    Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("caltask.id"))
                            .collect(Collectors.toList());
            // Entities are not filtered, so the list is empty only when no entities were passed
            // in.
            if (!calTaskIds.isEmpty()) {
                CostAllotDetailHelper.deleteAllotTaskAndDetail(calTaskIds);
            }
        }
    }
}
