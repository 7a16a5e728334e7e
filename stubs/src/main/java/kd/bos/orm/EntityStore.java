// Stand-in for the host platform: the in-memory store of records, per entity.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityStore {

    private static Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();

    private EntityStore() {
    }

    /** Stores a copy of each record under the entity (null: the record's own); new records and entry rows get ids first. */
    public static synchronized void save(String entityName, Collection<DynamicObject> records) {
        for (DynamicObject record : records) {
            assignIds(record);
            String entity = entityName == null ? record.getDataEntityType().getName() : entityName;
            tables.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(record.getPkValue()), copy(record, true));
        }
    }

    public static synchronized DynamicObject loadById(String entity, Object id) {
        LinkedHashMap<Object, DynamicObject> table = tables.get(entity);
        DynamicObject record = table == null || id == null ? null : table.get(key(id));
        return record == null ? null : copy(record, false);
    }

    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> records = new ArrayList<>();
        LinkedHashMap<Object, DynamicObject> table = tables.get(entity);
        if (table != null) {
            for (DynamicObject record : table.values()) {
                records.add(copy(record, false));
            }
        }
        return records;
    }

    public static synchronized boolean delete(String entity, Object id) {
        LinkedHashMap<Object, DynamicObject> table = tables.get(entity);
        return table != null && table.remove(key(id)) != null;
    }

    /** A copy of the whole store, for a transaction to restore on rollback. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, table) -> copy.put(entity, new LinkedHashMap<>(table)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot;
    }

    /** Empties the store: tests begin from nothing. */
    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            return key(((DynamicObject) id).getPkValue());
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    private static void assignIds(DynamicObject record) {
        if (isEmptyId(record.getPkValue())) {
            record.set("id", ORM.create().genLongId(record.getDataEntityType().getName()));
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy; when storing, references to saved records keep only their id. */
    public static DynamicObject copy(DynamicObject source, boolean storing) {
        DynamicObjectType type = source.getDataEntityType();
        DynamicObject target = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                for (DynamicObject row : rows) {
                    copied.add(copy(row, storing));
                }
                value = copied;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                boolean reference = type.getReferenceEntity(entry.getKey()) != null;
                value = storing && reference && !isEmptyId(ref.getPkValue()) ? ref.getPkValue() : copy(ref, storing);
            }
            target.getValues().put(entry.getKey(), value);
        }
        return target;
    }
}
