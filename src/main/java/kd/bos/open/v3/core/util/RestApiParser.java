/*
 * Builds a REST API (v3) from a v2 custom API (plugin or script API): header values, request
 * parameters (query rows for GET, else the request-body tree) and the response tree, with v2
 * parameter types turned into v3 schema types. Also maps a v2 service type to its v2 form and to
 * the v3 form that edits the converted API.
 */
package kd.bos.open.v3.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.open.v3.core.model.schema.SchemaType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RestApiParser {
    /**
     * Both the REST API type and the v3 edit form are chosen by comparing against this v2 form id,
     * so plugin and servlet APIs both count as Java APIs.
     */
    private static final String V2_SCRIPT_FORM = "openapi_scriptapi";

    /** The v2 form of a service type code ("2" custom plugin API, "3" script API, "4" servlet). */
    public static String getV2CustomApiMetaByServiceType(String serviceType) {
        // A null code fails at trim and a non-numeric one at parseInt; any result other than the
        // three custom kinds, including an unknown code, ends in UnsupportedOperationException.
        ApiServiceType t = ApiServiceType.get(Integer.parseInt(serviceType.trim()));
        if (t == ApiServiceType.CUSTOM || t == ApiServiceType.SCRIPT || t == ApiServiceType.CUSTSERVLET) {
            return t.getEntityName();
        }
        throw new UnsupportedOperationException(serviceType);
    }

    /** The v3 form that edits an API converted from that service type. */
    public static String getV3MetaByType(String serviceType) {
        // Unsupported codes throw here too, because the v2 form is looked up first.
        return V2_SCRIPT_FORM.equals(getV2CustomApiMetaByServiceType(serviceType))
                ? "open_rest_api_v2_script" : "open_rest_api_v2_java";
    }

    /** Overwrites the REST API's values and parameter rows with those of the v2 API. */
    public static void parseByV2CustomApi(DynamicObject restApi, long v2ApiId, String v2FormId) {
        // A null load result becomes IllegalArgumentException before any value of restApi is set,
        // so the target stays as it was.
        DynamicObject v2 = BusinessDataServiceHelper.loadSingle(v2ApiId, v2FormId);
        if (v2 == null) {
            throw new IllegalArgumentException("v2 API not found: " + v2ApiId);
        }
        restApi.set("type", V2_SCRIPT_FORM.equals(v2FormId) ? "v2_custom_script" : "v2_custom_java");
        restApi.set("name", v2.get("name"));
        // opt gives null when the v2 form lacks the property or its value is null, and that null
        // is then written as the description.
        restApi.set("description", opt(v2, "discription"));
        // A missing or null method defaults to POST; any other value is upper-cased, so a stored
        // "get" still takes the GET branch below.
        String method = opt(v2, "httpmethod") == null ? "POST" : String.valueOf(v2.get("httpmethod")).toUpperCase();
        restApi.set("method", method);
        // The link to the loaded v2 record is written only on target forms that declare a v2api
        // property.
        if (restApi.containsProperty("v2api")) {
            restApi.set("v2api", v2);
        }
        // An existing path is kept; only a null or empty one is derived, e.g. v2 number "getOrder"
        // gives "/getOrder".
        if (restApi.get("resource_path") == null || "".equals(restApi.get("resource_path"))) {
            restApi.set("resource_path", "/" + v2.getString("number"));
        }
        // An absent entry gives an empty list, so the loops below then add no rows.
        List<DynamicObject> params = rows(v2, "bodyentryentity");
        // GET puts parameters in flat query rows and empties the body tree; other methods get the
        // body tree and no query rows. Both collections are cleared either way, so switching the
        // method leaves no stale rows behind.
        if ("GET".equals(method)) {
            DynamicObjectCollection query = restApi.getDynamicObjectCollection("open_rest_req_querys");
            query.clear();
            restApi.getDynamicObjectCollection("open_rest_req_body").clear();
            for (DynamicObject p : params) {
                DynamicObject row = query.addNew();
                // Every query row gets a fresh id, and its name is copied whole, dots included,
                // because query rows form no tree.
                row.set("id", ID.genLongId());
                row.set("req_query_name", p.getString("objpropname"));
                DataType t = DataType.getByType(p.getString("paramtype"));
                row.set("req_query_type", typeName(t));
                row.set("req_query_is_array", isArray(t));
                row.set("req_query_required", p.getBoolean("must"));
                row.set("req_query_desc", opt(p, "bodyparamdes"));
                row.set("req_query_example", opt(p, "example"));
            }
        } else {
            restApi.getDynamicObjectCollection("open_rest_req_querys").clear();
            fillTree(restApi.getDynamicObjectCollection("open_rest_req_body"), params, "req_body_",
                    "objpropname", "paramtype", "bodyparamdes", "example", "must");
        }
        // Response rows are rebuilt for every method; mustKey is null because the response rows
        // are given no required flag.
        fillTree(restApi.getDynamicObjectCollection("open_rest_resp_body"), rows(v2, "respentryentity"), "resp_body_",
                "respobjpropname", "respparamtype", "respdes", "respexample", null);
    }

    /** Rows from dotted full names; missing parent names get object rows of their own. mustKey may be null. */
    private static void fillTree(DynamicObjectCollection target, List<DynamicObject> src, String prefix,
                                 String nameKey, String typeKey, String descKey, String exampleKey, String mustKey) {
        // Clearing first makes fillTree replace rows rather than append them. ids maps each full
        // path already written to its row id across all source rows, so a shared parent is made
        // only once.
        target.clear();
        Map<String, Long> ids = new HashMap<>();
        for (DynamicObject p : src) {
            String fullName = p.getString(nameKey);
            if (fullName == null || fullName.isEmpty()) {
                continue;
            }
            String[] parts = fullName.split("\\.");
            // A pid of 0 marks a top-level row; each level's id becomes the pid of the next level.
            long pid = 0L;
            String path = null;
            for (int i = 0; i < parts.length; i++) {
                path = path == null ? parts[i] : path + "." + parts[i];
                Long id = ids.get(path);
                boolean leaf = i == parts.length - 1;
                // A missing prefix becomes an object (STRUCT) row, while a leaf is always written.
                // Example: source rows "data.id" and then "data" first make "data" as object A
                // with child "data.id"; the later "data" finds A through find and overwrites its
                // type and values, keeping its id and so its children.
                if (id == null || leaf) {
                    DataType t = leaf ? DataType.getByType(p.getString(typeKey)) : DataType.STRUCT;
                    DynamicObject row = id == null ? target.addNew() : find(target, id);
                    id = id == null ? ID.genLongId() : id;
                    row.set("id", id);
                    row.set("pid", pid);
                    row.set(prefix + "name", parts[i]);
                    row.set(prefix + "full_name", path);
                    row.set(prefix + "type", typeName(t));
                    row.set(prefix + "is_array", isArray(t));
                    if (leaf) {
                        row.set(prefix + "desc", opt(p, descKey));
                        if (mustKey != null) {
                            row.set(prefix + "required", p.getBoolean(mustKey));
                        }
                        // Examples are copied only for leaves whose schema type is not object; a
                        // STRUCT or ENTRIES leaf gets a description and a required flag but no
                        // example.
                        if (typeName(t) != null && !SchemaType.OBJECT.getTypeName().equals(typeName(t))) {
                            row.set(prefix + "example", opt(p, exampleKey));
                        }
                    }
                    ids.put(path, id);
                }
                // A parent that was not rewritten still hands its id down as the pid of the next
                // part.
                pid = id;
            }
        }
    }

    /**
     * Linear scan by id over the target collection.
     */
    private static DynamicObject find(DynamicObjectCollection rows, long id) {
        for (DynamicObject row : rows) {
            if (row.getLong("id") == id) {
                return row;
            }
        }
        // On a miss a blank row is appended, so the caller always has a row to fill.
        return rows.addNew();
    }

    /**
     * A null type, such as one from an unknown v2 code, maps to string.
     */
    private static String typeName(DataType t) {
        if (t == null) {
            return SchemaType.STRING.getTypeName();
        }
        // Array kinds map to their element type and isArray adds the array flag, e.g. ARRAY_LONG
        // gives long with is_array true and ENTRIES gives object with is_array true; ARRAY_STRING
        // and unlisted kinds fall to string.
        switch (t) {
            case INTEGER:
            case BYTE:
            case ARRAY_INTEGER:
                return SchemaType.INTEGER.getTypeName();
            case LONG:
            case ARRAY_LONG:
                return SchemaType.LONG.getTypeName();
            case DATE:
            case ARRAY_DATE:
                return SchemaType.DATE_ONLY.getTypeName();
            case DATE_TIME:
                return SchemaType.DATETIME.getTypeName();
            case DECIMAL:
                return SchemaType.DECIMAL.getTypeName();
            case BOOLEAN:
                return SchemaType.BOOLEAN.getTypeName();
            case STRUCT:
            case ENTRIES:
            case FLEX:
                return SchemaType.OBJECT.getTypeName();
            default:
                return SchemaType.STRING.getTypeName();
        }
    }

    /**
     * DATE_TIME, DECIMAL and BOOLEAN are never flagged as arrays.
     */
    private static boolean isArray(DataType t) {
        return t == DataType.ARRAY_STRING || t == DataType.ARRAY_INTEGER || t == DataType.ARRAY_LONG
                || t == DataType.ARRAY_DATE || t == DataType.ENTRIES;
    }

    private static List<DynamicObject> rows(DynamicObject obj, String key) {
        // The rows are copied into a new list, and a form without the entry yields an empty list
        // instead of failing.
        return obj.containsProperty(key) ? new ArrayList<>(obj.getDynamicObjectCollection(key)) : new ArrayList<DynamicObject>();
    }

    private static String opt(DynamicObject obj, String key) {
        // Null when the object has no such property or its value is null, so forms with different
        // field sets can be read the same way.
        return obj.containsProperty(key) && obj.get(key) != null ? obj.getString(key) : null;
    }
}
