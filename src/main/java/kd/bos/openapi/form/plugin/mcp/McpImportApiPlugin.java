/*
 * Runs the upload-then-import dialog for MCP YAML files: OK is enabled only while the attachment
 * panel holds files. The "import" operation packs the file URLs, names and chosen import mode into
 * a realtime job run by McpImportTask. The job description is serialised into a modal form whose
 * close is reported under "importapi", while the job form's own close callback uses
 * "mcpImportTaskCloseCallBack". closedCallBack treats either id as completion, returning TRUE to
 * the parent and closing without looking at the returned data.
 */
package kd.bos.openapi.form.plugin.mcp;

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
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.openapi.base.dts.ImportMode;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;

public class McpImportApiPlugin extends AbstractFormPlugin implements UploadListener, RestApiCommonConst {

    private static final Log log = LogFactory.getLog(McpImportApiPlugin.class);
    /**
     * Resource module under which the captions and the job name are looked up by key.
     */
    private static final String RES_MODULE = "bos-open-formplugin";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("view", "importmodel", "btncancel", "btnok");
        final AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
        // Without this registration afterUpload and afterRemove would not fire, and OK would keep
        // its initial state.
        attachmentPanel.addUploadListener(this);
    }

    /**
     * Disables btnok when the panel list is empty and enables it otherwise. For example, after
     * uploading one file and then removing it, the button ends disabled.
     */
    private void setSaveByResIsEmpty() {
        final AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
        final List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
        this.getView().setEnable(list.isEmpty() ? Boolean.FALSE : Boolean.TRUE, new String[] { "btnok" });
    }

    public void afterCreateNewData(final EventObject e) {
        this.setSaveByResIsEmpty();
    }

    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the operation keyed "import" builds and starts the job.
        if ("import".equals(args.getOperateKey())) {
            final AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
            final List<Map<String, Object>> attDataList = attachmentPanel.getAttachmentData();
            List<String> fileUrls = new ArrayList<>(attDataList.size());
            List<String> fileNames = new ArrayList<>(1);
            // Filled in one pass, so position i in both lists belongs to the same attachment.
            attDataList.forEach(it -> {
                fileUrls.add(it.get("url").toString());
                fileNames.add(it.get("name").toString());
            });
            Map<String, Object> externInfo = new HashMap<>();
            externInfo.put("$IMPORT_MAIN_ENTITY_NUMBER", this.getView().getFormShowParameter().getCustomParam("$IMPORT_MAIN_ENTITY_NUMBER"));
            Object importmode = getModel().getValue("importmodel");
            // toString is called on the field value directly, so importmodel must hold a value
            // when import runs.
            String importmode1 = importmode.toString();
            // Case-insensitive: "ignore" selects IGNORED, and every other value selects OVERWRITE.
            if ("ignore".equalsIgnoreCase(importmode1)) {
                externInfo.put("IMPORT_MODE", ImportMode.IGNORED);
            } else {
                externInfo.put("IMPORT_MODE", ImportMode.OVERWRITE);
            }
            // No attachments means no form and no job.
            if (fileUrls.size() > 0) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("openapi_importing_asyn");
                // The same caption key is used for the job form in createJobInfo, so both show the
                // same text.
                showParameter.setCaption(ResManager.loadKDString("MCP YAML导入中...", "McpImportApiPlugin_0", RES_MODULE));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("fileUrls", fileUrls);
                showParameter.setCustomParam("fileNames", fileNames);
                showParameter.setCustomParam("importmodel", externInfo);

                JobFormInfo jobInfo = createJobInfo(fileUrls, fileNames, externInfo);
                showParameter.setCustomParam("sch_clientjobinfo", JacksonUtil.writeValueAsString(jobInfo));

                // This literal must match the first id checked in closedCallBack.
                showParameter.setCloseCallBack(new CloseCallBack(this, "importapi"));
                this.getView().showForm(showParameter);
            }
        }
    }
    /**
     * Builds a realtime job in app bos under the current user and language, with a random UUID id,
     * pointing at McpImportTask. Its params carry total (the file count, e.g. 2 for two files)
     * plus the URL list, the name list and the extern info.
     */
    private JobFormInfo createJobInfo(List<String> fileUrls, List<String> fileNames, Map<String, Object> externInfo) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("MCP YAML导入任务", "McpImportApiPlugin_1", RES_MODULE));

        jobInfo.setId(UUID.randomUUID().toString());
        // The current user id is parsed as a long; a non-numeric id throws NumberFormatException
        // here.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setTaskClassname("kd.bos.openapi.form.plugin.mcp.McpImportTask");
        Map<String, Object> params = new HashMap<>();
        params.put("total", fileUrls.size());
        params.put("fileUrls", fileUrls);
        params.put("fileNames", fileNames);
        params.put("externInfo", externInfo);
        jobInfo.setParams(params);
        // This id is also handled by closedCallBack below, so closing the job form closes this
        // dialog as well.
        CloseCallBack closeCallBack = new CloseCallBack(this, "mcpImportTaskCloseCallBack");

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("MCP YAML导入中...", "McpImportApiPlugin_0", RES_MODULE));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        // McpImportTaskClick handles clicks on the job, showing either the result form or the
        // progress form.
        jobFormInfo.setClickClassName("kd.bos.openapi.form.plugin.mcp.McpImportTaskClick");

        return jobFormInfo;
    }

    public void closedCallBack(final ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Either id counts as done, and the return data is not inspected, so any close reported
        // under these ids returns TRUE to the parent.
        if ("importapi".equals(actionId)
                || "mcpImportTaskCloseCallBack".equals(actionId)) {
            this.getView().returnDataToParent(Boolean.TRUE);
            this.getView().close();
        }

    }

    public void afterUpload(final UploadEvent evt) {
        this.setSaveByResIsEmpty();
    }

    /**
     * Rechecks after a removal, so clearing the last file disables OK.
     */
    public void afterRemove(final UploadEvent evt) {
        this.setSaveByResIsEmpty();
    }
}
