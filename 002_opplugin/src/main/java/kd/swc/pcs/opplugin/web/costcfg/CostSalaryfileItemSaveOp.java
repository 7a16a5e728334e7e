/*
 * Save plugin for salary-file cost configurations. It loads the creator object's bsed and
 * firstbsed fields and registers five validators, adding the main-versus-part-time-post check
 * last, after the country check.
 */
package kd.swc.pcs.opplugin.web.costcfg;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgCountryValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgImportValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgPermValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgSaveValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostSalaryfileBsedValidator;

/**
* @Description 核算人员基于主任职基于兼职人员的需要提示
*/
public class CostSalaryfileItemSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both creatorobj date fields are added so they are loaded on the entities this
        // operation's validators receive.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("creatorobj.bsed");
        fieldKeys.add("creatorobj.firstbsed");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //操作范围校验
        e.addValidator(new CostCfgPermValidator());
        //保存关闭失效校验
        e.addValidator(new CostCfgSaveValidator());
        //导入再次校验
        e.addValidator(new CostCfgImportValidator());
        //国家校验
        e.addValidator(new CostCfgCountryValidator());
        //主任职基于兼职人员的校验
        e.addValidator(new CostSalaryfileBsedValidator());
    }
}
