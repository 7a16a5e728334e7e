// Stand-in for the host platform: queries on the in-memory store (filters, order-by, paging, flat rows).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class EntityQuery {

    private EntityQuery() {
    }

    /** Whole records that pass the filters, ordered, from row start, at most limit (-1: all). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        List<DynamicObject> records = new ArrayList<>();
        List<DynamicObject> stored = EntityStore.loadAll(entity);
        for (String part : EntityMetadataCache.getDataEntityType(entity).getUnionOf()) {
            stored.addAll(EntityStore.loadAll(part));
        }
        for (DynamicObject record : stored) {
            if (QFilter.matchAll(record, filters)) {
                records.add(record);
            }
        }
        sort(records, orderBy);
        return page(records, start, limit);
    }

    /** Flat rows keyed by the selected paths; a selected entry field gives a row per entry row. */
    public static DynamicObjectCollection flat(String entity, String select, QFilter[] filters, String orderBy,
            int start, int limit) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> columns = columns(select);
        String entry = null;
        for (String[] column : columns) {
            int dot = column[0].indexOf('.');
            if (dot > 0 && type.getEntryType(column[0].substring(0, dot)) != null) {
                entry = column[0].substring(0, dot);
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject record : load(entity, filters, null, 0, -1)) {
            if (entry == null) {
                rows.add(flatRow(type, record, null, null, columns));
            } else {
                for (DynamicObject entryRow : record.getDynamicObjectCollection(entry)) {
                    rows.add(flatRow(type, record, entry, entryRow, columns));
                }
            }
        }
        sort(rows, orderBy);
        return new DynamicObjectCollection(type, null, page(rows, start, limit));
    }

    private static DynamicObject flatRow(DynamicObjectType type, DynamicObject record, String entry,
            DynamicObject entryRow, List<String[]> columns) {
        DynamicObject row = new DynamicObject(type);
        for (String[] column : columns) {
            Object value;
            if (entry != null && column[0].startsWith(entry + ".")) {
                value = entryRow.get(column[0].substring(entry.length() + 1));
            } else {
                value = record.get(column[0]);
            }
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                value = ((LocaleString) value).getLocaleValue();
            }
            row.getValues().put(column[1], value);
        }
        return row;
    }

    private static List<String[]> columns(String select) {
        List<String[]> columns = new ArrayList<>();
        for (String part : select == null ? new String[0] : select.split(",")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] words = text.split("\\s+(?i:as)\\s+");
            columns.add(new String[]{words[0].trim(), words.length > 1 ? words[1].trim() : words[0].trim()});
        }
        return columns;
    }

    private static void sort(List<DynamicObject> records, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            Comparator<DynamicObject> next = (a, b) -> compareValues(value(a, path), value(b, path));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        records.sort(comparator);
    }

    private static Object value(DynamicObject record, String path) {
        List<Object> values = QFilter.resolve(record, path);
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static <T> List<T> page(List<T> rows, int start, int limit) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new ArrayList<>(rows.subList(from, to));
    }

}
