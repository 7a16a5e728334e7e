// Stand-in for the host platform: a plain field of an entity, with its type word from the metadata.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private final String name;

    private final String typeWord;

    public FieldProp(String name, String typeWord) {
        this.name = name;
        this.typeWord = typeWord;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTypeWord() {
        return typeWord;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }
}
