// Stand-in for the host platform: versioned base data (records with boid and iscurrentversion).
package kd.swc.hsbp.business.historynew;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

/**
 * Every version of a business object is a record of its own; they share the business object's id
 * in boid, and the one in force has that id as its own and iscurrentversion true.
 */
public class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    /** Narrows the filter (in place) to current versions. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
    }

    /**
     * Stores each record as a version of the business object in its boid; a record without boid
     * starts a business object of its own id. When current, the record is stored under boid, the
     * id the version in force keeps, and the content it replaces is kept as a past version under a
     * new id; otherwise it is stored as a past version under a new id. On a failure nothing is
     * stored and the answer carries the message.
     */
    public static HisResponse<VersionChangeRespData> saveNoTimeVersion(DynamicObject[] records, boolean current) {
        VersionChangeRespData data = new VersionChangeRespData();
        Object snapshot = EntityStore.snapshot();
        try {
            for (DynamicObject record : records) {
                String entity = record.getDataEntityType().getName();
                long boid = record.getLong("boid");
                if (current && boid != 0L) {
                    DynamicObject replaced = EntityStore.loadById(entity, boid);
                    if (replaced != null) {
                        replaced.set("id", ORM.create().genLongId(entity));
                        replaced.set("boid", boid);
                        replaced.set("iscurrentversion", Boolean.FALSE);
                        EntityStore.save(entity, Collections.singletonList(replaced));
                    }
                    record.set("id", boid);
                } else {
                    long id = ORM.create().genLongId(entity);
                    record.set("id", id);
                    if (boid == 0L) {
                        record.set("boid", id);
                    }
                }
                record.set("iscurrentversion", current);
                EntityStore.save(entity, Collections.singletonList(record));
                data.getNewVersionIds().add(record.getLong("id"));
            }
            return new HisResponse<>(data, null);
        } catch (RuntimeException e) {
            EntityStore.restore(snapshot);
            return new HisResponse<>(data, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }
}
