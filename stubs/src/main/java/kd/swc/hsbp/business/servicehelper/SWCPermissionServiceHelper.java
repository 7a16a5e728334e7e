// Stand-in for the host platform: the current user's permissions, orgs and data rules.
package kd.swc.hsbp.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * By default the user has every permission item, every org and no data rule. A test narrows
 * that through the static setters; {@link #reset()} brings the default back. The user id the
 * callers pass is not looked at: the state is the current user's.
 */
public class SWCPermissionServiceHelper {

    /** Null: every org. */
    private static volatile Set<Long> allowedOrgs;

    /** Null: every payroll group. */
    private static volatile Set<Long> allowedPayrollGroups;

    /** Denied permission items, as "item" (for every entity) or "entity/item". */
    private static final Set<String> DENIED = ConcurrentHashMap.newKeySet();

    /** Data rules by entity. */
    private static final Map<String, QFilter> DATA_RULES = new ConcurrentHashMap<>();

    /** Data rules by entity and base-data property, keyed "entity/prop". */
    private static final Map<String, QFilter> PROP_DATA_RULES = new ConcurrentHashMap<>();

    // ---- test-facing state ----

    /** The orgs the user may use; null for every org. */
    public static void setAllowedOrgs(Collection<Long> orgIds) {
        allowedOrgs = orgIds == null ? null : new HashSet<>(orgIds);
    }

    /** The payroll groups the user may use; null for every group. */
    public static void setAllowedPayrollGroups(Collection<Long> groupIds) {
        allowedPayrollGroups = groupIds == null ? null : new HashSet<>(groupIds);
    }

    /** Denies a permission item on every entity. */
    public static void denyPermItem(String permItemId) {
        DENIED.add(permItemId);
    }

    /** Denies a permission item on one entity. */
    public static void denyPermItem(String entityNumber, String permItemId) {
        DENIED.add(entityNumber + "/" + permItemId);
    }

    /** The data rule of an entity, given by getAuthorizedDataRuleQFilter; null removes it. */
    public static void setDataRule(String entityNumber, QFilter filter) {
        if (filter == null) {
            DATA_RULES.remove(entityNumber);
        } else {
            DATA_RULES.put(entityNumber, filter);
        }
    }

    /** The data rule of a base-data property of an entity, given by getDataRuleForBdProp; null removes it. */
    public static void setDataRuleForBdProp(String entityNumber, String propKey, QFilter filter) {
        if (filter == null) {
            PROP_DATA_RULES.remove(entityNumber + "/" + propKey);
        } else {
            PROP_DATA_RULES.put(entityNumber + "/" + propKey, filter);
        }
    }

    /** Back to every permission, every org, no data rule. */
    public static void reset() {
        allowedOrgs = null;
        allowedPayrollGroups = null;
        DENIED.clear();
        DATA_RULES.clear();
        PROP_DATA_RULES.clear();
    }

    // ---- what the host offers ----

    public static boolean hasPerm(long userId, String appId, String entityNumber, String permItemId) {
        return !isDenied(entityNumber, permItemId);
    }

    /** The orgs the user may use for the permission item on the entity. */
    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entityNumber,
                                               String permItemId) {
        if (isDenied(entityNumber, permItemId)) {
            return new HasPermOrgResult(false, new ArrayList<>());
        }
        return getPermOrgs(appId, entityNumber);
    }

    /** The orgs the user may use on the entity. */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber) {
        Set<Long> orgs = allowedOrgs;
        return orgs == null ? new HasPermOrgResult(true, new ArrayList<>())
                : new HasPermOrgResult(false, new ArrayList<>(orgs));
    }

    /**
     * The data rules of the entity: an empty list when there is none, null when the permission
     * item is denied.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        if (isDenied(entityNumber, permItemId)) {
            return null;
        }
        List<QFilter> result = new ArrayList<>();
        QFilter rule = DATA_RULES.get(entityNumber);
        if (rule != null) {
            result.add(copy(rule));
        }
        return result;
    }

    /**
     * The data rule on a base-data property of the entity: null when there is none, a filter
     * that lets nothing through when the permission item is denied.
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propKey,
                                               String permItemId) {
        if (isDenied(entityNumber, permItemId)) {
            return new QFilter("1", "!=", 1);
        }
        QFilter rule = PROP_DATA_RULES.get(entityNumber + "/" + propKey);
        return rule == null ? null : copy(rule);
    }

    /** The payroll orgs the user may use: null for no restriction, empty when the item is denied. */
    public static Set<Long> getPayrollCalSetByPermItem(String appId, String entityNumber, String permItemId) {
        if (isDenied(entityNumber, permItemId)) {
            return new HashSet<>();
        }
        Set<Long> orgs = allowedOrgs;
        return orgs == null ? null : new HashSet<>(orgs);
    }

    /** The payroll groups the user may use: null for no restriction, empty when the item is denied. */
    public static Set<Long> getPayrollGrpSetByPermItem(String appId, String entityNumber, String permItemId) {
        if (isDenied(entityNumber, permItemId)) {
            return new HashSet<>();
        }
        Set<Long> groups = allowedPayrollGroups;
        return groups == null ? null : new HashSet<>(groups);
    }

    /** The base data of the entity that the given orgs may use. */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeShared) {
        return BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgIds, includeShared);
    }

    private static boolean isDenied(String entityNumber, String permItemId) {
        return DENIED.contains(permItemId) || DENIED.contains(entityNumber + "/" + permItemId);
    }

    /** A fresh copy, since callers widen or narrow the filter they get in place. */
    private static QFilter copy(QFilter filter) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(filter);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (QFilter) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("The data rule cannot be copied: " + filter, e);
        }
    }
}
