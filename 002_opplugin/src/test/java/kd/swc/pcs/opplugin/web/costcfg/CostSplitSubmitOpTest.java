/*
 * Runs submit on a batch of split-bill rules and checks which are refused and which end up stored
 * with status B. Rules are keyed by cost adapter id. A stored rule for adapter 1 already has
 * status B. The batch holds two unsaved rules for adapter 2, one unsaved rule for adapter 1, and a
 * stored adapter-3 rule with status A.
 */
package kd.swc.pcs.opplugin.web.costcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class CostSplitSubmitOpTest {

    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    /**
     * stored decides whether the rule is persisted before use; unsaved rules reach the operation
     * as new records.
     */
    private static DynamicObject rule(long costAdapterId, boolean stored, String status) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_splitbillrule");
        DynamicObject rule = helper.generateEmptyDynamicObject();
        rule.set("costadapter", costAdapterId);
        rule.set("status", status);
        if (stored) {
            helper.saveOne(rule);
        }
        return rule;
    }

    @Test
    void refusesSecondRuleOfAnAdapterInTheBatchAndRuleClashingWithASubmittedOne() {
        rule(1L, true, "B");
        DynamicObject savedOnly = rule(3L, true, "A");
        // The expected refusals are the second adapter-2 rule and the adapter-1 rule, which gives
        // two errors.
        DynamicObject[] batch = {rule(2L, false, null), rule(2L, false, null), rule(1L, false, null), savedOnly};

        OperationResult result = new OperationServiceImpl().localInvokeOperation("submit", batch, null);

        assertFalse(result.isSuccess());
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        assertEquals(2, errors.size());
        assertEquals("该人力成本维度方案已存在对应分配单拆单规则，请重新填写。", errors.get(0).getMessage());
        List<Long> submitted = EntityStore.loadAll("pcs_splitbillrule").stream()
                .filter(r -> "B".equals(r.getString("status"))).map(r -> r.getLong("costadapter.id"))
                .sorted().collect(Collectors.toList());
        // Adapters 1, 2 and 3 with status B are the seeded rule, one adapter-2 rule and savedOnly;
        // the refused rules add no rows.
        assertEquals(List.of(1L, 2L, 3L), submitted);
    }
}
