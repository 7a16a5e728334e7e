/*
 * Hooks CostPayRollCalMapSaveValidator into the operation this plugin is bound to, so records
 * going through that save are checked by it.
 */
package kd.swc.pcs.opplugin.web.costmap;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.pcs.opplugin.validator.costmap.CostPayRollCalMapSaveValidator;

/**
 * @Description 成本与薪酬项目对应保存Op
 */
public class CostPayRollCalMapSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostPayRollCalMapSaveValidator());
    }
}
