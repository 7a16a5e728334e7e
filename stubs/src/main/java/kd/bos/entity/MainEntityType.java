// Stand-in for the host platform: the type of a main entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    /** The entities whose records a query on this one sees too (metadata key "unionOf"). */
    private final List<String> unionOf = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** The declared field of that name, or null. */
    public IDataEntityProperty getProperty(String name) {
        return getProperties().get(name);
    }

    public List<String> getUnionOf() {
        return unionOf;
    }
}
