/*
 * Background job that imports uploaded .dts files of v2 APIs. params: total, fileUrls, fileNames
 * and externInfo (IMPORT_MODE). Each file is read from the temp file cache and imported through
 * ImportUtil; a file that cannot be read counts as one failed item, and so does a line of it that
 * names no entity, both under the file's name. The outcome is sent as task data: buildResult (counts
 * of APIs imported, failed, ignored), buildJobResultDesc (failed and ignored items with the reason),
 * and, when something failed, buildErrorDesc (the errors in full) and buildFaild "true".
 */
package kd.bos.openapi.base.task.importTask;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.dts.bean.OpenImportResponse;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.form.util.ImportUtil;
import kd.bos.schedule.executor.AbstractTask;

public class OpenImportTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(OpenImportTask.class);

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        List<String> fileUrls = (List<String>) params.get("fileUrls");
        List<String> fileNames = (List<String>) params.get("fileNames");
        Map<String, Object> externInfo = (Map<String, Object>) params.get("externInfo");
        int total = fileUrls == null ? 0 : fileUrls.size();
        List<OpenImportResponse> result = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            if (isStop()) {
                stop();
                return;
            }
            String fileName = fileNames != null && i < fileNames.size() ? fileNames.get(i) : fileUrls.get(i);
            feedbackProgress(100 * i / total, String.format(ResManager.loadKDString("正在导入第 %1$s / 共 %2$s 个文件：%3$s",
                    "OpenImportTask_0", "bos-open-base"), i + 1, total, fileName), null);
            try (InputStream input = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrls.get(i))) {
                for (OpenImportResponse r : ImportUtil.importDts(input, externInfo)) {
                    // a line that names no entity is reported under its file's name
                    result.add(r.getEntityName().isEmpty() ? failed(fileName, r.getMessage(), r.getErr()) : r);
                }
            } catch (Exception e) {
                log.error("import dts failed: " + fileName, e);
                result.add(failed(fileName, e.getMessage(), e));
            }
        }
        publish(result);
    }

    private static OpenImportResponse failed(String fileName, String message, Throwable err) {
        OpenImportResponse failed = new OpenImportResponse(null, fileName, "", false);
        failed.setStatus(ImportStatus.FAILED);
        failed.setMessage(message);
        failed.setErr(err);
        return failed;
    }

    /** Sends the outcome as task data. */
    protected void publish(List<OpenImportResponse> result) {
        Map<String, Object> data = new HashMap<>();
        long success = result.stream().filter(it -> it.getStatus() == ImportStatus.SUCCESS
                && !(it.isRef() && "openapi_custom_sort".equals(it.getEntityName()))).count();
        long failed = result.stream().filter(it -> !it.isRef() && it.getStatus() == ImportStatus.FAILED).count();
        long ignored = result.stream().filter(it -> !it.isRef() && it.getStatus() == ImportStatus.IGNORED).count();
        data.put("buildResult", String.format(ResManager.loadKDString("成功API：%1$s个，失败API：%2$s个，忽略API：%3$s个 ",
                "OpenImportTask_2", "bos-open-base"), success, failed, ignored));
        StringBuilder desc = new StringBuilder();
        StringBuilder errors = new StringBuilder();
        for (OpenImportResponse it : result) {
            String name = (it.isRef() ? ResManager.loadKDString("（引用资源）", "OpenImportTask_3", "bos-open-base") : "")
                    + "[" + it.getEntityTitle() + "]" + it.getNumber() + "：";
            if (it.getStatus() == ImportStatus.FAILED) {
                desc.append(name).append(it.getMessage() == null
                        ? ResManager.loadKDString("未知错误。", "OpenImportTask_4", "bos-open-base") : it.getMessage()).append('\n');
                errors.append(name).append(DataUtil.toString(it.getErr())).append('\n');
            } else if (!it.isRef() && it.getStatus() == ImportStatus.IGNORED) {
                desc.append(name).append(ResManager.loadKDString("已忽略", "OpenImportTask_5", "bos-open-base")).append('\n');
            }
        }
        data.put("buildJobResultDesc", desc.toString());
        if (errors.length() > 0) {
            data.put("buildErrorDesc", errors.toString());
            data.put("buildFaild", "true");
        }
        feedbackCustomdata(data);
        feedbackProgress(100, ResManager.loadKDString("导入完成", "OpenImportTask_1", "bos-open-base"), null);
    }
}
