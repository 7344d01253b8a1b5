/*
 * Runs a progress form that dispatches one scheduled import job and follows it to the end. The job
 * definition arrives as a JSON custom parameter and is read into JobFormInfo. The task id either
 * arrives as a custom parameter, meaning the task is already running, or is stored in the page
 * cache after dispatch on the first progress-bar tick. Each later tick queries the task; once it
 * has ended, complete() shows the status and any log buttons, then a delayed client callback fills
 * the result labels and returns the serialized task to the parent. Until the task ends, a close
 * request becomes a stop or background confirmation.
 */
package kd.bos.openapi.form.plugin.importApi;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.task.OpenApiCaclCostTask;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.openapi.form.util.pdf.ExportAndDownloadUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 异步导入
 */
public class OpenApiAsyncImportPlugin  extends AbstractFormPlugin implements ProgresssListener{
    // 任务进度表单
    public static final String FORMID_TASKPROGRESS = "sch_taskprogress";

    // 任务参数
    public static final String CUSTPARAM_CLIENTJOBINFO = "sch_clientjobinfo"; // 任务类型（JobFormInfo对象）
    /**
     * Also used as the page-cache key for the dispatched id; when present as a custom parameter,
     * the form only follows that task and never dispatches.
     */
    public static final String CUSTPARAM_TASKID = "sch_taskid"; // 任务id

    // 缓存键
    private static final String CACHEKEY_ISSTART = "isstart"; // 是否开启了进度条
    /**
     * Written only by complete(), and read by beforeClosed to let the form close once the task has
     * ended.
     */
    private static final String CACHEKEY_ISFINISHED = "isfinished"; // 是否完成

    // 控件标识
    private static final String KEY_PROGRESSBAR = "job_progress"; // 进度条控件标识
    /**
     * The "job_resultdesc" label shows running progress text, and clientCallBack later overwrites
     * it with buildJobResultDesc.
     */
    private static final String KEY_LBLPROGRESS = "job_resultdesc"; // 任务进度信息控件标识
    private static final String KEY_STOP = "btnstop"; // 终止按钮标识
    private static final String KEY_MIN = "btnmin"; // 转入后台按钮标识

    // 确认框标识
    private static final String CONFIRMACTIONID_STOP = "continue_stop"; // 终止执行确认框标识
    /**
     * confirmCallBack checks only for this id; every other id, including CONFIRMACTIONID_STOP,
     * leads to doStop.
     */
    private static final String CONFIRMACTIONID_BACKGROUND = "continue_background"; // 转入后台确认框标识

    // 事件标识
    private static final String TASKCOMPLETE = "TASKCOMPLETE"; // 任务完成标识
    /**
     * The view-exceptions and download buttons are hidden in afterBindData and are shown only by
     * complete().
     */
    private static final String SHOWEXP = "showexp";
    private static final String DOWNLOAD = "download";
    // 是否可以关闭表单
    private boolean canClose = false;
    // 任务创建参数
    private JobFormInfo jobFormInfo;

    /**
     * Action id checked in closedCallBack: a child form with this id that closes returning
     * Boolean.TRUE makes this form return TRUE to its parent and close too.
     */
    public static final String IMPORT_API = "importapi";
    private static final Log log = LogFactory.getLog(OpenApiCaclCostTask.class);

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);

    }

    /**
     * Returns null when no JobFormInfo can be read from the custom parameter.
     */
    private JobInfo getJobInfo() {
        if (jobFormInfo == null) {
            jobFormInfo = getJobFormInfo();
        }
        if (jobFormInfo == null) {
            return null;
        }
        return jobFormInfo.getJobInfo();
    }

    // 获取FormInfo（反序列化）
    private JobFormInfo getJobFormInfo() {
        // Only a non-null result is cached, so when the parameter cannot be read, every call reads
        // it again.
        if (jobFormInfo == null) {
            // 获取JobObject并反序列化
            JobFormInfo formInfo = JacksonUtil.readValue(
                    (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_CLIENTJOBINFO),
                    new TypeReference<JobFormInfo>() {
                    });
            if (null == formInfo) {
                return null;
            } else {
                jobFormInfo = formInfo;
                return jobFormInfo;
            }
        }
        return jobFormInfo;
    }

    // 获取taskId
    private String getTaskId() {
        // 外部框架打开进度任务表单，不会直接分发执行任务，直接传入taskid，否则返回缓存中的taskId
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(CUSTPARAM_TASKID)) {
            // The custom parameter wins over the page cache, so a form opened for an existing task
            // always reports that id.
            return (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_TASKID);
        } else {
            return (String) this.getPageCache().get(CUSTPARAM_TASKID);
        }
    }

    private void setTaskId(String taskId) {
        this.getPageCache().put(CUSTPARAM_TASKID, taskId);
    }

    // 判断是否已经开启
    private boolean isStart() {
        // 外部框架打开进度任务表单，判断为已开启进度，直接进行查询
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(CUSTPARAM_TASKID)) {
            return true;
        }
        // A blank cache entry means the first progress tick has not happened yet.
        String start = this.getPageCache().get(CACHEKEY_ISSTART);
        if (StringUtils.isBlank(start)) {
            return false;
        }
        return Boolean.parseBoolean(start);
    }

    private void setStart(boolean start) {
        this.getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

    // 判断是否已完成
    private boolean isFinished() {
        String finished = this.getPageCache().get(CACHEKEY_ISFINISHED);
        if (StringUtils.isBlank(finished)) {
            return false;
        }
        return Boolean.parseBoolean(finished);
    }

    private void setFinished(boolean finished) {
        this.getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each tick of this bar calls onProgress, which does all dispatching and polling.
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.addProgressListener(this);
        // 注册按钮监听
        this.addClickListeners(KEY_STOP, KEY_MIN,SHOWEXP,DOWNLOAD,"btniknow");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 启动进度条
        this.startBar();
        // Stop and background are shown before the task state is known; setButtonVisible below
        // only adds visibility and never hides them.
        this.getView().setVisible(Boolean.TRUE, KEY_STOP, KEY_MIN);
        this.getView().setVisible(Boolean.FALSE,"btniknow",DOWNLOAD,SHOWEXP);

        // A blank id defers dispatch to the first onProgress tick; otherwise the current percent
        // and text are loaded at once, so a reopened form starts from the task's real state.
        String taskId = getTaskId();
        // 有taskId时说明任务已在执行，只需根据taskId查询进度，无需分发任务
        // taskId为空时，在onProgress事件中对任务进行分发
        if (StringUtils.isBlank(taskId)) {
            this.setProgressDesc(ResManager.loadKDString("等待任务执行", "OpenApiImportUtilTask_1", "bos-open-formplugin", new Object[0]));
        } else {
            // 根据taskId查询任务进度
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
            bar.setPercent(progress);
            // 显示进度信息
            this.setProgressDesc(taskInfo.getDesc());
            JobFormInfo jobFormInfo = this.getJobFormInfo();
            if (jobFormInfo != null) {
                // 若进度条信息中有终止和转入后台按钮，显示按钮
                this.setButtonVisible(jobFormInfo);
            }
        }
        this.getView().setVisible(Boolean.FALSE, new String[] { "showexp" });
        this.getView().setVisible(Boolean.FALSE, new String[] { "download" });
    }

    @Override
    public void click(EventObject e) {
        // Buttons are told apart by key; keys without a branch here do nothing.
        Control source = (Control) e.getSource();
        if (StringUtils.equals(source.getKey(), KEY_STOP)) {
            this.stop();
        } else if (StringUtils.equals(source.getKey(), KEY_MIN)) {
            this.tranBackground();
        }  else if (StringUtils.equals(source.getKey(), SHOWEXP)){
            FormShowParameter parameter = new FormShowParameter();
            // The error-log form gets the task id and "ishideschedule" true; job number and name
            // are added below when job info exists.
            parameter.setCustomParam("taskId", getTaskId());
            parameter.setCustomParam("ishideschedule", Boolean.valueOf(true));
            JobInfo jobInfo = getJobInfo();
            // 把提交任务的编码和名称带给调度日志，用于查询日志
            if (jobInfo != null) {
                parameter.setCustomParam("jobnumber", jobInfo.getNumber());
                // A null localized name is passed as an empty string.
                parameter.setCustomParam("jobname", jobInfo.getlName() == null ? "" : jobInfo.getlName().toString());
            }
            parameter.setCaption(
                    ResManager.loadKDString("异常日志详情", "TaskProgressFormEdit_11", "bos-schedule-form", new Object[0]));
            parameter.setShowTitle(true);
            parameter.setFormId("sch_errorjob_details");
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        } else if (StringUtils.equals(source.getKey(),DOWNLOAD)){
            // errorLog is the text that complete() cached from the task data; it is written to a
            // txt file and sent to the client, and the millisecond timestamp gives each download a
            // new file name. A failed download is only logged.
            String errorLog = this.getView().getPageCache().get("errorLog");
            String fp = ExportUtil.createTxt(errorLog);
            String fileName = "errorLog_"+System.currentTimeMillis()+".txt";
            try {
                ExportAndDownloadUtil.download(this.getView(), fp, fileName);
            } catch (Exception ex){
                log.error("download log error", ex);
            }
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        // Trace: first tick, isStart is false and the id is blank, so the task is dispatched; next
        // tick, isStart is true and the id is set, so the task is queried.
        String taskId = getTaskId();
        // 判断是否开启了进度条，首次进度事件时分发任务
        boolean start = this.isStart();
        // Set before dispatch, so a failed dispatch is not retried; later ticks then return early
        // at the blank-id check.
        this.setStart(true);
        if (!start && StringUtils.isBlank(taskId)) {
            dispatchTask();
        } else {
            // 任务未分发成功，不查询进度
            if (StringUtils.isBlank(taskId)) {
                return;
            }
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // 任务已结束
            if (taskInfo.isTaskEnd()) {
                // After complete(), only "btniknow" stays visible, because stop and background no
                // longer apply.
                this.complete(taskInfo, e);
                this.getView().setVisible(Boolean.TRUE, "btniknow");
                this.getView().setVisible(Boolean.FALSE, KEY_STOP, KEY_MIN);
            } else {
                int progress = taskInfo.getProgress();
                String desc = taskInfo.getDesc();
                e.setProgress(progress);
                // The last running percent is cached so that complete() can put the bar back to it
                // when the task fails.
                this.getPageCache().put("progress", String.valueOf(progress));
                if (StringUtils.isNotBlank(desc)) {
                    this.setProgressDesc(desc);
                }
            }
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // Before the first progress tick the form cannot be closed at all.
        if (!this.isStart()) {
            e.setCancel(true);
            return;
        }
        // Once closing is allowed, an ended task's serialized info is returned to the parent
        // before the close goes ahead; a running task is left alone.
        if (canClose || isFinished()) {
            String taskId = getTaskId();
            if (StringUtils.isBlank(taskId)) {
                return;
            }
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (!taskInfo.isTaskEnd())
                return;
            returnResult(taskInfo);
            return;
        }
        JobFormInfo jobFormInfo = this.getJobFormInfo();
        if (jobFormInfo == null) {
            return;
        }

        String taskId = getTaskId();
        if (StringUtils.isBlank(taskId)) {
            return;
        }

        // When both are allowed, stopping is offered before moving the task to the background; the
        // close is cancelled either way and is left to the confirmation's outcome.
        if (jobFormInfo.isCanStop()) {
            this.stop();
            e.setCancel(true);
        } else if (jobFormInfo.isCanBackground()) {
            this.tranBackground();
            e.setCancel(true);
        } else {
            // 不能关闭
            e.setCancel(true);

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Any answer other than Yes restarts the bar that stop() or tranBackground() paused, so
        // polling resumes.
        if (evt.getResult() != MessageBoxResult.Yes) {
            // 不终止，继续执行任务
            this.startBar();
        } else {
            if (StringUtils.equals(evt.getCallBackId(), CONFIRMACTIONID_BACKGROUND)) {
                this.doTranBackground();
            } else {
                this.doStop();
            }
        }
    }

    private void startBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    private void closeForm() {
        // Must be set before close(), which runs beforeClosed; the task's progress page id is also
        // cleared.
        this.canClose = true;
        TaskClientProxy.setProgressPageId(getTaskId(), "");
        this.getView().close();
    }

    private void dispatchTask() {
        JobFormInfo jobFormInfo = this.getJobFormInfo();
        if (jobFormInfo == null) {
            return;
        }
        // 未设置appId时使用当前表单的服务appId
        if (StringUtils.isBlank(jobFormInfo.getJobInfo().getAppId())) {
            // Only a blank appId is replaced, with the service app of the form that opened this
            // one.
            jobFormInfo.getJobInfo().setAppId(this.getView().getFormShowParameter().getServiceAppId());
        }
        // The returned id goes to the page cache so that later ticks poll this task.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        this.setTaskId(taskId);
        this.setButtonVisible(jobFormInfo);
    }

    private void complete(TaskInfo taskInfo, ProgressEvent e) {
        // Set first so that the form can close from here on, whichever path follows.
        this.setFinished(true);
        // 失败直接显示失败信息
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            // 只有失败才单独展示查看按钮
            getView().setVisible(true, new String[] { "showexp" });
            // 前端弹出错误提示
            String errMsg = ResManager.loadKDString("任务执行出错，详情请查阅调度运行日志，任务ID:%s。", "TaskProgressFormEdit_2",
                    "bos-schedule-form", new Object[0]);
            this.getView().showErrorNotification(String.format(errMsg, taskInfo.getId()));
            // 禁用终止和转入后台按钮
            this.getView().setEnable(Boolean.FALSE, KEY_STOP, KEY_MIN);
            stopBar();
            String str_progress = this.getPageCache().get("progress");
            if (StringUtils.isNotEmpty(str_progress)) {
                e.setProgress(Integer.parseInt(str_progress));
            }
            return;
        }
        // 任务未失败时，如果有异常信息，显示下载按钮
        if (StringUtil.isNotEmpty(taskInfo.getData())) {
            try {
                Map map= JacksonUtil.readValue(taskInfo.getData(), Map.class);
                Object buildJobResultDesc = (map != null) ? map.get("buildJobResultDesc") : null;
                Object buildErrorDesc = (map != null) ? map.get("buildErrorDesc") : null;
                Object buildFaild = (map != null) ? map.get("buildFaild") : null;
                // 有失败数据时，可下载结果描述
                if (buildFaild!=null && buildFaild.equals("true")) {
                    getPageCache().put("errorLog",String.valueOf(buildJobResultDesc));
                    getView().setVisible(true,new String[]{"download"});
                }
                // 有解析异常时，可下载异常信息
                if (null != buildErrorDesc && StringUtil.isNotEmpty(String.valueOf(buildErrorDesc))) {
                    getPageCache().put("errorLog",String.valueOf(buildErrorDesc));
                    getView().setVisible(true,new String[]{"download"});
                }
            } catch (Exception ex){
                throw ex;
            }
        }
        // 不管是中止任务还是任务执行完毕，都说明进度任务执行完毕
        String msg;
        // ABORTED, the result of doStop, and any other ended status both set the bar to 100; only
        // the text differs.
        if (StringUtils.equalsIgnoreCase("ABORTED", taskInfo.getStatus())) {
            // 如果是终止，进度框内显示"任务已终止"
            msg = ResManager.loadKDString("任务已终止", "TaskProgressFormEdit_10", "bos-schedule-form", new Object[0]);
        } else {
            msg = ResManager.loadKDString("任务执行完毕", "TaskProgressFormEdit_3", "bos-schedule-form", new Object[0]);
        }
        this.setProgressDesc(msg);
        e.setProgress(100);
        // The bar is stopped after the callback is scheduled, so no further ticks poll;
        // clientCallBack queries the task again on its own.
        this.getView().addClientCallBack(TASKCOMPLETE, 1500);
        this.stopBar();
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // The task is queried again and its data parsed as a map: buildResult takes priority as
        // the result text; otherwise buildPraseResult is shown, and a missing one appears as
        // "null" through String.valueOf.
        if (TASKCOMPLETE.equals(e.getName())) {
            try {
                String taskId = getTaskId();
                if (StringUtils.isBlank(taskId)) {
                    return;
                }
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
                if (taskInfo.isTaskEnd() && StringUtil.isNotEmpty(taskInfo.getData())) { // a stopped task leaves no data
                    String data = taskInfo.getData();
                    Map<String, Object> map = JacksonUtil.readValue(data,Map.class);
                    String buildResult = (String)map.get("buildResult");
                    String buildPraseResult = String.valueOf(map.get("buildPraseResult"));
                    String desc="";
                    if(StringUtil.isNotEmpty(buildResult)){
                        // 有buildResult时优先显示
                        desc = buildResult;
                    }else{
                        // 否则显示解析结果
                        desc = buildPraseResult;
                    }
                    String buildJobResultDesc = (String)map.get("buildJobResultDesc");

                    this.showJobDescription("job_result",desc);
                    this.showJobDescription("job_resultdesc",buildJobResultDesc);
                    // Serialized task info goes to the parent only when the status is COMPLETED;
                    // parse or cast errors end up in the notification below.
                    returnResult(null);
                    // 任务成功执行，结果返回给上层
                    if (StringUtils.equalsIgnoreCase("COMPLETED", taskInfo.getStatus())) {
                        returnResult(taskInfo);
                    }
                }
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    /**
     * The control found by key is used as a Label.
     */
    private void showJobDescription(String controlName,String desc) {
        Label label = this.getView().getControl(controlName);
        label.setText(desc);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The return data must equal Boolean.TRUE; any other return data from the child is
        // ignored.
        if(event.getActionId().equals(IMPORT_API) && null != event.getReturnData() && event.getReturnData().equals(Boolean.TRUE)){
            this.getView().returnDataToParent(Boolean.TRUE);
            this.getView().close();
        }
    }

    /**
     * Cancel is relabelled "continue" and Yes "stop"; the bar is paused until confirmCallBack
     * restarts it or the task is stopped.
     */
    private void stop() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMACTIONID_STOP, this);
        // 增加自定义按钮
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("继续执行", "TaskProgressFormEdit_4",
                "bos-schedule-form", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("终止执行", "TaskProgressFormEdit_5",
                "bos-schedule-form", new Object[0]));

        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("任务还没有执行完毕，您是否确认要终止执行？", "TaskProgressFormEdit_6",
                "bos-schedule-form", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        // 确认期间暂停进度条
        this.stopBar();
    }

    private void doStop() {
        // Restarting the bar lets later ticks find the aborted task and run complete().
        this.startBar();
        String taskId = getTaskId();
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        // The scheduler is asked to stop the task first, then TaskClientProxy suspends it on the
        // client side with the same job info.
        ScheduleServiceHelper.stopTask(taskId);
        TaskClientProxy.suspend(this.getJobFormInfo(), taskId);
    }

    // 转入后台
    private void tranBackground() {
        // Same confirmation pattern as stop(), but with background labels and the
        // CONFIRMACTIONID_BACKGROUND callback id.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMACTIONID_BACKGROUND, this);
        // 增加自定义按钮
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "TaskProgressFormEdit_7", "bos-schedule-form", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("后台执行", "TaskProgressFormEdit_8", "bos-schedule-form", new Object[0]));

        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("任务还没有执行完毕，您是否确认要转入后台执行？", "TaskProgressFormEdit_9",
                "bos-schedule-form", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        // 确认期间暂停进度条
        this.stopBar();
    }

    private void doTranBackground() {
        // The form is closed before the task id check, so it closes even when no task was
        // dispatched.
        this.closeForm();
        String taskId = getTaskId();
        if (StringUtils.isBlank(taskId)) {
            // 暂未获得taskId，不加入后台任务
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // TaskClientProxy.addTask is called only when the task is not already known to
        // TaskClientProxy, so the task is never added twice.
        if (!TaskClientProxy.isExistTask(taskId)) {
            // 任务不在客户端任务列表中时加入
            TaskClientProxy.addTask(this.getView(), this.getJobFormInfo(), taskInfo);
        }
    }

    private void setProgressDesc(String desc) {
        // Writes to the same "job_resultdesc" label that clientCallBack later fills.
        Label lblDesc = getControl(KEY_LBLPROGRESS);
        lblDesc.setText(desc);
    }

    // 根据是否可以终止或者转入后台来设置是否显示按钮
    private void setButtonVisible(JobFormInfo jobFormInfo) {
        // Each flag only turns its button on; buttons already visible stay as they are.
        if (jobFormInfo.isCanStop()) {
            // 设置终止按钮可见
            this.getView().setVisible(Boolean.TRUE, KEY_STOP);
        }
        if (jobFormInfo.isCanBackground()) {
            // 设置转入后台按钮可见
            this.getView().setVisible(Boolean.TRUE, KEY_MIN);
        }
    }

    // 返回结果
    private void returnResult(TaskInfo taskInfo) {
        Map<String, String> result = packageReturnResult(taskInfo);
        // A null map, which packageReturnResult gives for a null task, sends nothing to the
        // parent.
        if (result == null) {
            return;
        }
        this.getView().returnDataToParent(result);
    }

    /**
     * Public static, so other code can build the same payload: "taskinfo" holds the task
     * serialized to JSON and "taskend" holds "true" or "false".
     */
    public static Map<String, String> packageReturnResult(TaskInfo taskInfo) {
        if (taskInfo == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        if (taskInfo != null) {
            String taskInfoStr = SerializationUtils.toJsonString(taskInfo);
            result.put("taskinfo", taskInfoStr);
            result.put("taskend", String.valueOf(taskInfo.isTaskEnd()));
        }
        return result;
    }
}
