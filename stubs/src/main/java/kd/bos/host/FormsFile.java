/*
 * Stand-in for the form platform's metadata store: reads the forms file (src/main/resources/forms.json),
 * which joins each form or entity number to its kind, plugins, table, fields and entries. A run may add
 * more entity types with add().
 */
package kd.bos.host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class FormsFile {
    private static final Map<String, JSONObject> FORMS = new LinkedHashMap<>();

    static {
        try (InputStream in = FormsFile.class.getResourceAsStream("/forms.json")) {
            if (in != null) {
                String text = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                JSONObject all = JSON.parseObject(text, Feature.OrderedField);
                for (String key : all.keySet()) {
                    if (!key.startsWith("_")) {
                        FORMS.put(key, all.getJSONObject(key));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("forms.json: " + e.getMessage(), e);
        }
    }

    private FormsFile() {
    }

    /** The definition of a form or entity, or null when the forms file does not hold it. */
    public static synchronized JSONObject get(String number) {
        return number == null ? null : FORMS.get(number);
    }

    public static synchronized Map<String, JSONObject> all() {
        return new LinkedHashMap<>(FORMS);
    }

    /** Adds or replaces an entity type for this run (the script's "entities"). */
    public static synchronized void add(String number, JSONObject definition) {
        FORMS.put(number, definition);
    }
}
