/*
 * Collects the cost adapter ids of the bill split rules in status "B" or "C". It queries only that
 * one column and copies each row's value into a list.
 */
package kd.swc.pcs.business.costallot;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 分配单拆单规则公共方法类
 */
public class CostSplitHelper {

    /**
     * 已提交或已审核的拆单规则所用的人力成本维度方案
     */
    public List<Long> getExistCostAdapterList() {
        QFilter filter = new QFilter("status", "in", new String[]{"B", "C"});
        DynamicObjectCollection rules = new SWCDataServiceHelper("pcs_splitbillrule")
                .queryOriginalCollection("costadapter.id", new QFilter[]{filter});
        // The list gets one entry per rule, so an adapter used by several rules appears several
        // times. No matching rules gives an empty list.
        List<Long> costAdapterIds = new ArrayList<>(rules.size());
        for (DynamicObject rule : rules) {
            costAdapterIds.add(rule.getLong("costadapter.id"));
        }
        return costAdapterIds;
    }
}
