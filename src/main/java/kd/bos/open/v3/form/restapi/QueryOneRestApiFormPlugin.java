/*
 * Sets up the designer form for a "query one" REST API. On each bind it fixes the type, operation
 * number, GET method and route key, and builds the 400, NOT_FOUND, CONFLICT and 500 alternate
 * responses. Choosing a business object drives the rest of the form. Its primary key becomes the
 * single required path parameter and an equality filter, and, for a new record that is not a copy,
 * the default "id" response field. The string or long type follows whether that key is a
 * VarcharProp. Fields picked in the selector are merged into the response tree through a
 * full-name-to-id map that links parents and skips duplicates. Saving is refused while no path
 * parameter exists.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.util.HttpStatusUtil;
import kd.bos.open.v3.form.util.RestApiFormUtil;
import kd.bos.openapi.form.util.FormOpener;

public class QueryOneRestApiFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // These four values are written on every bind, including when a saved record is opened, so
        // the form always shows a GET query_one entity action; the route key is computed after the
        // three fields above are already in the data entity.
        getModel().setValue("type", "entity_action");
        getModel().setValue("operation_number", "query_one");
        getModel().setValue("method", "GET");
        getModel().setValue("route_unique_key", RestApiUtil.getRouteUniqueKey(getModel().getDataEntity()));
        // The alternate responses are rebuilt from templates on every bind rather than read from
        // the record.
        Map<Integer, Map<String, Object>> otherResponseMap = getOtherResponseMap();
        HttpStatusUtil.buildOtherResponse(getView(), otherResponseMap);
    }

    private Map<Integer, Map<String, Object>> getOtherResponseMap() {
        //其他响应：状态码与对应的模板
        Map<Integer, Map<String, Object>> statusMap = new LinkedHashMap<>();
        statusMap.put(400, HttpStatusUtil.getTemplateJsonByCode("400"));
        statusMap.put(HttpStatusCode.NOT_FOUND.getValue(), HttpStatusUtil.getTemplateJsonByCode(String.valueOf(HttpStatusCode.NOT_FOUND.getValue())));
        statusMap.put(HttpStatusCode.CONFLICT.getValue(), HttpStatusUtil.getTemplateJsonByCode(String.valueOf(HttpStatusCode.CONFLICT.getValue())));
        statusMap.put(500, HttpStatusUtil.getTemplateJsonByCode("500"));
        return statusMap;
    }

    private void initQueryListReturnData() {
        // Defaults are only written for a record whose id reads as 0L through D.l, so the response
        // fields of a saved API are left alone when its business object changes.
        if (D.l(getModel().getValue("id")) != 0L) {
            return;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A form opened by copying keeps the copied response rows, since the clear-and-refill
        // below would discard them.
        if (D.x(customParams.get("iscopy"))) {
            //从复制操作打开时，不设置默认数据
            return;
        }
        initPageDefaultSetting();
    }

    private void initPageDefaultSetting() {
        //返回参数字段默认值
        String type = "long";
        String resp_body_example = "0";
        DynamicObject obj = (DynamicObject) getModel().getValue("bizobject");
        if (obj != null) {
            // The business object's primary key value is used as the entity number for the
            // metadata lookup.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(D.s(obj.getPkValue()));
            ISimpleProperty primaryKey = entityType.getPrimaryKey();
            type = primaryKey instanceof VarcharProp ? "string" : "long";
            resp_body_example = primaryKey instanceof VarcharProp ? "Example" : "0";
        }
        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_resp_body");
        // Any earlier response rows, including fields picked by hand, are dropped, so exactly one
        // "id" row remains.
        entries.clear();
        DynamicObject object = entries.addNew();
        // The fresh id is what child rows store as their pid; the full name "id" also becomes a
        // key in the duplicate check, so a later picked field whose full name is "id" is not added
        // a second time.
        long id = IDService.get().genLongId();
        object.set("id", id);
        // A pid of 0L gives this row no parent row.
        object.set("pid", 0L);
        object.set("resp_body_name", "id");
        object.set("resp_body_full_name", "id");
        object.set("resp_body_type", type);
        object.set("resp_body_is_array", false);
        object.set("resp_body_desc", "id");
        object.set("resp_body_example", resp_body_example);
        // The rows were changed through the collection, not through setValue, so the grid has to
        // be refreshed by hand.
        getView().updateView("open_rest_resp_body");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing entry = (Donothing) source;
            String operateKey = entry.getOperateKey();
            if ("new_resp_body_field".equals(operateKey)) {
                // The button's operation is cancelled first, so it never goes ahead, even when no
                // business object is chosen; the selector form takes its place.
                args.setCancel(true);
                // When no business object is chosen, getBizObject shows a tip and returns null,
                // and no selector opens.
                DynamicObject obj = getBizObject();
                if (obj != null) {
                    Map<String, Object> param = new HashMap<>();
                    // These flags are passed unchanged to open_rest_entity_select; the action id
                    // open_rest_resp_body routes its result back to closedCallBack.
                    param.put("returnTreeData", 1);
                    param.put("notExpandMultiLangNode", 0);
                    param.put("ignoreNoDbField", 1);
                    param.put("justShowHeaderField", 0);
                    param.put("single", 0);
                    param.put("entityId", obj.getPkValue());
                    param.put("onlyExtendField", RestApiFormUtil.isExtendMode(this.getView()));
                    FormOpener.showForm(this, "open_rest_entity_select",
                            ResManager.loadKDString("属性字段选择", "QueryOneRestApiFormPlugin_0", "bos-open-formplugin", new Object[0]), param, "open_rest_resp_body");
                }
            }
        } else if (source instanceof Save) {
            // Path rows only come from choosing a business object, so this save check in effect
            // requires one to have been picked.
            DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_req_paths");
            if (entries.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请配置path参数。", "QueryOneRestApiFormPlugin_1", "bos-open-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        String actionId = callBackEvent.getActionId();
        // 返回参数
        if ("open_rest_resp_body".equals(actionId)) {
            // The selector's returned map is merged into the response rows.
            setOpenRestRespBodyField(callBackEvent.getReturnData());
        }
        // This runs after every child form closes, not only the selector, so the extend-mode
        // control states are applied again each time.
        RestApiFormUtil.initControlStatusWhenExtendMode(this.getView());
    }

    /**
     * 属性字段选择后回填返回参数字段录入
     *
     * @param returnData 返回数据
     */
    private void setOpenRestRespBodyField(Object returnData) {
        // A null result, a result that is not a map or an empty map changes nothing and refreshes
        // nothing.
        if (returnData instanceof Map) {
            // The map's keys are full field names and its values are maps of field attributes.
            Map<String, Map<String, Object>> dataMap = (Map<String, Map<String, Object>>) returnData;
            if (dataMap.size() > 0) {
                //更新返回参数字段列表
                DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_resp_body");
                //更新字段列表
                updateOpenRestRespBodyEntryByDataList(entries, dataMap);
                getView().updateView("open_rest_resp_body");
            }
        }
    }

    /**
     * 更新字段列表
     *
     * @param entries 返回参数字段实体列表
     * @param dataMap 数据来源地
     */
    private void updateOpenRestRespBodyEntryByDataList(DynamicObjectCollection entries, Map<String, Map<String, Object>> dataMap) {
        // An index of the rows already present, from full name to row id, is used both for the
        // duplicate check and to find parent ids.
        Map<String, Long> fullNumberIDMap = new HashMap<>();
        for (DynamicObject entry : entries) {
            String full_number = D.s(entry.get("resp_body_full_name"));
            // Only rows whose full name reads as non-null are indexed.
            if (full_number != null) {
                fullNumberIDMap.put(full_number, D.l(entry.get("id")));
            }
        }
        boolean isExtendMode = RestApiFormUtil.isExtendMode(this.getView());
        String currentIsv = RestApiFormUtil.getCurrentIsv();
        // A child finds its parent only if the parent row existed before or was added earlier in
        // this loop. For example, a key "entry" gets new id A, and a following "entry.name" whose
        // parent_number is "entry" then gets pid A. A child that comes before its parent finds no
        // id in the map.
        for (Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
            // 已经存在重复数据，不添加
            if (fullNumberIDMap.containsKey(entry.getKey())) {
                continue;
            }
            Map<String, Object> value = entry.getValue();
            String parent_number = D.s(value.get("parent_number"));
            // An unknown parent_number yields whatever D.l returns for a missing map value as the
            // pid.
            addRestRetrieverEntry(entries, fullNumberIDMap, value, D.l(fullNumberIDMap.get(parent_number)), isExtendMode, currentIsv);
        }
    }

    /**
     * 添加字段实体结果列表
     *
     * @param entries        字段实体结果列表
     * @param fullNumberIDMap 字段唯一标识和id的映射关系
     * @param data           字段数据实体
     * @param parentId       父级ID
     */
    public static void addRestRetrieverEntry(DynamicObjectCollection entries, Map<String, Long> fullNumberIDMap, Map<String, Object> data, long parentId) {
        // Rows added through this overload are marked as not extended and carry a null isv.
        addRestRetrieverEntry(entries, fullNumberIDMap, data, parentId, false, null);
    }

    /**
     * @param entries        字段实体结果列表
     * @param fullNumberIDMap 字段唯一标识和id的映射关系
     * @param data           字段参数map
     * @param parentId       父级ID
     * @param isExtendMode    是否是扩展模式
     * @param currentIsv      当前isv
     */
    public static void addRestRetrieverEntry(DynamicObjectCollection entries, Map<String, Long> fullNumberIDMap, Map<String, Object> data, long parentId, boolean isExtendMode, String currentIsv) {
        // Each call appends one row with a fresh id. The selector's number, data_type2, is_array,
        // name and example_value fill the name, type, array flag, description and example columns.
        DynamicObject object = entries.addNew();
        long id = IDService.get().genLongId();
        String full_number = D.s(data.get("full_number"));
        object.set("id", id);
        object.set("pid", parentId);
        object.set("resp_body_name", data.get("number"));
        object.set("resp_body_full_name", full_number);
        object.set("resp_body_type", data.get("data_type2"));
        object.set("resp_body_is_array", data.get("is_array"));
        object.set("resp_body_desc", data.get("name"));
        object.set("resp_body_example", data.get("example_value"));
        object.set("resp_body_isv", currentIsv);
        object.set("resp_body_extended", isExtendMode);
        // The new row is registered right away so that later fields naming this full_number as
        // their parent_number link to it.
        fullNumberIDMap.put(full_number, id);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        // Only a change of business object is handled, and clearing it to null leaves the path,
        // filter and response rows as they were.
        if ("bizobject".equals(propertyName)) {
            DynamicObject bizObject = (DynamicObject) getModel().getValue("bizobject");
            if (bizObject != null) {
                //1.设置url和path
                //2.设置第一个入参字段
                initUrlAndEntry(bizObject);
                //3.返回结果-设置默认字段
                initQueryListReturnData();
            }
        }
    }

    /**
     * 设置url和path和过滤条件
     *
     * @param obj 业务对象
     */
    private void initUrlAndEntry(DynamicObject obj) {
        // The business object's primary key value is taken as the entity number.
        String entityId = D.s(obj.getPkValue());
        DynamicObject dataEntity = getModel().getDataEntity(true);
        initPathsAndFilterEntry(dataEntity, entityId);
    }

    /**
     * 设置请求地址和实体入参
     *
     * @param dataEntity dataEntity
     * @param entityId   业务实体id
     */
    private void initPathsAndFilterEntry(DynamicObject dataEntity, String entityId) {
        // For example, a primary key named id that is not a VarcharProp gives resource_path
        // "/<entity>/{id}", one required path row id of type long with example "0", and a filter
        // row id = id.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        ISimpleProperty primaryKey = entityType.getPrimaryKey();
        String name = primaryKey.getName();
        String type = primaryKey instanceof VarcharProp ? "string" : "long";
        String req_path_example = primaryKey instanceof VarcharProp ? "Example" : "0";
        //设置请求地址：path参数
        initResourcePath(entityId, name);
        //设置请求地址下的实体参数
        DynamicObjectCollection open_rest_req_paths = dataEntity.getDynamicObjectCollection("open_rest_req_paths");
        // Existing path rows are cleared, so switching business objects replaces the parameter
        // instead of adding a second one.
        open_rest_req_paths.clear();
        DynamicObject object = open_rest_req_paths.addNew();
        object.set("id", IDService.get().genLongId());
        object.set("req_path_name", name);
        object.set("req_path_type", type);
        object.set("req_path_required", true);
        object.set("req_path_is_array", false);
        object.set("req_path_desc", name);
        object.set("req_path_default", "");
        object.set("req_path_example", req_path_example);
        //过滤条件
        DynamicObjectCollection open_rest_filter_entry = dataEntity.getDynamicObjectCollection("open_rest_filter_entry");
        // The filter entry is likewise reduced to exactly one primary-key equality row.
        open_rest_filter_entry.clear();
        DynamicObject object2 = open_rest_filter_entry.addNew();
        object2.set("id", IDService.get().genLongId());
        //column：实体标识
        object2.set("filter_column", name);
        object2.set("filter_type", type);
        //label：实体名称
        object2.set("filter_label", name);
        object2.set("filter_compare", "=");
        //var：变量名
        object2.set("filter_var", name);
        //更新视图
        this.getView().updateView("open_rest_req_paths");
        this.getView().updateView("open_rest_filter_entry");
    }

    /**
     * 设置请求地址
     *
     * @param entityId 业务实体id
     * @param name     主键名称
     */
    private void initResourcePath(String entityId, String name) {
        // An entity bd_x with primary key number gives "/bd_x/{number}".
        this.getModel().setValue("resource_path", "/" + entityId + "/{" + name + "}");
    }

    protected DynamicObject getBizObject() {
        DynamicObject obj = (DynamicObject) getModel().getValue("bizobject");
        // Callers get null after a tip has already been shown, so they only need to stop and not
        // notify the user again.
        if (obj == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择业务对象。", "QueryOneRestApiFormPlugin_2", "bos-open-formplugin", new Object[0]));
            return null;
        }
        return obj;
    }
}
