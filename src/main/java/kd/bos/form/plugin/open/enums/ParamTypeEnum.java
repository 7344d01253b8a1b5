/*
 * Maps the value class of an entity property to the parameter type name shown in API documents
 * and parameter grids; classes without a mapping count as String.
 */
package kd.bos.form.plugin.open.enums;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

public enum ParamTypeEnum {
    STRING("String", String.class),
    BOOLEAN("Boolean", Boolean.class),
    INTEGER("Integer", Integer.class),
    LONG("Long", Long.class),
    BIGINT("Long", BigInteger.class),
    DECIMAL("Decimal", BigDecimal.class),
    DOUBLE("Decimal", Double.class),
    FLOAT("Decimal", Float.class),
    DATE("Date", Date.class);

    private final String type;
    private final Class<?> clazz;

    ParamTypeEnum(String type, Class<?> clazz) {
        this.type = type;
        this.clazz = clazz;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the first constant, in declaration order, whose class is the given type or a
     * supertype of it, so BigInteger gives BIGINT ("Long"), Double gives DOUBLE ("Decimal"), and
     * java.sql.Timestamp gives DATE.
     */
    public static ParamTypeEnum getParamTypeByPropertyType(Class<?> propertyType) {
        if (propertyType != null) {
            for (ParamTypeEnum value : values()) {
                if (value.clazz.isAssignableFrom(propertyType)) {
                    return value;
                }
            }
            // Primitive classes never match a wrapper class above, so they are mapped here:
            // short.class becomes INTEGER and float.class becomes DECIMAL. A null type falls
            // through to STRING, as do byte, char and their wrappers, and boxed Short.
            if (propertyType == boolean.class) {
                return BOOLEAN;
            } else if (propertyType == int.class || propertyType == short.class) {
                return INTEGER;
            } else if (propertyType == long.class) {
                return LONG;
            } else if (propertyType == double.class || propertyType == float.class) {
                return DECIMAL;
            }
        }
        return STRING;
    }
}
