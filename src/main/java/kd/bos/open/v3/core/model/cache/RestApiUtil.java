/*
 * Helpers around stored REST APIs: the model of an API, its path and route key, and the developer
 * (ISV) rules for modifying and extending APIs.
 */
package kd.bos.open.v3.core.model.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.api.OperationType;
import kd.bos.openapi.base.util.IsvExtUtil;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;

public class RestApiUtil {
    /** The model of the stored API; an unknown id is an error. */
    public static AbstractRestApi get(long id) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "open_rest_api");
        if (obj == null) {
            throw new IllegalArgumentException("REST API not found: " + id);
        }
        return new AbstractRestApi(obj) {
        };
    }

    /**
     * "/" + app number + resource path without its query, e.g. app gl and path /voucher/{id}?a=1
     * give /gl/voucher/{id}.
     */
    public static String getRelativePath(DynamicObject obj) {
        Object path = obj.get("resource_path");
        String resourcePath = formatPath(path == null ? "" : path.toString().split("\\?")[0]);
        DynamicObject app = obj.containsProperty("app") ? obj.getDynamicObject("app") : null;
        String appNumber = app == null ? null : app.getString("number");
        return appNumber == null || appNumber.isEmpty() ? resourcePath : formatPath("/" + appNumber + resourcePath);
    }

    /** "METHOD pattern": two APIs with the same key would answer the same calls. */
    public static String getRouteUniqueKey(DynamicObject obj) {
        Object method = obj.get("method");
        String m = method == null ? "" : method.toString().toUpperCase();
        return m + " " + generatePattern(getRelativePath(obj));
    }

    /** One leading slash, no doubled or trailing slashes, no blanks: " a//b/ " gives "/a/b". */
    public static String formatPath(String path) {
        if (path == null) {
            return null;
        }
        String p = ("/" + path.trim()).replaceAll("\\s+", "").replaceAll("/{2,}", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /** The path with each {variable} replaced by {*}, so the variable names do not matter. */
    public static String generatePattern(String path) {
        return path == null ? null : path.replaceAll("\\{[^/{}]*\\}", "{*}");
    }

    public static String getCurrentIsv() {
        ISVServiceHelper.ISVInfo info = ISVServiceHelper.getISVInfo();
        return info == null ? null : info.getId();
    }

    /** The current developer may change the APIs it owns (the built-in developer: the standard ones). */
    public static boolean isModifiable(String apiIsv) {
        String current = getCurrentIsv();
        if (IsvExtUtil.isMetaStandardISV(apiIsv)) {
            return IsvExtUtil.isMetaStandardISV(current);
        }
        return apiIsv.trim().equalsIgnoreCase(current == null ? "" : current.trim());
    }

    /** Another developer's entity-operation API may be extended when extensions are allowed. */
    public static boolean isExtensible(OperationType type, String apiIsv) {
        return type == OperationType.ENTITY_ACTION && !isModifiable(apiIsv) && allowOpenApiExtensions();
    }

    /** The extension safe mode: another developer works on extensions of standard objects only. */
    public static boolean allowOpenApiExtensions() {
        return IsvExtUtil.isNeedIsvControl();
    }

    /** The standard developer's own development environment. */
    public static boolean isStandardDevEnv() {
        return IsvExtUtil.isMetaStandardISV(getCurrentIsv()) && !SysUtil.isProdEnv();
    }
}
