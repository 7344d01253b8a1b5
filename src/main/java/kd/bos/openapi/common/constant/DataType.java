/*
 * Parameter types of an API's request and response fields: the type name stored in the param
 * type fields, a sample default value, and a validator that checks (and normalizes) a sample
 * value of the type.
 */
package kd.bos.openapi.common.constant;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.exception.OpenApiException;

public enum DataType {
    STRING("String", ""),
    ARRAY_STRING("Array<String>", null),
    INTEGER("Integer", 0),
    BYTE("Byte", 0),
    ARRAY_INTEGER("Array<Integer>", null),
    LONG("Long", 0L),
    ARRAY_LONG("Array<Long>", null),
    DATE("Date", "2021-01-01"),
    ARRAY_DATE("Array<Date>", null),
    DATE_TIME("DateTime", "2021-01-01 00:00:00"),
    DECIMAL("Decimal", BigDecimal.ZERO),
    BOOLEAN("Boolean", Boolean.FALSE),
    STRUCT("Struct", null),
    ENTRIES("Entries", null),
    FLEX("Flex", null),
    ANY("Any", null);

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String type;
    /**
     * This is read only for scalar types; the array, struct, entries and flex types keep null here
     * because defaultValue builds their samples.
     */
    private final Object scalarDefault;

    DataType(String type, Object scalarDefault) {
        this.type = type;
        this.scalarDefault = scalarDefault;
    }

    public String type() {
        return type;
    }

    /** A sample value of the type (a fresh object for structured types). */
    public Object defaultValue() {
        // Array samples hold one element default, e.g. ARRAY_LONG gives [0L] and ARRAY_DATE gives
        // ["2021-01-01"]. Lists and maps are new on each call, so a caller can fill one without
        // touching another.
        switch (this) {
            case ARRAY_STRING:
            case ARRAY_INTEGER:
            case ARRAY_LONG:
            case ARRAY_DATE:
                return new ArrayList<>(Collections.singletonList(elementType().defaultValue()));
            case STRUCT:
            case FLEX:
                return new LinkedHashMap<String, Object>();
            case ENTRIES:
                return new ArrayList<>();
            default:
                return scalarDefault;
        }
    }

    /** The sample value as JSON text. */
    public String defaultStringValue() {
        return JSON.toJSONString(defaultValue());
    }

    /**
     * Checks that value is of this type and returns it normalized (numbers as numbers, dates as
     * their text); null passes. Throws OpenApiException when the value does not fit.
     */
    public Object validator(Object value) {
        if (value == null) {
            return null;
        }
        // A parse error from BigDecimal and a range or fraction error from the exact conversions
        // both become the same mismatch.
        try {
            switch (this) {
                case STRING:
                    if (value instanceof Map || value instanceof List) {
                        throw mismatch(value);
                    }
                    // Any scalar passes as its text, so the number 5 becomes "5"; only maps and
                    // lists are rejected.
                    return value.toString();
                case INTEGER:
                    // Going through BigDecimal accepts " 12 ", "12.0" and "1.2E1" as 12. "12.5"
                    // fails because intValueExact rejects a nonzero fraction, and 3000000000 fails
                    // because it is out of int range.
                    return new BigDecimal(value.toString().trim()).intValueExact();
                case BYTE:
                    // The exact conversion keeps values in -128..127, so "200" is a mismatch.
                    return new BigDecimal(value.toString().trim()).byteValueExact();
                case LONG:
                    return new BigDecimal(value.toString().trim()).longValueExact();
                case DECIMAL:
                    return new BigDecimal(value.toString().trim());
                case BOOLEAN:
                    if (value instanceof Boolean) {
                        return value;
                    }
                    // Only the text true or false, in any case and without surrounding spaces, is
                    // accepted; "1", "yes" and " true" fail.
                    if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
                        return Boolean.valueOf(value.toString());
                    }
                    throw mismatch(value);
                case DATE:
                    return checkDate(value, DATE_FORMAT);
                case DATE_TIME:
                    return checkDate(value, DATE_TIME_FORMAT);
                case ARRAY_STRING:
                case ARRAY_INTEGER:
                case ARRAY_LONG:
                case ARRAY_DATE:
                    // Each element is checked with the element type into a new list, and the first
                    // bad element fails the whole list. For example, ARRAY_INTEGER turns ["1",
                    // 2.0] into [1, 2].
                    if (!(value instanceof List)) {
                        throw mismatch(value);
                    }
                    List<Object> items = new ArrayList<>();
                    for (Object item : (List<?>) value) {
                        items.add(elementType().validator(item));
                    }
                    return items;
                case ENTRIES:
                    if (!(value instanceof List)) {
                        throw mismatch(value);
                    }
                    // Only the outer list is checked here; the rows are returned as given,
                    // unexamined.
                    return value;
                case STRUCT:
                case FLEX:
                    if (!(value instanceof Map)) {
                        throw mismatch(value);
                    }
                    return value;
                default:
                    // Only ANY reaches this branch, and its value passes unchanged.
                    return value;
            }
        } catch (NumberFormatException | ArithmeticException e) {
            throw mismatch(value);
        }
    }

    /**
     * ARRAY_STRING falls to the default and gets STRING; the array cases are the only callers.
     */
    private DataType elementType() {
        switch (this) {
            case ARRAY_INTEGER:
                return INTEGER;
            case ARRAY_LONG:
                return LONG;
            case ARRAY_DATE:
                return DATE;
            default:
                return STRING;
        }
    }

    private Object checkDate(Object value, String pattern) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and the
        // enum constants are shared.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (value instanceof Date) {
            // A Date is formatted in the JVM's default time zone and returned as text.
            return format.format((Date) value);
        }
        String text = value.toString();
        // Strict parsing rejects dates such as "2021-02-30". The round trip then rejects text that
        // still parses but is not in canonical form: "2021-1-1" formats back as "2021-01-01", and
        // "2021-01-01x" loses its tail.
        format.setLenient(false);
        try {
            Date date = format.parse(text);
            if (!format.format(date).equals(text)) {
                throw mismatch(value);
            }
        } catch (ParseException e) {
            throw mismatch(value);
        }
        return text;
    }

    private OpenApiException mismatch(Object value) {
        // The failure carries Data_Invalid, whose status code is "422", and the message names the
        // value and this type's name.
        return new OpenApiException(ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("值 %1$s 不是 %2$s 类型。", "DataType_0", ResSystemType.BASE.getType(), value, type));
    }

    /** The type with this name (case-insensitive), or null. */
    public static DataType getByType(String type) {
        // "array<long>" finds ARRAY_LONG, and a null name finds nothing, because
        // equalsIgnoreCase(null) is false.
        for (DataType dataType : values()) {
            if (dataType.type.equalsIgnoreCase(type)) {
                return dataType;
            }
        }
        return null;
    }

    /** The sample value of the named type, or null for an unknown name. */
    public static Object getDefaultValue(String type) {
        DataType dataType = getByType(type);
        return dataType == null ? null : dataType.defaultValue();
    }

    /** The types offered for an API's request and response fields, in order. */
    public static EnumSet<DataType> getServiceDataType() {
        // An EnumSet iterates in declaration order, whatever order the arguments are given in;
        // BYTE, STRUCT and ANY are not offered.
        return EnumSet.of(STRING, INTEGER, LONG, DATE, DATE_TIME, DECIMAL, BOOLEAN,
                ARRAY_STRING, ARRAY_INTEGER, ARRAY_LONG, ARRAY_DATE, ENTRIES, FLEX);
    }
}
