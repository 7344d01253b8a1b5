/* Stand-in for the form platform: rows were added to an entry. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs extends EventObject {
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp);
        this.rowDataEntities = rowDataEntities;
    }

    public IDataEntityProperty getEntryProp() {
        return (IDataEntityProperty) source;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
