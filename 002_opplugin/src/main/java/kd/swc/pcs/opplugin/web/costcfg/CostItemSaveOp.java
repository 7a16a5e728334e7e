/*
 * Save plugin for cost item configurations. It registers five validators, including the
 * quality-change check. Before the transaction, it sets iscostcfgtype from whether type entry rows
 * exist. After the transaction, each current-version entity without a quality name becomes the
 * parent: other item configs with the same salary item source, the same cost adapter and the item
 * source type get their parentid set to its id.
 */
package kd.swc.pcs.opplugin.web.costcfg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgCountryValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgImportValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgPermValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgSaveValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostItemCfgQualitySaveValidator;

/**
* @Description 成本项目Op
*/
public class CostItemSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loaded so the flag set before the transaction is stored with the entity.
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
        //历史质变保存校验
        e.addValidator(new CostItemCfgQualitySaveValidator());
        //国家/地区校验
        e.addValidator(new CostCfgCountryValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject costCfgDy: dataEntities){
            //成本项目存在明细参数，维度取值依据维度下是否有成本项目明细决定
            DynamicObjectCollection costCfgTypeEntry = costCfgDy.getDynamicObjectCollection("costcfgtypeentryentity");
            // An empty type entry gives 0 and any rows give 1, recomputed on each save.
            if(CollectionUtils.isEmpty(costCfgTypeEntry)){
                costCfgDy.set("iscostcfgtype", 0);
            }else{
                costCfgDy.set("iscostcfgtype", 1);
            }
        }
    }

    /**
     * @Description 当历史质变改变时，刷新历史明细的父子关系
     * @param args
     * @return void
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] dys = args.getDataEntities();
        // With no entities there is nothing to re-link.
        if(dys.length == 0){
            return;
        }
        for(DynamicObject dynamicObject : dys){
            String qualityName = dynamicObject.getString("qualityname");
            long id = dynamicObject.getLong("id");
            boolean isCurrentVersion = dynamicObject.getBoolean("iscurrentversion");
            //修正父子关系数据
            if(isCurrentVersion && SWCStringUtils.isEmpty(qualityName)){
                long salaryItemId = dynamicObject.getLong("source.id");
                long costAdapterId = dynamicObject.getLong("costadapter.id");
                SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costitemcfg");
                QFilter qFilter = new QFilter("source", "=", salaryItemId);
                qFilter.and(new QFilter("costadapter", "=", costAdapterId));
                qFilter.and(new QFilter("sourcetype", "=",
                        SWCCostConstants.COST_TYPE_ITEM));
                // Adds the history helper's current-record condition to the three equality
                // conditions.
                BaseDataHisHelper.addHisCurrFilter(qFilter);
                // Only parentid is selected, since that is the one field changed and saved.
                DynamicObject[] queryResults = helper.query("parentid", new QFilter[]{qFilter});
                for(DynamicObject queryResult : queryResults){
                    long queryId = queryResult.getLong("id");
                    // The entity itself is skipped so it never becomes its own parent. For
                    // example, saving id 10 with matches 10, 11 and 12 sets parentid 10 on 11 and
                    // 12.
                    if(id != queryId){
                        queryResult.set("parentid", id);
                    }
                }
                // All matched rows are saved, including the unchanged row of the entity itself.
                // Each qualifying entity costs one query and one save.
                helper.save(queryResults);
            }
        }
    }
}
