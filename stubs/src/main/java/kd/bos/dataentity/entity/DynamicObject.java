// Stand-in for the host platform: a data record, values by key, dotted paths walk references.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private transient DynamicObject parent;

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** All values by key, as stored: the stand-in's store and queries read them. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key) || type.getProperties().containsKey(key);
    }

    public void set(String key, Object value) {
        if (!values.containsKey(key) && key.indexOf('.') > 0) {
            int dot = key.indexOf('.');
            DynamicObject ref = getDynamicObject(key.substring(0, dot));
            if (ref != null) {
                ref.set(key.substring(dot + 1), value);
                return;
            }
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            rows.setParent(this);
        }
        values.put(key, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        if ("fid".equals(path)) {
            return values.get("id");
        }
        if (path.endsWith("_id") && values.containsKey(path.substring(0, path.length() - 3))) {
            return get(path.substring(0, path.length() - 3) + ".id");
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (type.getEntryType(path) != null) {
                return getDynamicObjectCollection(path);
            }
            return null;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object value = values.get(head);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get(rest);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        if ("id".equals(rest)) {
            return value;
        }
        DynamicObject ref = loadReference(head, value);
        return ref == null ? null : ref.get(rest);
    }

    private DynamicObject loadReference(String key, Object id) {
        String refEntity = type.getReferenceEntity(key);
        if (refEntity == null || id == null) {
            return null;
        }
        return EntityStore.loadById(refEntity, id);
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = get(key);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        int dot = key.lastIndexOf('.');
        if (dot > 0) {
            DynamicObject owner = getDynamicObject(key.substring(0, dot));
            return owner == null ? null : owner.getDynamicObject(key.substring(dot + 1));
        }
        return loadReference(key, value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = key.indexOf('.') > 0 ? get(key) : values.get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (key.indexOf('.') > 0 && !values.containsKey(key)) {
            int dot = key.lastIndexOf('.');
            DynamicObject owner = getDynamicObject(key.substring(0, dot));
            if (owner != null) {
                return owner.getDynamicObjectCollection(key.substring(dot + 1));
            }
        }
        DynamicObjectType entryType = type.getEntryType(key);
        DynamicObjectCollection rows = new DynamicObjectCollection(
                entryType == null ? new DynamicObjectType(key) : entryType, this);
        values.put(key, rows);
        return rows;
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        return toLong(get(key));
    }

    public int getInt(String key) {
        return (int) toLong(get(key));
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    public Date getDate(String key) {
        Object value = get(key);
        return value instanceof Date ? (Date) value : null;
    }

    public LocaleString getLocaleString(String key) {
        Object value = get(key);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value == null ? null : value.toString());
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(text).longValue();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
