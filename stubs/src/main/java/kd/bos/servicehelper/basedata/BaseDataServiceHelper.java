// Stand-in for the host platform: which base data an org may use.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.orm.query.QFilter;

/** Base data belongs to the org that created it: a filter on its create org. */
public class BaseDataServiceHelper {

    /** The base data of the entity created by one of the orgs; every record when the orgs are null. */
    public static QFilter getBaseDataFilter(String entityNumber, Collection<Long> orgIds, boolean includeShared) {
        if (orgIds == null) {
            return new QFilter("1", "=", 1);
        }
        return new QFilter("createorg.id", "in", new ArrayList<>(orgIds));
    }

    /** The base data of the entity created by the org; every record when no org is given. */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        if (orgId == null || orgId == 0L) {
            return new QFilter("1", "=", 1);
        }
        return new QFilter("createorg.id", "=", orgId);
    }
}
