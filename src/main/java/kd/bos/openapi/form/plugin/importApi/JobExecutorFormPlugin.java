/*
 * Runs an OpenAPI import inside a form, with a progress bar and two labels reporting on it.
 * afterCreateNewData reads the show parameters into fields. beforeBindData starts the bar at zero.
 * afterBindData then imports synchronously through one of two cloud paths, producing either
 * OpenImportResponse or RestApiImportResponse items, and writes a count summary and a per-item
 * description to the labels. The shared flag starts true and the work methods clear it when the
 * import throws, which decides whether afterBindData shows results or only a failure state. The
 * failure text is kept in the page cache so that a later download operation can turn it into a
 * text file.
 */
package kd.bos.openapi.form.plugin.importApi;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.dts.RestApiImport;
import kd.bos.open.v3.core.dts.RestApiImportResponse;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.openapi.base.dts.ImportMode;
import kd.bos.openapi.base.dts.bean.OpenImportResponse;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.openapi.form.util.ImportUtil;
import kd.bos.openapi.form.util.pdf.ExportAndDownloadUtil;

/**
 * Registers itself as listener of its own job_progress bar, but onProgress does nothing, so the
 * bar moves only through the explicit setPercent, start and stop calls below.
 */
public class JobExecutorFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private final static Log LOG = LogFactory.getLog(JobExecutorFormPlugin.class);

    /**
     * total is the number of file URLs, and stays 0 when none were passed. index counts the files
     * imported before a failure stops the loop.
     */
    private int total = 0;
    private int index = 0;
    /**
     * fileUrls and fileNames are read as parallel lists: the loop takes the name at the same
     * position as each URL for its error messages.
     */
    private List<String> fileUrls;
    private List<String> fileNames;
    /**
     * Passed unchanged to ImportUtil.importDts in the file loop; the cloud paths build their own
     * map instead.
     */
    private Map<String, Object> externInfo;
    /**
     * Stays true unless an import call throws; afterBindData reads it after work to choose between
     * the result labels and the failure label.
     */
    private boolean flag = true;

    /**
     * When true, afterBindData runs the OpenImportResponse cloud path, and this takes precedence
     * over isFromResourceCloud_V3.
     */
    private boolean isFromResourceCloud = false;


    // 从资源云下载的资源查看资源更新详情
    private boolean isFromResourceCloud_V3 = false;


    /**
     * Action id matched in closedCallBack against the closing event of the child form.
     */
    public static final String IMPORT_API = "importapi";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The unchecked casts assume the caller stored a List of strings and a map under these
        // keys; an absent parameter leaves the field null.
        fileUrls = (List<String>) getView().getFormShowParameter().getCustomParam("fileUrls");
        fileNames = (List<String>) getView().getFormShowParameter().getCustomParam("fileNames");
        externInfo = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("importmodel");
        if (CollectionUtil.isNotEmpty(fileUrls)) {
            total = fileUrls.size();
        }
        // The null check is needed because casting null to boolean throws NullPointerException on
        // unboxing; an absent parameter therefore means false.
        if (getView().getFormShowParameter().getCustomParam("isFromResourceCloud") != null) {
            isFromResourceCloud = (boolean) getView().getFormShowParameter().getCustomParam("isFromResourceCloud");

        }

        if (getView().getFormShowParameter().getCustomParam("isFromResourceCloud_V3") != null) {
            isFromResourceCloud_V3 = (boolean) getView().getFormShowParameter().getCustomParam("isFromResourceCloud_V3");

        }
        // The download button stays hidden until afterBindData finds failed items.
        getView().setVisible(false, "download");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ProgressBar progressBar = this.getControl("job_progress");
        // Runs before afterBindData, so the bar shows the waiting state while the synchronous
        // import in afterBindData runs.
        progressBar.setPercent(0, ResManager.loadKDString("等待中…", "JobExecutorFormPlugin_5", "bos-open-formplugin"));
        // 启动进度条
        progressBar.start();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The import runs here synchronously, so the form finishes binding only after every item
        // is processed. With neither cloud flag set, the first branch imports the uploaded files;
        // the V3 path runs only for isFromResourceCloud_V3 without isFromResourceCloud.
        if (isFromResourceCloud || !isFromResourceCloud_V3) {
            List<OpenImportResponse> result = new ArrayList<>();
            // work fills result in place; on an exception it has already written both labels and
            // cleared flag, so this branch then only sets the failure percent.
            work(result);
            ProgressBar progressBar = this.getControl("job_progress");
            if (flag) {
                if (isFromResourceCloud) {
                    progressBar.setPercent(100, ResManager.loadKDString("云更新完成", "JobExecutorFormPlugin_9", "bos-open-formplugin"));
                } else {
                    progressBar.setPercent(100, ResManager.loadKDString("导入完成", "JobExecutorFormPlugin_0", "bos-open-formplugin"));
                }
                progressBar.stop();
                // 展示结果
                this.showJobDescription("job_result", this.buildResult(result));
                this.showJobDescription("job_resultdesc", this.buildJobResultDesc(result));
                // Uses getErr of each failed item, while the label text uses getMessage; an empty
                // string means no item failed.
                String errorStr = buildErrorDesc(result);
                // 若导入结束后存在报错，则显示下载错误日志按钮
                if (StringUtil.isNotEmpty(errorStr)) {
                    getView().setVisible(true, "download");
                }

                // Stored even when empty, so afterDoOperation always finds the key for this page.
                getView().getPageCache().put("errorLog", errorStr);
            } else {
                if (isFromResourceCloud) {
                    progressBar.setPercent(100, ResManager.loadKDString("云更新失败", "JobExecutorFormPlugin_10", "bos-open-formplugin"));
                } else {
                    progressBar.setPercent(100, ResManager.loadKDString("导入失败", "JobExecutorFormPlugin_1", "bos-open-formplugin"));
                }
                progressBar.stop();
            }
        } else if (isFromResourceCloud_V3) {
            // Returns an empty list, with flag cleared, when RestApiImport throws.
            List<RestApiImportResponse> resultV3 = this.work();
            ProgressBar progressBar = this.getControl("job_progress");
            if (flag) {
                if (isFromResourceCloud_V3) {
                    progressBar.setPercent(100, ResManager.loadKDString("云更新完成", "JobExecutorFormPlugin_9", "bos-open-formplugin"));
                } else {
                    progressBar.setPercent(100, ResManager.loadKDString("导入完成", "JobExecutorFormPlugin_0", "bos-open-formplugin"));
                }
                progressBar.stop();
                // 展示结果
                this.showJobDescription("job_result", this.buildResultV3(resultV3));
                // 5 * 1024 * 1024 = 5,242,880 characters caps both the label text and the cached
                // error log.
                this.showJobDescription("job_resultdesc", this.buildJobResultDescV3(resultV3,5 * 1024 * 1024));
                String errorStr = buildErrorDescV3(resultV3,5 * 1024 * 1024);
                // 若导入结束后存在报错，则显示下载错误日志按钮
                if (StringUtil.isNotEmpty(errorStr) && !isFromResourceCloud) {
                    getView().setVisible(true, "download");
                }

                getView().getPageCache().put("errorLog", errorStr);
            } else {
                if (isFromResourceCloud_V3) {
                    progressBar.setPercent(100, ResManager.loadKDString("云更新失败", "JobExecutorFormPlugin_10", "bos-open-formplugin"));
                } else {
                    progressBar.setPercent(100, ResManager.loadKDString("导入失败", "JobExecutorFormPlugin_1", "bos-open-formplugin"));
                }
                progressBar.stop();
            }
        }
    }

    /**
     * Returns null for a null or empty list, and the label is then set to null; otherwise it fills
     * the localized three-placeholder template. Referenced resources are never counted: three
     * non-ref SUCCESS, one ref SUCCESS and one non-ref FAILED give 3, 1, 0.
     */
    public String buildResultV3(List<RestApiImportResponse> responsesT) {
        if (!CollectionUtils.isEmpty(responsesT) && (CollectionUtils.isEmpty(responsesT) || responsesT.get(0) instanceof RestApiImportResponse)) {
            StringBuilder desc = new StringBuilder();
            desc.append(ResManager.loadKDString("成功API：%1$s个，失败API：%2$s个，忽略API：%3$s个 ", "JobExecutorFormPlugin_4", "bos-open-v3-core"));
            int failCnt = 0;
            int ignoreCnt = 0;
            int successCnt = (int) responsesT.stream()
                    .filter(it -> (!it.isRef()) && it.getStatus() == ImportStatus.SUCCESS ||
                            (!it.getEntityName().equals("openapi_custom_sort")) && (!it.isRef()) && it.getStatus() == ImportStatus.SUCCESS).count();
            failCnt = (int) responsesT.stream().filter(it -> (!it.isRef()) && it.getStatus() == ImportStatus.FAILED).count();
            ignoreCnt = (int) responsesT.stream().filter(it -> (!it.isRef()) && it.getStatus() == ImportStatus.IGNORED).count();
            return String.format(desc.toString(), successCnt, failCnt, ignoreCnt);
        }
        return null;
    }

    /**
     * A failed item of any kind becomes "[title]number：message", with a prefix for referenced
     * resources and a fallback text when the message is empty. An ignored item that is not a
     * reference becomes "title_number：ignored". The size check runs after each append, so the text
     * can exceed maxSize by one entry: with maxSize 10, entries of 8 and 6 characters give 14 and
     * then stop.
     */
    public String buildJobResultDescV3(List<RestApiImportResponse> responsesT,int maxSize) {
        if (!CollectionUtils.isEmpty(responsesT) && (CollectionUtils.isEmpty(responsesT) || responsesT.get(0) instanceof RestApiImportResponse)) {
            StringBuilder desc = new StringBuilder();
            for (RestApiImportResponse it : responsesT) {
                String appendStr = "";
                if (it.getStatus() == ImportStatus.FAILED) {
                    String isRef = ResManager.loadKDString("（引用资源）", "JobExecutorFormPlugin_7", "bos-open-v3-core");
                    String name = it.isRef() ? isRef + "[" + it.getEntityTitle() + "]" + it.getNumber() : "[" + it.getEntityTitle() + "]" + it.getNumber();
                    String message = StringUtil.isEmpty(it.getMessage()) ? ResManager.loadKDString("未知错误。", "JobExecutorFormPlugin_8", "bos-open-v3-core") : it.getMessage();
                    appendStr = name + "：" + message + "\n";
                }
                if ((!it.isRef()) && it.getStatus() == ImportStatus.IGNORED) {
                    String ignore =ResManager.loadKDString("已忽略", "JobExecutorFormPlugin_6", "bos-open-v3-core");
                    appendStr = it.getEntityTitle() + "_" + it.getNumber() + "：" + ignore + "\n";
                }
                desc.append(appendStr);
                if (desc.length() > maxSize) {
                    break;
                }
            }
            return desc.toString();
        }
        return null;

    }

    /**
     * Same layout as buildJobResultDescV3, but only for failed items and with getErr rendered by
     * DataUtil.toString; this is the content of the downloadable error log.
     */
    private String buildErrorDescV3(List<RestApiImportResponse> responsesT,int maxSize) {
        if (!CollectionUtils.isEmpty(responsesT) && (CollectionUtils.isEmpty(responsesT) || responsesT.get(0) instanceof RestApiImportResponse)) {
            StringBuilder desc = new StringBuilder();
            for (RestApiImportResponse it : responsesT) {
                if (it.getStatus() != ImportStatus.FAILED) {
                    continue;
                }
                String isRef = ResManager.loadKDString("（引用资源）", "JobExecutorFormPlugin_7", "bos-open-v3-core");
                String name = it.isRef() ? isRef + "[" + it.getEntityTitle() + "]" + it.getNumber() : "[" + it.getEntityTitle() + "]" + it.getNumber();
                String appendStr = name + "：" + DataUtil.toString(it.getErr()) + "\n";
                desc.append(appendStr);
                if (desc.length() > maxSize) {
                    break;
                }
            }
            return desc.toString();
        }
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registered here so that the bar sends its events to this plugin.
        ProgressBar progressBar = (ProgressBar) getView().getControl("job_progress");
        progressBar.addProgressListener(this);// 添加进度条监听
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Reads the errorLog cached by afterBindData, writes it to a text file through ExportUtil
        // and sends that file for download. The millisecond timestamp keeps file names distinct
        // between downloads, and download errors are only logged.
        if (args.getOperateKey().equalsIgnoreCase("download")) {
            String errorLog = getView().getPageCache().get("errorLog");
            String fp = ExportUtil.createTxt(errorLog);
            String fileName = "errorLog_" + System.currentTimeMillis() + ".txt";
            try {
                ExportAndDownloadUtil.download(getView(), fp, fileName);
            } catch (Exception e) {
                LOG.error("download log error", e);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Always returns true to the parent, whatever the import outcome.
        getView().returnDataToParent(true);
    }

    /**
     * Fills the caller's list rather than returning one, so entries added before a failure stay in
     * it.
     */
    private void work(List<OpenImportResponse> result) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (isFromResourceCloud) {
            // 从资源云拉取资源更新
            String dataStr = (String) formShowParameter.getCustomParam("jsonFromResourceCloud");
            // The cloud payload holds one JSON document per line: "a\nb" yields two entries.
            String[] split = dataStr.split("\n");
            List<String> jsonList = Arrays.asList(split);
            Map<String, Object> externInfo = new HashMap<>();
            // Cloud updates always use OVERWRITE; this local map shadows the externInfo field.
            externInfo.put("IMPORT_MODE", ImportMode.OVERWRITE);
            try {
                List<OpenImportResponse> openImportResponses = ImportUtil.importDtsFromCloud(jsonList, externInfo);
                result.addAll(openImportResponses);
            } catch (Exception e) {
                // After a failure both labels hold the error, and because flag is now false,
                // afterBindData does not overwrite them.
                getView().showErrorNotification(" update failed");
                showJobDescription("job_resultdesc", DataUtil.toString(e));
                showJobDescription("job_result",
                        ResManager.loadKDString("云更新发生中断错误", "JobExecutorFormPlugin_11", "bos-open-formplugin"));
                flag = false;
            }
            return;
        }

        // Each file is read from the temp file cache by its URL and imported with the externInfo
        // field. try-with-resources closes the stream even on failure. The first failure stops the
        // remaining files and keeps the earlier results in result.
        for (int i = 0; i < total; i++) {
            String url = fileUrls.get(i);
            String fileName = fileNames.get(i);
            try (InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
                List<OpenImportResponse> importResponses = ImportUtil.importDts(inputStream, this.externInfo);
                result.addAll(importResponses);
                index++;
            } catch (Exception ex) {
                getView().showErrorNotification(fileName + " import failed");
                showJobDescription("job_resultdesc", fileName + DataUtil.toString(ex));
                showJobDescription("job_result",
                        ResManager.loadKDString("导入发生中断错误", "JobExecutorFormPlugin_3", "bos-open-formplugin"));
                flag = false;
                return;
            }
        }
    }

    /**
     * Uses the same cloud payload and OVERWRITE mode as the first branch of work(List), but goes
     * through RestApiImport and returns the list. On failure it returns the empty list created
     * beforehand.
     */
    private List<RestApiImportResponse> work() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 从资源云拉取资源更新
        String dataStr = (String) formShowParameter.getCustomParam("jsonFromResourceCloud");
        String[] split = dataStr.split("\n");
        List<String> jsonList = Arrays.asList(split);
        Map<String, Object> externInfo = new HashMap<>();
        externInfo.put("IMPORT_MODE", ImportMode.OVERWRITE);
        List<RestApiImportResponse> restApiImportResponses = new ArrayList<>();
            try {
            restApiImportResponses = RestApiImport.doImport(jsonList, externInfo);
            } catch (Exception e) {
                getView().showErrorNotification(" update failed");
                showJobDescription("job_resultdesc", DataUtil.toString(e));
                showJobDescription("job_result",
                        ResManager.loadKDString("云更新发生中断错误", "JobExecutorFormPlugin_11", "bos-open-formplugin"));
                flag = false;
            }
        return restApiImportResponses;
    }

    /**
     * Assumes the named control is a Label; otherwise the cast throws.
     */
    private void showJobDescription(String controlName, String desc) {
        Label label = (Label) getView().getControl(controlName);
        label.setText(desc);
    }

    /**
     * Unlike the V3 version there is no empty check, so an empty list yields zero counts. Success
     * also counts referenced SUCCESS entries whose entity is not openapi_custom_sort, while failed
     * and ignored counts take only non-references. Example: two non-ref SUCCESS, one ref SUCCESS
     * of another entity and one ref FAILED give 3, 0, 0.
     */
    public String buildResult(List<OpenImportResponse> result) {
        StringBuilder desc = new StringBuilder();
        desc.append(ResManager.loadKDString("成功API：%1$s个，失败API：%2$s个，忽略API：%3$s个 ",
                "JobExecutorFormPlugin_4", "bos-open-formplugin"));
        int failCnt = 0;
        int ignoreCnt = 0;
        // 按照导入结果统计成功API个数
        int successCnt = (int) result.stream()
                .filter(it -> (!it.isRef()) && it.getStatus() == ImportStatus.SUCCESS ||
                        (!it.getEntityName().equals("openapi_custom_sort")) && (it.isRef()) && it.getStatus() == ImportStatus.SUCCESS).count();
        failCnt = (int) result.stream().filter(it -> (!it.isRef()) && it.getStatus() == ImportStatus.FAILED).count();
        ignoreCnt = (int) result.stream().filter(it -> (!it.isRef()) && it.getStatus() == ImportStatus.IGNORED).count();
        return String.format(desc.toString(), successCnt, failCnt, ignoreCnt);
    }

    /**
     * Produces the same text as buildJobResultDescV3, without the size cap.
     */
    public String buildJobResultDesc(List<OpenImportResponse> result) {
        StringBuilder desc = new StringBuilder();
        result.forEach(it -> {
            if (it.getStatus() == ImportStatus.FAILED) {
                String isRef = ResManager.loadKDString("（引用资源）", "JobExecutorFormPlugin_7", "bos-open-formplugin");
                String name = it.isRef() ? isRef + "[" + it.getEntityTitle() + "]" + it.getNumber() : "[" + it.getEntityTitle() + "]" + it.getNumber();
                desc.append(name);
                desc.append('：');
                desc.append(StringUtil.isEmpty(it.getMessage()) ? ResManager.loadKDString("未知错误。", "JobExecutorFormPlugin_8", "bos-open-formplugin") : it.getMessage());
                desc.append('\n');
            }
            if ((!it.isRef()) && it.getStatus() == ImportStatus.IGNORED) {
                desc.append(it.getEntityTitle());
                desc.append('_');
                desc.append(it.getNumber());
                desc.append('：');
                desc.append(ResManager.loadKDString("已忽略", "JobExecutorFormPlugin_6", "bos-open-formplugin"));
                desc.append('\n');
            }
        });
        return desc.toString();
    }

    /**
     * Returns an empty string when nothing failed, which keeps the download button hidden in
     * afterBindData.
     */
    public String buildErrorDesc(List<OpenImportResponse> result) {
        StringBuilder desc = new StringBuilder();
        result.forEach(it -> {
            if (it.getStatus() == ImportStatus.FAILED) {
                String isRef = ResManager.loadKDString("（引用资源）", "JobExecutorFormPlugin_7", "bos-open-formplugin");
                String name = it.isRef() ? isRef + "[" + it.getEntityTitle() + "]" + it.getNumber() : "[" + it.getEntityTitle() + "]" + it.getNumber();
                desc.append(name);
                desc.append('：');
                desc.append(DataUtil.toString(it.getErr()));
                desc.append('\n');
            }
        });
        return desc.toString();
    }

    /**
     * Required by ProgresssListener; the bar's progress is set directly instead.
     */
    public void onProgress(ProgressEvent progressEvent) {
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // getActionId is compared with equals first, so it must be non-null; the return data is
        // null-checked before its equals call.
        super.closedCallBack(event);
        // 导入页面关闭并返回成功时，关闭当前页面
        if (event.getActionId().equals(IMPORT_API) && null != event.getReturnData() && event.getReturnData().equals(Boolean.TRUE))
        {
            // Sets TRUE as this form's return data before closing, so the parent receives the same
            // result the child reported.
            getView().setReturnData(Boolean.TRUE);
            getView().close();
        }
    }
}
