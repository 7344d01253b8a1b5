/*
 * Converts multilingual values inside uploaded dts files into single strings for the request
 * language and offers the result as a download. On the "conform" operation the attachment URLs are
 * read from the temp file cache, and every line of every file is taken as one record of the form
 * prefix@ISC@jsonArray. Each record's prefix names an entity. For the four API entity names, the
 * first element of the array has its multilingual maps replaced by the current-language text,
 * falling back to GLang, with recursion into nested lists. The rewritten lines are joined, stored
 * as a new temp file and opened through a one-time URL.
 */
package kd.bos.openapi.form.plugin.apiutil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.ExportUtil;

/**
 * <p>
 * 处理OpenApi dts包内多语言值，转换为当前语言（或GLang）的值
 * <p>
 */
public class OpenApiDtsUtilFormPlugin extends AbstractFormPlugin {


    /**
     * These keys are never converted, even when their property is multilingual, so their maps are
     * kept as they are.
     */
    private static final List<String> excludeFields = Arrays.asList("name", "discription");
    /**
     * Only records whose entityName is in this list are converted. Other records are still parsed
     * and written back as re-serialized JSON.
     */
    private static final List<String> apiEntityNames = Arrays.asList("openapi_apilist", "openapi_customapi", "openapi_scriptapi", "openapi_customservlet");


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("conform".equals(operateKey)) {
            AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl("attachmentpanelap");
            List<Map<String, Object>> attDataList = attachmentPanel.getAttachmentData();
            List<String> fileUrls = new ArrayList<>(attDataList.size());
            for (Map<String, Object> it : attDataList) {
                fileUrls.add(DataUtil.s(it.get("url")));
            }
            // With no attachments the earlier loop has added nothing, and the method stops here
            // with a tip.
            if (CollectionUtil.isEmpty(attDataList)) {
                getView().showTipNotification("Attachment is empty.");
                return;
            }

            processFile(fileUrls);
        }
    }

    public void processFile(List<String> fileUrls) {

        List<String> dtsList = new ArrayList<>(16);
        // Lines from all files are collected into one list before any is processed. A read error
        // in any file shows an error and ends the whole run without output.
        for (String fileUrl : fileUrls) {
            // read file stream
            try (
                    InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrl);
                    Reader reader = new InputStreamReader(inputStream)
            ) {
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    dtsList.add(line);
                }
            } catch (Exception ex) {
                this.getView().showErrorNotification("read stream failed：" + ex.getMessage());
                return;
            }
        }

        if (CollectionUtil.isEmpty(dtsList)) {
            getView().showTipNotification("dts content is empty.");
            return;
        }

        // processDts runs outside any try block, so a malformed line throws OpenApiException out
        // of this method before anything is exported.
        StringBuilder sb = new StringBuilder();
        for (String dts : dtsList) {
            processDts(dts, sb);
        }


        try (
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                Writer writer = new OutputStreamWriter(output)
        ) {
            writer.write(sb.toString());
            writer.flush();
            String fileName = String.format(ResManager.loadKDString("API服务(多语言值转换处理后)_%1$s.dts", "OpenApiDtsUtilFormPlugin_0", "bos-open-formplugin"), System.currentTimeMillis());
            byte[] bytes = output.toByteArray();

            try (
                    InputStream input = new ByteArrayInputStream(bytes)
            ) {
                // The converted file is saved with a cache timeout of 30 * 60 = 1800, and the view
                // opens a one-time URL built from the stored URL.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, input, 30 * 60);
                String oneTimeUrl = ExportUtil.genCustomAttachUrl(url, false);
                getView().openUrl(oneTimeUrl);
            }

        } catch (Exception ex) {
            getView().showErrorNotification("Export failed：" + ex.getMessage());
        }

    }

    private void processDts(String dts, StringBuilder sb) {
        // The split uses a regular expression, but "@ISC@" contains no special characters. For
        // "P@ISC@[...]" it yields two parts. Any part after the second is dropped from the output.
        String[] split = dts.split("@ISC@");
        if (split.length < 2) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("非法dts。", "OpenApiDtsUtilFormPlugin_1", "bos-open-formplugin"));
        }
        String prefix = split[0];
        if (StringUtil.isEmpty(prefix)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("非法dts。", "OpenApiDtsUtilFormPlugin_1", "bos-open-formplugin"));
        }
        // The first and last characters of the prefix are dropped before it is parsed as a JSON
        // object. The prefix itself is written back unchanged.
        Map<String, Object> prefixMap = JSON.parseObject(prefix.substring(1, prefix.length() - 1), new TypeReference<Map<String, Object>>() {
        }, new Feature[0]);
        String entityName = DataUtil.s(prefixMap.get("entityName"));
        if (StringUtil.isEmpty(entityName)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("非法dts。", "OpenApiDtsUtilFormPlugin_1", "bos-open-formplugin"));
        }
        List<Map<String, Object>> list = JSON.parseObject(split[1], new TypeReference<List<Map<String, Object>>>() {
        }, new Feature[0]);

        if (CollectionUtil.isEmpty(list)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("非法dts。", "OpenApiDtsUtilFormPlugin_1", "bos-open-formplugin"));
        }

        // Only the first array element is converted. Any further elements are re-serialized as
        // they are.
        Map<String, Object> suffixMap = list.get(0);
        if (suffixMap == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("非法dts。", "OpenApiDtsUtilFormPlugin_1", "bos-open-formplugin"));
        }
        transferMLValue(suffixMap, entityName);
        String json = JSON.toJSONString(list);
        // Each output record keeps the original prefix, the "@ISC@" separator, the converted JSON
        // array and a newline, so there is one line out for each line in.
        sb.append(split[0]).append("@ISC@").append(json).append('\n');
    }

    private void transferMLValue(Map<String, Object> map, String entityName) {
        if (!apiEntityNames.contains(entityName)) return;
        // The key is removed before the entry loop starts, because removing it during the
        // iteration would break the iterator. entry.setValue inside the loop is allowed.
        map.remove("multilanguagetext");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            if (excludeFields.contains(key)) continue;
            Object value = entry.getValue();
            // The property-name set is rebuilt from metadata for each entry. Only Map values whose
            // key names a multilingual property are replaced.
            if (getMLPropertyNames(entityName).contains(key) && value instanceof Map) {
                Map<String, Object> mlmap = (Map<String, Object>) value;
                entry.setValue(getLocalMLValueFromMap(mlmap));
            }
            // value still holds the entry's original object, so a list is walked and each of its
            // elements is converted with the same entity's property names.
            if (value instanceof List) {
                List<Map<String, Object>> mapList = (List<Map<String, Object>>) value;
                for (Map<String, Object> mlist : mapList) {
                    transferMLValue(mlist, entityName);
                }
            }
        }
    }

    private String getLocalMLValueFromMap(Map<String, Object> map) {
        // The request language's enum name is the lookup key. For example, a map {tag: "",
        // "GLang": "x"} gives "x" because the tag value is empty.
        String tag = RequestContext.get().getLang().name();
        String value = DataUtil.s(map.get(tag));
        if (StringUtil.isNotEmpty(value)) {
            return value;
        }
        return DataUtil.s(map.get("GLang"));
    }

    /**
     * 获取多语言属性name集合
     */
    private Set<String> getMLPropertyNames(String entityname) {
        // The loop collects the names of MuliLangTextProp properties across every entity type of
        // the main entity, which includes entry entities. A name used in several of them is stored
        // once.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityname);
        // all entities of dataEntityType
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();

        Set<String> mlPropertyNames = new HashSet<>(16);
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType value = entry.getValue();
            DataEntityPropertyCollection properties = value.getProperties();
            for (IDataEntityProperty property : properties) {
                if (property instanceof MuliLangTextProp) {
                    mlPropertyNames.add(property.getName());
                }
            }
        }
        return mlPropertyNames;
    }
}
