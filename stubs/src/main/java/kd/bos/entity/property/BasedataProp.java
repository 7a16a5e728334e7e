// Stand-in for the host platform: a field that refers to a record of another entity.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    public BasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public String getBaseEntityId() {
        return getTypeWord();
    }
}
