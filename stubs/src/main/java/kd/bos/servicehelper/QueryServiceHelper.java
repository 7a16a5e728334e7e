// Stand-in for the host platform: flat-row queries on the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /** Flat rows keyed by the selected paths (or their aliases), as a DataSet. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        List<String> columns = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String text = part.trim();
            if (!text.isEmpty()) {
                String[] words = text.split("\\s+(?i:as)\\s+");
                columns.add((words.length > 1 ? words[1] : words[0]).trim());
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : EntityQuery.flat(entityName, selectFields, filters, orderBy, 0, -1)) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = record.getValues().get(columns.get(i));
            }
            rows.add(values);
        }
        return new DataSet(columns, rows);
    }
}
