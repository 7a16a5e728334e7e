// Stand-in for the host platform: a field of the model changed; carries the change set.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {

    private final ChangeData[] changeSet;

    public PropertyChangedArgs(ChangeData... changeSet) {
        this.changeSet = changeSet;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
