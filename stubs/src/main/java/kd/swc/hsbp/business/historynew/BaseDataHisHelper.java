// Stand-in for the host platform: versioned base data (records with boid and iscurrentversion).
package kd.swc.hsbp.business.historynew;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityQuery;
import kd.bos.orm.EntityStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

/**
 * Every version of a business object is a record of its own; they share the business object's id
 * in boid, and the one in force has iscurrentversion true.
 */
public class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    /** Narrows the filter (in place) to current versions. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
    }

    /**
     * Stores each record as a new version (a new id) of the business object in its boid; a record
     * without boid starts a business object of its own id. When current, the new version is the
     * current one and the object's earlier current versions stop being current; otherwise it is
     * stored as a past version. On a failure nothing is stored and the answer carries the message.
     */
    public static HisResponse<VersionChangeRespData> saveNoTimeVersion(DynamicObject[] records, boolean current) {
        VersionChangeRespData data = new VersionChangeRespData();
        Object snapshot = EntityStore.snapshot();
        try {
            for (DynamicObject record : records) {
                String entity = record.getDataEntityType().getName();
                long id = ORM.create().genLongId(entity);
                record.set("id", id);
                long boid = record.getLong("boid");
                if (boid == 0L) {
                    boid = id;
                    record.set("boid", boid);
                }
                if (current) {
                    QFilter sameObject = new QFilter("boid", "=", boid).or(new QFilter("id", "=", boid));
                    List<DynamicObject> previous = EntityQuery.load(entity,
                            new QFilter[]{sameObject, new QFilter("iscurrentversion", "=", Boolean.TRUE)}, null, 0, -1);
                    for (DynamicObject old : previous) {
                        old.set("iscurrentversion", Boolean.FALSE);
                    }
                    EntityStore.save(entity, previous);
                }
                record.set("iscurrentversion", current);
                EntityStore.save(entity, Collections.singletonList(record));
                data.getNewVersionIds().add(id);
            }
            return new HisResponse<>(data, null);
        } catch (RuntimeException e) {
            EntityStore.restore(snapshot);
            return new HisResponse<>(data, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }
}
