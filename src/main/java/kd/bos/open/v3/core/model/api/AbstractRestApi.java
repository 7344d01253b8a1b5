/*
 * The model of one stored REST API (open_rest_api): names, method and path, the request
 * parameters and body, and the responses by status code, as schemas built from the parameter
 * rows (tree rows are linked by pid).
 */
package kd.bos.open.v3.core.model.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.model.schema.Schema;
import kd.bos.open.v3.core.model.schema.SchemaType;

/**
 * Everything is built once in the constructor from one loaded open_rest_api object. Afterwards the
 * getters read either that stored object or the prebuilt request and responses.
 */
public abstract class AbstractRestApi {
    private final DynamicObject obj;
    private final Request request;
    /**
     * The map is keyed by HTTP status code, and LinkedHashMap keeps insertion order. The
     * constructor puts only status 200 into it.
     */
    private final Map<Integer, Response> responses = new LinkedHashMap<>();

    protected AbstractRestApi(DynamicObject obj) {
        this.obj = obj;
        Schema body = null;
        List<DynamicObject> bodyRows = rows(obj, "open_rest_req_body");
        // With no body rows, the body stays null, and Request.getBody returns null. A stored root
        // type of "array" turns the body into a list of the root object.
        if (!bodyRows.isEmpty()) {
            body = tree(bodyRows, "req_body_", 0L, "array".equals(obj.getString("req_body_root_type")));
        }
        this.request = new Request(flat(obj, "open_rest_req_paths", "req_path_"),
                flat(obj, "open_rest_req_querys", "req_query_"),
                flat(obj, "open_rest_req_head", "req_head_"), body);
        // The 200 response is always built, even with no rows. In that case it is an OBJECT schema
        // with no properties.
        responses.put(200, new Response(tree(rows(obj, "open_rest_resp_body"), "resp_body_", 0L, false)));
    }

    public String getNumber() {
        return obj.getString("number");
    }

    public String getName() {
        return obj.getString("name");
    }

    public String getDescription() {
        // The loaded object may lack a description property; in that case the result is null
        // rather than an error.
        return obj.containsProperty("description") ? obj.getString("description") : null;
    }

    /** The HTTP method in upper case. */
    public String getMethod() {
        Object m = obj.get("method");
        // When no method is stored, the API counts as GET.
        return m == null ? "GET" : m.toString().toUpperCase();
    }

    /** The path under /kapi/v3. */
    public String getRelativePath() {
        return RestApiUtil.getRelativePath(obj);
    }

    public Request getRequest() {
        return request;
    }

    public Map<Integer, Response> getResponses() {
        return responses;
    }

    private static List<DynamicObject> rows(DynamicObject obj, String entry) {
        // A missing or null entry gives an empty list, so callers can loop without null checks.
        // The rows are copied into a new list.
        if (!obj.containsProperty(entry) || obj.get(entry) == null) {
            return new ArrayList<>();
        }
        DynamicObjectCollection c = obj.getDynamicObjectCollection(entry);
        return new ArrayList<>(c);
    }

    private static Map<String, Schema> flat(DynamicObject obj, String entry, String prefix) {
        Map<String, Schema> map = new LinkedHashMap<>();
        for (DynamicObject row : rows(obj, entry)) {
            // Path, query and header parameters are one level deep, keyed by row name. If two rows
            // share a name, the later schema wins but keeps the earlier position, since
            // LinkedHashMap.put keeps the original insertion order.
            map.put(row.getString(prefix + "name"), schema(row, prefix).build());
        }
        return map;
    }

    /** The object whose children are the rows under pid. */
    private static Schema tree(List<DynamicObject> all, String prefix, long pid, boolean array) {
        // The recursion starts at pid 0 for the top-level rows. For example, rows A (id 1, pid 0)
        // and B (id 2, pid 1) give {A: {B}}. The array flag applies only to this wrapper; nested
        // calls pass false.
        Schema.Builder b = SchemaType.OBJECT.builder().array(array);
        for (DynamicObject row : all) {
            if (pidOf(row) != pid) {
                continue;
            }
            // Each child keeps its own type and is_array from its row; nested rows only add
            // properties to it.
            Schema.Builder child = schema(row, prefix);
            long id = row.getLong("id");
            for (DynamicObject sub : all) {
                // The id != 0 guard stops a row with id 0 from recursing into the top-level rows
                // again. The break follows the first match because one recursive call already
                // collects every child of id.
                if (pidOf(sub) == id && id != 0L) {
                    Schema s = tree(all, prefix, id, false);
                    for (Map.Entry<String, Schema> e : s.getProperties().entrySet()) {
                        child.property(e.getKey(), e.getValue());
                    }
                    break;
                }
            }
            b.property(row.getString(prefix + "name"), child.build());
        }
        return b.build();
    }

    private static long pidOf(DynamicObject row) {
        Object pid = row.containsProperty("pid") ? row.get("pid") : null;
        // pid may be a number, text, empty or missing. Missing, null or empty all mean top level
        // (0). Text that is not a number throws NumberFormatException.
        return pid instanceof Number ? ((Number) pid).longValue() : (pid == null || "".equals(pid) ? 0L : Long.parseLong(pid.toString()));
    }

    private static Schema.Builder schema(DynamicObject row, String prefix) {
        // A null type defaults to string. An unknown type name throws in SchemaType.get.
        String type = row.getString(prefix + "type");
        Schema.Builder b = SchemaType.get(type == null ? "string" : type)
                .builder(row.getString(prefix + "name"), opt(row, prefix + "desc"))
                .extConfig(opt(row, prefix + "ext"))
                .example(opt(row, prefix + "example"));
        // A row without an is_array property is a single value.
        return b.array(row.containsProperty(prefix + "is_array") && row.getBoolean(prefix + "is_array"));
    }

    private static String opt(DynamicObject row, String key) {
        // A missing property gives null. Builder.extConfig and example accept null, which leaves
        // no ext config and no example.
        return row.containsProperty(key) ? row.getString(key) : null;
    }
}
