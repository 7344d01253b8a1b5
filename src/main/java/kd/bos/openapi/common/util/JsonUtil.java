/*
 * JSON helpers on the fastjson API.
 */
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JsonUtil {
    private JsonUtil() {
    }

    /**
     * The value as JSON structure (JSONObject / JSONArray / plain value): a text is parsed (and
     * kept as it is when it is not JSON), any other object is converted.
     */
    public static Object toJSON(Object value) {
        if (value instanceof String) {
            try {
                return JSON.parse((String) value);
            } catch (RuntimeException e) {
                return value;
            }
        }
        return JSON.toJSON(value);
    }

    /** Parses JSON text; throws when it is not valid JSON. */
    public static Object parseJson(String text) {
        return JSON.parse(text);
    }

    public static String toJsonString(Object value, SerializerFeature... features) {
        return JSON.toJSONString(value, features);
    }

    /** The value as indented JSON text. */
    public static String format(Object value) {
        return JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }
}
