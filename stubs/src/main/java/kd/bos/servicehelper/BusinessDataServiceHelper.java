// Stand-in for the host platform: loads whole records from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityQuery;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** Whole records (the select list does not narrow them), ordered, page pageIndex of pageSize rows. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        return EntityQuery.load(entityName, filters, orderBy, pageIndex * pageSize, pageSize)
                .toArray(new DynamicObject[0]);
    }

    /** The record with that id, or null when there is none. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return pk == null ? null : EntityStore.loadById(entityName, pk);
    }
}
