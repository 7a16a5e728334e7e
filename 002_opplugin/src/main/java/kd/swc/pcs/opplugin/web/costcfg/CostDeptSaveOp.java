/*
 * Save plugin for cost department configurations. It registers the permission, save/close, import
 * re-check and country/region validators. Before the transaction, it sets iscostcfgtype to 1 when
 * the entity has type entry rows, and 0 when it has none.
 */
package kd.swc.pcs.opplugin.web.costcfg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgCountryValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgImportValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgPermValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgSaveValidator;

/**
* @Description 成本部门Op
*/
public class CostDeptSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // iscostcfgtype is loaded so the flag set before the transaction is part of the saved
        // entity.
        List<String> fieldKeys = e.getFieldKeys();
        //是否有明细
        fieldKeys.add("iscostcfgtype");
    }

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

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject costCfgDy: dataEntities){
            //成本部门存在明细参数，维度取值依据维度下是否有成本部门明细决定
            DynamicObjectCollection costCfgTypeEntry = costCfgDy.getDynamicObjectCollection("costcfgtypeentryentity");
            // The flag is recomputed from the rows on every save, so removing the last type row
            // resets it to 0.
            if(CollectionUtils.isEmpty(costCfgTypeEntry)){
                costCfgDy.set("iscostcfgtype", 0);
            }else{
                costCfgDy.set("iscostcfgtype", 1);
            }
        }
    }
}
