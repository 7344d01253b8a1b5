/*
 * Turns the query-condition rows of an API (column, comparison, and either a request variable or
 * a JSON constant) into the filter of the business object, all rows joined with AND. A variable
 * stays a placeholder ${name} that the call's request value replaces at run time.
 */
package kd.bos.openapi.form.plugin.filter;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;

public class FilterBuilderUtil {
    /** Compare type name (OpenCompareTypeEnum) to the filter's compare operator. */
    private static final Map<String, String> OPERATORS = new HashMap<>();

    static {
        // Keys are upper case, and toFilter upper-cases the stored compare type before the lookup,
        // so "equal" or "Equal" also maps to "=".
        OPERATORS.put("EQUAL", "=");
        OPERATORS.put("NOTEQUAL", "<>");
        OPERATORS.put("GREATER", ">");
        OPERATORS.put("GREATEROREQUAL", ">=");
        OPERATORS.put("LESS", "<");
        OPERATORS.put("LESSOREQUAL", "<=");
        OPERATORS.put("LIKE", "like");
        OPERATORS.put("NOTLIKE", "not like");
        OPERATORS.put("IN", "in");
        OPERATORS.put("NOTIN", "not in");
        // The two "is" operators take no value; toFilter finds them by their "is " prefix and
        // builds the filter without reading the value fields.
        OPERATORS.put("ISNULL", "is null");
        OPERATORS.put("ISNOTNULL", "is not null");
    }

    private FilterBuilderUtil() {
    }

    public static FilterBuilder getFilterBuilder(String entityNumber, DynamicObjectCollection filterRows) {
        // Stays null when there are no rows or filterRows is null, and the FilterBuilder is then
        // built with a null filter.
        QFilter filter = null;
        if (filterRows != null) {
            for (DynamicObject row : filterRows) {
                QFilter one = toFilter(row);
                // Each row is ANDed onto what came before, so rows A, B and C give (A and B) and
                // C.
                filter = filter == null ? one : filter.and(one);
            }
        }
        return new FilterBuilder(entityNumber, filter);
    }

    private static QFilter toFilter(DynamicObject row) {
        String column = row.getString("filter_column");
        String compare = row.getString("filter_compare");
        // A null compare type gives a null operator, which the next check treats like an unknown
        // type.
        String op = compare == null ? null : OPERATORS.get(compare.toUpperCase());
        // An empty column or an unmapped compare type stops the build with an error that names the
        // row's seq.
        if (StringUtil.isEmpty(column) || op == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString(
                    "查询条件序号 %1$s 无法生成过滤条件。", "FilterBuilderUtil_0", "bos-open-formplugin"), row.getString("seq")));
        }
        if (op.startsWith("is ")) {
            return new QFilter(column, op, null);
        }
        Object value;
        String variable = row.getString("filter_value");
        String constant = row.getString("filter_constant");
        // A non-empty constant wins over the variable and is parsed as JSON, so "[1,2]" gives a
        // list, "\"abc\"" a string and "5" a number.
        if (StringUtil.isNotEmpty(constant)) {
            value = JSON.parse(constant);
        } else {
            value = "${" + variable + "}";
        }
        // Wraps a single value for in and not in: a constant 7 becomes [7], and a variable ids
        // becomes the one-item list ["${ids}"].
        if (("in".equals(op) || "not in".equals(op)) && !(value instanceof Collection)) {
            value = Collections.singletonList(value);
        } else if (op.endsWith("like") && value instanceof String && !((String) value).contains("%")) {
            value = "%" + value + "%";
        }
        return new QFilter(column, op, value);
    }
}
