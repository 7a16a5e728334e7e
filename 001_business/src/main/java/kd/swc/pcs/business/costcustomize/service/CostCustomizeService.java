/*
 * Validates the rows of a custom cost-allocation form before saving and, when they pass, fixes up
 * the fallback row. validatorCostCustomizeInfo returns false after showing a tip, closing the form
 * or asking for confirmation, and returns true only when every check passes. After that,
 * setRevealRow changes the entry rows in place. validatorCustomizeEntryInfo checks each row
 * against the mandatory fields of the cost structure whose id is held in the page cache.
 */
package kd.swc.pcs.business.costcustomize.service;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;

/**
 *自定义算法表单插件service
 */
public class CostCustomizeService {
    /**
     * Checks run in a fixed order and the first failure ends validation: cost item, unchanged
     * data, each row's percentage and mandatory fields, total over 100, more than one fallback
     * row, and finally an empty entry list.
     */
    public boolean validatorCostCustomizeInfo(IFormView view) {
        // 成本项目
        long costItemId = view.getModel().getDataEntity().getLong("costitem.id");
        // A missing cost item reads as id 0.
        if (costItemId == 0) {
            view.showTipNotification(ResManager.loadKDString("成本项目不能为空。", "CostCustomizeService_8",
                    "swc-pcs-business"));
            return false;
        }

        SWCPageCache pageCache = new SWCPageCache(view);
        String isDataChanged = pageCache.get("isdatachanged", String.class);
        // If the page cache never recorded a change, the form closes with null return data and
        // nothing is validated, and the method still returns false.
        if (isDataChanged == null || "false".equals(isDataChanged)) {
            view.setReturnData(null);
            view.close();
            return false;
        }
        // The mandatory fields come from the cost structure whose id the page cache holds, and the
        // map is read as field key to display name.
        Long costStruId = pageCache.get("coststruid", Long.class);
        Map<String, String> mustInputFieldMap = CostAllocationHelper.queryCostStruMustInputField(costStruId);
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        BigDecimal hundred = new BigDecimal(100);
        BigDecimal costCfgTotal = BigDecimal.ZERO;
        // 明细兜底(判断只能设置一个明细兜底)
        int revealDetailCount = 0;

        // Records whether any row is a fallback row, which setRevealRow uses to decide whether a
        // row has to move.
        boolean checkBoxIsRevealFlag = false;

        // 校验分录数据
        for (DynamicObject customizeEntryDy : entryEntity) {
            BigDecimal calCostProportion = customizeEntryDy.getBigDecimal("decimal10007");
            boolean checkBoxIsReveal = customizeEntryDy.getBoolean("checkbox10006");
            if (checkBoxIsReveal) {
                checkBoxIsRevealFlag = true;
            }
            // 有百分比为空的情况，并且明细兜底未勾选，提示不能为空
            if (!checkBoxIsReveal && calCostProportion.compareTo(BigDecimal.ZERO) == 0) {
                // A zero percentage is accepted only on a fallback row, because that row's value
                // is computed later.
                view.showTipNotification(ResManager.loadKDString("百分比不能为空。",
                        "CostCustomizeService_2", "swc-pcs-business"));
                return false;
            }
            // The total counts the entered rows only; the fallback row's value is recomputed below.
            costCfgTotal = costCfgTotal.add(checkBoxIsReveal ? BigDecimal.ZERO : calCostProportion);
            //设置成本结构必填校验
            String message = validatorCustomizeEntryInfo(mustInputFieldMap, customizeEntryDy);
            // An empty message means every mandatory field present on the row is filled.
            if (!message.isEmpty()) {
                view.showTipNotification(message);
                return false;
            }
            boolean isRevealDetail = customizeEntryDy.getBoolean("checkbox10006");
            if (isRevealDetail) {
                // Fallback rows are counted over all rows, so a second fallback row is reported
                // only after the total check has passed.
                revealDetailCount++;
            }
        }

        // 如果总和大于100%，提示并不能进行保存
        if (costCfgTotal.compareTo(hundred) > 0) {
            // A total of exactly 100 is allowed, and the fallback row then gets 0.
            view.showTipNotification(ResManager.loadKDString("您输入的成本设置百分比大于100%，请更正后重新保存。", "CostCustomizeService_40", "swc-pcs-business"));
            return false;
        }
        // 明细兜底只能设置一个
        if (revealDetailCount > 1) {
            view.showTipNotification(ResManager.loadKDString("只能设置一个兜底，请更正后重新保存。",
                    "CostCustomizeService_5", "swc-pcs-business"));
            return false;
        }
        if (entryEntity.isEmpty()) {
            // With no rows left, the loop above did nothing, and saving waits for the user's
            // answer under the callback id costcustomizedeleteall_callback while this method
            // returns false.
            view.showConfirm(ResManager.loadKDString("所有费用分摊结构都已删除，该薪资档案的所有费用不会进行分摊，是否继续？", "CostCustomizeService_6", "swc-pcs-business"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("costcustomizedeleteall_callback"));
            return false;
        }
        // This runs only after all checks, so at most one fallback row exists here.
        setRevealRow(entryEntity, hundred, costCfgTotal, checkBoxIsRevealFlag);
        return true;
    }

    /**
     * 将勾选了明细兜底的那一行 百分比设置成 100 - 已录入百分比总和，并将该行移至单据体末尾
     *
     * @param entryEntity
     * @param hundred
     * @param costCfgTotal
     * @param checkBoxIsRevealFlag
     */
    private void setRevealRow(DynamicObjectCollection entryEntity, BigDecimal hundred, BigDecimal costCfgTotal, boolean checkBoxIsRevealFlag) {
        // Index of the first fallback row; with none, it ends equal to the row count and is not
        // used.
        int revealRow=0;
        for (DynamicObject customizeEntryDy : entryEntity) {
            boolean checkBoxIsReveal = customizeEntryDy.getBoolean("checkbox10006");
            if (checkBoxIsReveal) {
                // Example: entered rows of 30 and 50 make costCfgTotal 80, so the fallback row
                // gets 20.
                BigDecimal resultPor = hundred.subtract(costCfgTotal);
                customizeEntryDy.set("decimal10007",resultPor);
                break;
            }
            //记录兜底行位置，勾选了兜底时需要移动兜底行至单据体末尾
            revealRow++;
        }
        // The fallback row is removed and appended so it becomes the last row, and the other rows
        // keep their order.
        if (checkBoxIsRevealFlag){
            DynamicObject dynamicObject = entryEntity.get(revealRow);
            entryEntity.remove(revealRow);
            entryEntity.add(dynamicObject);
        }
    }

    private String validatorCustomizeEntryInfo(Map<String, String> mustInputFieldMap,
                                               DynamicObject customizeEntryDy) {
        String message = "";
        // Stops at the first mandatory field that is null or whose string form is empty, and names
        // it with the map's value.
        for (Map.Entry<String, String> next : mustInputFieldMap.entrySet()) {
            String fieldKey = next.getKey();
            String value = next.getValue();
            DataEntityPropertyCollection properties = customizeEntryDy.getDataEntityType().getProperties();
            // Fields that the structure marks mandatory but the entry row does not have are
            // skipped.
            if (!properties.containsKey(fieldKey)) {
                continue;
            }
            Object object = customizeEntryDy.get(fieldKey);
            if (object == null || object.toString().isEmpty()) {
                message = ResManager.loadKDString("{0}不能为空。", "CostCustomizeService_7",
                        "swc-pcs-business", value);
                break;
            }
        }
        return message;
    }
}
