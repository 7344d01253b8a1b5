/* Stand-in for the form platform: base of a background task; feeds progress and data back to the Scheduler. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.host.Scheduler;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {
    private String taskId;
    private Scheduler scheduler;

    /** Host: binds the task to its run. */
    public void bind(Scheduler scheduler, String taskId) {
        this.scheduler = scheduler;
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    public MessageHandler getMessageHandle() {
        return null;
    }

    public boolean isSupportReSchedule() {
        return false;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        if (scheduler != null) {
            scheduler.progress(taskId, progress, desc, data);
        }
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        if (scheduler != null) {
            scheduler.progress(taskId, -1, null, data);
        }
    }

    /** True once the user asked the task to stop. */
    public boolean isStop() {
        return scheduler != null && scheduler.isStopRequested(taskId);
    }

    /** Ends the task as stopped (the Scheduler marks it ABORTED). */
    public void stop() {
        throw new Scheduler.Stopped();
    }
}
