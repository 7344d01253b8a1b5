/* Stand-in for the form platform: the user clicked the entry of a background task; the handler may clear the task. */
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
    private boolean clearTask;

    public ClickEventArgs(Object source) {
        super(source);
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
