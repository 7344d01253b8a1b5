/*
 * Runs a scheduled export of OpenAPI records and reports a temporary file URL back to the task.
 * execute drives everything: it sends progress, sends the operation parameters through
 * exportByOperation, and publishes the result under the key "url". The exportapi and exportzip
 * operations load the rows with getDynamicObjectList. exportDts streams them through the
 * subclass's performExport into an in-memory buffer capped at 20M. The swagger and yaml operations
 * go to the subclass's exportFile. Per-item loops check for a stop request and update progress
 * through listenStopButton and refreshPorcess.
 */
package kd.bos.open.v3.form.task;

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

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.openapi.form.util.task.OpenExportTask;
import kd.bos.openapi.form.util.task.SizeCheckingOutputStream;
import kd.bos.openapi.form.util.task.SizeLimitExceededException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 抽象出导出方法
 */
public abstract class AbstractRestApiExportTask extends AbstractTask implements RestApiCommonConst {


    /**
     * Appended to every generated .dts file name, including each per-row file that exportzip later
     * packs into a zip.
     */
    private static final String DTS_SUFFIX = ".dts";


    private static final Log log = LogFactory.getLog(OpenExportTask.class);

    /**
     * 导出实现
     *
     * @param data     数据
     * @param myWriter 写入对象
     * @throws Exception ex
     */
    abstract protected void performExport(List<DynamicObject> data, Writer myWriter) throws Exception;

    /**
     * @return 开始信息
     */
    abstract protected String getStartMessage();

    /**
     * @return 结束信息
     */
    abstract protected String getEndMessage();


    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    /**
     * Progress starts at 0 and ends at 100; the per-item calls to refreshPorcess fill the range in
     * between. The "url" key placed in the result map is the key RestApiExportTaskClick.openUrl
     * reads back from the task data. An exception is logged and then rethrown unchanged, so the
     * failure still leaves execute.
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        // 开始执行
        feedbackProgress(0, this.getStartMessage(), null);
        String url = "";
        try {
            // 执行导出
            url = this.exportByOperation(params);
            // 添加返回参数
            HashMap<String, Object> result = new HashMap<>();
            result.put("url", url);
            // 返回导出结果
            this.feedbackCustomdata(result);
            // 执行导出结束
            this.feedbackProgress(100, this.getEndMessage(), null);
        } catch (Exception e) {
            log.error("AbstractRestApiExportTask异步导出执行异常:", e);
            throw e;
        }
    }


    /**
     * If "operationKey" is absent, String.valueOf yields the text "null". That matches no branch
     * and falls through to the unsupported-operation exception. An empty or missing pkIds list is
     * rejected before any lookup.
     */
    private String exportByOperation(Map<String, Object> params) {
        // 加上ids为空则不导出的判断
        List<Object> pkIds = (List) params.get("pkIds");
        if (CollectionUtil.isEmpty(pkIds)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("请选择要导出的数据。", "ExportUtil_3", ResSystemType.FORM_PLUGIN.getType()));
        }
        String operationKey = String.valueOf(params.get("operationKey"));
        String entity = String.valueOf(params.get("entity"));
        // 中台手动导出API
        if ("exportapi".equals(operationKey)) {
            // exportapi writes all rows into a single .dts file.
            return exportDtsByType(AbstractRestApiExportTask.getDynamicObjectList(entity, pkIds), false);
            // 中台手动导出API并打包为.zip
        } else if ("exportzip".equals(operationKey)) {
            // exportzip writes one .dts file per row and then packs those files into one zip.
            return exportDtsByType(AbstractRestApiExportTask.getDynamicObjectList(entity, pkIds), true);
        } else if ("exportswagger".equals(operationKey) || "exportyaml".equals(operationKey)) {
            return this.exportFile(operationKey, entity, pkIds);
        }
        throw new OpenApiException(String.format(ResManager.loadKDString("不支持的导出操作：%s", "OpenApiExportUtilTask_9", "bos-open-formplugin"), operationKey));
    }


    /**
     * 统一导出为swagger/yaml方法
     *
     * @param operationKey 导出文件类型
     * @param entity       实体名称
     * @param pkIds        主键ID集合
     * @return 文件url
     */
    protected abstract String exportFile(String operationKey, String entity, List<Object> pkIds);


    /**
     * 通过实体编号以及数据主键　导出动态对象集合
     *
     * @param entityName 实体名称
     * @param pkIds      导出的ID集合
     * @return 动态对象集合
     */
    public static List<DynamicObject> getDynamicObjectList(String entityName, List<Object> pkIds) {
        //过滤掉无用数据
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, "id", QFilterUtil.builder("id", "in", pkIds).buildArray());
        // The query reads only the id field, so ids that no longer exist in the entity drop out
        // here. If none survive, the export stops with a not-found error.
        if (CollectionUtil.isEmpty(query)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("未找到要导出的数据。", "ExportUtil_4", ResSystemType.FORM_PLUGIN.getType()));
        }
        ArrayList<DynamicObject> list = new ArrayList<>();
        // distinct removes repeated ids before the full objects are loaded by entity type. For
        // example, pkIds [5, 5, 9] with 9 missing loads only object 5.
        DynamicObject[] load = BusinessDataServiceHelper.load(query.stream().map(it -> it.get("id")).distinct().toArray(), EntityMetadataCache.getDataEntityType(entityName));
        list.addAll(Arrays.asList(load));
        return list;
    }


    /**
     * 按导出方式导出api
     *
     * @param list  数据
     * @param isZip 是否压缩
     * @return 导出返回url
     */
    private String exportDtsByType(List<DynamicObject> list, boolean isZip) {
        // The zip path handles stop checks and progress itself, once per row, because each row
        // becomes its own file.
        if (isZip) {
            // Collecting into a set means identical URLs would be zipped only once.
            Set<String> urls = new HashSet<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                this.listenStopButton();
                this.refreshPorcess(list.size(), i);
                // Passing true makes exportRestApiDtsAsyn hand this one-row list to performExport
                // in a single call. This avoids a second stop check and progress update for the
                // same row.
                String url = this.exportDts(Collections.singletonList(list.get(i)), true);
                urls.add(url);
            }
            // The zip name comes from ExportUtil.generateFileName with an empty second argument,
            // followed by ".zip".
            StringBuilder zipName = new StringBuilder(ExportUtil.generateFileName(list, "")).append(".zip");
            // 生成zip文件并返回
            String zipUrl = CacheFactory.getCommonCacheFactory()
                    .getTempFileCache()
                    .compress(zipName.toString(),
                            urls.toArray(new String[0]),
                            300);
            return zipUrl;
        } else {
            // The non-zip path leaves the per-row stop checks and progress updates to
            // exportRestApiDtsAsyn.
            return this.exportDts(list, isZip);
        }
    }


    /**
     * 导出
     *
     * @param restApiExportTask 执行导出的任务
     * @param list              数据
     * @param myWriter          写入对象
     * @param isZip             是否为压缩包
     */
    public void exportRestApiDtsAsyn(AbstractRestApiExportTask restApiExportTask,
                                     List<DynamicObject> list,
                                     Writer myWriter,
                                     boolean isZip) throws Exception {
        // 执行导出
        if (isZip) {
            // With isZip true, the whole list is written in one call with no stop check or
            // progress here. exportDtsByType has already done both for the row.
            performExport(list, myWriter);
        } else {
            // Each row is written separately but into the same writer, so all rows end up in one
            // stream and one file.
            for (int i = 0; i < list.size(); i++) {
                // 监听停止按钮状态
                restApiExportTask.listenStopButton();
                // 刷新进度条
                restApiExportTask.refreshPorcess(list.size(), i);
                // 执行具体的逻辑
                performExport(Collections.singletonList(list.get(i)), myWriter);
            }
        }
    }

    /**
     * 导出Dts
     *
     * @param list  数据集合
     * @param isZip 是否为压缩包
     * @return url
     */
    public String exportDts(List<DynamicObject> list, boolean isZip) {
        // An empty list is rejected before any stream is opened.
        if (CollectionUtil.isEmpty(list)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("没有找到要导出的数据。", "ExportUtil_0", ResSystemType.FORM_PLUGIN.getType())
                    , 1500);
        }
        // 20971520 bytes is 20 × 1024 × 1024, the 20M quoted in the error below. Writing past it
        // raises SizeLimitExceededException. The writer uses the platform default charset.
        try (SizeCheckingOutputStream output = new SizeCheckingOutputStream(20971520L);
             Writer myWriter = new OutputStreamWriter(output);) {
            this.exportRestApiDtsAsyn(this, list, myWriter, isZip);
            // The flush pushes characters still buffered in the OutputStreamWriter into the byte
            // stream before toByteArray reads it.
            myWriter.flush();
            //写入流返回
            try (InputStream input = new ByteArrayInputStream(output.toByteArray());) {
                String fileName = ExportUtil.generateFileName(list) + AbstractRestApiExportTask.DTS_SUFFIX;
                return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, input, 1800);
            }
        } catch (SizeLimitExceededException e) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("导出失败，该批数据超过了20M。建议分批导出或点击 “导出zip”。", "OpenApiExportUtilTask_7", ResSystemType.FORM_PLUGIN.getType()));
        } catch (Exception e) {
            throw new OpenApiException(e, ApiErrorCode.ERROR, ResManager.loadKDString("导出失败，原因：%s", "ExportUtil_1", ResSystemType.FORM_PLUGIN.getType(), e.getMessage()));
        }

    }


    /**
     * 导出进度更新
     *
     * @param size    总数
     * @param current 当前位置
     */
    public void refreshPorcess(int size, int current) {
        // Integer division with a zero-based current. For example, size 4 and current 1 give 25
        // percent and the text "第 2 / 共 4", so the value never reaches 100 here. Callers only pass
        // a non-empty size, because empty lists are rejected earlier.
        int percent = 100 * current / size;
        String desc = String.format(ResManager.loadKDString("正在处理第 %1$s / 共 %2$s 个资源。", "OpenApiExportUtilTask_6", "bos-open-formplugin"), current + 1, size);
        feedbackProgress(percent, desc, null);
    }

    /**
     * 监听停止按钮
     */
    public void listenStopButton() {
        // This is checked before every row so a stop request is noticed between rows rather than
        // only at the end.
        if (this.isStop()) {
            this.stop();
        }
    }

    @Override
    public boolean isSupportReSchedule() {
        return super.isSupportReSchedule();
    }

}
