/*
 * Path variables of a v2 API: when "ispathvariable" is on, the first-level simple request
 * parameters become URL segments /{name}, in grid order. The WSDL export and the test use a URL
 * where each variable is replaced by the parameter's example.
 */
package kd.bos.openapi.form.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.enums.ParamTypeEnum;

public class PathvariablePluginUtil {
    private static final String BODY = "bodyentryentity";

    private PathvariablePluginUtil() {
    }

    /** url followed by /{name} for each path variable, or url itself when path variables are off. */
    public static String splicePathVariable(String url, IDataModel model) {
        if (!DataUtil.x(model.getValue("ispathvariable"))) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        for (DynamicObject row : pathRows(model)) {
            sb.append("/{").append(row.getString("paramname")).append('}');
        }
        return sb.toString();
    }

    /** Path variables switched on but no first-level simple parameter to use: refused. */
    public static void checkPvButInvalid(IDataModel model) {
        if (DataUtil.x(model.getValue("ispathvariable")) && pathRows(model).isEmpty()) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString(
                    "已开启路径参数，但请求参数中没有第一层级的简单类型参数可作为路径参数。", "PathvariablePluginUtil_0", "bos-open-formplugin"));
        }
    }

    /** url with each {name} of a path variable replaced by its example (URL-encoded). */
    public static String replaceUrlPathVariableToExample(IDataModel model, String url) {
        if (url == null) {
            return null;
        }
        String result = url;
        for (DynamicObject row : pathRows(model)) {
            ParamTypeEnum type = ParamTypeEnum.getParamTypeByInputFlag(row.getString("paramtype"));
            Object value = type.getFinalValue(type, row.getString("example"));
            try {
                result = result.replace("{" + row.getString("paramname") + "}",
                        URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    private static List<DynamicObject> pathRows(IDataModel model) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity(BODY)) {
            ParamTypeEnum type = ParamTypeEnum.getParamTypeByInputFlag(row.getString("paramtype"));
            if (row.getLong("pid") == 0 && StringUtil.isNotEmpty(row.getString("paramname"))
                    && type != ParamTypeEnum.ENTRIES && type != ParamTypeEnum.ARRAY && type != ParamTypeEnum.OBJECT) {
                rows.add(row);
            }
        }
        return rows;
    }
}
