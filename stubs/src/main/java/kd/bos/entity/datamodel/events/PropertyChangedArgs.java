/* Stand-in for the form platform: a field's value changed (source: the field's property). */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends EventObject {
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
        super(property);
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() {
        return (IDataEntityProperty) source;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
