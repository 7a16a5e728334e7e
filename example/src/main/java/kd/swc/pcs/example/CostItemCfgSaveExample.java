// The example: plays the host's part to save salary-item cost configurations through the save operation on the stand-in.
package kd.swc.pcs.example;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;

/**
 * Seeds the records a salary-item cost configuration depends on and saves one valid configuration,
 * printing the stored name, number and segment snapshot. It then saves a configuration with no
 * entry rows to show the refusal.
 */
public class CostItemCfgSaveExample {

    public static void main(String[] args) {
        // The host's data: a cost adaption over a two-dimension cost structure, the item cost
        // business object (no split) and a salary item.
        long dept = save(record("lcs_costdimension", "name", "Department"));
        long account = save(record("lcs_costdimension", "name", "Account"));
        DynamicObject stru = record("lcs_coststru", "name", "Payroll cost");
        addDimension(stru, dept, "1");
        addDimension(stru, account, "2");
        // The structure is saved first so that its id, and its dimension rows, go into the
        // adaption, whose areatype is 1 and which has no country.
        long adaption = save(record("lcs_costadaption", "name", "Default", "coststru", save(stru), "areatype", "1"));
        // Saved under the fixed item type id with splitting off, so the cost must go to a single
        // 100 row.
        save(record("lcs_costbizobj", "id", SWCCostConstants.COST_TYPE_ITEM, "name", "Salary item", "isallowedsplit", false));
        long salaryItem = save(record("hsbs_salaryitem", "name", "Basic salary", "number", "SI001"));

        // A config with one 100 % row, as the form leaves it: the combination text and the
        // hidden dimension id -> value JSON.
        DynamicObject cfg = config(adaption, salaryItem);
        DynamicObject row = cfg.getDynamicObjectCollection("costcfgentryentity").addNew();
        row.set("calcostproportion", 100);
        // The combination lists the values in dimension order, D100 for the department and then
        // 6601 for the account; the JSON below repeats them keyed by dimension id.
        row.set("coststrucfgvalue", "D100.6601");
        row.set("hidekeyandvalue", "{\"" + dept + "\":\"D100\",\"" + account + "\":\"6601\"}");
        OperationResult saved = runSave(cfg);
        // Reads back the first saved id, which requires the save above to have succeeded.
        DynamicObject stored = new SWCDataServiceHelper("pcs_costitemcfg").queryOne(saved.getSuccessPkIds().get(0));
        // The entry row's costsegstore link leads to the segment snapshot written during the save.
        DynamicObject segments = new SWCDataServiceHelper("pcs_costsegstore")
            .queryOne(stored.getLong("costcfgentryentity.costsegstore.id"));
        System.out.println("stored: name=" + stored.getString("name") + ", number=" + stored.getString("number"));
        System.out.println("segment snapshot: segment1=" + segments.getString("segment1") + ", segment2="
            + segments.getString("segment2") + ", source type=" + segments.getString("costsourcetype"));

        // A config with no entry rows: the save validator refuses it.
        runSave(config(adaption, salaryItem));
    }

    /**
     * Runs save on a one-record batch with default options, prints the outcome and each error or
     * validation message, and returns the result.
     */
    private static OperationResult runSave(DynamicObject cfg) {
        OperationResult result = new OperationServiceImpl().localInvokeOperation("save", new DynamicObject[] {cfg},
            OperateOption.create());
        System.out.println("save " + (result.isSuccess() ? "succeeded" : "refused"));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("  " + info.getMessage());
        }
        return result;
    }

    private static DynamicObject config(long adaption, long salaryItem) {
        DynamicObject cfg = record("pcs_costitemcfg", "costadapter", adaption, "source", salaryItem,
            "sourcetype", SWCCostConstants.COST_TYPE_ITEM);
        // Reads the structure id back through the adapter reference set just above, so coststru
        // matches the adaption's structure.
        cfg.set("coststru", cfg.getLong("costadapter.coststru.id"));
        return cfg;
    }

    /**
     * Appends a dimension row to the unsaved structure and gives it a newly saved storage set with
     * the given number.
     */
    private static void addDimension(DynamicObject stru, long dimension, String storageNumber) {
        DynamicObject row = stru.getDynamicObjectCollection("dimensionentry").addNew();
        row.set("costdimension", dimension);
        row.set("storageset", save(record("lcs_storageset", "number", storageNumber)));
    }

    /**
     * Pairs keysAndValues as field name then value; an odd count throws on the missing value.
     */
    private static DynamicObject record(String entity, Object... keysAndValues) {
        DynamicObject record = new SWCDataServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            record.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return record;
    }

    /**
     * Takes the entity name from the record's own type and returns the new primary key, cast to
     * Long.
     */
    private static long save(DynamicObject record) {
        return (Long) new SWCDataServiceHelper(record.getDataEntityType().getName()).saveOne(record);
    }
}
