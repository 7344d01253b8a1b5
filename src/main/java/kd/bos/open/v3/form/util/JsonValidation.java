/*
 * Parses a JSON string once, in the constructor, and records whether the result is an object or an
 * array. Scalars such as 42 count as invalid, as does any parse failure.
 */
package kd.bos.open.v3.form.util;

import java.util.List;
import java.util.Map;

import kd.bos.open.v3.core.util.JacksonHelper;

public class JsonValidation {

    private Object value;
    private boolean isValid;

    public JsonValidation(String json) {
        try {
            this.value = JacksonHelper.readValue(json, Object.class);
            this.isValid = value instanceof Map || value instanceof List;
        } catch (Exception e) {
            this.isValid = false;
        }
    }

    public <T> T getObject() {
        return (T) value;
    }

    public boolean isValid() {
        return isValid;
    }
}
