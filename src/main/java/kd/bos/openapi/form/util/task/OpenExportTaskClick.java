/*
 * Handles clicks on the entry of a running or finished export task in the client. click queries
 * the task first. While the task runs, a modal progress form is opened, and only once. After the
 * task ends, its status decides what happens: an error details page, a cancellation tip, or
 * opening the export's download link read from the task data. release lets the entry go only after
 * the task has ended.
 */
package kd.bos.openapi.form.util.task;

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

public class OpenExportTaskClick extends AbstractTaskClick {


    @Override
    public void click(ClickEventArgs e) {
        //根据状态来判断 显示不同的内容
        TaskInfo taskInfo = queryTask();
        IFormView mainView = getMainView();
        if (taskInfo.isTaskEnd()) {
            showMessageByStatus(e, taskInfo, mainView);
        } else {
            showProgressForm(mainView);
        }
    }

    private void showMessageByStatus(ClickEventArgs e, TaskInfo taskInfo, IFormView mainView) {
        String status = taskInfo.getStatus();
        // Only FAILED, ABORTED and COMPLETED get a response; any other ending status leaves the
        // click without effect.
        if (status.equals("FAILED")) {
            showErrDetailMessage();
        } else if (status.equals("ABORTED")) {
            getMainView().showTipNotification(String.format(ResManager.loadKDString("此任务已取消，原因：%s", "OpenApiExportUtilTask_5", "bos-open-formplugin", new Object[0]), taskInfo.getStatusDesc()));
        } else if (status.equals("COMPLETED")) {
            openUrl(e, taskInfo, mainView);
        }
    }


    private void showErrDetailMessage() {
        FormShowParameter parameter = new FormShowParameter();
        // The task id, job number and job name let the error details page show this run; the name
        // falls back to an empty string when it is unset.
        parameter.setCustomParam("taskId", this.getTaskId());
        parameter.setCustomParam("ishideschedule", true);
        JobInfo jobInfo = this.getJobFormInfo().getJobInfo();
        if (jobInfo != null) {
            parameter.setCustomParam("jobnumber", jobInfo.getNumber());
            parameter.setCustomParam("jobname", jobInfo.getlName() == null ? "" : jobInfo.getlName().toString());
        }

        parameter.setCaption(ResManager.loadKDString("异常日志详情", "TaskProgressFormEdit_11", "bos-schedule-form", new Object[0]));
        parameter.setShowTitle(true);
        parameter.setFormId("sch_errorjob_details");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getMainView().showForm(parameter);
    }

    private void openUrl(ClickEventArgs e, TaskInfo taskInfo, IFormView mainView) {
        String data = taskInfo.getData();
        // The task data is the JSON form of the map OpenExportTask sends with feedbackCustomdata,
        // so it holds the "url" key.
        Map<String, String> customData = (Map<String, String>) JSON.parse(data);
        String url = customData.get("url");
        // The stored URL is not opened directly; ExportUtil.genCustomAttachUrl with true produces
        // the link that is opened.
        String oneTimeUrl = ExportUtil.genCustomAttachUrl(url, true);
        mainView.openUrl(oneTimeUrl);
        //设置成true关闭任务
        e.setClearTask(true);
    }

    /**
     * Item clicks are ignored; no item actions are handled.
     */
    @Override
    public void itemClick(ItemClickEventArgs itemClickEventArgs) {

    }

    @Override
    public boolean release() {
        TaskInfo taskInfo = this.queryTask();
        // True only after the task has ended, so the entry of a running task is kept.
        if (taskInfo.isTaskEnd()) {
            return true;
        } else {
            return false;
        }
    }

    private void showProgressForm(IFormView view) {
        // Stops a second progress form from opening when the user clicks again while the task
        // runs.
        if (this.isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        //显示处理页面
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        if (!StringUtils.isBlank(this.getJobFormInfo().getCaption())) {
            showParameter.setCaption(this.getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());

        // The serialized job info and the task id are passed so the progress form shows this task,
        // and its page id is then recorded.
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        this.getMainView().sendFormAction(view);
        this.setProgressPageId(showParameter.getPageId());
    }

}
