// Stand-in for the host platform: a query filter, evaluated in memory along dotted paths.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.EntityStore;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether every filter lets the record through; null filters are passed over. */
    public static boolean matchAll(DynamicObject record, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.match(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean match(DynamicObject record) {
        boolean result = matchSelf(record);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).match(record);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matchSelf(DynamicObject record) {
        List<Object> candidates = "1".equals(property) ? Collections.singletonList(1) : resolve(record, property);
        if (candidates.isEmpty()) {
            candidates = Collections.singletonList(null);
        }
        switch (cp) {
            case "!=":
            case "<>":
                return candidates.stream().noneMatch(c -> same(c, value));
            case "in":
                return candidates.stream().anyMatch(c -> values().stream().anyMatch(v -> same(c, v)));
            case "not in":
                return candidates.stream().noneMatch(c -> values().stream().anyMatch(v -> same(c, v)));
            case "is null":
                return candidates.stream().anyMatch(c -> c == null || "".equals(c));
            case "is not null":
                return candidates.stream().anyMatch(c -> c != null && !"".equals(c));
            case "like":
                return candidates.stream().anyMatch(c -> c != null && c.toString()
                        .matches(value.toString().replace("%", ".*").replace("_", ".")));
            case ">":
                return candidates.stream().anyMatch(c -> compare(c, value) > 0);
            case ">=":
                return candidates.stream().anyMatch(c -> compare(c, value) >= 0);
            case "<":
                return candidates.stream().anyMatch(c -> c != null && compare(c, value) < 0);
            case "<=":
                return candidates.stream().anyMatch(c -> c != null && compare(c, value) <= 0);
            default:
                return candidates.stream().anyMatch(c -> same(c, value));
        }
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /** Every value a dotted path reaches, fanning out over entry rows. */
    public static List<Object> resolve(DynamicObject record, String path) {
        List<Object> result = new ArrayList<>();
        if (record == null) {
            return result;
        }
        if (record.getValues().containsKey(path)) {
            result.add(plain(record.get(path)));
            return result;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value = record.get(head);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                if (dot < 0) {
                    result.add(plain(row));
                } else {
                    result.addAll(resolve(row, path.substring(dot + 1)));
                }
            }
            return result;
        }
        if (dot < 0) {
            result.add(plain(value));
            return result;
        }
        String rest = path.substring(dot + 1);
        if (value instanceof DynamicObject) {
            return resolve((DynamicObject) value, rest);
        }
        if (value != null && "id".equals(rest)) {
            result.add(value);
            return result;
        }
        result.add(plain(record.get(path)));
        return result;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }

    static boolean same(Object a, Object b) {
        if (a == null || "".equals(a)) {
            return b == null || "".equals(b) || isZero(b);
        }
        if (b == null || "".equals(b)) {
            return isZero(a);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        return String.valueOf(EntityStore.key(a)).equals(String.valueOf(EntityStore.key(b)));
    }

    private static boolean isZero(Object value) {
        BigDecimal number = number(value);
        return number != null && number.signum() == 0;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " nested");
    }
}
