/* Stand-in for the form platform: handles the user's clicks on a background task's entry. */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private String taskId;
    private IFormView mainView;

    /** Host: binds the click class to its task. */
    public void bind(JobFormInfo jobFormInfo, String taskId, IFormView mainView) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
        this.mainView = mainView;
    }

    public void click(ClickEventArgs e) {
    }

    public void itemClick(ItemClickEventArgs e) {
    }

    public boolean release() {
        return queryTask().isTaskEnd();
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public TaskInfo queryTask() {
        return Host.current().scheduler().queryTask(taskId);
    }

    public void setProgressPageId(String pageId) {
        Host.current().scheduler().setProgressPageId(taskId, pageId);
    }

    public boolean isExistProgressForm() {
        return Host.current().scheduler().hasProgressForm(taskId);
    }
}
