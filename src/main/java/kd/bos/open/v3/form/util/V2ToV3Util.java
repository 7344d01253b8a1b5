/*
 * Converts a stored V2 operation API definition into the V3 REST API form that is being edited. It
 * loads the API model by the given id, copies its header fields onto the form model, and then
 * fills the entry grids that fit the operation chosen on the form: request body and operation
 * parameters for writes, and query parameters, filters, sort and response for queries. Each grid
 * is filled in place on the form's data entity, written back to the model and refreshed in the
 * view. Values that cannot be converted are collected per section into one shared error list,
 * which is shown in a single message at the end.
 */
package kd.bos.open.v3.form.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.model.api.op.Operation;
import kd.bos.open.v3.core.model.schema.SchemaType;
import kd.bos.open.v3.core.model.util.DateUtils;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.openapi.api.params.Option;
import kd.bos.openapi.api.params.SaveParam;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.FormOpener;

/**
 * Stateless helper with static methods only; every method works on the collections and error list
 * passed in by copyV2ApiData.
 */
public class V2ToV3Util implements RestApiCommonConst {
    /**
     * Written into a converted field when its source text cannot be parsed; the field is also
     * added to the error list so the user can fix it by hand.
     */
    private static final String ERROR_PARSE_RESULT = "// TODO";

    /**
     * Entry point: a null id does nothing; otherwise every failure, including unsupported API or
     * operation types, is caught at the end and shown on the view rather than thrown. Header
     * values set before a failure stay on the model.
     */
    public static void copyV2ApiData(IFormView view, IDataModel model, Object v2ApiId) {
        if (v2ApiId == null) {
            return;
        }

        try {
            // If the cache yields no model, the NullPointerException on the next line is reported
            // through the catch below.
            ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(D.l(v2ApiId));
            ApiServiceType apiServiceType = apiModel.getApiServiceType();
            // Only operation-type V2 APIs have the entry data this conversion reads, so other
            // service types stop here before any form value is changed.
            if (apiServiceType != ApiServiceType.OPERATION) {
                throw new UnsupportedOperationException(ResManager.loadKDString("只支持操作API。", "V2ToV3Util_1", ResSystemType.FORM_PLUGIN.getType()));
            }

            DynamicObject api = apiModel.getApi();
            model.setValue("name", api.get("name"));
            model.setValue("number", apiModel.getNumber());
            model.setValue("description", api.get("discription"));
            model.setValue("isdesensitize", api.getBoolean("isdesensitize"));
            model.setValue("group", api.get("group"));
            model.setValue("loglevel", api.get("loglevel"));

            List<String> errors = new ArrayList<>(3);
            // The operation is read from the form, not from the V2 API, so the user must pick it
            // before copying. If the lookup yields null, the switch below throws
            // NullPointerException, which the catch reports.
            String operationNumber = (String) model.getValue("operation_number");
            Operation operation = Operation.getByName(operationNumber);
            // The entry collections are taken from this entity and changed in place; updateView
            // then sets each one back on the model and refreshes its grid.
            DynamicObject dataEntity = model.getDataEntity(true);
            // Write operations need a request body and save options; query_list needs query
            // parameters, filters, sort and response; query_one needs only the response. Every
            // other operation is rejected.
            switch (operation) {
                case create_one:
                case create_batch:
                case part_update:
                case full_update:
                case part_update_batch:
                case full_update_batch: {
                    //请求体
                    handleReqBody(view, model, apiModel, errors, operation, dataEntity);
                    //操作参数
                    handleOpParams(view, model, apiModel, dataEntity);
                }
                break;
                case query_list: {
                    //查询参数
                    handleQueryParam(view, model, apiModel, errors, dataEntity);
                    //过滤条件
                    handleFilter(view, model, apiModel, errors, dataEntity);
                    //排序
                    handleSort(view, model, apiModel, dataEntity);
                    //响应参数
                    handleResponse(view, model, apiModel, errors, dataEntity);
                }
                break;
                case query_one: {
                    //响应参数
                    handleResponse(view, model, apiModel, errors, dataEntity);
                }
                break;
                default:
                    throw new UnsupportedOperationException(operation.name());
            }


            // Each element already holds one section's header plus its failing fields (see
            // addError), so the sections are joined line by line.
            if (!errors.isEmpty()) {
                //字段值无法转换，请人工处理
                FormOpener.showErrorMessage(
                        view,
                        ResManager.loadKDString("属性值无法转换，请人工处理", "V2ToV3Util_2", ResSystemType.FORM_PLUGIN.getType()),
                        String.join("\r\n", errors));
            }
        } catch (Throwable e) {
            // Catches Throwable, so even errors from the cache or the model end up as a message
            // instead of leaving the form plugin call.
            FormOpener.showErrorMessage(view, e);
        }
    }

    /**
     * The handle methods share one pattern: read the entry collection by key, fill it from the V2
     * model, then push it back under that same key.
     */
    private static void handleReqBody(IFormView view, IDataModel model, ApiModel apiModel, List<String> errors, Operation operation, DynamicObject dataEntity) {
        DynamicObjectCollection reqBody = dataEntity.getDynamicObjectCollection("open_rest_req_body");
        copyBody(reqBody, apiModel, operation, errors);
        updateView(view, model, reqBody, "open_rest_req_body");
    }

    private static void handleOpParams(IFormView view, IDataModel model, ApiModel apiModel, DynamicObject dataEntity) {
        DynamicObjectCollection opParams = dataEntity.getDynamicObjectCollection("open_rest_op_parameters");
        copyOperationParam(opParams, apiModel);
        updateView(view, model, opParams, "open_rest_op_parameters");
    }

    private static void handleQueryParam(IFormView view, IDataModel model, ApiModel apiModel, List<String> errors, DynamicObject dataEntity) {
        DynamicObjectCollection reqQuery = dataEntity.getDynamicObjectCollection("open_rest_req_querys");
        copyQueryParam(reqQuery, apiModel, errors);
        updateView(view, model, reqQuery, "open_rest_req_querys");
    }

    private static void handleFilter(IFormView view, IDataModel model, ApiModel apiModel, List<String> errors, DynamicObject dataEntity) {
        DynamicObjectCollection filterEntry = dataEntity.getDynamicObjectCollection("open_rest_filter_entry");
        copyFilter(filterEntry, apiModel, errors);
        updateView(view, model, filterEntry, "open_rest_filter_entry");
    }

    private static void handleSort(IFormView view, IDataModel model, ApiModel apiModel, DynamicObject dataEntity) {
        DynamicObjectCollection sortEntry = dataEntity.getDynamicObjectCollection("open_rest_sort_entry");
        copyOrderBy(sortEntry, apiModel);
        updateView(view, model, sortEntry, "open_rest_sort_entry");
    }

    private static void handleResponse(IFormView view, IDataModel model, ApiModel apiModel, List<String> errors, DynamicObject dataEntity) {
        DynamicObjectCollection respBody = dataEntity.getDynamicObjectCollection("open_rest_resp_body");
        copyResponse(respBody, apiModel, errors);
        updateView(view, model, respBody, "open_rest_resp_body");
    }

    /**
     * The same key names both the model property and the view control, so a grid whose control key
     * differs from its entry key would not refresh.
     */
    private static void updateView(IFormView view, IDataModel model, DynamicObjectCollection collection, String entryKey) {
        model.setValue(entryKey, collection);
        view.updateView(entryKey);
    }

    /**
     * Rebuilds the operation-parameter grid from the V2 save parameter JSON. When that JSON has no
     * options, the existing rows are left untouched. Option keys unknown to RestApiOpParam are
     * skipped without being reported as errors.
     */
    private static void copyOperationParam(DynamicObjectCollection entity, ApiModel apiModel) {
        SaveParam saveParam = JacksonUtil.readValue(apiModel.getSaveParam(), SaveParam.class);
        if (saveParam == null || CollectionUtils.isEmpty(saveParam.getOption())) {
            return;
        }

        // Old rows are cleared only once there is at least one option to copy in their place.
        entity.clear();
        for (Option op : saveParam.getOption()) {
            String key = op.getKey();
            RestApiOpParam opParam = RestApiOpParam.getByName(key);
            if (opParam == null) {
                continue;
            }
            DynamicObject item = entity.addNew();
            item.set("id", ID.genLongId());
            item.set("op_param_name", key);
            item.set("op_param_desc", opParam.getDesc());
            item.set("op_param_value", op.getValues());
        }
    }

    /**
     * Adds one block per section, and only if that section had failures. For example, prefix P
     * with failures a and b adds "P：", then a and b, each on its own line after a tab.
     */
    private static void addError(List<String> errors, List<String> errorList, String prefix) {
        if (!errorList.isEmpty()) {
            errors.add(prefix + "：\r\n\t" + String.join("\r\n\t", errorList));
        }
    }

    /**
     * Builds the response tree from the V2 response entries. Existing rows are kept and new rows
     * are appended. Top-level items hang under the existing "#return_data" row when there is one,
     * otherwise their pid is null.
     */
    private static void copyResponse(DynamicObjectCollection entity, ApiModel apiModel, List<String> errors) {
        DynamicObjectCollection respEntries = apiModel.getApi().getDynamicObjectCollection("respentryentity");
        if (respEntries.isEmpty()) {
            return;
        }

        //map的key是name，value是id
        Map<String, Long> idMap = new HashMap<>(respEntries.size());
        // Failures in this section are gathered here first, so addError can report them under a
        // single section header.
        List<String> resp1Errors = new ArrayList<>(8);

        // If several rows carry the root name, the last one in the collection becomes the parent.
        Long rootId = null;
        for (DynamicObject object : entity) {
            if ("#return_data".equals(object.getString("resp_body_full_name"))) {
                rootId = object.getLong("id");
            }
        }

        // Sorting by full property name puts a plain name such as "a" before "a.b", because a
        // prefix sorts first. A parent row is therefore created and entered into idMap before any
        // of its children look it up.
        List<DynamicObject> collect = new ArrayList<>(respEntries);
        //排下序
        collect.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                String prop1 = o1.getString("respobjpropname");
                String prop2 = o2.getString("respobjpropname");
                return prop1.compareTo(prop2);
            }
        });

        for (DynamicObject respEntry : collect) {
            String fullName = respEntry.getString("respobjpropname");
            // The response "id" property is never copied.
            if ("id".equals(fullName)) {
                continue;
            }
            String fullDesc = respEntry.getString("respdes");
            DataType dataType = DataType.getByType(respEntry.getString("respparamtype"));
            // A dotted name is a path, and each segment becomes its own row under the previous
            // segment.
            if (fullName.contains(".")) {
                String[] splitNames = fullName.split("\\.");
                // The descriptions are split with the same limit and aligned to the end of the
                // names. For names "entry.material.number" and description "Material.Number",
                // count is 1, so entry gets no description, material gets "Material" and number
                // gets "Number". Extra dots stay in the last piece: names "a.b" with "x.y.z" give
                // "x" and "y.z".
                String[] splitDesc = fullDesc == null ? new String[0] : fullDesc.split("\\.", splitNames.length);
                int count = splitNames.length - splitDesc.length;
                StringBuilder parentFullName = new StringBuilder();
                for (int i = 0; i < splitNames.length; i++) {
                    String name = splitNames[i];
                    String desc = i >= count ? splitDesc[i - count] : null;
                    // The first segment hangs under the root row. Deeper segments take the id that
                    // idMap holds for the path built so far; if no row was registered there, the
                    // pid is null.
                    Long pid = (parentFullName.length() == 0) ? rootId : idMap.get(parentFullName.toString());
                    if (parentFullName.length() > 0) {
                        parentFullName.append('.');
                    }
                    parentFullName.append(name);

                    // Intermediate segments are created once and shared. With "a.b" and "a.c", one
                    // STRUCT row "a" is created and both leaves point to it. Leaves are never
                    // registered, so they never become parents through this path.
                    if (idMap.get(parentFullName.toString()) == null) {
                        DataType type = (i + 1) == splitNames.length ? dataType : DataType.STRUCT;
                        long id = createResponseItem(entity.addNew(), respEntry, name, parentFullName.toString(), type, pid, desc, resp1Errors);
                        if ((i + 1) != splitNames.length) {
                            idMap.put(parentFullName.toString(), id);
                        }
                    }
                }
            } else {
                // A top-level property is registered as a parent only when its type can hold
                // children, meaning entries, struct or flex.
                long id = createResponseItem(entity.addNew(), respEntry, fullName, fullName, dataType, rootId, fullDesc, resp1Errors);
                if ((DataType.ENTRIES == dataType) || (DataType.STRUCT == dataType) || (DataType.FLEX == dataType)) {
                    idMap.put(fullName, id);
                }
            }
        }
        addError(errors, resp1Errors, ResManager.loadKDString("响应参数", "V2ToV3Util_6", ResSystemType.FORM_PLUGIN.getType()));
    }

    /**
     * Fills one response row and returns its new id, which callers store in idMap for children.
     * Multi-language text detection stays on here because isQueryParam is false. Object rows get
     * no example, and example parse failures are recorded under the full dotted name.
     */
    private static long createResponseItem(DynamicObject item, DynamicObject respEntry, String name, String fullName, DataType dataType, Long pid, String desc, List<String> errors) {
        long id = ID.genLongId();
        item.set("id", id);
        item.set("pid", pid);
        item.set("resp_body_name", name);
        item.set("resp_body_full_name", fullName);
        SchemaType schemaType = getType(dataType, respEntry.getString("resp_data_model"), false);
        item.set("resp_body_type", getSchemaTypeName(schemaType));
        item.set("resp_body_is_array", isArray(dataType));
        item.set("resp_body_desc", desc);
        if (SchemaType.OBJECT != schemaType) {
            item.set("resp_body_example", getDefaultOrExample(respEntry.getString("respexample"), dataType/*调用者保证不会是OBJECT*/, fullName, errors));
        }
        String isv = respEntry.getString("resp_isv");
        item.set("resp_body_isv", isv);
        item.set("resp_body_extended", isExtended(isv));
        return id;
    }

    /**
     * Appends one sort row per V2 order-by entry, copying field, description and mode as they are.
     * Existing rows are not cleared.
     */
    private static void copyOrderBy(DynamicObjectCollection entity, ApiModel apiModel) {
        DynamicObjectCollection orderByEntries = apiModel.getApi().getDynamicObjectCollection("orderby_entry");
        if (orderByEntries.isEmpty()) {
            return;
        }

        for (DynamicObject orderByEntry : orderByEntries) {
            DynamicObject item = entity.addNew();
            item.set("id", ID.genLongId());
            item.set("sort_field", orderByEntry.get("order_field"));
            item.set("sort_desc", orderByEntry.get("order_desc"));
            item.set("sort_mode", orderByEntry.get("order_mode"));
            String isv = orderByEntry.getString("order_isv");
            item.set("sort_isv", isv);
            item.set("sort_extended", isExtended(isv));
        }
    }

    /**
     * Appends one filter row per V2 filter entry, keeping brackets and link values so the original
     * grouping of conditions survives. Compare operators, variables and constants are converted,
     * and constant parse failures are reported under the filter section.
     */
    private static void copyFilter(DynamicObjectCollection entity, ApiModel apiModel, List<String> errors) {
        DynamicObjectCollection filterEntries = apiModel.getApi().getDynamicObjectCollection("filter_entity");
        if (filterEntries.isEmpty()) {
            return;
        }

        List<String> filterErrors = new ArrayList<>(8);
        for (DynamicObject filterEntry : filterEntries) {
            DynamicObject item = entity.addNew();
            item.set("id", ID.genLongId());

            item.set("filter_left_bracket", filterEntry.get("filter_left_bracket"));
            String filterColumn = filterEntry.getString("filter_column");
            item.set("filter_column", filterColumn);

            DataType dataType = DataType.getByType(filterEntry.getString("filter_type"));
            // A null data model is passed, so string filters always map to STRING and never to
            // multi-language.
            SchemaType schemaType = getType(dataType, null, false);
            item.set("filter_type", getSchemaTypeName(schemaType));

            item.set("filter_label", filterEntry.get("filter_label"));
            // An unknown compare name makes Enum.valueOf throw. The exception ends the whole copy
            // and is shown by copyV2ApiData's catch.
            item.set("filter_compare", getFilterCompare(filterEntry.getString("filter_compare")));
            item.set("filter_var", getFilterValue(filterEntry.getString("filter_value")));
            item.set("filter_constant", getFilterConstant(filterEntry.getString("filter_constant"), dataType, filterColumn, filterErrors));
            item.set("filter_right_bracket", filterEntry.get("filter_right_bracket"));
            item.set("filter_link", filterEntry.get("filter_link"));
            String isv = filterEntry.getString("filter_isv");
            item.set("filter_isv", isv);
            item.set("filter_extended", isExtended(isv));
        }

        addError(errors, filterErrors, ResManager.loadKDString("过滤条件", "V2ToV3Util_5", ResSystemType.FORM_PLUGIN.getType()));
    }

    /**
     * Replaces every dot with an underscore, so "a.b.c" becomes "a_b_c"; null stays null.
     */
    private static Object getFilterValue(String filterValue) {
        return (filterValue != null) ? filterValue.replace(".", "_") : null;
    }

    /**
     * Maps the V2 compare enum name to the V3 operator text, for example LIKE becomes CONTAINS and
     * LEFTLIKE becomes STARTS_WITH. Enum constants not listed here give null.
     */
    private static String getFilterCompare(String filterCompare) {
        CompareTypeEnum compareTypeEnum = CompareTypeEnum.valueOf(filterCompare);
        switch (compareTypeEnum) {
            case EQUAL:
                return "=";
            case NOTEQUAL:
                return "<>";
            case IN:
                return "in";
            case NOTIN:
                return "not in";
            case ISNULL:
                return "IS_NULL";
            case ISNOTNULL:
                return "IS_NOT_NULL";
            case LIKE:
                return "CONTAINS";
            case NOTLIKE:
                return "NOT_CONTAINS";
            case LEFTLIKE:
                return "STARTS_WITH";
            case RIGHTLIKE:
                return "ENDS_WITH";
            case GREATER:
                return ">";
            case LESS:
                return "<";
            case GREATEROREQUAL:
                return ">=";
            case LESSOREQUAL:
                return "<=";
            default:
                return null;
        }
    }

    /**
     * Turns every V2 body entry into a flat query parameter, with no nesting and dotted names kept
     * whole. Both the default and the example are parsed, and any failure is reported under the
     * parameter name.
     */
    private static void copyQueryParam(DynamicObjectCollection entity, ApiModel apiModel, List<String> errors) {
        DynamicObjectCollection bodyEntries = apiModel.getApi().getDynamicObjectCollection("bodyentryentity");
        if (bodyEntries.isEmpty()) {
            return;
        }

        List<String> queryErrors = new ArrayList<>(8);
        for (DynamicObject bodyEntry : bodyEntries) {
            DynamicObject item = entity.addNew();
            item.set("id", ID.genLongId());
            String paramName = bodyEntry.getString("paramname");
            item.set("req_query_name", paramName);
            DataType dataType = DataType.getByType(bodyEntry.getString("paramtype"));
            // true makes string types plain STRING even when the data model marks the field as
            // multi-language text.
            SchemaType schemaType = getType(dataType, bodyEntry.getString("body_data_model"), true);
            item.set("req_query_type", getSchemaTypeName(schemaType));
            item.set("req_query_required", bodyEntry.getBoolean("must"));
            item.set("req_query_is_array", isArray(dataType));
            item.set("req_query_desc", bodyEntry.get("bodyparamdes"));
            item.set("req_query_default", getDefaultOrExample(bodyEntry.getString("param_default_value"), dataType, paramName, queryErrors));
            item.set("req_query_example", getDefaultOrExample(bodyEntry.getString("example"), dataType, paramName, queryErrors));
            String isv = bodyEntry.getString("body_isv");
            item.set("req_query_isv", isv);
            item.set("req_query_extended", isExtended(isv));
        }
        addError(errors, queryErrors, ResManager.loadKDString("Query参数", "V2ToV3Util_4", ResSystemType.FORM_PLUGIN.getType()));
    }

    /**
     * Builds the request-body tree. It mirrors copyResponse, but clears the old rows first, has no
     * root row and keeps "id" for create operations. Paths are sorted so that parent rows exist
     * before their children are added.
     */
    private static void copyBody(DynamicObjectCollection entity, ApiModel apiModel, Operation operation, List<String> errors) {
        DynamicObjectCollection bodyEntries = apiModel.getApi().getDynamicObjectCollection("bodyentryentity");
        if (bodyEntries.isEmpty()) {
            return;
        }

        //map的key是name，value是id
        Map<String, Long> idMap = new HashMap<>(bodyEntries.size());
        List<String> bodyErrors = new ArrayList<>(8);

        entity.clear();
        List<DynamicObject> collect = new ArrayList<>(bodyEntries);
        //排下序
        collect.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                String prop1 = o1.getString("objpropname");
                String prop2 = o2.getString("objpropname");
                return prop1.compareTo(prop2);
            }
        });

        for (DynamicObject bodyEntry : collect) {
            String fullName = bodyEntry.getString("objpropname");
            // On update operations the "id" body property is dropped; create operations keep it.
            if ("id".equals(fullName) && (Operation.part_update == operation || Operation.full_update == operation || Operation.part_update_batch == operation || Operation.full_update_batch == operation)) {
                continue;
            }
            String fullDesc = bodyEntry.getString("bodyparamdes");
            DataType dataType = DataType.getByType(bodyEntry.getString("paramtype"));
            if (fullName.contains(".")) {
                String[] splitNames = fullName.split("\\.");
                String[] splitDesc = fullDesc == null ? new String[0] : fullDesc.split("\\.", splitNames.length);
                int count = splitNames.length - splitDesc.length;
                StringBuilder parentFullName = new StringBuilder();
                for (int i = 0; i < splitNames.length; i++) {
                    String name = splitNames[i];
                    String desc = i >= count ? splitDesc[i - count] : null;
                    // For the first segment the path is empty, and nothing is stored under the
                    // empty key, so top-level rows get a null pid.
                    Long pid = idMap.get(parentFullName.toString());
                    if (parentFullName.length() > 0) {
                        parentFullName.append('.');
                    }
                    parentFullName.append(name);
                    if (idMap.get(parentFullName.toString()) == null) {
                        // Only the last segment keeps the entry's real type; every segment above
                        // it is a STRUCT container.
                        DataType type = (i + 1) == splitNames.length ? dataType : DataType.STRUCT;
                        long id = createBodyItem(entity.addNew(), bodyEntry, name, parentFullName.toString(), type, pid, desc, bodyErrors);
                        if ((i + 1) != splitNames.length) {
                            idMap.put(parentFullName.toString(), id);
                        }
                    }
                }
            } else {
                // Top-level rows have a null pid and are registered only when their type can
                // contain children.
                long id = createBodyItem(entity.addNew(), bodyEntry, fullName, fullName, dataType, null, fullDesc, bodyErrors);
                if ((DataType.ENTRIES == dataType) || (DataType.STRUCT == dataType) || (DataType.FLEX == dataType)) {
                    idMap.put(fullName, id);
                }
            }
        }
        addError(errors, bodyErrors, ResManager.loadKDString("请求体", "V2ToV3Util_3", ResSystemType.FORM_PLUGIN.getType()));
    }

    /**
     * Fills one request-body row and returns its id for child lookup. For object rows, neither the
     * default nor the example is converted.
     */
    private static long createBodyItem(DynamicObject item, DynamicObject bodyEntry, String name, String fullName, DataType dataType, Long pid, String desc, List<String> errors) {
        long id = ID.genLongId();
        item.set("id", id);
        item.set("pid", pid);
        item.set("req_body_name", name);
        SchemaType schemaType = getType(dataType, bodyEntry.getString("body_data_model"), false);
        item.set("req_body_type", getSchemaTypeName(schemaType));
        item.set("req_body_required", bodyEntry.getBoolean("must"));
        item.set("req_body_is_array", isArray(dataType));
        item.set("req_body_desc", desc);
        if (SchemaType.OBJECT != schemaType) {
            item.set("req_body_default", getDefaultOrExample(bodyEntry.getString("param_default_value"), dataType/*调用者保证不会是OBJECT*/, fullName, errors));
            item.set("req_body_example", getDefaultOrExample(bodyEntry.getString("example"), dataType/*调用者保证不会是OBJECT*/, fullName, errors));
        }
        item.set("req_body_full_name", fullName);
        String isv = bodyEntry.getString("body_isv");
        item.set("req_body_isv", isv);
        item.set("req_body_extended", isExtended(isv));
        return id;
    }

    /**
     * A row counts as extended only when its isv value is non-empty and is neither of the two
     * listed values; null or empty counts as not extended.
     */
    private static boolean isExtended(String isv) {
        return !StringUtil.isEmpty(isv) && !"kingdee".equals(isv) && !"kdxk".equals(isv);
    }

    /**
     * Converts a V2 filter constant. null stays null. Text wrapped in square brackets is returned
     * unparsed, as the raw string. Other text is parsed as JSON: "5" gives the number 5 and
     * "\"abc\"" gives abc. A parse failure records only the column name, while a parsed string
     * shaped like "#{...}" records the column with its text. Both return the error marker.
     */
    private static Object getFilterConstant(String json, DataType dataType, String param, List<String> errors) {
        if (json == null) {
            return null;
        }
        if (json.startsWith("[") && json.endsWith("]")) {
            return json;
        }
        Object obj;
        try {
            obj = JacksonUtil.readValue(json, Object.class);
        } catch (Exception e) {
            errors.add(param);
            return ERROR_PARSE_RESULT;
        }
        if (obj instanceof String) {
            String s = (String) obj;
            if (s.startsWith("#{") && s.endsWith("}")) {
                errors.add(param + "：" + json);
                return ERROR_PARSE_RESULT;
            }
        }
        return obj;
    }

    /**
     * Text that JacksonUtil.isJson rejects, including plain words, is returned unchanged.
     * DATE_TIME values are parsed as a Date and re-rendered as an ISO-style timestamp with a
     * literal Z. Any other JSON is parsed into a generic object. On failure, the parameter and its
     * text are recorded and the error marker is returned.
     */
    private static Object getDefaultOrExample(String json, DataType dataType/*调用者保证不会是OBJECT*/, String param, List<String> errors) {
        if (!JacksonUtil.isJson(json)) {
            return json;
        }
        try {
            if (DataType.DATE_TIME == dataType) {
                Date date = JacksonUtil.readValue(json, Date.class);
                if (date == null) {
                    return null;
                }
                return DateUtils.formatDateTime(new Timestamp(date.getTime()), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            }
            return JacksonUtil.readValue(json, Object.class);
        } catch (Exception e) {
            errors.add(param + "：" + json);
            return ERROR_PARSE_RESULT;
        }
    }

    /**
     * ANY and unmapped data types have no schema type, so their type cell is left null.
     */
    private static Object getSchemaTypeName(SchemaType schemaType) {
        return schemaType == null ? null : schemaType.getTypeName();
    }

    /**
     * Array types map to their element's schema type, while isArray marks them as arrays
     * separately; ENTRIES therefore becomes an object flagged as an array. Strings become
     * multi-language only outside query parameters and only when the data model equals
     * "MuliLangTextProp".
     */
    private static SchemaType getType(DataType dataType, String dataModel, boolean isQueryParam) {
        switch (dataType) {
            case STRING:
            case ARRAY_STRING: {
                //query参数里直接用字符串，不用多语言
                if (isQueryParam) {
                    return SchemaType.STRING;
                }
                return "MuliLangTextProp".equals(dataModel) ? SchemaType.MULTI_LANGUAGE : SchemaType.STRING;
            }
            case INTEGER:
            case BYTE:
            case ARRAY_INTEGER:
                return SchemaType.INTEGER;
            case LONG:
            case ARRAY_LONG:
                return SchemaType.LONG;
            case DATE:
            case ARRAY_DATE:
                return SchemaType.DATE_ONLY;
            case DATE_TIME:
                return SchemaType.DATETIME;
            case DECIMAL:
                return SchemaType.DECIMAL;
            case BOOLEAN:
                return SchemaType.BOOLEAN;
            case STRUCT:
            case ENTRIES:
            case FLEX:
                return SchemaType.OBJECT;
            case ANY:
                return null;
            default:
                return null;
        }
    }

    /**
     * Returned as a boxed Boolean for the is_array cells. ENTRIES counts as an array, while STRUCT
     * and FLEX do not.
     */
    private static Object isArray(DataType dataType) {
        switch (dataType) {
            case ARRAY_STRING:
            case ARRAY_INTEGER:
            case ARRAY_LONG:
            case ARRAY_DATE:
            case ENTRIES:
                return true;
            default:
                return false;
        }
    }
}
