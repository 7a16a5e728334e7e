/*
 * Registers the permission-scope, save/close-invalidation and import re-check validators for
 * saving cost job configurations; no country/region validator is added.
 */
package kd.swc.pcs.opplugin.web.costcfg;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgImportValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgPermValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgSaveValidator;

/**
* @Description 成本职位Op
*/
public class CostJobSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //操作范围校验
        e.addValidator(new CostCfgPermValidator());
        //保存关闭失效校验
        e.addValidator(new CostCfgSaveValidator());
        //导入再次校验
        e.addValidator(new CostCfgImportValidator());
    }
}
