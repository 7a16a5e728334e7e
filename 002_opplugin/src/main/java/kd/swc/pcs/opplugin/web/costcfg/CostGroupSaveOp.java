/*
 * Registers four validators for saving cost group configurations: permission scope, save/close
 * invalidation, import re-check and country/region. The plugin loads no extra fields and changes
 * no data itself.
 */
package kd.swc.pcs.opplugin.web.costcfg;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgCountryValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgImportValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgPermValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgSaveValidator;

/**
* @Description 成本分组Op
*/
public class CostGroupSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //操作范围校验
        e.addValidator(new CostCfgPermValidator());
        //保存关闭失效校验
        e.addValidator(new CostCfgSaveValidator());
        //导入再次校验
        e.addValidator(new CostCfgImportValidator());
        //国家/地区校验
        e.addValidator(new CostCfgCountryValidator());
    }
}
