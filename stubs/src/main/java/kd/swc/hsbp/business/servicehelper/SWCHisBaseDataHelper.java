// Stand-in for the host platform: helpers for versioned base data.
package kd.swc.hsbp.business.servicehelper;

import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class SWCHisBaseDataHelper {

    private SWCHisBaseDataHelper() {
    }

    /** "id" and every field key the metadata declares for the entity, comma-joined, in declared order. */
    public static String getSelectProperties(String entityName) {
        StringJoiner joiner = new StringJoiner(",");
        joiner.add("id");
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            if (!"id".equals(property.getName())) {
                joiner.add(property.getName());
            }
        }
        return joiner.toString();
    }

    /**
     * Copies the source's values onto the target, except the id and the ignored keys (null: none).
     * Entries are copied as new rows without ids, leaving out the ignored entry keys (null: none).
     */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> ignoreKeys,
            Set<String> ignoreEntryKeys) {
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            String key = entry.getKey();
            if ("id".equals(key) || (ignoreKeys != null && ignoreKeys.contains(key))) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copy = new DynamicObject(row.getDataEntityType());
                    transferDynamicObject(row, copy, ignoreEntryKeys, ignoreEntryKeys);
                    rows.add(copy);
                }
            } else {
                target.set(key, value);
            }
        }
    }
}
