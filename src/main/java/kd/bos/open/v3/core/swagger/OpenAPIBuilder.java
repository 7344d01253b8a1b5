/*
 * Builds an OpenAPI 3 document of stored APIs: REST APIs (v3) under /kapi/v3 from their models,
 * v2 APIs under /kapi from their URL and parameter rows. Operations are tagged by the API's group
 * or business cloud, as the group type asks.
 */
package kd.bos.open.v3.core.swagger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.api.Response;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.model.schema.Schema;
import kd.bos.open.v3.core.util.JacksonHelper;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

/**
 * Collects everything into the single OpenAPI model held in the openAPI field. The fluent methods
 * add servers, the token scheme and path items to that model. toJson or toYaml render only what
 * has been added by the time they are called, so they belong at the end of the chain.
 */
public class OpenAPIBuilder {
    /**
     * Name of the security scheme. The requirement added in components() refers to the scheme by
     * this same name, which is how the two are linked.
     */
    private static final String TOKEN = "accessToken";
    private static final String JSON = "application/json";

    /** How operations are tagged: by the API's custom group or by its business cloud. */
    public enum GroupType {
        group, bizcloud
    }

    /**
     * May be null, in which case addTag returns at once and no operation gets a tag.
     */
    private final GroupType groupType;
    /**
     * Starts with an empty Paths object so that put can call getPaths without a null check. The
     * title defaults to "OpenAPI" and the version to "v3".
     */
    private final OpenAPI openAPI = new OpenAPI().paths(new Paths()).info(new Info().title("OpenAPI").version("v3"));

    private OpenAPIBuilder(GroupType groupType) {
        this.groupType = groupType;
    }

    /** A new document; null groups nothing. */
    public static OpenAPIBuilder build(GroupType groupType) {
        return new OpenAPIBuilder(groupType);
    }

    /**
     * Replaces only the default title; the version stays v3.
     */
    public OpenAPIBuilder info(String title) {
        openAPI.getInfo().setTitle(title);
        return this;
    }

    /** The server is the platform's domain and context. */
    public OpenAPIBuilder serversRootDomain() {
        // addServersItem appends, so calling this twice lists the domain twice.
        openAPI.addServersItem(new Server().url(UrlService.getDomainContextUrl()));
        return this;
    }

    /** The access token header that every call carries. */
    public OpenAPIBuilder components() {
        // Replaces any components set before. The key is in the header named access_token, while
        // "accessToken" is only the scheme's name inside the document.
        openAPI.components(new Components().addSecuritySchemes(TOKEN,
                new SecurityScheme().type(SecurityScheme.Type.APIKEY).in(SecurityScheme.In.HEADER).name("access_token")));
        // A document-level requirement, so it applies to every operation without being repeated on
        // each one.
        openAPI.addSecurityItem(new SecurityRequirement().addList(TOKEN));
        return this;
    }

    /** One path operation for each REST API (v3) id. */
    public OpenAPIBuilder addPathItemsWithKapi(Long[] ids) {
        for (Long id : ids) {
            // The REST API model supplies the number, name, request parts, responses, relative
            // path and method used below.
            AbstractRestApi api = RestApiUtil.get(id);
            io.swagger.v3.oas.models.Operation op = new io.swagger.v3.oas.models.Operation()
                    .operationId(api.getNumber()).summary(api.getName()).description(api.getDescription());
            // The tag comes from the open_rest_api row's group.name or its app.bizcloud.name, as
            // groupType picks.
            addTag(op, "open_rest_api", id, "group.name", "app.bizcloud.name");
            // Path parameters are always marked required; query and header parameters never are.
            addParams(op, "path", api.getRequest().getPath(), true);
            addParams(op, "query", api.getRequest().getQuery(), false);
            addParams(op, "header", api.getRequest().getHeader(), false);
            Schema body = api.getRequest().getBody();
            // A request body is added only when the model has one, and it is then marked required.
            if (body != null) {
                op.requestBody(new RequestBody().required(true).content(content(toSwagger(body), body.getExample())));
            }
            ApiResponses responses = new ApiResponses();
            // Each key of the response map is an int status code. It becomes both the response key
            // and its description, so 404 gives the key "404" with description "404".
            for (Map.Entry<Integer, Response> e : api.getResponses().entrySet()) {
                Schema s = e.getValue().getBody();
                responses.addApiResponse(String.valueOf(e.getKey()),
                        new ApiResponse().description(String.valueOf(e.getKey())).content(content(toSwagger(s), s.getExample())));
            }
            op.responses(responses);
            // The document path is "/kapi/v3" followed by the API's relative path, for example
            // "/kapi/v3" + "/sal/order" gives "/kapi/v3/sal/order".
            put("/kapi/v3" + api.getRelativePath(), api.getMethod(), op);
        }
        return this;
    }

    /** One path operation for each v2 API id (openapi_apilist), with its body and response rows. */
    public OpenAPIBuilder addV2PathItemsWithKapi(Long[] ids) {
        for (Long id : ids) {
            // Ids with no openapi_apilist record are skipped rather than failing the loop.
            DynamicObject api = BusinessDataServiceHelper.loadSingle(id, "openapi_apilist");
            if (api == null) {
                continue;
            }
            io.swagger.v3.oas.models.Operation op = new io.swagger.v3.oas.models.Operation()
                    .operationId(api.getString("number")).summary(api.getString("name"));
            addTag(op, "openapi_apilist", id, "group.name", "appid.bizcloud.name");
            String hm = api.getString("httpmethod"); // stored as 0 (GET) / 1 (POST)
            // "0" or "GET" in any case gives GET. Every other value, including "1" and null, gives
            // POST.
            String method = "0".equals(hm) || "GET".equalsIgnoreCase(hm) ? "GET" : "POST";
            ObjectSchema body = v2Schema(api, "bodyentryentity", "paramname", "paramtype", "bodyparamdes", "must");
            if ("GET".equals(method)) {
                // For GET, only the top-level properties of the body schema become query
                // parameters. Nested rows stay inside their parent property's schema.
                for (Map.Entry<String, io.swagger.v3.oas.models.media.Schema> e : properties(body).entrySet()) {
                    op.addParametersItem(new Parameter().in("query").name(e.getKey()).schema(e.getValue())
                            .required(body.getRequired() != null && body.getRequired().contains(e.getKey())));
                }
            } else {
                // For POST, the body schema is used whole as the JSON request body, with no
                // example.
                op.requestBody(new RequestBody().required(true).content(content(body, null)));
            }
            // Response rows use different column names from body rows; here must is read from
            // respparammust.
            ObjectSchema resp = v2Schema(api, "respentryentity", "respparamname", "respparamtype", "respdes", "respparammust");
            // v2 APIs get a single 200 response, described as "200".
            op.responses(new ApiResponses().addApiResponse("200", new ApiResponse().description("200").content(content(resp, null))));
            String url = api.getString("urlformat");
            // A stored urlformat is used as it stands after "/kapi". Without one, the path is
            // "/kapi/" plus the API number, so number "queryOrder" gives "/kapi/queryOrder".
            put("/kapi" + (url == null ? "/" + api.getString("number") : url), method, op);
        }
        return this;
    }

    public String toJson() {
        // Json.pretty writes the model through swagger-core's own Json mapper.
        return Json.pretty(openAPI);
    }

    public String toYaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The YAML is built from the JSON text read back into a Map. It therefore carries the same
        // keys and values as toJson, not a dump of the model beans. BLOCK style writes nested maps
        // and lists indented rather than inline.
        return new Yaml(options).dump(JacksonHelper.readValue(toJson(), Map.class));
    }

    private void put(String path, String method, io.swagger.v3.oas.models.Operation op) {
        // Operations share one PathItem for each path, so a GET and a POST on the same path end up
        // under one entry.
        PathItem item = openAPI.getPaths().get(path);
        if (item == null) {
            item = new PathItem();
            openAPI.getPaths().addPathItem(path, item);
        }
        // valueOf needs the method as the enum constant name in upper case, such as GET or POST;
        // any other text throws IllegalArgumentException. A second operation with the same path
        // and method replaces the first.
        item.operation(PathItem.HttpMethod.valueOf(method), op);
    }

    private void addTag(io.swagger.v3.oas.models.Operation op, String entity, Long id, String groupField, String cloudField) {
        if (groupType == null) {
            return;
        }
        // group reads groupField and bizcloud reads cloudField, so the same API can be tagged by
        // its group name or its cloud name.
        String field = groupType == GroupType.group ? groupField : cloudField;
        String tag;
        try {
            // One query per operation, selecting just the chosen field of the row with this id.
            DynamicObject row = QueryServiceHelper.queryOne(entity, field, new QFilter[]{new QFilter("id", "=", id)});
            tag = row == null ? null : row.getString(field);
        } catch (RuntimeException e) {
            tag = null; // the entity has no such group field: no tag
        }
        // A missing row, a null field or empty text leaves the operation untagged.
        if (tag != null && !tag.isEmpty()) {
            op.addTagsItem(tag);
        }
    }

    /**
     * Each parameter carries its model's description and example, and its schema is converted by
     * toSwagger.
     */
    private static void addParams(io.swagger.v3.oas.models.Operation op, String in, Map<String, Schema> params, boolean required) {
        for (Map.Entry<String, Schema> e : params.entrySet()) {
            op.addParametersItem(new Parameter().in(in).name(e.getKey()).required(required)
                    .description(e.getValue().getDesc()).schema(toSwagger(e.getValue())).example(e.getValue().getExample()));
        }
    }

    private static Content content(io.swagger.v3.oas.models.media.Schema<?> schema, Object example) {
        MediaType mt = new MediaType().schema(schema);
        // The example is set only when given, so the media type has none rather than an explicit
        // null.
        if (example != null) {
            mt.setExample(example);
        }
        return new Content().addMediaType(JSON, mt);
    }

    @SuppressWarnings("rawtypes")
    private static Map<String, io.swagger.v3.oas.models.media.Schema> properties(ObjectSchema s) {
        // An object schema built from no rows has null properties. Here that reads as an empty
        // map, so the GET loop simply adds no parameters.
        return s.getProperties() == null ? new LinkedHashMap<String, io.swagger.v3.oas.models.media.Schema>() : s.getProperties();
    }

    @SuppressWarnings("rawtypes")
    private static io.swagger.v3.oas.models.media.Schema toSwagger(Schema s) {
        io.swagger.v3.oas.models.media.Schema one;
        // Types not listed here fall to the default and become plain strings.
        switch (s.getType()) {
            case LONG:
                one = new IntegerSchema().format("int64");
                break;
            case INTEGER:
                one = new IntegerSchema();
                break;
            case DECIMAL:
                one = new NumberSchema();
                break;
            case BOOLEAN:
                one = new BooleanSchema();
                break;
            case DATETIME:
                one = new StringSchema().format("date-time");
                break;
            case DATE_ONLY:
                one = new StringSchema().format("date");
                break;
            case TIME_ONLY:
                one = new StringSchema().format("time");
                break;
            case OBJECT:
            // OBJECT and FLEX recurse into each property, so nested models become nested object
            // schemas to any depth.
            case FLEX: {
                ObjectSchema o = new ObjectSchema();
                for (Map.Entry<String, Schema> e : s.getProperties().entrySet()) {
                    o.addProperty(e.getKey(), toSwagger(e.getValue()));
                }
                one = o;
                break;
            }
            case MULTI_LANGUAGE:
                // Multi-language text becomes an object whose values are all strings, one for each
                // language key.
                one = new ObjectSchema().additionalProperties(new StringSchema());
                break;
            default:
                one = new StringSchema();
        }
        // The description is set before any array wrapping, so for an array it ends up on the item
        // schema, not on the array.
        one.setDescription(s.getDesc());
        // An array model of type LONG gives an array whose items are int64 integers.
        return s.isArray() ? new ArraySchema().items(one) : one;
    }

    /** An object schema from v2 parameter rows: named by the parameter name, nested by pid, required by must. */
    @SuppressWarnings("rawtypes")
    private static ObjectSchema v2Schema(DynamicObject api, String entry, String nameKey, String typeKey, String descKey, String mustKey) {
        ObjectSchema root = new ObjectSchema();
        // An API record without this entry property gives an empty object schema.
        if (!api.containsProperty(entry)) {
            return root;
        }
        // Maps each row id to the schema made for it, so that later rows can find their parent by
        // pid.
        Map<Long, io.swagger.v3.oas.models.media.Schema> byId = new HashMap<>();
        DynamicObjectCollection rows = api.getDynamicObjectCollection(entry);
        for (DynamicObject row : rows) {
            String name = row.getString(nameKey);
            if (name == null || name.isEmpty()) {
                continue;
            }
            // A parent is found only if its row came earlier in the collection. A pid with no
            // earlier row, such as a top-level pid, leaves the row on the root.
            io.swagger.v3.oas.models.media.Schema parent = byId.get(row.getLong("pid"));
            if (parent instanceof ArraySchema) {
                // For an array parent (ENTRIES gives an array of object), children go into the
                // item object. For example, rows "lines" (ENTRIES, id 5) and "qty" (INTEGER, pid
                // 5) give lines as an array of objects each holding qty.
                parent = ((ArraySchema) parent).getItems();
            }
            // A parent that is neither an object nor an array of objects, such as a string, cannot
            // hold children, so the row is put on the root instead.
            ObjectSchema owner = parent instanceof ObjectSchema ? (ObjectSchema) parent : root;
            // v2Type turns a null DataType into a string schema, so a type that does not resolve
            // still yields a property.
            io.swagger.v3.oas.models.media.Schema s = v2Type(DataType.getByType(row.getString(typeKey)));
            // Rows without the description column get a null description.
            s.setDescription(row.containsProperty(descKey) ? row.getString(descKey) : null);
            owner.addProperty(name, s);
            // Only the text "1" marks the property required; it is added to the required list of
            // the object that holds it.
            if ("1".equals(row.getString(mustKey))) {
                owner.addRequiredItem(name);
            }
            // The row is registered even when it has no children, so any later row with this pid
            // can nest under it.
            byId.put(row.getLong("id"), s);
        }
        return root;
    }

    @SuppressWarnings("rawtypes")
    private static io.swagger.v3.oas.models.media.Schema v2Type(DataType t) {
        // A null type gives a plain string schema.
        if (t == null) {
            return new StringSchema();
        }
        switch (t) {
            case INTEGER:
            // BYTE is documented as an integer without a format.
            case BYTE:
                return new IntegerSchema();
            case LONG:
                return new IntegerSchema().format("int64");
            case DECIMAL:
                return new NumberSchema();
            case BOOLEAN:
                return new BooleanSchema();
            case DATE:
                return new StringSchema().format("date");
            case DATE_TIME:
                return new StringSchema().format("date-time");
            case ARRAY_STRING:
                return new ArraySchema().items(new StringSchema());
            case ARRAY_INTEGER:
                return new ArraySchema().items(new IntegerSchema());
            case ARRAY_LONG:
                return new ArraySchema().items(new IntegerSchema().format("int64"));
            case ARRAY_DATE:
                return new ArraySchema().items(new StringSchema().format("date"));
            case ENTRIES:
                // ENTRIES and STRUCT give empty objects here; v2Schema adds their child rows as
                // properties.
                return new ArraySchema().items(new ObjectSchema());
            case STRUCT:
            case FLEX:
                return new ObjectSchema();
            default:
                return new StringSchema();
        }
    }
}
