// Stand-in for the host platform: a form's data model over one record.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    /** The live rows of an entry of the record; never null. */
    DynamicObjectCollection getEntryEntity(String key);

    /** Sets a field of the record; a reference may be given as a record or as its id. */
    void setValue(String key, Object value);
}
