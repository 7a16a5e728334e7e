/*
 * Builds and saves test records from alternating field keys and values, set in the order given.
 * record returns an unsaved record, and entry adds a row to an entry collection of an owner. save
 * stores a record and returns the Long that saveOne yields, which the tests use as the record's
 * id.
 */
package kd.swc.pcs.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Seeds records through the stand-in's own save path, keys and values given in pairs.
 */
public final class TestRecords {

    private TestRecords() {
    }

    public static DynamicObject record(String entity, Object... keyValues) {
        return set(new SWCDataServiceHelper(entity).generateEmptyDynamicObject(), keyValues);
    }

    public static DynamicObject entry(DynamicObject owner, String entry, Object... keyValues) {
        return set(owner.getDynamicObjectCollection(entry).addNew(), keyValues);
    }

    public static long save(String entity, Object... keyValues) {
        return (Long) new SWCDataServiceHelper(entity).saveOne(record(entity, keyValues));
    }

    private static DynamicObject set(DynamicObject record, Object... keyValues) {
        // The arguments are read two at a time; an odd count fails with an index error on the last
        // key.
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return record;
    }
}
