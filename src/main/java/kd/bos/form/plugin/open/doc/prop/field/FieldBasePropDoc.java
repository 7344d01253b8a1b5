/*
 * Base of the documents that describe one entity field of an API: its key, id member, caption
 * and must-input flag, rendered by each field kind as a JSON fragment, a map and argument rows.
 */
package kd.bos.form.plugin.open.doc.prop.field;

import java.util.List;
import java.util.Map;

public abstract class FieldBasePropDoc {
    private String key;
    private String id;
    private String name;
    private boolean mustInput;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public abstract String toJsonString();

    public abstract Map<String, Object> getJsonObject();

    public abstract String toArgsSting();

    public abstract List<Map<String, Object>> getArgs();
}
