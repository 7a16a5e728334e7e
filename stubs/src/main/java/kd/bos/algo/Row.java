// Stand-in for the host platform: one row of a DataSet; columns are looked up ignoring case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.List;

public class Row {

    private final List<String> columns;

    private final Object[] values;

    Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    /** The value of the named column; an unknown column throws, as a query for it would. */
    public Object get(String column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(column)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("No column " + column + " in " + columns);
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public Long getLong(String column) {
        Object value = get(column);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    public Integer getInteger(String column) {
        Long value = getLong(column);
        return value == null ? null : value.intValue();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (int i = 0; i < columns.size(); i++) {
            text.append(i == 0 ? "" : ", ").append(columns.get(i)).append('=').append(values[i]);
        }
        return text.append('}').toString();
    }
}
