/*
 * Handles clicks on an import task's entry in the scheduler UI. While the task runs, a click opens
 * the shared modal progress form, once only. After the task ends, a click clears the task and
 * reads "buildResult" and "buildJobResultDesc" from the task's JSON data. It then shows them in a
 * modal result form.
 */
package kd.bos.open.v3.form.task;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public class RestApiImportTaskClick extends AbstractTaskClick {
    /**
     * These form id and parameter keys are the same values the export click handler writes as
     * literals.
     */
    public static final String FORMID_TASKPROGRESS = "sch_taskprogress";
    public static final String CUSTPARAM_CLIENTJOBINFO = "sch_clientjobinfo";
    public static final String CUSTPARAM_TASKID = "sch_taskid";


    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        IFormView mainView = getMainView();
        //任务完成，显示结果
        if (taskInfo.isTaskEnd()) {
            // Every ended task takes this path whatever its status, and it is marked for clearing
            // before the result form opens.
            e.setClearTask(true);
            String data = taskInfo.getData();
            // The task data is parsed with Jackson into a map; only its two build fields are
            // passed on, along with successCall set to true.
            Map<String, Object> map = JacksonUtil.readValue(data, Map.class);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("openapi_importing_asyn_sh");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("buildResult", map.get("buildResult"));
            showParameter.setCustomParam("buildJobResultDesc", map.get("buildJobResultDesc"));
            showParameter.setCustomParam("successCall", true);
            mainView.showForm(showParameter);
        } else {
            showProgressForm(mainView);
        }
    }

    private void showProgressForm(IFormView view) {
        // Repeated clicks while running reuse the existing progress form instead of opening
        // another.
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_TASKPROGRESS);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotBlank(this.getJobFormInfo().getCaption())) {
            showParameter.setCaption(this.getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showParameter.getCustomParams().put(CUSTPARAM_CLIENTJOBINFO, jobInfoStr);
        showParameter.getCustomParams().put(CUSTPARAM_TASKID, getTaskId());
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        // Storing the page id is what later isExistProgressForm checks rely on to spot the open
        // form.
        setProgressPageId(showParameter.getPageId());
    }
}
