/*
 * When the user clicks a background RESTful API parsing task, shows either its result or its
 * progress. click queries the task state first. A finished task is cleared, and its JSON data is
 * unpacked into custom parameters of a modal result form opened on the main view. A running task
 * is routed to showProgressForm, which opens the scheduler's progress form only while
 * isExistProgressForm reports none. It passes that form the job form info, app id and task id, and
 * records the new page id.
 */
package kd.bos.open.v3.form.task;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 实现AbstractTaskClick，接收点击间隔内的任务，自定义逻辑展示解析结果或任务进度
 */
public class RestApiPraseTaskClick extends AbstractTaskClick {

    public static final String FORMID_TASKPROGRESS = "sch_taskprogress";
    /**
     * Custom-parameter key that carries the job form info, serialized as JSON, to the progress
     * form.
     */
    public static final String CUSTPARAM_CLIENTJOBINFO = "sch_clientjobinfo";
    public static final String  CUSTPARAM_TASKID = "sch_taskid";

    @Override
    public void click(ClickEventArgs e) {

        TaskInfo taskInfo = queryTask();
        IFormView mainView = getMainView();
        //弹出导入结果界面
        if (taskInfo.isTaskEnd()) {//任务已经结束,手动清除任务
            e.setClearTask(true);
            String data = taskInfo.getData();
            // The task's data string is read as a JSON object whose buildPraseResult, buildResult
            // and buildJobResultDesc entries feed the result form.
            Map<String,Object> map= JacksonUtil.readValue(data, Map.class);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("openapi_importing_asyn_sh");
            showParameter.setCaption(ResManager.loadKDString("RESTful API解析完成","RestApiPraseTaskClick1",
                    "bos-open-formplugin",new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // buildPraseResult wins when it is present and non-empty as a string. Otherwise
            // buildResult is passed, and that value may itself be null.
            if(map.get("buildPraseResult") != null && StringUtil.isNotEmpty(String.valueOf(map.get("buildPraseResult")))){
                showParameter.setCustomParam("buildResult", map.get("buildPraseResult"));
            }else{
                showParameter.setCustomParam("buildResult", map.get("buildResult"));
            }
            showParameter.setCustomParam("buildJobResultDesc", map.get("buildJobResultDesc"));
            showParameter.setCustomParam("successCall", Boolean.TRUE);
            mainView.showForm(showParameter);
        }else{
            showProgressForm(mainView);
        }
    }

    private void showProgressForm(IFormView view){
        // Returns early so that repeated clicks on a running task do not open a second progress
        // form while one exists.
        if (isExistProgressForm()) {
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
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());

        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        // Stores the page id of the progress form just shown through setProgressPageId.
        setProgressPageId(showParameter.getPageId());
    }

}
