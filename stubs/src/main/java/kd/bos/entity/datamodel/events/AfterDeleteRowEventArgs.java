/* Stand-in for the form platform: rows of an entry were deleted. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs extends EventObject {
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(IDataEntityProperty entryProp, int[] rowIndexs) {
        super(entryProp);
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return (EntryProp) source;
    }
}
