// Stand-in for the host platform: reads and writes one entity's records in the in-memory store.
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityQuery;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {

    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        DynamicObjectType entryType = EntityMetadataCache.getDataEntityType(entityName).getEntryType(entryName);
        return new DynamicObject(entryType == null ? new DynamicObjectType(entryName) : entryType);
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return query(select, filters, null);
    }

    /**
     * Whole records come back with every property, because this stub ignores the select list,
     * unlike the host, which loads only the selected properties.
     */
    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        return EntityQuery.load(entityName, filters, orderBy, 0, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        return EntityQuery.load(entityName, filters, orderBy, pageIndex * pageSize, pageSize).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObject[] query(Object[] ids) {
        return query(null, new QFilter[]{new QFilter("id", "in", ids)}, null);
    }

    public DynamicObject[] query(String select, Object[] ids) {
        return query(ids);
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        DynamicObject[] records = query(select, filters);
        return records.length == 0 ? null : records[0];
    }

    public DynamicObject queryOne(String select, QFilter[] filters, String orderBy) {
        DynamicObject[] records = query(select, filters, orderBy);
        return records.length == 0 ? null : records[0];
    }

    /**
     * The select list is ignored here too, so the whole stored record comes back, where the host
     * loads only the selected properties.
     */
    public DynamicObject queryOne(String select, Object pk) {
        return pk == null ? null : EntityStore.loadById(entityName, pk);
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne(null, pk);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne(null, filters);
    }

    public DynamicObject queryOriginalOne(String select, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(select, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String select, Object pk) {
        return queryOriginalOne(select, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return queryOriginalCollection(select, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        return EntityQuery.flat(entityName, select, filters, null, 0, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters, String orderBy) {
        return EntityQuery.flat(entityName, select, filters, orderBy, 0, -1);
    }

    public boolean isExists(QFilter[] filters) {
        return !EntityQuery.load(entityName, filters, null, 0, 1).isEmpty();
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(Object pk) {
        return EntityStore.loadById(entityName, pk) != null;
    }

    public int count(QFilter[] filters) {
        return EntityQuery.load(entityName, filters, null, 0, -1).size();
    }

    public Object[] save(DynamicObject[] records) {
        return save(Arrays.asList(records));
    }

    public Object[] save(DynamicObjectCollection records) {
        return save((Collection<DynamicObject>) records);
    }

    /** The saved records, their ids assigned. */
    private Object[] save(Collection<DynamicObject> records) {
        EntityStore.save(entityName, records);
        return records.toArray();
    }

    /** The saved record's id. */
    public Object saveOne(DynamicObject record) {
        save(new DynamicObject[]{record});
        return record.getPkValue();
    }

    public void update(DynamicObject[] records) {
        save(records);
    }

    public void update(DynamicObjectCollection records) {
        save(records);
    }

    public void updateOne(DynamicObject record) {
        saveOne(record);
    }

    public void delete(Object[] ids) {
        for (Object id : ids) {
            EntityStore.delete(entityName, id);
        }
    }

    public void deleteOne(Object id) {
        EntityStore.delete(entityName, id);
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject record : EntityQuery.load(entityName, filters, null, 0, -1)) {
            EntityStore.delete(entityName, record.getPkValue());
        }
    }
}
