/*
 * Handles a click on the MCP YAML import job. When the task has ended, it clears the task and
 * opens a modal result form filled from the task's JSON data; otherwise it opens the progress
 * form. showProgressForm opens at most one progress form and passes it the job caption, app id,
 * serialised job info and task id. It reuses the job's close callback, so closing the progress
 * form reaches the same handler as the job.
 */
package kd.bos.openapi.form.plugin.mcp;

import java.util.Map;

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

public class McpImportTaskClick extends AbstractTaskClick {
    public static final String FORMID_TASKPROGRESS = "sch_taskprogress";
    /**
     * Same key that McpImportApiPlugin uses to hand job info to its form.
     */
    public static final String CUSTPARAM_CLIENTJOBINFO = "sch_clientjobinfo";
    public static final String CUSTPARAM_TASKID = "sch_taskid";
    

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        IFormView mainView = getMainView();
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            String data = taskInfo.getData();

            // The task data is read as a JSON object; only buildResult and buildJobResultDesc are
            // passed on, and a missing key gives a null parameter.
            Map<String,Object> map = JacksonUtil.readValue(data, Map.class);

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("openapi_importing_asyn_sh");
            showParameter.setCaption(ResManager.loadKDString("MCP YAML导入完成", "McpImportTaskClick_0", "bos-open-formplugin"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            showParameter.setCustomParam("buildResult", map == null ? null : map.get("buildResult"));
            showParameter.setCustomParam("buildJobResultDesc", map == null ? null : map.get("buildJobResultDesc"));

            // successCall is always true here, since this branch is reached only after the task
            // ends.
            showParameter.setCustomParam("successCall", true);

            mainView.showForm(showParameter);
        } else {
            showProgressForm(mainView);
        }

    }

    private void showProgressForm(IFormView view) {
        // Returns early when a progress form already exists, so repeated clicks do not stack modal
        // forms.
        if(isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_TASKPROGRESS);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put(CUSTPARAM_CLIENTJOBINFO, jobInfoStr);
        showParameter.getCustomParams().put(CUSTPARAM_TASKID, getTaskId());

        // Reusing the job's callback (mcpImportTaskCloseCallBack when built by McpImportApiPlugin)
        // sends this form's close to the same handler.
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        //设置进度表单唯一标识
        setProgressPageId(showParameter.getPageId());
    }
}
