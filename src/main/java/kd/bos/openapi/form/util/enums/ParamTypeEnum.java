/*
 * Parameter types of an API's parameter grid (the type names of the type combo) and how an
 * example text of each type becomes the sample value of a JSON preview.
 */
package kd.bos.openapi.form.util.enums;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;

public enum ParamTypeEnum {
    STRING, INTEGER, LONG, DECIMAL, BOOLEAN, DATE, DATETIME, ENTRIES, ARRAY, OBJECT, OTHER;

    /** The type of a type name: Entries, Array..., Struct/Object/Map, or a simple type; unknown names are OTHER. */
    public static ParamTypeEnum getParamTypeByInputFlag(String type) {
        String t = type == null ? "" : type.trim().toLowerCase();
        if (t.startsWith("entries")) {
            return ENTRIES;
        } else if (t.startsWith("array") || t.startsWith("list")) {
            return ARRAY;
        } else if (t.startsWith("struct") || t.startsWith("object") || t.startsWith("map")) {
            return OBJECT;
        } else if ("string".equals(t) || "ml_string".equals(t)) {
            return STRING;
        } else if ("integer".equals(t) || "int".equals(t)) {
            return INTEGER;
        } else if ("long".equals(t)) {
            return LONG;
        } else if ("decimal".equals(t) || "double".equals(t) || "bigdecimal".equals(t)) {
            return DECIMAL;
        } else if ("boolean".equals(t)) {
            return BOOLEAN;
        } else if ("date".equals(t)) {
            return DATE;
        } else if ("datetime".equals(t)) {
            return DATETIME;
        }
        return OTHER;
    }

    /**
     * The sample value of an example text: JSON text is parsed ("\"a\"" gives a, "12" gives 12);
     * other text stays as written, numbers and booleans converted by type; empty gives the type's
     * default (0, false, "" ...).
     */
    public Object getFinalValue(ParamTypeEnum type, String value) {
        String v = value == null ? "" : value.trim();
        if (v.isEmpty() || "-".equals(v)) {
            return defaultValue(type);
        }
        Object parsed;
        try {
            parsed = JSON.parse(v);
        } catch (Exception e) {
            parsed = v;
        }
        try {
            switch (type) {
                case INTEGER:
                    return parsed instanceof Number ? ((Number) parsed).intValue() : Integer.parseInt(String.valueOf(parsed));
                case LONG:
                    return parsed instanceof Number ? ((Number) parsed).longValue() : Long.parseLong(String.valueOf(parsed));
                case DECIMAL:
                    return new BigDecimal(String.valueOf(parsed));
                case BOOLEAN:
                    return parsed instanceof Boolean ? parsed : Boolean.valueOf("1".equals(String.valueOf(parsed))
                            || "true".equalsIgnoreCase(String.valueOf(parsed)));
                case STRING:
                case DATE:
                case DATETIME:
                    return parsed instanceof Number || parsed instanceof Boolean ? v : parsed;
                default:
                    return parsed;
            }
        } catch (NumberFormatException e) {
            return parsed;
        }
    }

    private static Object defaultValue(ParamTypeEnum type) {
        switch (type) {
            case INTEGER:
                return 0;
            case LONG:
                return 0L;
            case DECIMAL:
                return BigDecimal.ZERO;
            case BOOLEAN:
                return Boolean.FALSE;
            default:
                return "";
        }
    }
}
