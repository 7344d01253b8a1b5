/*
 * Click on a v2 API import job in the task bar: while it runs, the progress form (once); when it
 * failed, the scheduler's error details; when it ended otherwise, the task is cleared and the
 * result form shows the buildResult and buildJobResultDesc of the task data.
 */
package kd.bos.openapi.base.task.importTask;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * Picks the form a click opens from the task's state: every branch shows its form on the main
 * view, and only the branch for a task that ended without failing clears the task.
 */
public class OpenImportTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        IFormView mainView = getMainView();
        // A running task only gets the progress form; the status checks below apply to ended tasks
        // alone.
        if (!taskInfo.isTaskEnd()) {
            showProgressForm(mainView);
            return;
        }
        // A failed task opens the scheduler's error details read-only in a new tab, keyed by this
        // task's id, and the task is not cleared.
        if ("FAILED".equals(taskInfo.getStatus())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("taskId", getTaskId());
            parameter.setCustomParam("ishideschedule", true);
            parameter.setCaption(ResManager.loadKDString("异常日志详情", "OpenImportTaskClick_0", "bos-open-base"));
            parameter.setFormId("sch_errorjob_details");
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            mainView.showForm(parameter);
            return;
        }
        // Reached for any ended status other than FAILED.
        e.setClearTask(true);
        // Blank task data leaves data null, so both result params go out as null instead of
        // failing in the parse; otherwise the JSON task data is read back as a map.
        Map<?, ?> data = StringUtils.isBlank(taskInfo.getData()) ? null : JacksonUtil.readValue(taskInfo.getData(), Map.class);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("openapi_importing_asyn_sh");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("buildResult", data == null ? null : data.get("buildResult"));
        showParameter.setCustomParam("buildJobResultDesc", data == null ? null : data.get("buildJobResultDesc"));
        showParameter.setCustomParam("successCall", true);
        mainView.showForm(showParameter);
    }

    private void showProgressForm(IFormView view) {
        // A later click while the task still runs finds the progress form already open and
        // returns, so only one progress form is shown.
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A blank job caption keeps the progress form's own caption.
        if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        showParameter.getCustomParams().put("sch_clientjobinfo", SerializationUtils.toJsonString(getJobFormInfo()));
        showParameter.getCustomParams().put("sch_taskid", getTaskId());
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        setProgressPageId(showParameter.getPageId());
    }
}
