/*
 * Supplies the OpenAPI-specific parts of the export task. These are the start and end messages,
 * the per-row .dts writing delegated to RestApiExport.doExport, and the swagger/yaml export. That
 * export builds one OpenAPI document for all selected ids with OpenAPIBuilder and writes it as
 * UTF-8 under the same 20M cap. It then saves the document as a temporary file named from the
 * title and entity.
 */
package kd.bos.open.v3.form.task;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.core.dts.RestApiExport;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.swagger.OpenAPIBuilder;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.util.task.SizeCheckingOutputStream;
import kd.bos.openapi.form.util.task.SizeLimitExceededException;

/**
 * @desc OpenAPI导出任务
 */
public class RestApiExportTask extends AbstractRestApiExportTask {

    /**
     * 导出实现
     *
     * @param data     数据
     * @param myWriter 写入对象
     * @throws Exception ex
     */
    @Override
    protected void performExport(List<DynamicObject> data, Writer myWriter) throws Exception {
        // The base class calls this either once per row or once with a one-row list. Every call
        // writes into the same writer, so output accumulates into one file.
        RestApiExport.doExport(data, myWriter);
    }

    /**
     * @return 开始信息
     */
    @Override
    protected String getStartMessage() {
        return ResManager.loadKDString("RESTful API开始导出...", "RestApiExportUtilTask_3", "bos-open-formplugin");
    }

    /**
     * @return 结束信息
     */
    @Override
    protected String getEndMessage() {
        return ResManager.loadKDString("RESTful API导出完成", "RestApiExportUtilTask_4", "bos-open-formplugin");
    }

    /**
     * 导出为swagger(json)或yaml文件
     *
     * @param operationKey 导出文件类型
     * @param entity       实体名称
     * @param pkIds        导出的ID集合
     * @return 文件url
     */
    @Override
    protected String exportFile(String operationKey, String entity, List<Object> pkIds) {
        // The ids are converted once because both the title lookup and addPathItemsWithKapi take
        // them as Long values.
        Long[] ids = CollectionUtils.toLongArray(pkIds);
        // The cap is the same 20 × 1024 × 1024 bytes as the .dts export. Unlike that path, the
        // charset here is set explicitly to UTF-8.
        try (SizeCheckingOutputStream output = new SizeCheckingOutputStream(20971520L);
             Writer myWriter = new OutputStreamWriter(output, StandardCharsets.UTF_8)
        ) {
            // The title is computed first because it feeds both the document's info section and
            // the saved file name.
            String title = getTitle(ids);
            OpenAPIBuilder builder =
                    OpenAPIBuilder.build(null)
                            .info(title)
                            .serversRootDomain()
                            .components().addPathItemsWithKapi(ids);
            // Only exportswagger produces JSON. Any other key, which from the base class can only
            // be exportyaml, produces YAML.
            String openAPI = "exportswagger".equals(operationKey) ? builder.toJson() : builder.toYaml();
            myWriter.write(openAPI);
            // The flush moves the buffered text into the byte stream before toByteArray copies it.
            myWriter.flush();
            try (
                    InputStream input = new ByteArrayInputStream(output.toByteArray());
            ) {
                return CacheFactory.
                        getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl(getFileName(title, entity, operationKey), input, 1800);
            }
        } catch (SizeLimitExceededException e) {
            // The argument 20 fills %1$s, so the message states the same limit the stream
            // enforces.
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("导出失败，该批数据超过了 %1$s M。", "RestApiExportTask_1"
                    , ResSystemType.FORM_PLUGIN.getType(), 20));
        } catch (Exception e) {
            throw new OpenApiException(e, ApiErrorCode.ERROR, ResManager.loadKDString("导出失败，原因：%1$s", "RestApiExportTask_2", ResSystemType.FORM_PLUGIN.getType(), e.getMessage()));
        }

    }


    /**
     * 获取全局swagger-title
     * 仅一个API时为"名称（编号）"，否则为OpenAPI
     *
     * @param ids Open API集合
     * @return title
     */
    private static String getTitle(Long[] ids) {
        // One id gives "name（number）" of that API. Any other count, including zero, gives
        // "OpenAPI".
        if (ids.length == 1) {
            AbstractRestApi restApi = RestApiUtil.get(ids[0]);
            return restApi.getName() + "（" + restApi.getNumber() + "）";
        }
        return "OpenAPI";
    }

    /**
     * 文件名称
     *
     * @param title        标题
     * @param entity       实体名称
     * @param operationKey 导出文件类型
     * @return 文件名称
     */
    private String getFileName(String title, String entity, String operationKey) {
        // For example, title "OpenAPI" with exportyaml gives "OpenAPI_" plus the entity name plus
        // ".yaml". exportswagger gives ".json" instead.
        return title + "_" + entity + (
                "exportswagger".equals(operationKey) ? ".json" : ".yaml");
    }

}
