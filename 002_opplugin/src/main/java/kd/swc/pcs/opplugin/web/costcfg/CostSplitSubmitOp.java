/*
 * Hooks CostSplitSubmitValidator into the operation this plugin is bound to, so records going
 * through that submit are checked by it.
 */
package kd.swc.pcs.opplugin.web.costcfg;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.pcs.opplugin.validator.costcfg.CostSplitSubmitValidator;

/**
 * @Description 分配单拆单规则提交Op
 */
public class CostSplitSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostSplitSubmitValidator());
    }
}
