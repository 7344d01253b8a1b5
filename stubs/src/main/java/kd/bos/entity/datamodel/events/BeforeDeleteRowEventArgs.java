/* Stand-in for the form platform: rows of an entry are about to be deleted; a plugin may cancel. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class BeforeDeleteRowEventArgs extends EventObject {
    private final int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(IDataEntityProperty entryProp, int[] rowIndexs) {
        super(entryProp);
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return (EntryProp) source;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
