/*
 * Builds an OpenAPI 3 document (JSON) of v2 APIs: one path per API under the kapi server, GET with
 * its first-level request parameters as query parameters, other methods with a JSON body; path
 * variables and headers as parameters; the response is the result envelope around the response
 * parameters (a page of rows for a query). Parameter examples become schema examples.
 */
package kd.bos.openapi.form.util.swagger;

import java.util.ArrayList;
import java.util.List;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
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
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.HeaderParameter;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.PathParameter;
import io.swagger.v3.oas.models.parameters.QueryParameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.servers.Server;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.enums.ParamTypeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stateless builder. genSwaggerJson loads each API, and operation turns its grids into parameters
 * and schemas through object and leaf, which share the type mapping in ParamTypeEnum.
 */
public class SwaggerUtil {
    private static final String JSON_TYPE = "application/json";

    private SwaggerUtil() {
    }

    public static String genSwaggerJson(List<Long> ids) {
        OpenAPI openAPI = new OpenAPI().info(new Info().title("OpenAPI").version("1.0"));
        // The server URL is the client context path plus "kapi": "/app/" gives "/app/kapi", and a
        // null path gives just "kapi".
        String base = RequestContext.get().getClientFullContextPath();
        openAPI.addServersItem(new Server().url((base == null ? "" : base) + "kapi"));
        Paths paths = new Paths();
        for (Long id : ids) {
            DynamicObject api = BusinessDataServiceHelper.loadSingle(id, "openapi_apilist");
            // Ids that load no API, or an API with an empty URL format, are skipped without any
            // entry in the document.
            if (api == null || StringUtil.isEmpty(api.getString("urlformat"))) {
                continue;
            }
            String url = api.getString("urlformat");
            // APIs with the same URL share one PathItem, so a GET and a POST can coexist there,
            // while a second API with the same method replaces the first one's operation.
            PathItem item = paths.containsKey(url) ? paths.get(url) : new PathItem();
            Operation op = operation(api, url);
            if ("0".equals(api.getString("httpmethod"))) {
                item.setGet(op);
            } else {
                item.setPost(op);
            }
            paths.addPathItem(url, item);
        }
        openAPI.setPaths(paths);
        return Json.pretty(openAPI);
    }

    private static Operation operation(DynamicObject api, String url) {
        // operationId is the API number; duplicate numbers across ids are not checked.
        Operation op = new Operation().operationId(api.getString("number")).summary(api.getString("name"))
                .description(api.getString("discription"));
        Object app = api.get("appid");
        if (app instanceof DynamicObject) {
            op.addTagsItem(((DynamicObject) app).getString("name"));
        }
        List<DynamicObject> body = new ArrayList<>(api.getDynamicObjectCollection("bodyentryentity"));
        boolean get = "0".equals(api.getString("httpmethod"));
        for (DynamicObject row : body) {
            String name = row.getString("paramname");
            // Only top-level rows can become path or query parameters; nested rows appear only
            // inside the body schema.
            if (row.getLong("pid") != 0 || StringUtil.isEmpty(name)) {
                continue;
            }
            // A row whose name appears as {name} in the URL becomes a required path parameter. For
            // GET every other top-level row becomes a query parameter; for other methods path rows
            // are also kept in the body schema built below.
            boolean inPath = url.contains("{" + name + "}");
            if (inPath || get) {
                Parameter p = inPath ? new PathParameter() : new QueryParameter();
                p.name(name).description(row.getString("bodyparamdes")).required(inPath || "1".equals(row.getString("must")))
                        .schema(leaf(row.getString("paramtype"), row.getString("example")));
                op.addParametersItem(p);
            }
        }
        for (DynamicObject row : api.getDynamicObjectCollection("headerentryentity")) {
            String name = row.getString("headername");
            // Content-Type is left out because the JSON media type of the body already states it.
            // Every other named header is declared required with a string schema.
            if (StringUtil.isNotEmpty(name) && !"Content-Type".equalsIgnoreCase(name)) {
                op.addParametersItem(new HeaderParameter().name(name).required(Boolean.TRUE).schema(new StringSchema()));
            }
        }
        if (!get) {
            // Only non-GET operations get a required JSON request body, built from the top-level
            // request rows (pid 0).
            Schema<?> schema = object(body, 0L, "paramname", "paramtype", "example", "must", "bodyparamdes");
            op.requestBody(new RequestBody().required(Boolean.TRUE).content(new Content().addMediaType(JSON_TYPE, new MediaType().schema(schema))));
        }
        Schema<?> data = object(new ArrayList<>(api.getDynamicObjectCollection("respentryentity")), 0L,
                "respparamname", "respparamtype", "respexample", "respparammust", "respdes");
        // For a "query" operation the response rows become the item schema of a paged wrapper:
        // totalCount, pageNo, pageSize and a rows array of that schema.
        if ("query".equals(api.getString("operation"))) {
            data = new ObjectSchema().addProperty("totalCount", new IntegerSchema()).addProperty("pageNo", new IntegerSchema())
                    .addProperty("pageSize", new IntegerSchema()).addProperty("rows", new ArraySchema().items(data));
        }
        Schema<?> result = new ObjectSchema().addProperty("status", new BooleanSchema()).addProperty("errorCode", new StringSchema())
                .addProperty("message", new StringSchema()).addProperty("data", data);
        // Only a 200 response is declared, with the status, errorCode, message and data envelope
        // as its JSON schema.
        op.responses(new ApiResponses().addApiResponse("200", new ApiResponse().description("OK")
                .content(new Content().addMediaType(JSON_TYPE, new MediaType().schema(result)))));
        return op;
    }

    /**
     * Walks the flat grid by pid to id links, like the WSDL export. An OBJECT row nests an object
     * of its children, while ENTRIES and ARRAY wrap one in an array, so an array without child
     * rows becomes an array of empty objects. Only must = "1" adds a name to the required list.
     */
    private static Schema<?> object(List<DynamicObject> rows, long pid, String nameKey, String typeKey, String exampleKey,
                                    String mustKey, String descKey) {
        ObjectSchema schema = new ObjectSchema();
        for (DynamicObject row : rows) {
            String name = row.getString(nameKey);
            if (row.getLong("pid") != pid || StringUtil.isEmpty(name)) {
                continue;
            }
            ParamTypeEnum type = ParamTypeEnum.getParamTypeByInputFlag(row.getString(typeKey));
            Schema<?> prop;
            if (type == ParamTypeEnum.OBJECT) {
                prop = object(rows, row.getLong("id"), nameKey, typeKey, exampleKey, mustKey, descKey);
            } else if (type == ParamTypeEnum.ENTRIES || type == ParamTypeEnum.ARRAY) {
                prop = new ArraySchema().items(object(rows, row.getLong("id"), nameKey, typeKey, exampleKey, mustKey, descKey));
            } else {
                prop = leaf(row.getString(typeKey), row.getString(exampleKey));
            }
            // Container properties get the row's description too but never an example.
            prop.setDescription(row.getString(descKey));
            schema.addProperty(name, prop);
            if ("1".equals(row.getString(mustKey))) {
                schema.addRequiredItem(name);
            }
        }
        return schema;
    }

    /**
     * STRING, OTHER and unknown type names become plain strings. A non-empty example is converted
     * by getFinalValue: LONG "12" gives 12L, INTEGER "abc" gives back "abc" after the parse fails,
     * and "-" gives the type default, so 0 for INTEGER.
     */
    private static Schema<?> leaf(String typeName, String example) {
        ParamTypeEnum type = ParamTypeEnum.getParamTypeByInputFlag(typeName);
        Schema<?> schema;
        switch (type) {
            case INTEGER:
                schema = new IntegerSchema();
                break;
            case LONG:
                schema = new IntegerSchema().format("int64");
                break;
            case DECIMAL:
                schema = new NumberSchema();
                break;
            case BOOLEAN:
                schema = new BooleanSchema();
                break;
            case DATE:
                schema = new StringSchema().format("date");
                break;
            case DATETIME:
                schema = new StringSchema().format("date-time");
                break;
            default:
                schema = new StringSchema();
        }
        if (StringUtil.isNotEmpty(example)) {
            schema.setExample(type.getFinalValue(type, example));
        }
        return schema;
    }
}
