// Stand-in for the host platform: the type of a main entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** The declared field of that name, or null. */
    public IDataEntityProperty getProperty(String name) {
        return getProperties().get(name);
    }
}
