/*
 * Checks the request or response parameter rows of a v2 API (names, types, children of entries
 * and objects, names unique among siblings) and builds the sample data that the preview and the
 * test show: the parameter tree with each example as its value. A query's response is shown inside
 * the result envelope with its page of rows.
 */
package kd.bos.openapi.form.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.enums.ParamTypeEnum;
import kd.bos.xdb.util.Pair;

public class OpenApiDataPreviewUtil {
    private static final String RES = "bos-open-formplugin";
    private static final String BODY = "bodyentryentity";

    private OpenApiDataPreviewUtil() {
    }

    /**
     * Stops at the first bad row by throwing: a row needs a name and a type, its name must be new
     * among rows with the same pid, and an entries, array or object row needs a child row whose
     * pid is its id. A null collection passes unchecked.
     */
    public static void checkBeforeSaveOrPreview(String title, String entryKey, DynamicObjectCollection rows) {
        if (rows == null) {
            return;
        }
        // Only the body entry uses the request columns; any other entry key is read with the
        // response column names.
        String nameKey = BODY.equals(entryKey) ? "paramname" : "respparamname";
        String typeKey = BODY.equals(entryKey) ? "paramtype" : "respparamtype";
        Set<String> siblings = new HashSet<>();
        for (DynamicObject row : rows) {
            String name = row.getString(nameKey);
            String type = row.getString(typeKey);
            if (StringUtil.isEmpty(name) || StringUtil.isEmpty(type)) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString(
                        "%1$s序号 %2$s 的参数名称和参数类型不能为空。", "OpenApiDataPreviewUtil_0", RES), title, row.getString("seq")));
            }
            // The key joins parent id and name, so "code" under pid 0 and "code" under pid 7 both
            // pass, while a second "code" under pid 7 fails; the match is case-sensitive.
            if (!siblings.add(row.getLong("pid") + "/" + name)) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString(
                        "%1$s中同一层级的参数名称 %2$s 重复。", "OpenApiDataPreviewUtil_1", RES), title, name));
            }
            // A container type whose text contains "<" is exempt from needing child rows.
            if (isContainer(type) && !type.contains("<") && !hasChild(rows, row.getLong("id"))) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString(
                        "%1$s中 %2$s 为 %3$s 类型，请添加下级参数。", "OpenApiDataPreviewUtil_2", RES), title, name, type));
            }
        }
    }

    /** Sample data of the rows, and whether it is sent as GET query parameters. */
    public static Pair<Map<String, Object>, Boolean> getDataPair(String title, String entryKey, DynamicObjectCollection rows,
                                                                 String operation, int httpMethod) {
        // Validation runs first, so the sample is built only from a tree with unique sibling names
        // and filled containers.
        checkBeforeSaveOrPreview(title, entryKey, rows);
        boolean body = BODY.equals(entryKey);
        List<DynamicObject> list = rows == null ? new ArrayList<DynamicObject>() : new ArrayList<>(rows);
        // Top-level rows are those with pid 0.
        Map<String, Object> data = children(list, 0L, body);
        // A query's sample response becomes the single row of one page (totalCount 1, pageNo 1,
        // pageSize 10) inside a successful envelope with errorCode "0".
        if (!body && "query".equals(operation)) {
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("totalCount", 1);
            page.put("pageNo", 1);
            page.put("pageSize", 10);
            page.put("rows", Collections.singletonList(data));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("data", page);
            result.put("errorCode", "0");
            result.put("message", "");
            result.put("status", Boolean.TRUE);
            data = result;
        }
        // The flag is true only for the request body with httpMethod 0, the value the editor
        // treats as GET.
        return new Pair<>(data, body && httpMethod == 0);
    }

    /**
     * Keys keep row order through LinkedHashMap; each row whose pid equals pid is added, recursing
     * into its own id for containers with children.
     */
    private static Map<String, Object> children(List<DynamicObject> rows, long pid, boolean body) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            if (row.getLong("pid") != pid) {
                continue;
            }
            String type = row.getString(body ? "paramtype" : "respparamtype");
            String example = row.getString(body ? "example" : "respexample");
            ParamTypeEnum typeEnum = ParamTypeEnum.getParamTypeByInputFlag(type);
            Object value;
            // An object gets the nested map, entries and arrays get a one-element list holding it;
            // a container without children falls through and takes its example's converted value.
            if (isContainer(type) && hasChild(rows, row.getLong("id"))) {
                Map<String, Object> child = children(rows, row.getLong("id"), body);
                value = typeEnum == ParamTypeEnum.OBJECT ? child : Collections.singletonList(child);
            } else {
                value = typeEnum.getFinalValue(typeEnum, example);
            }
            map.put(row.getString(body ? "paramname" : "respparamname"), value);
        }
        return map;
    }

    private static boolean isContainer(String type) {
        ParamTypeEnum t = ParamTypeEnum.getParamTypeByInputFlag(type);
        return t == ParamTypeEnum.ENTRIES || t == ParamTypeEnum.ARRAY || t == ParamTypeEnum.OBJECT;
    }

    /**
     * A linear scan per call, so each container costs one pass over all rows.
     */
    private static boolean hasChild(List<DynamicObject> rows, long id) {
        for (DynamicObject row : rows) {
            if (row.getLong("pid") == id) {
                return true;
            }
        }
        return false;
    }
}
