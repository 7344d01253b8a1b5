/* Stand-in for the form platform: raised before the detail of a basedata field's value opens; listeners may cancel. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {
    private final int row;
    private final Object pkId;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source, int row, Object pkId) {
        super(source);
        this.row = row;
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
