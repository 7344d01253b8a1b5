/*
 * Drives an upload-and-import dialog: the OK button stays disabled until the attachment panel
 * holds at least one file, and the "import" operation turns the uploaded files into a realtime
 * background job. afterDoOperation collects the file URLs and names and the chosen import mode. It
 * builds a JobFormInfo through createJobInfo, serialises it into a modal form and registers a
 * close callback under IMPORT_API. closedCallBack passes TRUE to the parent and closes this dialog
 * when that form returns its result. registerListener must run first so that upload and remove
 * events reach the enable check.
 */
package kd.bos.openapi.form.plugin.importApi;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.dts.ImportMode;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;

public class OpenApiImportApiPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String BOS_FORM_BUSINESS = "bos-form-business";
    /**
     * Action id shared by the close callback set in afterDoOperation and the check in
     * closedCallBack; both sides must use the same value.
     */
    public static final String IMPORT_API = "importapi";

    private static final Log log = LogFactory.getLog(OpenApiImportApiPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("view", "importmodel", "btncancel", "btnok");
        final AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
        // Registering this plugin as upload listener is what routes afterUpload and afterRemove to
        // the enable check.
        attachmentPanel.addUploadListener(this);
    }

    /**
     * Enables btnok only while the attachment panel lists at least one file. It is called after
     * new data, after each upload and after each removal, so the button always matches the current
     * list.
     */
    private void setSaveByResIsEmpty() {
        final AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
        final List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
        this.getView().setEnable(list.isEmpty() ? Boolean.FALSE : Boolean.TRUE, new String[] { "btnok" });
    }

    /**
     * Runs on the freshly created form, when the panel is empty, so the OK button starts disabled.
     */
    public void afterCreateNewData(final EventObject e) {
        this.setSaveByResIsEmpty();
    }

    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the operation keyed "import" starts a job; other operations get only the base
        // handling.
        if ("import".equals(args.getOperateKey())) {
            final AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
            final List<Map<String, Object>> attDataList = attachmentPanel.getAttachmentData();
            List<String> fileUrls = new ArrayList<>(attDataList.size());
            List<String> fileNames = new ArrayList<>(1);
            // Both lists are filled in the same pass, so index i in fileUrls and fileNames refers
            // to the same attachment. For example, two uploads give two URLs and two names in
            // matching order.
            attDataList.stream().forEach(it -> {
                fileUrls.add(it.get("url").toString());
                fileNames.add(it.get("name").toString());
            });
            Map<String, Object> externInfo = new HashMap<>();
            // The main entity number comes from the custom parameter this dialog was opened with
            // and is passed on unchanged to the job.
            externInfo.put("$IMPORT_MAIN_ENTITY_NUMBER", this.getView().getFormShowParameter().getCustomParam("$IMPORT_MAIN_ENTITY_NUMBER"));
            Object importmode = getModel().getValue("importmodel");
            // toString is called on the field value directly, so importmodel must hold a value
            // when import runs.
            String importmode1 = importmode.toString();
            // The comparison ignores case, so "ignore" or "IGNORE" selects IGNORED; any other
            // value falls back to OVERWRITE.
            if ("ignore".equalsIgnoreCase(importmode1)) {
                externInfo.put("IMPORT_MODE", ImportMode.IGNORED);
            } else {
                externInfo.put("IMPORT_MODE", ImportMode.OVERWRITE);
            }
            // With no attachments nothing is shown and no job is built.
            if (fileUrls.size() > 0) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("openapi_importing_asyn");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("fileUrls", fileUrls);
                showParameter.setCustomParam("fileNames", fileNames);
                showParameter.setCustomParam("importmodel", externInfo);

                JobFormInfo jobInfo = createJobInfo(fileUrls, fileNames, externInfo);
                // The whole JobFormInfo, params included, is serialised with JacksonUtil and
                // handed to the modal form under sch_clientjobinfo.
                showParameter.setCustomParam("sch_clientjobinfo", JacksonUtil.writeValueAsString(jobInfo));

                showParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_API));
                this.getView().showForm(showParameter);
            }
        }
    }
    /**
     * Builds a realtime job in app bos, run as the current user in the current language, with a
     * fresh random UUID so each import is a separate job. The params carry total (the file count,
     * e.g. 3 for three uploads), the URLs, the names and the extern info. The form side allows
     * backgrounding and stopping and names the class used on click.
     */
    private JobFormInfo createJobInfo(List<String> fileUrls, List<String> fileNames, Map<String, Object> externInfo) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(String.format(ResManager.loadKDString("OpenAPI资源：导入任务", "OpenApiImportUtilTask_2", "bos-open-formplugin")));

        jobInfo.setId(UUID.randomUUID().toString());
        // The current user id is parsed as a long; a non-numeric id throws NumberFormatException
        // here.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setTaskClassname("kd.bos.openapi.base.task.importTask.OpenImportTask");
        Map<String, Object> params = new HashMap<>();
        params.put("total", fileUrls.size());
        params.put("fileUrls", fileUrls);
        params.put("fileNames", fileNames);
        params.put("externInfo", externInfo);
        jobInfo.setParams(params);
        // This callback uses a different action id from IMPORT_API, so closedCallBack in this
        // class does not act on it.
        CloseCallBack closeCallBack = new CloseCallBack(this, "openImportTaskCloseCallBack");

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("OpenAPI资源导入中...", "OpenApiImportUtilTask_3", "bos-open-formplugin"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.bos.openapi.base.task.importTask.OpenImportTaskClick");

        return jobFormInfo;
    }

    public void closedCallBack(final ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The progress form returns its task result (a map); no return data leaves the dialog open.
        if (event.getActionId().equals(IMPORT_API) && null != event.getReturnData()) {
            this.getView().returnDataToParent(Boolean.TRUE);
            this.getView().close();
        }

    }

    public void afterUpload(final UploadEvent evt) {
        this.setSaveByResIsEmpty();
    }

    /**
     * Removal rechecks too, so deleting the last file disables OK again.
     */
    public void afterRemove(final UploadEvent evt) {
        this.setSaveByResIsEmpty();
    }
}
