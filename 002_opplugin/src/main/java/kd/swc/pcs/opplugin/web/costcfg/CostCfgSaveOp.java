/*
 * Save plugin shared by several cost configuration bills, which it tells apart by entity type
 * name. Before the transaction, it finds one cost structure id for the batch. It then writes
 * element snapshots into pcs_costsegstore for config entries, and also for type entries on dept,
 * item and group bills. Last, it copies name and number from the source. After the transaction,
 * unless importing, it moves per-row element values from the "pcs" app cache into the entries'
 * segstore fields and updates the bills.
 */
package kd.swc.pcs.opplugin.web.costcfg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
* @Description 成本配置保存
*/
public class CostCfgSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every key read later in this plugin is added here so the entities arrive with it loaded.
        List<String> fieldKeys = e.getFieldKeys();
        //成本占比
        fieldKeys.add("calcostproportion");
        //成本结构
        fieldKeys.add("coststrucfgvalue");
        //类型成本占比
        fieldKeys.add("costcfgtypeproportion");
        //类型成本结构
        fieldKeys.add("coststrutypecfgvalue");
        //是否允许拆分
        fieldKeys.add("sourcetype.isallowedsplit");
        fieldKeys.add("costadapter.coststru.id");
        fieldKeys.add("costadapter");
        //历史质变
        fieldKeys.add("qualitydim");
        fieldKeys.add("qualityname");
        fieldKeys.add("qualitynumber");
        //来源项目保存前快照
        fieldKeys.add("source");
        fieldKeys.add("createorg");
        fieldKeys.add("hidekeyandvalue");
        fieldKeys.add("hidetypekeyandvalue");

        //核算要素快照
        fieldKeys.add("costsegstore");
        //类型
        fieldKeys.add("costtypesegstore");
        //来源
        fieldKeys.add("source");
        //快照抬头信息
        fieldKeys.add("creatorobj.person.name");
        fieldKeys.add("creatorobj.employee.empnumber");
        //维度基础资料值
        for (int i = 1; i <= 11; i++) {
            String baseDataKey = "basedataid" + i;
            fieldKeys.add(baseDataKey);
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        String billList = variables.get("bill_list");
        // With bill_list set to "true", none of the snapshot or name/number steps run before the
        // transaction.
        if("true".equals(billList)){
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        // One structure id serves the whole batch, even if entities hold different ones.
        long costStruId = getCostStruId(dataEntities);
        setCostSegmentInfo(costStruId, dataEntities);
        setNameAndNumber(dataEntities);
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // This guard also protects the dataEntities[0] read in updateHistoryInfo.
        if(dataEntities.length == 0){
            return;
        }
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        String importType = variables.get("isimport");
        // Only the exact string "1" counts as an import. A missing variable gives null, so the
        // history sync still runs.
        boolean isImport = "1".equals(importType);
        if(isImport){
            return;
        }
        updateHistoryInfo(dataEntities);
    }
    //同步核算要素信息
    private void updateHistoryInfo(DynamicObject[] dataEntities) {
        // The first entity's type name decides, for every entity, whether type entries are synced
        // and which bill the update service targets.
        DynamicObject dynamicObject = dataEntities[0];
        String billName = dynamicObject.getDataEntityType().getName();
        for(DynamicObject data : dataEntities){
            setCostSegStoreInfo(data, "costcfgentryentity", "costsegstore");
            if(SWCStringUtils.equals("pcs_costdeptcfg", billName)
                    || SWCStringUtils.equals("pcs_costitemcfg", billName)
                    || "pcs_costgroupcfg".equals(billName)) {
                setCostSegStoreInfo(data, "costcfgtypeentryentity", "costtypesegstore");
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billName);
        // Writes the segstore values set in the loop back through a service bound to the batch's
        // bill name.
        helper.update(dataEntities);
    }

    private long getCostStruId(DynamicObject[] dataEntities) {
        // Returns the first non-zero coststru.id in array order. For example, entities holding 0,
        // 42 and 7 give 42; if all are zero, or there are no entities, the result is 0.
        long costStruId = 0L;
        for(DynamicObject costCfgDy : dataEntities){
            costStruId = costCfgDy.getLong("coststru.id");
            if(costStruId != 0){
                break;
            }
        }
        return costStruId;
    }


    private void setCostSegmentInfo(Long costStruId, DynamicObject[] dataEntities){
        //获取成本结构下的核算要素
        Map<Long, String> costStruDimensionIdMap = CostCfgHelper.getCostStruDimensionIdStorageNumberMap(costStruId);
        //保存核算要素快照
        saveCostCfgSegmentInfo(dataEntities, costStruDimensionIdMap);
        saveCostCfgTypeSegmentInfo(dataEntities, costStruDimensionIdMap);
    }

    /**
     * The cache key is boid + entry key + row index. For example, boid 1001, costcfgentryentity
     * and row 2 give "1001costcfgentryentity2". A non-empty cached value overwrites that row's
     * segstore field. Each key is removed whether or not it held a value, so a value is used only
     * once.
     */
    private void setCostSegStoreInfo(DynamicObject costCfgDy,String entryEntityKey, String segStoreKey) {
        DynamicObjectCollection dynamicObjectCollection = costCfgDy.getDynamicObjectCollection(entryEntityKey);
        IAppCache appCache = AppCache.get("pcs");
        long boId = costCfgDy.getLong("boid");
        // With boid 0, no cache key is read or removed for this entity.
        if(boId == 0){
            return;
        }
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            String dimensionKey = boId + entryEntityKey + i;
            String dimensionValue = appCache.get(dimensionKey, String.class);
            if(null != dimensionValue && !dimensionValue.isEmpty()){
                dynamicObjectCollection.get(i).set(segStoreKey, dimensionValue);
            }
            appCache.remove(dimensionKey);
        }
    }

    /**
     * @Description 成本类型类-核算要素设置
     * @param dataEntities,costStruDimensionIdMap
     * @return void
     */
    private void saveCostCfgTypeSegmentInfo(DynamicObject[] dataEntities,
                                            Map<Long, String> costStruDimensionIdMap) {
        // One helper and one collection serve the whole batch, so all type snapshot rows go out in
        // a single save.
        SWCDataServiceHelper costSegStoreHelper = new SWCDataServiceHelper("pcs_costsegstore");
        DynamicObjectCollection costSegTypeStoreDyList = new DynamicObjectCollection();
        for(DynamicObject costCfgDy : dataEntities){
            String name = costCfgDy.getDataEntityType().getName();
            if(SWCStringUtils.equals("pcs_costdeptcfg", name)
                    || SWCStringUtils.equals("pcs_costitemcfg", name)
                    || "pcs_costgroupcfg".equals(name)) {
                // Other bill types are skipped, so they add no type snapshot rows.
                String costSourceType = CostCfgHelper.getCostType(name);
                CostCfgHelper.fillCostSegmentInfo("costCfgType", costSourceType, costSegStoreHelper, costCfgDy,
                        costStruDimensionIdMap, costSegTypeStoreDyList);
            }
        }
        // The save is skipped when no entity produced a row.
        if(!CollectionUtils.isEmpty(costSegTypeStoreDyList)){
            costSegStoreHelper.save(costSegTypeStoreDyList);
        }
    }

    /**
     * @Description 保存核算要素
     * @param dataEntities, costStruDimensionIdMaps
     * @return void
     */
    private void saveCostCfgSegmentInfo(DynamicObject[] dataEntities, Map<Long, String> costStruDimensionIdMaps) {
        DynamicObjectCollection costSegStoreDyList = new DynamicObjectCollection();
        SWCDataServiceHelper costSegStoreHelper = new SWCDataServiceHelper("pcs_costsegstore");
        for(DynamicObject costCfgDy : dataEntities){
            // Every entity is filled in mode "costCfg" with cost type "1", whatever its bill type.
            CostCfgHelper.fillCostSegmentInfo("costCfg", "1", costSegStoreHelper, costCfgDy,
                    costStruDimensionIdMaps, costSegStoreDyList);
        }
        if(!CollectionUtils.isEmpty(costSegStoreDyList)){
            costSegStoreHelper.save(costSegStoreDyList);
        }
    }

    private void setNameAndNumber(DynamicObject[] dataEntities) {
        for (DynamicObject dynamicObject : dataEntities) {
            String billName = dynamicObject.getDataEntityType().getName();
            String sourceName;
            String sourceNumber;
            // Employee configs take name and number from the source's person. Item configs prefer
            // the quality fields. All other bills use the source's own name and number.
            if("pcs_costempcfg".equals(billName) ){
                sourceName = dynamicObject.getString("source.person.name");
                sourceNumber = dynamicObject.getString("source.person.number");
            }else if("pcs_costitemcfg".equals(billName)){
                //当历史质变字段有值时，赋值历史质变字段
                String qualityName = dynamicObject.getString("qualityname");
                String qualityNumber = dynamicObject.getString("qualitynumber");
                // Name and number are chosen independently. For example, qualityname "A" with an
                // empty qualitynumber gives name "A" and the number from source.number.
                sourceName = SWCStringUtils.isEmpty(qualityName)?
                        dynamicObject.getString("source.name"):qualityName;
                sourceNumber = SWCStringUtils.isEmpty(qualityNumber)?
                        dynamicObject.getString("source.number"):qualityNumber;
            }else{
                sourceName = dynamicObject.getString("source.name");
                sourceNumber = dynamicObject.getString("source.number");
            }
            dynamicObject.set("name", sourceName);
            dynamicObject.set("number", sourceNumber);
        }
    }
}
