/*
 * The description of one REST API value: its type, name, bounds and format (the ext config of the
 * parameter row), whether it is a list, its children when it is an object, and its example.
 * convertForJson checks a value against it and returns the value as the JSON body carries it.
 */
package kd.bos.open.v3.core.model.schema;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.core.util.JacksonHelper;

/**
 * Build instances through Builder.build, which creates FlexSchema for FLEX. Values that do not fit
 * throw InvalidRequestException from invalid().
 */
public class Schema {
    private final SchemaType type;
    private final String name;
    private final String desc;
    private final Map<String, Object> ext;
    private final boolean array;
    private final Object example;
    private final Map<String, Schema> properties;

    protected Schema(Builder b) {
        this.type = b.type;
        this.name = b.name;
        // An empty desc becomes null, so getDetailName treats empty and missing the same way.
        this.desc = b.desc == null || b.desc.isEmpty() ? null : b.desc;
        this.ext = b.ext;
        this.array = b.array;
        this.example = b.example;
        this.properties = b.properties;
    }

    public SchemaType getType() {
        return type;
    }

    public boolean isArray() {
        return array;
    }

    public String getDesc() {
        return desc;
    }

    /** Child values of an object, by name, in row order. */
    public Map<String, Schema> getProperties() {
        return properties;
    }

    /** "name(desc)", or whichever of the two is set. */
    public String getDetailName() {
        if (name == null) {
            return desc == null ? "" : desc;
        }
        // For example, name "amount" with desc "Amount" gives "amount(Amount)". The error message
        // of invalid() uses this form.
        return desc == null ? name : name + "(" + desc + ")";
    }

    /**
     * The configured example converted to its type, or a default of the right format; an object
     * is built from its children's examples; a list holds one element.
     */
    public Object getExample() {
        Object one;
        if (example != null && !"".equals(example)) {
            try {
                // convertForJson already wraps the example in a list for an array schema, so it is
                // returned directly. For example, "5" on an integer schema becomes 5. A configured
                // example that fails the check falls back to the default example.
                return convertForJson(example);
            } catch (RuntimeException e) {
                one = defaultExample();
            }
        } else if (type == SchemaType.OBJECT && !properties.isEmpty()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Schema> e : properties.entrySet()) {
                map.put(e.getKey(), e.getValue().getExample());
            }
            one = map;
        } else {
            one = defaultExample();
        }
        // A list example always holds exactly one element.
        return array ? new ArrayList<>(Collections.singletonList(one)) : one;
    }

    /** Checks the value against type, bounds and format; a value that does not fit throws. */
    public Object convertForJson(Object value) {
        if (value == null) {
            // null passes unchanged for every type, list or not.
            return null;
        }
        if (array) {
            // Only text starting with "[" is parsed as a JSON list. Any other single value is
            // checked and wrapped. For example, on an integer list "5" gives [5] and "[1,2]" gives
            // [1,2].
            Object v = value instanceof String && ((String) value).trim().startsWith("[") ? parseJson((String) value) : value;
            List<Object> out = new ArrayList<>();
            if (v instanceof Collection) {
                for (Object o : (Collection<?>) v) {
                    out.add(convertOne(o));
                }
            } else {
                out.add(convertOne(v));
            }
            return out;
        }
        return convertOne(value);
    }

    protected Object defaultExample() {
        switch (type) {
            case LONG:
                return 1234567890123456789L;
            case INTEGER:
                return 1;
            case DECIMAL:
                return new BigDecimal("1.00");
            case BOOLEAN:
                return true;
            case DATETIME:
            case DATE_ONLY:
            case TIME_ONLY:
                // The fixed instant is formatted with the same pattern that convertOne parses, so
                // the default example fits the schema's date format.
                return new SimpleDateFormat(dateFormat()).format(new Date(1704067200000L));
            case OBJECT:
                return new LinkedHashMap<String, Object>();
            case MULTI_LANGUAGE:
                return Collections.singletonMap("zh_CN", "Example");
            default:
                return "Example";
        }
    }

    protected Object convertOne(Object value) {
        // The trimmed text form is what the number, boolean and date cases parse.
        String s = String.valueOf(value).trim();
        try {
            switch (type) {
                case LONG: {
                    // A Number is truncated by longValue, so 1.9 gives 1. Text must parse as a
                    // whole long.
                    long v = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(s);
                    checkRange(new BigDecimal(v));
                    return v;
                }
                case INTEGER: {
                    int v = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(s);
                    // intValue wraps numbers outside the int range. Comparing with longValue
                    // rejects them: 3000000000L gives a different int and throws.
                    if (value instanceof Number && v != ((Number) value).longValue()) {
                        throw invalid(value);
                    }
                    checkRange(new BigDecimal(v));
                    return v;
                }
                case DECIMAL: {
                    // The decimal is parsed from text, so "1.10" keeps scale 2.
                    BigDecimal v = new BigDecimal(s);
                    checkRange(v);
                    return v;
                }
                case BOOLEAN:
                    // Only true or false, in any case, is accepted; "1" or "yes" is rejected.
                    if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                        return Boolean.valueOf(s);
                    }
                    throw invalid(value);
                case DATETIME:
                case DATE_ONLY:
                case TIME_ONLY: {
                    SimpleDateFormat f = new SimpleDateFormat(dateFormat());
                    // Strict parsing rejects out-of-range fields such as month 13. The trimmed
                    // text, not a Date, is returned, so the JSON carries the text as given.
                    f.setLenient(false);
                    f.parse(s);
                    return s;
                }
                case OBJECT:
                case MULTI_LANGUAGE: {
                    Object v = value instanceof String ? parseJson(s) : value;
                    if (v instanceof Map) {
                        return v;
                    }
                    // A multi-language value may also be plain text, which is returned trimmed.
                    // Anything else that is not a map is rejected.
                    if (type == SchemaType.MULTI_LANGUAGE && value instanceof String) {
                        return s;
                    }
                    throw invalid(value);
                }
                default:
                    // A String is checked untrimmed, keeping its spaces. Any other value is
                    // checked by its trimmed text form.
                    return checkString(value instanceof String ? (String) value : s);
            }
        } catch (NumberFormatException | ParseException e) {
            throw invalid(value);
        }
    }

    private String checkString(String s) {
        Object pattern = ext.get("pattern");
        // min_length applies from 0 upward, while max_length applies only when positive, so 0
        // means no maximum. For example, with min 2 and max 5, "abc" passes and "a" throws. The
        // pattern must match the whole string, as String.matches requires.
        int min = toInt(ext.get("min_length"), -1);
        int max = toInt(ext.get("max_length"), -1);
        if ((min >= 0 && s.length() < min) || (max > 0 && s.length() > max)
                || (pattern != null && !pattern.toString().isEmpty() && !s.matches(pattern.toString()))) {
            throw invalid(s);
        }
        return s;
    }

    private void checkRange(BigDecimal v) {
        Object min = ext.get("minimum");
        Object max = ext.get("maximum");
        // Both bounds are inclusive, and an empty value means unset. The comparison uses
        // compareTo, so 10 and 10.00 count as equal.
        if ((min != null && !"".equals(min) && v.compareTo(new BigDecimal(min.toString())) < 0)
                || (max != null && !"".equals(max) && v.compareTo(new BigDecimal(max.toString())) > 0)) {
            throw invalid(v);
        }
    }

    private String dateFormat() {
        // The ext key "pattern" is the date format for the three date types, while checkString
        // uses the same key as a regex for strings.
        Object f = ext.get("pattern");
        if (f != null && !f.toString().trim().isEmpty()) {
            return f.toString().trim();
        }
        switch (type) {
            case DATE_ONLY:
                return "yyyy-MM-dd";
            case TIME_ONLY:
                return "HH:mm:ss";
            default:
                return "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        }
    }

    private static int toInt(Object o, int dflt) {
        // An empty or missing setting gives the default. Text that is not a number throws
        // NumberFormatException.
        return o == null || "".equals(o) ? dflt : Integer.parseInt(o.toString().trim());
    }

    protected static Object parseJson(String s) {
        try {
            // Text that fails to parse is returned unchanged instead of throwing, so callers must
            // check the type of the result.
            return JacksonHelper.readValue(s, Object.class);
        } catch (RuntimeException e) {
            return s;
        }
    }

    protected InvalidRequestException invalid(Object value) {
        return new InvalidRequestException(String.format(ResManager.loadKDString("参数“%1$s”的值“%2$s”不符合类型%3$s。",
                "Schema_0", "bos-open-v3-core"), getDetailName(), value, type.getTypeName()));
    }

    /** Builds a Schema of one type; ext is the JSON text (or map) of the row's advanced settings. */
    public static class Builder {
        private final SchemaType type;
        private final String name;
        private final String desc;
        private Map<String, Object> ext = Collections.emptyMap();
        private boolean array;
        private Object example;
        private final Map<String, Schema> properties = new LinkedHashMap<>();

        /**
         * Builders are created through SchemaType.builder.
         */
        Builder(SchemaType type, String name, String desc) {
            this.type = type;
            this.name = name;
            this.desc = desc;
        }

        @SuppressWarnings("unchecked")
        public Builder extConfig(Object extConfig) {
            // A map is used as it is, and non-blank text is read as a JSON object. JSON null gives
            // an empty map. null, blank text or any other value leaves the current ext, which
            // starts empty.
            if (extConfig instanceof Map) {
                ext = (Map<String, Object>) extConfig;
            } else if (extConfig instanceof String && !((String) extConfig).trim().isEmpty()) {
                Map<String, Object> m = JacksonHelper.readValue((String) extConfig, Map.class);
                ext = m == null ? Collections.<String, Object>emptyMap() : m;
            }
            return this;
        }

        public Builder array(boolean array) {
            this.array = array;
            return this;
        }

        public Builder example(Object example) {
            this.example = example;
            return this;
        }

        public Builder property(String key, Schema child) {
            properties.put(key, child);
            return this;
        }

        public Schema build() {
            // FLEX gets the FlexSchema subclass, which overrides convertOne and defaultExample.
            return type == SchemaType.FLEX ? new FlexSchema(this) : new Schema(this);
        }
    }
}
