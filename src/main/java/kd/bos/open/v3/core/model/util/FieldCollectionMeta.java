/*
 * The parameter grids of a REST API that can be filled from a sample JSON: the request body, the
 * response body and the body shown for another status code. Each JSON member becomes a row (name, full dotted name, type, list flag,
 * example); object members get child rows linked by pid.
 */
package kd.bos.open.v3.core.model.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.open.v3.core.model.schema.SchemaType;
import kd.bos.open.v3.core.util.JacksonHelper;

public enum FieldCollectionMeta {
    REQUEST_BODY("open_rest_req_body", "req_body_"),
    RESPONSE_BODY("open_rest_resp_body", "resp_body_"),
    /** The read-only grid of a non-200 status tab. */
    OTHER_RESPONSE_BODY("resp_body_other", "resp_other_");

    private final String entryKey;
    private final String prefix;

    FieldCollectionMeta(String entryKey, String prefix) {
        this.entryKey = entryKey;
        this.prefix = prefix;
    }

    /** New rows of the grid for the JSON text (an object, or a list whose first item is used). */
    public DynamicObjectCollection parseJsonToEntries(DynamicObject cfg, String json) {
        DynamicObjectCollection old = cfg.getDynamicObjectCollection(entryKey);
        DynamicObjectCollection rows = new DynamicObjectCollection(old.getDynamicObjectType(), cfg);
        Object root = JacksonHelper.readValue(json, Object.class);
        if (root instanceof List && !((List<?>) root).isEmpty()) {
            root = ((List<?>) root).get(0);
        }
        if (!(root instanceof Map)) {
            throw new IllegalArgumentException("JSON object expected");
        }
        addRows(rows, (Map<?, ?>) root, 0L, null);
        return rows;
    }

    private void addRows(DynamicObjectCollection rows, Map<?, ?> map, long pid, String parentFullName) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String name = String.valueOf(e.getKey());
            String fullName = parentFullName == null ? name : parentFullName + "." + name;
            Object value = e.getValue();
            boolean isArray = value instanceof List;
            Object one = isArray && !((List<?>) value).isEmpty() ? ((List<?>) value).get(0) : (isArray ? null : value);
            long id = ID.genLongId();
            DynamicObject row = rows.addNew();
            row.set("id", id);
            row.set("pid", pid);
            row.set(prefix + "name", name);
            row.set(prefix + "full_name", fullName);
            row.set(prefix + "type", typeOf(one).getTypeName());
            row.set(prefix + "is_array", isArray);
            if (one instanceof Map) {
                addRows(rows, (Map<?, ?>) one, id, fullName);
            } else if (value != null) {
                row.set(prefix + "example", isArray ? JacksonHelper.writeValueAsString(value) : String.valueOf(value));
            }
        }
    }

    private static SchemaType typeOf(Object v) {
        if (v instanceof Map) {
            return SchemaType.OBJECT;
        } else if (v instanceof Boolean) {
            return SchemaType.BOOLEAN;
        } else if (v instanceof Integer) {
            return SchemaType.INTEGER;
        } else if (v instanceof Long || v instanceof java.math.BigInteger) {
            return SchemaType.LONG;
        } else if (v instanceof Double || v instanceof Float || v instanceof BigDecimal) {
            return SchemaType.DECIMAL;
        }
        return SchemaType.STRING;
    }
}
