/* Stand-in for the form platform: dispatches background jobs to the host's Scheduler and reports their state. */
package kd.bos.servicehelper.schedule;

import kd.bos.host.Host;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public final class ScheduleServiceHelper {
    private ScheduleServiceHelper() {
    }

    public static String dispatch(JobInfo jobInfo) {
        return Host.current().scheduler().dispatch(jobInfo);
    }

    public static TaskInfo queryTask(String taskId) {
        return Host.current().scheduler().queryTask(taskId);
    }

    public static void stopTask(String taskId) {
        Host.current().scheduler().stopTask(taskId);
    }
}
