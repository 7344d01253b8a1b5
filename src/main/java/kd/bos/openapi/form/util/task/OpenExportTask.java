/*
 * Runs as a scheduled background task that loads the chosen records of an entity, writes them as
 * .dts export text and returns the result as a temporary download URL. execute reports progress
 * and calls exportByOperation. That method loads the records through getDynamicObjectList and then
 * uses the operation key to choose how exportDtsByType exports them: either everything goes into
 * one .dts file, or each record goes into its own file and the files are compressed into a zip.
 * Each single .dts file is built in memory under a 20 MB cap. The final URL is sent back as task
 * custom data under the key "url".
 */
package kd.bos.openapi.form.util.task;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 异步导出任务
 */
public class OpenExportTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(OpenExportTask.class);

    /**
     * Added to the generated file name of every single export file, including each file that goes
     * into a zip.
     */
    private static final String DTS_SUFFIX = ".dts";

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        String url = "";
        // Progress starts at 0 here and reaches 100 only after success; on the zip route
        // refreshPorcess reports the steps in between.
        feedbackProgress(0, ResManager.loadKDString("OpenAPI开始导出...", "OpenApiExportUtilTask_2",
                "bos-open-formplugin", new Object[0]), null);
        try {
            url = exportByOperation(params);
            HashMap<String, Object> result = new HashMap<>();
            result.put("url", url);
            // The map is sent under "url", the same key OpenExportTaskClick reads back from the
            // task data when the user opens a completed task.
            feedbackCustomdata(result);
            feedbackProgress(100, ResManager.loadKDString("OpenAPI导出完成", "OpenApiExportUtilTask_8",
                    "bos-open-formplugin", new Object[0]), null);
        } catch (Exception e) {
            log.error("异步导出执行异常:", e);
            // The exception is logged and rethrown, so the 100% completion feedback is never sent
            // for a failed run.
            throw e;
        }
    }

    /**
     * 按操作类型导出并返回下载地址
     */
    private String exportByOperation(Map<String, Object> params) {
        List<DynamicObject> list = null;
        // String.valueOf turns a missing key into the text "null", which matches neither operation
        // and ends in the unsupported-operation error.
        String operationKey = String.valueOf(params.get("operationKey"));
        String entity = String.valueOf(params.get("entity"));
        List<Object> pkIds = (List<Object>) params.get("pkIds");
        // Records are loaded before the operation key is checked, so an unknown key still runs the
        // queries and can fail first with a not-found error.
        list = getDynamicObjectList(entity, pkIds);
        String url = "";
        // "exportapi" produces one .dts file holding all records; "exportzip" produces one .dts
        // file per record, packed into a zip.
        if ("exportapi".equals(operationKey)) {
            url = exportDtsByType(list, false);
        } else if ("exportzip".equals(operationKey)) {
            url = exportDtsByType(list, true);
        } else {
            throw new OpenApiException(String.format(ResManager.loadKDString("不支持的导出操作：%s",
                    "OpenApiExportUtilTask_9", "bos-open-formplugin", new Object[0]), operationKey));
        }
        return url;
    }

    /**
     * Turns primary keys into fully loaded records. It throws Data_NotFound when pkIds is null or
     * empty, or when none of the ids match a row.
     */
    public static List<DynamicObject> getDynamicObjectList(String entityName, List<Object> pkIds) {
        if (CollectionUtil.isEmpty(pkIds)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("请选择要导出的数据。",
                    "ExportUtil_3", ResSystemType.FORM_PLUGIN.getType(), new Object[0]));
        }
        // This first query reads only id and apiservicetype. It confirms which ids exist and, for
        // the API list, which service type each one belongs to.
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, "id, apiservicetype",
                QFilterUtil.builder("id", "in", pkIds).buildArray());
        if (CollectionUtil.isEmpty(query)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("未找到要导出的数据。",
                    "ExportUtil_4", ResSystemType.FORM_PLUGIN.getType(), new Object[0]));
        }
        List<DynamicObject> list = new ArrayList<>();
        if ("openapi_apilist".equals(entityName)) {
            // For openapi_apilist, rows are grouped by service type. For example, ids 1 and 2 of
            // type 3 and id 5 of type 4 give two groups, and each group is loaded with the entity
            // type that ApiServiceType gives for its number. The sets drop duplicate ids.
            Map<Integer, Set<Object>> map = query.stream().collect(Collectors
                    .groupingBy(row -> row.getInt("apiservicetype"), Collectors.mapping(row -> row.get("id"), Collectors.toSet())));
            for (Map.Entry<Integer, Set<Object>> entry : map.entrySet()) {
                MainEntityType mainEntityType =
                        EntityMetadataCache.getDataEntityType(ApiServiceType.get(entry.getKey()).getEntityName());
                // If a group's entity type is not found, that group is skipped and the loop goes
                // on with the next one.
                if (null == mainEntityType) {
                    continue;
                }
                DynamicObject[] load = BusinessDataServiceHelper.load(entry.getValue().toArray(), mainEntityType);
                // ExportUtil.exportExportFields is applied to each loaded batch before it is added
                // to the list.
                ExportUtil.exportExportFields(mainEntityType, load);
                list.addAll(Arrays.asList(load));
            }
        } else {
            // Other entities load all distinct ids in a single call against the entity named by
            // entityName.
            DynamicObject[] load =
                    BusinessDataServiceHelper.load(query.stream().map(row -> row.get("id")).distinct().toArray(),
                            EntityMetadataCache.getDataEntityType(entityName));
            list.addAll(Arrays.asList(load));
        }
        return list;
    }

    /**
     * 按类型导出，返回下载地址
     *
     * @param list   导出对象数据包
     * @param isZip  是否逐个导出后打包为zip
     */
    private String exportDtsByType(List<DynamicObject> list, boolean isZip) {
        if (isZip) {
            // Each record yields its own URL; the set keeps each distinct URL once for
            // compression.
            Set<String> urls = new HashSet<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                // Checked before each record, so a stop request takes effect between records
                // rather than in the middle of one.
                listenStopButton();
                // i is zero-based. With 4 records the loop reports 0%, 25%, 50% and 75% with the
                // texts "1 / 4" to "4 / 4", and execute sends 100% afterwards.
                refreshPorcess(list.size(), i);
                // Each record passes the 20 MB check on its own, so the zip route can handle a
                // batch whose combined size would exceed that limit.
                String url = exportDts(Collections.singletonList(list.get(i)), true);
                urls.add(url);
            }
            // The zip is named after the whole list with ".zip" added, and it is built from the
            // per-record file URLs.
            StringBuilder zipName = new StringBuilder(ExportUtil.generateFileName(list, "")).append(".zip");
            String zipUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(zipName.toString(),
                    urls.toArray(new String[0]), 300);
            return zipUrl;
        } else {
            return exportDts(list, isZip);
        }
    }


    /**
     * Writes the records as text into an in-memory buffer capped at 1024 * 1024 * 20 = 20,971,520
     * bytes, saves the bytes as a temporary file and returns its URL. A null or empty list fails
     * at once with Data_NotFound.
     */
    public String exportDts(List<DynamicObject> list, boolean isZip) {
        if (CollectionUtil.isEmpty(list)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound,
                    ResManager.loadKDString("没有找到要导出的数据。", "ExportUtil_0", ResSystemType.FORM_PLUGIN.getType(), new Object[0]),
                    1500);
        }
        try (SizeCheckingOutputStream output = new SizeCheckingOutputStream(1024 * 1024 * 20);
                Writer writer = new OutputStreamWriter(output)) {
            ExportUtil.exportDtsAsyn(this, list, writer, isZip);
            // The writer buffers characters, so it must be flushed before the byte array is read;
            // otherwise the end of the export would be missing from the file.
            writer.flush();

            // 保存为临时文件并返回访问 URL
            try (InputStream input = new ByteArrayInputStream(output.toByteArray())) {
                String fileName = ExportUtil.generateFileName(list) + DTS_SUFFIX;
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, input,
                        30 * 60);
                return url;
            }
        } catch (SizeLimitExceededException e) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound,
                    ResManager.loadKDString("导出失败，该批数据超过了20M。建议分批导出或点击 “导出zip”。",
                            "OpenApiExportUtilTask_7", ResSystemType.FORM_PLUGIN.getType(), new Object[0]));
        } catch (Exception e) {
            // Any other failure, including a failure to save the file, is wrapped with its message
            // placed into the localized text.
            throw new OpenApiException(e, ApiErrorCode.ERROR,
                    ResManager.loadKDString("导出失败，原因：%s", "ExportUtil_1", ResSystemType.FORM_PLUGIN.getType(), new Object[] {
                            e.getMessage()}));
        }
    }


    public void refreshPorcess(int total, int i) {
        // Uses integer division, so i = 1 of total = 3 gives 100 / 3 = 33. total must be above 0;
        // the only caller passes the list size from inside a loop over that list.
        int percentage = 100 * i / total;
        String desc = String.format(ResManager.loadKDString("正在处理第 %1$s / 共 %2$s 个资源。",
                "OpenApiExportUtilTask_6", "bos-open-formplugin", new Object[0]), i + 1, total);
        feedbackProgress(percentage, desc, null);
    }

    public void listenStopButton() {
        if (isStop()) {
            stop();
        }
    }

    @Override
    public boolean isSupportReSchedule() {
        return super.isSupportReSchedule();
    }
}
