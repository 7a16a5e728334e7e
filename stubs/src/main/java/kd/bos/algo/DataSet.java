// Stand-in for the host platform: an in-memory set of rows from a query.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The rows are read in full when the set is made; iterating a closed set throws. */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> columns;

    private final List<Row> rows = new ArrayList<>();

    private boolean closed;

    /** Rows as value arrays in column order. */
    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
        for (Object[] values : rows) {
            this.rows.add(new Row(this.columns, values));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
        return Collections.unmodifiableList(rows).iterator();
    }

    /** Groups the rows by the given columns; finish() gives one row per distinct group. */
    public GroupbyDataSet groupBy(String[] groupFields) {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
        return new GroupbyDataSet(this, groupFields);
    }

    @Override
    public void close() {
        closed = true;
    }

    /** The grouping step of groupBy. */
    public static class GroupbyDataSet {

        private final DataSet source;

        private final String[] fields;

        GroupbyDataSet(DataSet source, String[] fields) {
            this.source = source;
            this.fields = fields.clone();
        }

        /** One row per distinct combination of the group columns, in order of first appearance. */
        public DataSet finish() {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Row row : source.rows) {
                Object[] key = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    key[i] = row.get(fields[i]);
                }
                groups.putIfAbsent(Arrays.asList(key), key);
            }
            return new DataSet(Arrays.asList(fields), new ArrayList<>(groups.values()));
        }
    }
}
