/*
 * Exports selected list records as DTS text files and hands them to the browser through one-time
 * download links. On the synchronous path, export reloads the chosen rows, grouping API entries by
 * service type and blanking system-configured fields. It then calls exportDts, which serializes
 * the rows into memory and stores them in the temp-file cache; it either opens that link or, in
 * zip mode, returns the url so export can compress all urls into one archive. On the asynchronous
 * path, dispatch starts a realtime job running OpenExportTask, and openExportTaskCloseCallBack
 * opens the url that the finished task reports. File names combine the entity display name, record
 * identity, an optional app name and a hash of the session id, then lose every character that
 * ILLEGAL_CHAR_PATTERN matches.
 */
package kd.bos.openapi.form.util;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Hash;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.base.dts.DtsUtil;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.OpenApiListPlugin;
import kd.bos.openapi.form.util.task.OpenExportTask;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExportUtil {
    private static final Log LOG = LogFactory.getLog(ExportUtil.class);
    private static final String DTS_SUFFIX = ".dts";
    /**
     * 非法字符
     */
    private final static Pattern ILLEGAL_CHAR_PATTERN = Pattern.compile("[\\s\\\\/:*?\"<>|@#$%^!&`']");
    /**
     * Passed as the last argument of the temp-file cache's compress call when export bundles
     * per-record files into a zip.
     */
    public static final int COMPRESS_SECOND = 300;

    /**
     * 导出dts
     * 清理一些敏感字段
     *
     * @param view       表单视图
     * @param selectRows 单据集合
     * @param isZip      是否单个dts
     */
    public static void export(IFormView view, ListSelectedRowCollection selectRows, boolean isZip) {
        // An empty appName leaves the app segment out of every generated file name.
        export(view, selectRows, isZip, "");
    }

    /**
     * Serializes the whole list into one DTS file and saves it in the temp-file cache under a
     * generated name. It returns the cache url, and opens a one-time link to it only when isZip is
     * false. An empty list throws Data_NotFound before the try, so that error is not rewrapped;
     * any failure while writing or caching becomes an OpenApiException carrying the cause's
     * message.
     */
    public static String exportDts(IFormView view, List<DynamicObject> list, boolean isZip) {
        if (CollectionUtil.isEmpty(list)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("没有找到要导出的数据。", "ExportUtil_0", ResSystemType.FORM_PLUGIN.getType()), 1500);
        }


        try (ByteArrayOutputStream output = new ByteArrayOutputStream();
             Writer writer = new OutputStreamWriter(output)) {
            exportDts(list, writer);
            // OutputStreamWriter buffers encoded characters, so without this flush toByteArray
            // could miss the tail of the data.
            writer.flush();
            byte[] bytes = output.toByteArray();
            try (InputStream input = new ByteArrayInputStream(bytes)) {
                String fileName = generateFileName(list) + DTS_SUFFIX;
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, input, 1800);
                if (!isZip) {
                    // The raw cache url is never opened directly; it is first turned into a
                    // one-time attachment link.
                    String oneTimeUrl = genCustomAttachUrl(url, true);
                    view.openUrl(oneTimeUrl);
                }
                return url;
            }
        } catch (Exception e) {
            throw new OpenApiException(e, ApiErrorCode.ERROR, ResManager.loadKDString("导出失败，原因：%s", "ExportUtil_1", ResSystemType.FORM_PLUGIN.getType(), e.getMessage()));
        }
    }

    /**
     * 以字符流写出业务实体数据
     *
     * @param list
     * @param writer
     * @throws IOException
     */
    public static void exportDts(List<DynamicObject> list, Writer writer) throws IOException {
        DtsUtil.INSTANCE.doExport(list, writer);
    }

    /**
     * 异步写dts  1个dts 导出进度不明显 可过滤
     *
     * @param openExportTask
     * @param list
     * @param writer
     * @param isZip
     * @throws IOException
     */
    public static void exportDtsAsyn(OpenExportTask openExportTask, List<DynamicObject> list, Writer writer, boolean isZip) throws IOException {
        if (isZip) {
            DtsUtil.INSTANCE.doExport(list, writer);
        } else {

            for (int i = 0; i < list.size(); i++) {
                //点击停止导出
                openExportTask.listenStopButton();
                openExportTask.refreshPorcess(list.size(), i);
                DtsUtil.INSTANCE.doExport(Collections.singletonList(list.get(i)), writer);
            }
        }
    }


    public static String generateFileName(List<DynamicObject> list) {
        return generateFileName(list, "");
    }

    /**
     * Naming uses only the first element's type, so the list must be non-empty or get(0) throws.
     * For several records with display "API", entity "x", app "fi" and session hash "ab12", the
     * name is "API(x)_fi_ab12". A single record is named by generateSingleObjectFileName instead.
     */
    public static String generateFileName(List<DynamicObject> list, String appName) {
        DynamicObject dObject = list.get(0);
        String displayName = dObject.getDynamicObjectType().getDisplayName().getLocaleValue();
        String entityName = dObject.getDynamicObjectType().getName().trim();
        // The session hash separates files from different sessions, but repeated exports of the
        // same records in one session get the same name.
        String sessionId = Hash.mur16(RequestContext.get().getGlobalSessionId());
        String fileName;
        if (list.size() > 1) {
            StringBuilder sb = new StringBuilder();
            fileName = StringUtil.isEmpty(appName) ? sb.append(displayName).append("(").append(entityName).append(")_").append(sessionId).toString() : sb.append(displayName).append("(").append(entityName).append(")_").append(appName).append("_").append(sessionId).toString();
        } else {
            fileName = generateSingleObjectFileName(dObject, displayName, entityName, sessionId, appName);
        }

        return removeIllegalChar(fileName);
    }

    private static String generateSingleObjectFileName(DynamicObject dObject, String displayName, String entityName, String sessionId) {
        return generateSingleObjectFileName(dObject, displayName, entityName, sessionId, "");
    }

    /**
     * Uses "Display_Name(Number)" when both name and number are non-empty and falls back to
     * "Display_Id" otherwise. The optional app segment and then the session hash follow, so name
     * "Pay", number "P01", app "fi" and session "ab12" give "API_Pay(P01)_fi_ab12".
     */
    private static String generateSingleObjectFileName(DynamicObject dObject, String displayName, String entityName, String sessionId, String appName) {
        String id = dObject.getString("id");
        String number = dObject.getString("number");
        String name = dObject.getString("name");
        StringBuilder sb = new StringBuilder();
        String fileName;
        if (!StringUtil.isEmpty(name) && !StringUtil.isEmpty(number)) {
            fileName = StringUtil.isEmpty(appName) ? sb.append(displayName).append("_").append(name).append("(").append(number).append(")_").append(sessionId).toString() : sb.append(displayName).append("_").append(name).append("(").append(number).append(")_").append(appName).append("_").append(sessionId).toString();
        } else {
            fileName = StringUtil.isEmpty(appName) ? sb.append(displayName).append("_").append(id).append("_").append(sessionId).toString() : sb.append(displayName).append("_").append(id).append("_").append(appName).append("_").append(sessionId).toString();
        }
        return fileName;
    }

    /**
     * Strips whitespace, slashes, backslashes, colons, wildcards, quotes, pipes, angle brackets
     * and several symbols, while underscores, parentheses, dots and hyphens survive. For example
     * "My API(x)_a#b" becomes "MyAPI(x)_ab".
     */
    public static String removeIllegalChar(String fileName) {
        Matcher matcher = ILLEGAL_CHAR_PATTERN.matcher(fileName);
        return matcher.replaceAll("");
    }

    /**
     * 创建txt文件用于记录日志
     *
     * @param txt
     * @return
     */
    public static String createTxt(String txt) {
        // The name comes from the current millisecond in the working directory. An IOException is
        // logged and raised, so no empty or partial file is handed on.
        final String fp = "." + File.separator + System.currentTimeMillis() + ".txt";
        final File file = new File(fp);
        try (FileWriter fw = new FileWriter(file);
             BufferedWriter bfw = new BufferedWriter(fw)) {

            if (file.exists() || file.createNewFile()) {
                bfw.write(txt);
                bfw.write("\n");
            } else {
                throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "create File fail");
            }
        } catch (IOException e) {
            LOG.error("export log error", e);
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "An error occurred while writing the file");
        }
        return fp;
    }

    /**
     * The view must be a ListView, because it is cast to one to get the entity id. A first light
     * query reads only id and apiservicetype for the selected keys, so keys with no matching row
     * simply drop out.
     */
    public static void export(IFormView view, ListSelectedRowCollection selectRows, boolean isZip, String appName) {
        if (CollectionUtil.isEmpty(selectRows)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("请选择要导出的数据。", "ExportUtil_3", ResSystemType.FORM_PLUGIN.getType()));
        }
        String entityName = ((ListView) view).getEntityTypeId();
        final DynamicObjectCollection list = QueryServiceHelper.query(entityName, "id, apiservicetype", QFilterUtil.builder("id", "in", selectRows.getPrimaryKeyValues()).buildArray());
        if (CollectionUtil.isEmpty(list)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("未找到要导出的数据。", "ExportUtil_4", ResSystemType.FORM_PLUGIN.getType()));
        }

        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        // API list rows only index interfaces whose full data lives in a per-service-type entity.
        // The rows are therefore grouped by apiservicetype, so ids {1,2} of type A and {3} of type
        // B lead to two loads. Only this branch clears configured fields.
        if ("openapi_apilist".equals(entityName)) {
            //如果导出接口
            Map<Integer, Set<Object>> map = list.stream().collect(Collectors.groupingBy(i -> i.getInt("apiservicetype"), Collectors.mapping(i -> i.get("id"), Collectors.toSet())));
            for (Map.Entry<Integer, Set<Object>> entry : map.entrySet()) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ApiServiceType.get(entry.getKey()).getEntityName());
                if (null == mainEntityType) {
                    continue;
                }
                DynamicObject[] load = BusinessDataServiceHelper.load(entry.getValue().toArray(), mainEntityType);
                //导出前处理需要删除的字段
                exportExportFields(mainEntityType, load);
                dynamicObjectList.addAll(Arrays.asList(load));
            }
        } else {
            // distinct keeps duplicate ids out of the load.
            DynamicObject[] load = BusinessDataServiceHelper.load(list.stream().map(i -> i.get("id")).distinct().toArray(), EntityMetadataCache.getDataEntityType(entityName));
            dynamicObjectList.addAll(Arrays.asList(load));
        }

        // In zip mode each record gets its own cached file named after that single record, and the
        // set collects their urls. The archive is named from all records plus ".zip", and only the
        // archive link is opened. Otherwise one file holding every record is opened.
        if (isZip) {
            Set<String> urls = new HashSet<>(dynamicObjectList.size());
            for (DynamicObject object : dynamicObjectList) {
                String url = exportDts(view, Collections.singletonList(object), true);
                urls.add(url);
            }
            StringBuilder zipName = new StringBuilder(generateFileName(dynamicObjectList, appName)).append(".zip");
            String zipUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(zipName.toString(), urls.toArray(new String[0]), COMPRESS_SECOND);
            String oneTimeUrl = genCustomAttachUrl(zipUrl, true);
            view.openUrl(oneTimeUrl);
        } else {
            exportDts(view, dynamicObjectList, false);
        }
    }

    /**
     * 查看是否有需要移除的字段
     *
     * @param mainEntityType
     * @param load
     */
    public static void exportExportFields(MainEntityType mainEntityType, DynamicObject[] load) {
        Set<String> customRemoveFields = getCustomRemoveFields();
        if (CollectionUtil.isNotEmpty(customRemoveFields)) {
            Set<String> mainEntityNames = mainEntityType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
            Set<String> intersection = new HashSet<>(customRemoveFields);
            intersection.retainAll(mainEntityNames);
            if (CollectionUtil.isNotEmpty(intersection)) {
                for (String removeField : intersection) {
                    for (DynamicObject dynamicObject : load) {
                        dynamicObject.set(removeField, null);
                    }
                }
            }
        }
    }

    public static Set<String> getCustomRemoveFields() {
        // The parameter is a comma-separated list that is split without trimming, so " b" in "a,
        // b" keeps its space and must match exactly. An absent or empty value yields an empty set.
        String customExportRemoveFields = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("custom_export_apidts", null);
        Set<String> removeFields = new HashSet<>();
        if (StringUtil.isNotEmpty(customExportRemoveFields)) {
            String[] split = customExportRemoveFields.split(",");
            removeFields.addAll(Arrays.asList(split));
        }
        return removeFields;
    }

    /**
     * Prefixes the client context path to the cache url and builds a one-time attachment link with
     * pkId 0 and entity openapi_apilist. It adds a fixed permission item only when
     * isBindPriorityItem is true.
     */
    public static String genCustomAttachUrl(String url, boolean isBindPriorityItem) {
        DisposableUrlParam param = new DisposableUrlParam();
        param.setPkId(0);
        param.setPath(RequestContext.get().getClientFullContextPath() + url);
        param.setEntityNum("openapi_apilist");
        if (isBindPriorityItem) {
            param.setPermItem("4730fc9f000004ae");
        }
        return AttachmentServiceHelper.genCustomAttachUrl(param);
    }


    /**
     * 导出异步任务
     *
     * @param form
     * @param operateKey
     * @param entity
     * @param pkIds
     */
    public static void dispatch(OpenApiListPlugin form, String operateKey, String entity, List<Object> pkIds) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setJobType(JobType.REALTIME);

        jobInfo.setName(String.format(ResManager.loadKDString("OpenAPI资源：%s导出任务", "OpenApiExportUtilTask_3", "bos-open-formplugin"), entity));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.bos.openapi.form.util.task.OpenExportTask");
        Map<String, Object> params = new HashMap<>();
        params.put("operationKey", operateKey);
        params.put("entity", entity);
        params.put("pkIds", pkIds);
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(form, "openExportTaskCloseCallBack");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("OpenAPI资源导出中...", "OpenApiExportUtilTask_4", "bos-open-formplugin"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        //是否生成后台任务
        jobFormInfo.setCanBackground(true);
        //是否有停止按钮
        jobFormInfo.setCanStop(true);

        jobFormInfo.setClickClassName("kd.bos.openapi.form.util.task.OpenExportTaskClick");
        JobForm.dispatch(jobFormInfo, form.getView());
    }

    /**
     * 任务回调
     *
     * @param form       插件
     * @param returnData 结果
     */
    @SuppressWarnings("unchecked")
    public static void openExportTaskCloseCallBack(AbstractFormPlugin form, Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtils.isBlank(taskInfoStr)) {
                return;
            }

            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);

            if (taskInfo.isTaskEnd()) {
                String data = taskInfo.getData();
                if (StringUtil.isEmpty(data)) {
                    return;
                }
                Map customData = JacksonUtil.readValue(data, Map.class);
                String url = D.s(customData.get("url"));
                final IFormView view = form.getView();
                String oneTimeUrl = genCustomAttachUrl(url, true);
                view.openUrl(oneTimeUrl);
            }
        }
    }

}
