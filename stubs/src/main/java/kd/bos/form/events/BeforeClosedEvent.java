/* Stand-in for the form platform: raised before a form closes; a plugin may skip the unsaved-data check or cancel. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private boolean checkDataChange = true;
    private boolean cancel;
    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Skip fields that the form does not hold when checking for unsaved changes. */
    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }
}
