/*
 * Save operation plugin that makes the platform also load two fields of the source reference and
 * registers five validators for the save operation.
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
 * 成本设置薪资档案保存操作插件
 */
public class CostSalaryfileSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// Adding these dotted keys makes the platform load the bsed and firstbsed values of the
		// linked source record with each entity, so the validators can read them.
		fieldKeys.add("source.bsed");
		fieldKeys.add("source.firstbsed");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The five validators are registered in this order, with the permission validator first.
		e.addValidator(new CostCfgPermValidator());
		e.addValidator(new CostCfgSaveValidator());
		e.addValidator(new CostCfgImportValidator());
		e.addValidator(new CostCfgCountryValidator());
		e.addValidator(new CostSalaryfileBsedValidator());
	}
}
