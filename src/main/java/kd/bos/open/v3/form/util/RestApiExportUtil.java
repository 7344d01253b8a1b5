/*
 * Starts an asynchronous export of selected RESTful API records and delivers the exported file.
 * dispatch packs the operation key, entity and selected primary keys into a realtime scheduler job
 * and opens the job form on the plugin's view, naming restApiExportTaskCloseCallBack as the close
 * action. restApiExportTaskCloseCallBack reads the finished task's data and takes its url entry.
 * It then opens that entry as a one-time attachment URL built by genCustomAttachUrl.
 */
package kd.bos.open.v3.form.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.form.restapi.BaseRestApiListPlugin;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class RestApiExportUtil {
    public static void dispatch(BaseRestApiListPlugin form, String operateKey, String entity, List<Object> pkIds) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(String.format(ResManager.loadKDString("RESTful API资源：%s导出任务", "RestApiExportUtilTask_1", "bos-open-formplugin"),entity));
        // A fresh random id on every call makes each export dispatch a separate job.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.bos.open.v3.form.task.RestApiExportTask");
        Map<String, Object> params = new HashMap<>();
        params.put("operationKey",operateKey);
        params.put("entity",entity);
        params.put("pkIds",pkIds);
        jobInfo.setParams(params);
        // The callback is registered against the form under this action name, and the form's close
        // handling decides what receives the returned data.
        CloseCallBack closeCallBack = new CloseCallBack(form, "restApiExportTaskCloseCallBack");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("RESTful API资源导出中...", "RestApiExportUtilTask_2", "bos-open-formplugin"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.bos.open.v3.form.task.RestApiExportTaskClick");
        // 发起请求
        JobForm.dispatch(jobFormInfo, form.getView());
    }

    public static void restApiExportTaskCloseCallBack(AbstractFormPlugin form, Object returnData) {
        // Returns silently on null data, non-map data, a blank taskinfo entry, an unfinished task
        // or empty task data. Only a finished task with data leads to a download.
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String,Object> result = (Map<String, Object>) returnData;
            String taskInfoStr = (String) result.get("taskinfo");
            if(StringUtils.isBlank(taskInfoStr)){
                return;
            }
            TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            if (taskInfo.isTaskEnd()) {
                String data = taskInfo.getData();
                if(StringUtil.isEmpty(data)){
                    return;
                }
                // The task data is a JSON object whose url entry holds the exported file's path
                // relative to the client context path.
                Map<String,String> customData= JacksonUtil.readValue(data, Map.class);
                String url = D.s(customData.get("url"));
                IFormView view = form.getView();
                String oneTimeUrl = genCustomAttachUrl(url, true);
                view.openUrl(oneTimeUrl);
            }
        }
    }

    public static String genCustomAttachUrl(String url, boolean isBindPriorityItem) {
        DisposableUrlParam param = new DisposableUrlParam();
        param.setPkId(0);
        // The client's full context path and the given url are joined by plain concatenation, with
        // no separator added between them.
        param.setPath(RequestContext.get().getClientFullContextPath() + url);
        param.setEntityNum("openapi_apilist");
        // A permission item is bound to the link only when requested. The primary key is fixed at
        // 0 and the entity number at openapi_apilist.
        if (isBindPriorityItem) {
            param.setPermItem("4730fc9f000004ae");
        }

        return AttachmentServiceHelper.genCustomAttachUrl(param);
    }

}
