// Stand-in for the host platform: the type of a record or entry row, built from the metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private LocaleString displayName;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    private final Map<String, List<String>> operations = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    /** The entry type of that name, searched through nested entries too; null when none. */
    public DynamicObjectType getEntryType(String entryName) {
        DynamicObjectType entry = entries.get(entryName);
        if (entry != null) {
            return entry;
        }
        for (DynamicObjectType sub : entries.values()) {
            entry = sub.getEntryType(entryName);
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }

    /** The entity a reference field points to, or null for a plain or unknown field. */
    public String getReferenceEntity(String fieldName) {
        IDataEntityProperty property = properties.get(fieldName);
        return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
    }

    /** The plug-in class names the metadata registers for an operation key. */
    public List<String> getOperationPlugins(String opKey) {
        return operations.getOrDefault(opKey, new ArrayList<>());
    }

    public Map<String, List<String>> getOperations() {
        return operations;
    }
}
