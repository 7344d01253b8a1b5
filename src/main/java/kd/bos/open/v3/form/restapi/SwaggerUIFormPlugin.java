/*
 * Builds the settings for a Swagger UI custom control each time the form's data is bound. It
 * gathers one document URL per API group and per business cloud, then passes them, a session token
 * and display options to the "restapi_swaggerui" control. When the form is opened with an "apiIds"
 * custom parameter, only those APIs are grouped and each URL lists their ids. Otherwise every
 * group and cloud is listed, with the exclusion filter from SwaggerServiceImpl applied. The
 * overloaded byGroup and byBizCloud methods append to one shared list in call order, groups first,
 * and getUrl gives every entry the same name/url shape. Any failure is shown on the view as an
 * error message.
 */
package kd.bos.open.v3.form.restapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.open.v3.core.service.impl.SwaggerServiceImpl;
import kd.bos.open.v3.core.swagger.OpenAPIBuilder;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.open.v3.form.util.RestApiFormUtil;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

public class SwaggerUIFormPlugin extends AbstractFormPlugin {

    /**
     * Key of the custom parameter that holds the ids of the APIs to document. When it has no ids,
     * every group and business cloud is listed.
     */
    public static final String API_ID = "apiIds";
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getSwaggerUiInfo();
    }

    private void getSwaggerUiInfo() {
        try {
            final CustomControl c = (CustomControl)this.getControl("restapi_swaggerui");
            final Map<String, Object> data = new HashMap<>(8);
            String basePath = UrlService.getDomainContextUrl();
            // Holds "v3api-all" for the full page. For a selection it holds "v3api-" followed by
            // the number RestApiFormUtil.generateNumber derives from the ids.
            String suffixUid;

            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // Unchecked cast: a value that is not a List throws ClassCastException, which the
            // catch below shows as an error.
            List<Object> ids = (List<Object>)customParams.get(API_ID);

            List<Map<String, String>> idsMap = new ArrayList<>(8);
            if (CollectionUtils.isEmpty(ids)) {
                byGroup(basePath, idsMap);
                byBizCloud(basePath, idsMap);
                suffixUid = "v3api-all";
            } else {
                // The same filter array goes to both lookups, so the group entries and the cloud
                // entries cover the same selected APIs.
                QFilter[] filters = new QFilter("id", "in", ids).toArray();
                byGroup(basePath, idsMap, filters);
                byBizCloud(basePath, idsMap, filters);
                suffixUid = "v3api-" + RestApiFormUtil.generateNumber(ids);
            }

            data.put("suffixUid", suffixUid);
            // The control gets the current global session id as the token value, under the name
            // "accessToken" with scope "swagger".
            data.put("accessToken", RequestContext.get().getGlobalSessionId());
            data.put("tokenName", "accessToken");
            data.put("tokenScope", "swagger");
            // swaggerui扩展配置
            Map<String, Object> extConfig = new LinkedHashMap<>(16);
            data.put("extConfig", extConfig);
            extConfig.put("urls", idsMap);
            extConfig.put("layout", "StandaloneLayout"); // swagger layout
            extConfig.put("deepLinking", false);
            extConfig.put("queryConfigEnabled", false);
            extConfig.put("filter", true);
            // In production an empty list of submit methods turns off Swagger UI's "Try it out".
            // Elsewhere the string "undefined" is sent instead.
            extConfig.put("supportedSubmitMethods", SysUtil.isProdEnv() ? Collections.emptyList() : "undefined");
            extConfig.put("docExpansion", "none"); // list,full,none
            extConfig.put("displayOperationId", false); // 展示paths的operationid
            extConfig.put("displayRequestDuration", true); // 执行API之后是否展示请求执行耗时
            extConfig.put("showMutatedRequest", true); // 执行API之后是否显示修改后的请求
            extConfig.put("validatorUrl", null);
            extConfig.put("operationsSorter", null);
            extConfig.put("urls.primaryName", null); // 多分组第一个定义规范文档的name
            extConfig.put("requestSnippetsEnabled", false); // 生成请求代码片段
            // The data is handed over only after every entry has been built. If anything above
            // throws, the control gets no data and the error is shown instead.
            c.setData(data);
        } catch (Throwable ex) {
            FormOpener.showErrorMessage(this.getView(), ex);
        }
    }

    // 按业务云分组

    private void byBizCloud(String basePath, List<Map<String, String>> idsMap, QFilter[] filters) {
        // Groups the selected APIs by the URL-encoded id of their app's business cloud, then
        // builds one entry per cloud. For example, cloud C1 with APIs 10 and 11 gives
        // "groupId=C1&type=bizcloud&ids=10&ids=11", named "cloudName(cloudNumber)" from the first
        // row.
        DynamicObjectCollection objects = QueryServiceHelper.query("open_rest_api",
                "id, app.bizcloud.id, app.bizcloud.name, app.bizcloud.number", filters);
        Map<Object, List<DynamicObject>> map = new HashMap<>(objects.size());
        for (DynamicObject object: objects) {
            String bizCloudId = object.getString("app.bizcloud.id");
            // An API whose app has no business cloud is left out here, so it shows up only under
            // its group.
            if (bizCloudId == null) {
                continue;
            }
            // Cloud ids are strings placed into a query string, so they are URL-encoded. Group ids
            // in byGroup are added as they are.
            Object key = getURLParamEncode(bizCloudId);
            List<DynamicObject> list = map.computeIfAbsent(key, o -> new ArrayList<>(8));
            list.add(object);
        }

        for (Map.Entry<Object, List<DynamicObject>> entry : map.entrySet()) {
            StringBuilder sb = new StringBuilder("groupId=").append(entry.getKey()).append("&type=")
                    .append(OpenAPIBuilder.GroupType.bizcloud.name());
            for (DynamicObject object : entry.getValue()) {
                sb.append('&').append("ids=").append(object.getString("id"));
            }
            // Each list is created only on its first add, so it always has at least one row to
            // take the display name from.
            DynamicObject object = entry.getValue().get(0);
            String name = object.getString("app.bizcloud.name") + "(" + object.getString("app.bizcloud.number") + ")";
            idsMap.add(getUrl(basePath, StringUtils.isEmpty(name) ? "_DefaultGroup_" : name, sb.toString()));
        }
    }


    private void byBizCloud(String basePath, List<Map<String, String>> idsMap) {
        QFilter filter = SwaggerServiceImpl.appendExcludeSysApiFilter(null);
        // The exclusion filter may come back null, and then the query runs with no filter.
        // distinct() reduces all APIs of one cloud to a single row, and the URL carries no ids
        // parameter.
        DataSet dataSet = ORM.create().queryDataSet("SwaggerUIFormPlugin.app",
                "open_rest_api", "app.bizcloud.id, app.bizcloud.name, app.bizcloud.number",
                filter == null ? null : filter.toArray()).distinct();
        
        // try-with-resources closes the DataSet even when building an entry throws.
        try (DataSet ds = dataSet) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String bizCloudId = row.getString("app.bizcloud.id");
                if (bizCloudId == null) {
                    continue;
                }
                Object groupId = getURLParamEncode(bizCloudId);
                String name = row.getString("app.bizcloud.name") + "(" + row.getString("app.bizcloud.number") + ")";
                idsMap.add(getUrl(basePath, StringUtils.isEmpty(name) ? "_DefaultGroup_" : name,
                        "groupId=" + groupId +  "&type=" + OpenAPIBuilder.GroupType.bizcloud.name()));
            }
        }
    }

    private void byGroup(String basePath, List<Map<String, String>> idsMap, QFilter[] filters) {

        // Same grouping as the filtered byBizCloud, keyed by group.id without encoding. For
        // example, group 5 holding APIs 1 and 2 gives "groupId=5&type=group&ids=1&ids=2", named
        // after the group.
        DynamicObjectCollection groups = QueryServiceHelper.query("open_rest_api", "id, group.id, group.name", filters);

        Map<Object, List<DynamicObject>> groupMap = new HashMap<>(groups.size());
        for (DynamicObject object : groups) {
            Object key = object.get("group.id");
            List<DynamicObject> list = groupMap.computeIfAbsent(key, o -> new ArrayList<>(8));
            list.add(object);
        }

        for (Map.Entry<Object, List<DynamicObject>> entry : groupMap.entrySet()) {
            StringBuilder sb = new StringBuilder("groupId=").append(entry.getKey()).append("&type=")
                    .append(OpenAPIBuilder.GroupType.group.name());
            for (DynamicObject object : entry.getValue()) {
                sb.append('&').append("ids=").append(object.getString("id"));
            }
            String name = entry.getValue().get(0).getString("group.name");
            idsMap.add(getUrl(basePath, StringUtils.isEmpty(name) ? "_DefaultGroup_" : name,
                    sb.toString()));
        }
    }

    private void byGroup(String basePath, List<Map<String, String>> idsMap) {
        // 查询open_rest_api group
        QFilter filter = new QFilter("group_id", "!=", 0);
        // Skips rows with group_id 0 and applies the exclusion filter. distinct() then yields one
        // row per group.
        DataSet dataSet = ORM.create().queryDataSet("SwaggerUIFormPlugin.group", "open_rest_api",
                "group.id, group.name", SwaggerServiceImpl.appendExcludeSysApiFilter(filter).toArray()).distinct();

        try (DataSet ds = dataSet) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long groupId = row.getLong("group.id");
                // Also drops any row that still has a null or zero group id, so no entry is built
                // without a real group.
                if (groupId == null || groupId == 0) {
                    continue;
                }
                String name = row.getString("group.name");
                idsMap.add(getUrl(basePath, StringUtils.isEmpty(name) ? "_DefaultGroup_" : name,
                        "groupId=" + groupId +  "&type=" + OpenAPIBuilder.GroupType.group.name()));
            }
        }
    }
    
    /**
     * Builds one element of Swagger UI's "urls" option: "name" is the label shown in the selector
     * and "url" is basePath + "/kapi/v3/open/swagger/info?" + queryParams.
     */
    private static Map<String, String> getUrl(String basePath, String name, String queryParams) {
        Map<String, String> url = new HashMap<>(2);
        url.put("url", basePath + "/kapi/v3/open/swagger/info?" + queryParams);
        url.put("name", name);
        return url;
    }

    private static String getURLParamEncode(String s)  {
        try {
            // UTF-8 is a charset every Java platform must support, so the checked exception is
            // only rethrown unchecked.
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
