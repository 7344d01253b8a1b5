/* Stand-in for the form platform: the client's list of background tasks (sent there from a progress form). */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.schedule.api.TaskInfo;

public final class TaskClientProxy {
    private TaskClientProxy() {
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        Host.current().scheduler().attach(taskInfo.getId(), jobFormInfo, view);
        Host.current().scheduler().setProgressPageId(taskInfo.getId(), "");
    }

    public static boolean isExistTask(String taskId) {
        return Host.current().scheduler().isAttached(taskId);
    }

    public static void setProgressPageId(String taskId, String pageId) {
        Host.current().scheduler().setProgressPageId(taskId, pageId);
    }

    public static void suspend(JobFormInfo jobFormInfo, String taskId) {
        Host.current().scheduler().stopTask(taskId);
    }
}
