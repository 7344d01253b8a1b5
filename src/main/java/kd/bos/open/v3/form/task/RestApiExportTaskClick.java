/*
 * Handles clicks on an export task's entry in the scheduler UI. While the task runs, a click opens
 * a single modal progress form. Once the task has ended, the outcome is shown by status: an error
 * log page for failure, a tip with the reason for cancellation, or opening the exported file. For
 * completion, the "url" value stored in the task's data is converted into an attachment link.
 * release lets the entry go only after the task has ended.
 */
package kd.bos.open.v3.form.task;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

/**
 * 导出任务进度条
 */
public class RestApiExportTaskClick extends AbstractTaskClick {

    /**
     * The task state is queried again on every click, so the same entry switches from progress to
     * result once the task ends.
     */
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        IFormView mainView = getMainView();
        if (taskInfo.isTaskEnd()) {
            showMessageByStatus(e, taskInfo, mainView);
        } else {
            showProgressForm(mainView);
        }
    }

    /**
     * 按任务状态处理结果
     * @param e 为前端请求
     * @param taskInfo 为任务对象信息
     * @param mainView 为当前任务进度条
     */
    private void showMessageByStatus(ClickEventArgs e, TaskInfo taskInfo, IFormView mainView) {
        String status = taskInfo.getStatus();
        // Only these three statuses are handled; any other ended status does nothing on click.
        if (status.equals("FAILED")) {
            showErrDetailMessage();
        } else if (status.equals("ABORTED")) {
            getMainView().showTipNotification(String.format(ResManager.loadKDString("此任务已取消，原因：%s", "OpenApiExportUtilTask_5", "bos-open-formplugin"), taskInfo.getStatusDesc()));
        } else if (status.equals("COMPLETED")) {
            openUrl(e, taskInfo, mainView);
        }
    }


    /**
     * 查询查看异常日志信息
     */
    private void showErrDetailMessage() {
        // The error-log form gets the task id and hides scheduling details. Job number and name
        // are added only when job info exists, with an empty name when lName is null.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("taskId", getTaskId());
        parameter.setCustomParam("ishideschedule", true);
        JobInfo jobInfo = getJobFormInfo().getJobInfo();
        if (jobInfo != null) {
            parameter.setCustomParam("jobnumber", jobInfo.getNumber());
            parameter.setCustomParam("jobname", jobInfo.getlName() == null ? "" : jobInfo.getlName().toString());
        }
        parameter.setCaption(ResManager.loadKDString("异常日志详情", "TaskProgressFormEdit_11", "bos-schedule-form"));
        parameter.setShowTitle(true);
        parameter.setFormId("sch_errorjob_details");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getMainView().showForm(parameter);
    }


    /**
     * 导出打开链接
     *
     * @param e        点击事件参数
     * @param taskInfo 任务执行信息对象
     * @param mainView 当前表单对象
     */
    private void openUrl(ClickEventArgs e, TaskInfo taskInfo, IFormView mainView) {
        //导出完成，返回结果
        String data = taskInfo.getData();
        // The data is JSON, and the "url" key matches what AbstractRestApiExportTask.execute
        // places in its result map.
        Map customData = (Map) JSON.parse(data);
        String url = (String) customData.get("url");
        // The stored temporary URL is not opened directly; it is first passed through
        // ExportUtil.genCustomAttachUrl.
        String oneTimeUrl = ExportUtil.genCustomAttachUrl(url, true);
        mainView.openUrl(oneTimeUrl);
        // The task is marked to be cleared once its file has been handed to the browser.
        e.setClearTask(true);
    }

    public void itemClick(ItemClickEventArgs e) {
    }

    /**
     * Returns true only when the queried task has ended.
     */
    public boolean release() {
        TaskInfo taskInfo = queryTask();
        if (taskInfo.isTaskEnd()) {
            return true;
        }
        return false;
    }

    private void showProgressForm(IFormView view) {
        // This prevents a second progress form when the user clicks again while the task is still
        // running.
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotBlank(this.getJobFormInfo().getCaption())) {
            showParameter.setCaption(this.getJobFormInfo().getCaption());
        }
        // The progress form receives the app id, the serialized job form info and the task id, so
        // it can follow this task.
        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", getTaskId());
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        // The page id is stored so later clicks can tell that this progress form is already open.
        setProgressPageId(showParameter.getPageId());
    }
}
