/*
 * Rules for the comparison of a query condition: which comparisons need a value, and which ones a
 * field of a given parameter type (String, Long, Integer, Decimal, Date, DateTime, Boolean) allows.
 */
package kd.bos.openapi.base.util;

public final class CompareTypeUtil {

    private CompareTypeUtil() {
    }

    private static OpenCompareTypeEnum of(String compare) {
        for (OpenCompareTypeEnum type : OpenCompareTypeEnum.values()) {
            if (type.name().equalsIgnoreCase(compare)) {
                return type;
            }
        }
        return null;
    }

    /** Every comparison but is null / is not null compares against a value. */
    public static boolean isMustInput(String compare) {
        OpenCompareTypeEnum type = of(compare);
        return type != OpenCompareTypeEnum.ISNULL && type != OpenCompareTypeEnum.ISNOTNULL;
    }

    /**
     * Text comparisons (like, not like) need a String field; a Boolean field takes no ordering
     * comparison. Unknown comparisons fail; a field without a type accepts any known comparison.
     */
    public static boolean checkCompare(String filterType, String compare, String column, String entityNumber) {
        OpenCompareTypeEnum type = of(compare);
        if (type == null) {
            return false;
        }
        if (filterType == null || filterType.isEmpty()) {
            return true;
        }
        switch (type) {
            case LIKE:
            case NOTLIKE:
                return "String".equalsIgnoreCase(filterType);
            case GREATER:
            case GREATEROREQUAL:
            case LESS:
            case LESSOREQUAL:
                return !"Boolean".equalsIgnoreCase(filterType);
            default:
                return true;
        }
    }

    /** The caption of the comparison, or the text itself when it names none. */
    public static String getDesc(String compare) {
        OpenCompareTypeEnum type = of(compare);
        return type == null ? compare : type.getDesc();
    }
}
