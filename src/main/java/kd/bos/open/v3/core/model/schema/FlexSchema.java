/*
 * A flexible-field value: a JSON object of the flex field's parts.
 */
package kd.bos.open.v3.core.model.schema;

import java.util.Map;

public class FlexSchema extends Schema {
    FlexSchema(Builder b) {
        super(b);
    }

    @Override
    protected Object defaultExample() {
        // This default example is a map, so it passes convertOne below.
        return java.util.Collections.singletonMap("number", "Example");
    }

    @Override
    protected Object convertOne(Object value) {
        // Text is parsed as JSON. Text that fails to parse comes back as a String, not a Map, and
        // is rejected.
        Object v = value instanceof String ? parseJson((String) value) : value;
        if (!(v instanceof Map)) {
            throw invalid(value);
        }
        return v;
    }
}
