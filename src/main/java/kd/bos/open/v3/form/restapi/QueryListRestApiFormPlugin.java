/*
 * Backs the designer form for a list-query REST API over one business object. It pins the API to a
 * GET entity_action named query_list. On new records it seeds default pagination response rows and
 * the offset, limit and with_total query parameters. It keeps three entries in step: request query
 * parameters, filter conditions and sort fields. Field pickers open through FormOpener and their
 * picks come back in closedCallBack, keyed by action id, where rows are added to the matching
 * entry. Save is refused on duplicate parameter names, inconsistent filter rows or unbalanced
 * brackets, and the preview operation turns the filter rows into one parameterized QFilter.
 */
package kd.bos.open.v3.form.restapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.api.op.QueryListApi;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.model.schema.expr.ExprUtil;
import kd.bos.open.v3.core.model.schema.expr.Expression;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.open.v3.core.util.CommonUtil;
import kd.bos.open.v3.core.util.HttpStatusUtil;
import kd.bos.open.v3.core.util.OpenApiRetrieveData;
import kd.bos.open.v3.form.util.RestApiFormUtil;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.query.QFilter;

/**
 * Implements ClickListener so that clicking the filter_column or sort_field text cells opens a
 * field picker; all working state lives in the form model and page cache, not in instance fields.
 */
public class QueryListRestApiFormPlugin extends AbstractFormPlugin implements ClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are attached on every view load; without these two calls click() would never
        // receive events from the filter and sort cells.
        TextEdit filter_column = getView().getControl("filter_column");
        filter_column.addClickListener(this);
        TextEdit sort_field = getView().getControl("sort_field");
        sort_field.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only TextEdit sources are handled, and the control key is passed on as the picker's
        // action id so closedCallBack can route the result back to the right setter.
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            String fieldKey = textEdit.getKey();
            cellClickHandle(fieldKey);
        }
    }

    /**
     * Protected so a subclass can supply other status codes; the LinkedHashMap keeps 400 ahead of
     * 500 when afterBindData builds the other-response section from these templates.
     */
    protected Map<Integer, Map<String, Object>> getOtherResponseMap() {
        Map<Integer, Map<String, Object>> statusMap = new LinkedHashMap<>();
        statusMap.put(400, HttpStatusUtil.getTemplateJsonByCode("400"));
        statusMap.put(500, HttpStatusUtil.getTemplateJsonByCode("500"));
        return statusMap;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Editing a parameter name re-checks duplicates and rebuilds the filter_var combo;
        // choosing a business object rewrites resource_path and, for new records that are not
        // copies, resets the response and query entries.
        String name = e.getProperty().getName();
        //请求参数列表变化
        if (name.equals("req_query_name")) {
            //初始化过滤条件
            DynamicObjectCollection open_rest_req_querys = getModel().getEntryEntity("open_rest_req_querys");
            // The duplicate name returned here is ignored and only a tip is shown; only save in
            // beforeDoOperation cancels on it.
            checkRepeatParams(open_rest_req_querys);
            initFilterColumn(open_rest_req_querys);
        } else if ("bizobject".equals(name)) {
            DynamicObject bizObject = (DynamicObject) getModel().getValue("bizobject");
            // Clearing the business object leaves resource_path and both entries as they were.
            if (bizObject != null) {
                initUrlAndEntry(bizObject);
                // 初始化返回单据信息
                initQueryListReturnData();
            }
        }
    }

    /**
     * Walks rows in order and stops at the first name seen twice, e.g. rows a, b, a show one tip
     * naming a and return a. Names that D.s yields as null are skipped, so blank rows never count
     * as duplicates. Returns null when all names are distinct or the collection is empty.
     */
    public String checkRepeatParams(DynamicObjectCollection open_rest_req_querys) {
        Set<String> params = new HashSet<>();
        for (DynamicObject query : open_rest_req_querys) {
            String query_name = D.s(query.getString("req_query_name"));
            if (query_name == null) {
                continue;
            }
            if (!params.add(query_name)) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("Query参数存在重复值【%1$s】", "QueryListRestApiFormPlugin_15",
                                "bos-open-formplugin"), query_name));
                return query_name;
            }
        }
        return null;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // These values are written on every bind, overriding whatever was stored, so this form
        // always describes a GET query_list action.
        getModel().setValue("type", "entity_action");
        getModel().setValue("operation_number", "query_list");
        getModel().setValue("method", "GET");
        // route_unique_key is recomputed from the whole data entity after type, operation_number
        // and method have been set.
        getModel().setValue("route_unique_key",
                RestApiUtil.getRouteUniqueKey(getModel().getDataEntity()));
        DynamicObjectCollection open_rest_req_querys = getModel().getEntryEntity("open_rest_req_querys");
        // Combo items are not saved with the record, so the filter_var choices are rebuilt from
        // the stored parameters on each bind.
        initFilterColumn(open_rest_req_querys);
        Tab tabReqBody = getView().getControl("tabap");
        tabReqBody.selectTab("tab_query_params");
        // 初始化其他响应状态码
        Map<Integer, Map<String, Object>> otherResponseMap = getOtherResponseMap();
        // Renders the 400 and 500 templates from getOtherResponseMap into the view's
        // other-response section.
        HttpStatusUtil.buildOtherResponse(getView(), otherResponseMap);
    }

    /**
     * Runs after rows leave the query-parameter entry, so filter rows whose variable named a
     * deleted parameter lose that variable.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        if ("open_rest_req_querys".equals(name)) {
            // 删除行 后 刷新过滤条件列
            initFilterColumn(getModel().getEntryEntity("open_rest_req_querys"));
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // A cancel already set by another handler is kept and nothing further is checked.
        if (e.isCancel()) {
            return;
        }
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        int[] rowIndexs = e.getRowIndexs();
        if ("open_rest_req_querys".equals(name)) {
            // The row indexes from the event are applied directly to this collection to read each
            // row about to be deleted.
            DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_req_querys");
            for (int rowIndex : rowIndexs) {
                String req_query_name = D.s(entries.get(rowIndex).get("req_query_name"));
                String req_query_type = D.s(entries.get(rowIndex).get("req_query_type"));
                // offset and limit are locked only while they are typed integer; a parameter named
                // offset with another type can be deleted, and with_total is never locked here.
                if (("offset".equals(req_query_name) && "integer".equals(req_query_type)) || ("limit".equals(req_query_name) && "integer".equals(req_query_type))) {
                    // The first locked row cancels the whole deletion, so none of the selected
                    // rows are removed even if the others were deletable.
                    e.setCancel(true);
                    getView().showTipNotification(String.format(ResManager.loadKDString("参数【%s】不允许删除。", "QueryListRestApiFormPlugin_6",
                            "bos-open-formplugin"), req_query_name));
                    return;
                }
            }
        } else if ("open_rest_resp_body".equals(name)) {
            DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_resp_body");
            for (int rowIndex : rowIndexs) {
                DynamicObject object = entries.get(rowIndex);
                String resp_body_full_name = D.s(object.get("resp_body_full_name"));
                // Response rows whose full name is listed in QueryListApi.temp cannot be removed;
                // the tip names the short resp_body_name, not the full name.
                if (QueryListApi.temp.contains(resp_body_full_name)) {
                    e.setCancel(true);
                    getView().showTipNotification(String.format(ResManager.loadKDString("参数【%s】不允许删除。", "QueryListRestApiFormPlugin_6",
                            "bos-open-formplugin"), D.s(object.get("resp_body_name"))));
                    return;
                }
            }
        }
    }

    /**
     * Defaults are seeded only for a new record: a non-zero id means an existing one, and a copy
     * keeps the entries it was copied with.
     */
    private void initQueryListReturnData() {

        // 只在新增时才执行
        if (D.l(getModel().getValue("id")) != 0L) {
            return;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The iscopy custom parameter of the show parameter marks a copied record; for it the
        // copied response and query entries are left untouched.
        if (D.x(customParams.get("iscopy"))) {
            return;
        }

        // 初始化默认的分页返回结构和查询参数
        initPageDefaultSetting();
    }

    /**
     * Adds offset, limit, has_more, count and total under the pagination row by setting pid to its
     * id; each row gets a fresh id from IDService. Full names carry the #pagination. prefix,
     * matching the parent's #pagination full name.
     */
    private void addPaginationChildData(DynamicObjectCollection entries, long id) {
        long offsetId = IDService.get().genLongId();
        DynamicObject offsetObj = entries.addNew();
        offsetObj.set("id", offsetId);
        offsetObj.set("pid", id);
        offsetObj.set("resp_body_name", "offset");
        offsetObj.set("resp_body_full_name", "#pagination.offset");
        offsetObj.set("resp_body_type", "integer");
        offsetObj.set("resp_body_is_array", false);
        // The examples 0 and 10 here match the offset and limit examples that initQueryEntry gives
        // the query parameters.
        offsetObj.set("resp_body_example", 0);
        offsetObj.set("resp_body_desc", ResManager.loadKDString("起始位置", "QueryListRestApiFormPlugin_4", "bos-open-formplugin"));
        long limitId = IDService.get().genLongId();
        DynamicObject limitObj = entries.addNew();
        limitObj.set("id", limitId);
        limitObj.set("pid", id);
        limitObj.set("resp_body_name", "limit");
        limitObj.set("resp_body_full_name", "#pagination.limit");
        limitObj.set("resp_body_type", "integer");
        limitObj.set("resp_body_is_array", false);
        limitObj.set("resp_body_example", 10);
        limitObj.set("resp_body_desc", ResManager.loadKDString("每页条数", "QueryListRestApiFormPlugin_5", "bos-open-formplugin"));
        long hasMoreId = IDService.get().genLongId();
        DynamicObject hasMoreObj = entries.addNew();
        hasMoreObj.set("id", hasMoreId);
        hasMoreObj.set("pid", id);
        hasMoreObj.set("resp_body_name", "has_more");
        hasMoreObj.set("resp_body_full_name", "#pagination.has_more");
        hasMoreObj.set("resp_body_type", "boolean");
        hasMoreObj.set("resp_body_is_array", false);
        // has_more's example is the string false, unlike the numeric examples of the other
        // pagination rows.
        hasMoreObj.set("resp_body_example", "false");
        hasMoreObj.set("resp_body_desc", ResManager.loadKDString("是否还有下一页", "QueryListRestApiFormPlugin_8", "bos-open-formplugin"));
        addReturnCountEntry(entries, id);
        addReturnTotalEntry(entries, id);
        // The pagination row id is also kept in the page cache under #pagination_id, stored as a
        // string.
        getView().getPageCache().put("#pagination_id", D.s(id));
    }

    /**
     * Adds the count row under the same parent id; typed long with example 10, the same example as
     * limit.
     */
    private void addReturnCountEntry(DynamicObjectCollection entries, long id) {
        long countId = IDService.get().genLongId();
        DynamicObject countObj = entries.addNew();
        countObj.set("id", countId);
        countObj.set("pid", id);
        countObj.set("resp_body_name", "count");
        countObj.set("resp_body_full_name", "#pagination.count");
        countObj.set("resp_body_type", "long");
        countObj.set("resp_body_is_array", false);
        countObj.set("resp_body_example", 10);
        countObj.set("resp_body_desc",
                ResManager.loadKDString("返回数据的总条数", "QueryListRestApiFormPlugin_18", "bos-open-formplugin"));
    }

    /**
     * Adds the total row; its example of -1 is the value the description gives for with_total
     * false, which is also the default initQueryEntry sets for with_total.
     */
    private void addReturnTotalEntry(DynamicObjectCollection entries, long id) {
        long totalId = IDService.get().genLongId();
        DynamicObject totalObj = entries.addNew();
        totalObj.set("id", totalId);
        totalObj.set("pid", id);
        totalObj.set("resp_body_name", "total");
        totalObj.set("resp_body_full_name", "#pagination.total");
        totalObj.set("resp_body_type", "long");
        totalObj.set("resp_body_is_array", false);
        totalObj.set("resp_body_example", -1);
        totalObj.set("resp_body_desc", ResManager.loadKDString(
                "由Query参数with_total控制，为true返回总条数，为false返回-1", "QueryListRestApiFormPlugin_11",
                "bos-open-formplugin"));
    }


    /**
     * Shared guard for every picker and for the preview: with no business object chosen it shows a
     * tip and returns null, so callers only need to return.
     */
    protected DynamicObject getBizObject() {
        DynamicObject obj = (DynamicObject) getModel().getValue("bizobject");
        if (obj == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择业务对象。", "BaseRestApiFormPlugin_4", "bos-open-formplugin"));
            return null;
        }
        return obj;
    }

    /**
     * 校验括号匹配
     *
     * @return 括号未正确匹配时返回true
     */
    private boolean validateFilterBracket() {
        // Keeps a running depth: each row adds the length of its left-bracket text and subtracts
        // that of its right-bracket text, so characters are counted, e.g. (( adds 2. Depth below
        // zero at any row means a close before its open; non-zero depth after the last row means
        // unclosed brackets. An empty entry gives false.
        DynamicObjectCollection filterEntries = getModel().getEntryEntity("open_rest_filter_entry");
        int count = 0;
        for (DynamicObject filter : filterEntries) {
            String left_bracket = filter.getString("filter_left_bracket");
            String right_bracket = filter.getString("filter_right_bracket");
            int left = left_bracket == null ? 0 : left_bracket.length();
            int right = right_bracket == null ? 0 : right_bracket.length();
            count += left - right;
            if (count < 0) {
                return true;
            }
        }
        if (count != 0) {
            return true;
        }
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Donothing operations here are the add-row buttons of two entries; they are cancelled so
        // no blank row is inserted, and a field picker opens instead.
        if (args.getSource() instanceof Donothing) {
            Donothing entry = (Donothing) args.getSource();
            String operateKey = entry.getOperateKey();
            if ("new_req_query_field".equals(operateKey)) {
                args.setCancel(true);
                DynamicObject obj = getBizObject();
                if (obj != null) {
                    Map<String, Object> param = new HashMap<>();
                    // The query-parameter picker is flat (returnTreeData 0), shows header fields
                    // only and allows several picks; setOpenRestReqQueryField accepts its result
                    // only as a List.
                    param.put("returnTreeData", 0);
                    param.put("notExpandMultiLangNode", 1);
                    param.put("hiddenFlexField", 1);
                    param.put("ignoreNoDbField", 1);
                    param.put("justShowHeaderField", 1);
                    param.put("single", 0);
                    param.put("entityId", obj.getPkValue());
                    // The action id open_rest_req_querys makes closedCallBack pass the picks to
                    // setOpenRestReqQueryField.
                    FormOpener.showForm(this, "open_rest_entity_select",
                            ResManager.loadKDString("属性字段选择", "QueryListRestApiFormPlugin_2", "bos-open-formplugin"), param,
                            "open_rest_req_querys");
                }
            } else if ("new_resp_body_field".equals(operateKey)) {
                args.setCancel(true);
                DynamicObject obj = getBizObject();
                if (obj != null) {
                    Map<String, Object> param = new HashMap<>();
                    // The response picker asks for tree data and does not restrict to header
                    // fields; setOpenRestRespBodyField accepts its result only as a Map.
                    param.put("returnTreeData", 1);
                    param.put("ignoreNoDbField", 1);
                    param.put("notExpandMultiLangNode", 0);
                    param.put("justShowHeaderField", 0);
                    param.put("justShowEntryField", 0);
                    param.put("single", 0);
                    param.put("entityId", obj.getPkValue());
                    // onlyExtendField carries this view's extend-mode flag to the picker.
                    param.put("onlyExtendField", RestApiFormUtil.isExtendMode(getView()));
                    FormOpener.showForm(this, "open_rest_entity_select", ResManager.loadKDString("属性字段选择", "QueryListRestApiFormPlugin_2", "bos-open-formplugin"), param, "open_rest_resp_body");
                }
            }
        } else {
            // Every other operation source is cast to AbstractOperate; only save is validated
            // here.
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operationKey = operate.getOperateKey();
            if ("save".equals(operationKey)) {
                DynamicObjectCollection open_rest_req_querys = getModel().getEntryEntity("open_rest_req_querys");
                // A duplicate name has already shown its own tip inside checkRepeatParams, so save
                // is cancelled without a second message.
                String s = checkRepeatParams(open_rest_req_querys);
                if (s != null) {
                    args.setCancel(true);
                    return;
                }
                //校验过滤条件数据：比较类型为“为空”或“不为空”时，不能手工输入比较常量和选择比较变量
                String msg = checkFilterDataBeforeSave();
                // The filter-row check and the bracket check both run even when the first fails,
                // so the user may get two tips while save is cancelled once.
                if (msg != null) {
                    getView().showTipNotification(msg);
                    args.setCancel(true);
                }
                if (validateFilterBracket()) {
                    getView().showTipNotification(ResManager.loadKDString("【过滤条件】分录中括号未正确匹配，请修改。",
                            "QueryListRestApiFormPlugin_19", "bos-open-formplugin"), 3000);
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 比较类型为“为空”或“不为空”时，不能手工输入比较常量和选择比较变量
     */
    public String checkFilterDataBeforeSave() {
        // Returns the message for the first bad filter row, or null. IS_NULL and IS_NOT_NULL rows
        // must have neither variable nor constant; any other comparison, including an unset one,
        // needs exactly one, e.g. variable p with constant 5 fails, as does neither. Values that
        // D.s yields as null count as absent. checkFilterData reuses this and turns the message
        // into an exception.
        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_filter_entry");
        for (DynamicObject entry : entries) {
            String filter_column = entry.getString("filter_column");
            String filter_compare = entry.getString("filter_compare");
            String filter_var = D.s(entry.getString("filter_var"));
            String filter_constant = D.s(entry.getString("filter_constant"));
            if ("IS_NULL".equals(filter_compare) || "IS_NOT_NULL".equals(filter_compare)) {
                if (filter_var == null && filter_constant == null) {
                    continue;
                } else {
                    return String.format(ResManager.loadKDString("比较方式是【为空】或【不为空】时，不允许设置比较变量和比较常量。", "QueryListRestApiFormPlugin_17", "bos-open-formplugin"), filter_column);
                }
            } else {
                if (filter_var == null && filter_constant == null) {
                    return String.format(ResManager.loadKDString("过滤与排序中条件字段【%1$s】的比较变量和比较常量不能都为空。", "QueryListRestApiFormPlugin_7", "bos-open-formplugin"), filter_column);
                } else if (filter_var != null && filter_constant != null) {
                    return String.format(ResManager.loadKDString("过滤与排序中条件字段【%1$s】的比较变量和比较常量不能都存在。", "QueryListRestApiFormPlugin_16", "bos-open-formplugin"), filter_column);
                }
            }
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        // Action ids are the keys given to FormOpener.showForm, so each picker's result reaches
        // its matching setter; an unmatched id changes no rows.
        String actionId = callBackEvent.getActionId();
        if ("open_rest_req_querys".equals(actionId)) {
            // 设置返回结果
            setOpenRestReqQueryField(callBackEvent.getReturnData());
        } else if ("open_rest_resp_body".equals(actionId)) {
            setOpenRestRespBodyField(callBackEvent.getReturnData());
        } else if ("filter_column".equals(actionId)) {
            //设置过滤条件字段
            setFilterColumn(callBackEvent);
        } else if ("sort_field".equals(actionId)) {
            //设置排序字段
            setSortField(callBackEvent);
        }
        // Runs after every callback, matched or not, so control states for extend mode are
        // reapplied after rows have been added.
        RestApiFormUtil.initControlStatusWhenExtendMode(getView());
    }

    private void setOpenRestRespBodyField(Object returnData) {
        // Only a non-empty Map changes the response entry; any other result is ignored.
        if (returnData instanceof Map) {
            Map<String, Map<String, Object>> dataMap = (Map) returnData;
            if (dataMap.size() > 0) {
                DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_resp_body");
                updateOpenRestRetrieverEntryByDataList(entries, dataMap);
                getView().updateView("open_rest_resp_body");
            }
        }
    }

    /**
     * Indexes existing rows by full name to id, so fields already present are skipped and new rows
     * can look up their parent's id. A pick without parent_number hangs under #return_data, the
     * data row that initPageDefaultSetting creates.
     */
    private void updateOpenRestRetrieverEntryByDataList(DynamicObjectCollection entries, Map<String, Map<String, Object>> dataMap) {
        Map<String, Long> fullNumberIDMap = new HashMap<>();
        for (DynamicObject entry : entries) {
            String full_number = D.s(entry.get("resp_body_full_name"));
            if (full_number != null) {
                fullNumberIDMap.put(full_number, D.l(entry.get("id")));
            }
        }
        boolean isExtendMode = RestApiFormUtil.isExtendMode(getView());
        String currentIsv = RestApiFormUtil.getCurrentIsv();
        for (Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
            if (fullNumberIDMap.containsKey(entry.getKey())) {
                continue;
            }
            Map<String, Object> value = entry.getValue();
            String parent_number = D.s(value.get("parent_number"));
            if (parent_number == null) {
                parent_number = "#return_data";
            }
            // The parent id is read from the same map that is passed on to addRestRetrieverEntry,
            // which receives it together with the extend-mode flag and current isv.
            addRestRetrieverEntry(entries, fullNumberIDMap, value, D.l(fullNumberIDMap.get(parent_number)), isExtendMode, currentIsv);
        }
    }

    private void addRestRetrieverEntry(DynamicObjectCollection entries, Map<String, Long> fullNumberIDMap, Map<String, Object> data, long parentId, boolean isExtendMode, String currentIsv) {
        // Delegates to the static row builder of QueryOneRestApiFormPlugin, so both plugins add
        // response rows through one routine.
        QueryOneRestApiFormPlugin.addRestRetrieverEntry(entries, fullNumberIDMap, data, parentId, isExtendMode, currentIsv);
    }

    /**
     * Collects the sort fields already present, then for each picked field not yet sorted writes
     * sort_field, sort_desc, sort_isv and sort_extended through setValue without a row index. A
     * field already present only shows a tip and writes nothing.
     */
    private void setSortField(ClosedCallBackEvent callBackEvent) {
        Object returnData = callBackEvent.getReturnData();
        if (returnData instanceof List) {
            List<Map<String, Object>> returnDataList = (List) returnData;
            DynamicObjectCollection open_rest_sort_entry = getModel().getEntryEntity("open_rest_sort_entry");
            Set<String> sortField = new HashSet<>();
            for (DynamicObject object : open_rest_sort_entry) {
                sortField.add(D.s(object.getString("sort_field")));
            }
            boolean isExtendMode = RestApiFormUtil.isExtendMode(getView());
            String currentIsv = RestApiFormUtil.getCurrentIsv();
            for (Map<String, Object> map : returnDataList) {
                String full_number = D.s(map.get("full_number"));
                if (!sortField.contains(full_number)) {
                    // The picker was opened with single set to 1 by cellClickHandle, so this loop
                    // writes once per picked field.
                    getModel().setValue("sort_field", full_number);
                    getModel().setValue("sort_desc", D.s(map.get("name")));
                    getModel().setValue("sort_isv", currentIsv);
                    getModel().setValue("sort_extended", isExtendMode);
                } else {
                    String msg = String.format(ResManager.loadKDString("排序字段%1$s已存在。", "QueryListRestApiFormPlugin_14", "bos-open-formplugin"), full_number);
                    getView().showTipNotification(msg);
                }
            }
            getView().updateView("open_rest_sort_entry");
        }
    }

    /**
     * Writes the picked column, its data_type2 and name into the filter fields with no duplicate
     * check, so one column may appear in several filter rows, e.g. for two comparisons on the same
     * field.
     */
    private void setFilterColumn(ClosedCallBackEvent callBackEvent) {
        Object returnData = callBackEvent.getReturnData();
        if (returnData instanceof List) {
            List<Map<String, Object>> returnDataList = (List) returnData;
            boolean isExtendMode = RestApiFormUtil.isExtendMode(getView());
            String currentIsv = RestApiFormUtil.getCurrentIsv();
            for (Map<String, Object> map : returnDataList) {
                getModel().setValue("filter_column", D.s(map.get("full_number")));
                getModel().setValue("filter_type", D.s(map.get("data_type2")));
                getModel().setValue("filter_label", D.s(map.get("name")));
                getModel().setValue("filter_isv", currentIsv);
                getModel().setValue("filter_extended", isExtendMode);
            }
            getView().updateView("open_rest_filter_entry");
        }
    }

    /**
     * Adds one required query parameter per picked field not already present, then mirrors the
     * picks into the filter entry and rebuilds filter_var. Names already present are gathered and
     * reported together in one tip after the entries are updated.
     */
    private void setOpenRestReqQueryField(Object returnData) {
        if (returnData instanceof List) {
            List<Map<String, Object>> returnDataList = (List) returnData;
            DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_req_querys");
            Set<String> fullNumberSet = new HashSet<>();
            for (DynamicObject entry : entries) {
                fullNumberSet.add(D.s(entry.get("req_query_name")));
            }
            boolean isExtendMode = RestApiFormUtil.isExtendMode(getView());
            String currentIsv = RestApiFormUtil.getCurrentIsv();
            Set<String> existParamNumber = new HashSet<>();
            for (Map<String, Object> map : returnDataList) {
                String full_number = D.s(map.get("full_number"));
                if (fullNumberSet.contains(full_number)) {
                    existParamNumber.add(full_number);
                } else {
                    DynamicObject object = entries.addNew();
                    object.set("id", IDService.get().genLongId());
                    object.set("req_query_name", full_number);
                    object.set("req_query_type", D.s(map.get("data_type2")));
                    // New parameters start required with an empty default, and the example is
                    // taken from the picker's example_value.
                    object.set("req_query_required", true);
                    object.set("req_query_is_array", D.x(map.get("is_array")));
                    object.set("req_query_desc", D.s(map.get("name")));
                    object.set("req_query_default", "");
                    object.set("req_query_example", D.s(map.get("example_value")));
                    object.set("req_query_isv", currentIsv);
                    object.set("req_query_extended", isExtendMode);
                }
            }
            // The view is refreshed before filter rows are added, since
            // addFilterEntryBySelectParam and initFilterColumn read and refresh their own entries.
            getView().updateView("open_rest_req_querys");
            //过滤条件添加
            addFilterEntryBySelectParam(returnDataList);
            //刷新过滤条件列
            initFilterColumn(getModel().getEntryEntity("open_rest_req_querys"));
            if (!existParamNumber.isEmpty()) {
                getView().showTipNotification(String.format(ResManager.loadKDString("以下参数已经存在：%1$s", "QueryListRestApiFormPlugin_13", "bos-open-formplugin"), existParamNumber));
            }
        }
    }

    /**
     * Adds one filter row per picked field not yet used as a filter column, including fields that
     * were reported as existing parameters. filter_link 0 joins the row to the next with AND in
     * parseFilter, where only 1 means OR. filter_compare and the value are left empty, so save
     * stays blocked by checkFilterDataBeforeSave until a variable or constant is chosen.
     */
    private void addFilterEntryBySelectParam(List<Map<String, Object>> returnDataList) {
        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_filter_entry");
        List<String> filterStr = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            filterStr.add(D.s(entry.getString("filter_column")));
        }
        boolean isExtendMode = RestApiFormUtil.isExtendMode(getView());
        String currentIsv = RestApiFormUtil.getCurrentIsv();
        for (Map<String, Object> map : returnDataList) {
            String full_number = D.s(map.get("full_number"));
            if (!filterStr.contains(full_number)) {
                DynamicObject object = entries.addNew();
                object.set("id", IDService.get().genLongId());
                object.set("filter_column", full_number);
                object.set("filter_type", D.s(map.get("data_type2")));
                object.set("filter_label", D.s(map.get("name")));
                object.set("filter_isv", currentIsv);
                object.set("filter_link", "0");
                object.set("filter_extended", isExtendMode);
            }
        }
        getView().updateView("open_rest_filter_entry");
    }

    /**
     * Both cells use one single-select picker; only sort_field limits it to header fields, so
     * filters may also use entry fields. The field key becomes the action id that closedCallBack
     * reads.
     */
    private void cellClickHandle(String fieldKey) {
        if ("filter_column".equals(fieldKey) || "sort_field".equals(fieldKey)) {
            DynamicObject obj = getBizObject();
            if (obj != null) {
                Map<String, Object> param = new HashMap<>();
                param.put("returnTreeData", 0);
                param.put("notExpandMultiLangNode", 1);
                param.put("openByFilterOrSort", 1);
                param.put("ignoreNoDbField", 1);
                param.put("hiddenLinkEntryProp", 1);
                param.put("justShowHeaderField", "sort_field".equals(fieldKey) ? 1 : 0);
                param.put("single", 1);
                param.put("entityId", obj.getPkValue());
                FormOpener.showForm(this, "open_rest_entity_select",
                        ResManager.loadKDString("字段选择", "QueryListRestApiFormPlugin_3", "bos-open-formplugin"),
                        param, fieldKey);
            }
        }
    }

    //初始化条件字段列
    private void initFilterColumn(DynamicObjectCollection paramEntries) {
        // The filter_var combo lists every named query parameter except offset, limit and
        // with_total, e.g. parameters offset, limit and number give the single item number.
        List<ComboItem> items = new ArrayList<>(paramEntries.size());
        List<String> itemsStr = new ArrayList<>(paramEntries.size());
        for (DynamicObject next : paramEntries) {
            String params_name = next.getString("req_query_name");
            //新增是不加offset limit with_total
            if (!"offset".equals(params_name) && !"limit".equals(params_name) && !"with_total".equals(params_name)) {
                // Null and empty names are left out, so a freshly added blank parameter row never
                // shows up as a choice.
                if (null != params_name && !StringUtil.isEmpty(params_name)) {
                    items.add(new ComboItem(new LocaleString(params_name), params_name));
                    itemsStr.add(params_name);
                }
            }
        }
        // 为条件值 比较变量 赋值
        ComboEdit comboEdit = getView().getControl("filter_var");
        comboEdit.setComboItems(items);
        // 校验条件字段的值 是否在比较变量的值中 不在则比较变量赋值null
        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_filter_entry");
        for (DynamicObject entry : entries) {
            String filter_var = D.s(entry.getString("filter_var"));
            // A filter row whose variable is no longer a listed parameter, because it was renamed,
            // deleted or is one of the three excluded names, has its variable cleared each time
            // this runs.
            if (filter_var != null && !itemsStr.contains(filter_var)) {
                entry.set("filter_var", null);
            }
        }
        getView().updateView("open_rest_filter_entry");
    }

    /**
     * The resource path is a slash plus the business object's primary key value, e.g. a key of
     * sample_entity gives /sample_entity.
     */
    private void initUrlAndEntry(DynamicObject obj) {
        String entityId = D.s(obj.getPkValue());
        getModel().setValue("resource_path", "/" + entityId);
    }

    /**
     * Clears the whole response entry and rebuilds two root rows with pid 0: pagination
     * (#pagination) and data (#return_data, an array), then their children, then resets the query
     * parameters through initQueryEntry. Any response fields picked earlier are lost.
     */
    private void initPageDefaultSetting() {
        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_resp_body");
        entries.clear();
        long id = IDService.get().genLongId();
        DynamicObject paginationObj = entries.addNew();
        paginationObj.set("id", id);
        paginationObj.set("pid", 0L);
        paginationObj.set("resp_body_name", "pagination");
        paginationObj.set("resp_body_full_name", "#pagination");
        paginationObj.set("resp_body_type", "object");
        paginationObj.set("resp_body_is_array", false);
        paginationObj.set("resp_body_desc", ResManager.loadKDString("分页信息", "QueryListRestApiFormPlugin_9", "bos-open-formplugin"));

        long data_id = IDService.get().genLongId();
        DynamicObject dataObj = entries.addNew();
        dataObj.set("id", data_id);
        dataObj.set("pid", 0L);
        dataObj.set("resp_body_name", "data");
        dataObj.set("resp_body_full_name", "#return_data");
        dataObj.set("resp_body_type", "object");
        dataObj.set("resp_body_is_array", true);
        dataObj.set("resp_body_desc", ResManager.loadKDString("数据", "QueryListRestApiFormPlugin_10", "bos-open-formplugin"));

        // Children need the generated ids of their parents, which is why both parent rows are
        // created first.
        addPaginationChildData(entries, id);

        addDataChildData(entries, data_id);

        getView().updateView("open_rest_resp_body");
        initQueryEntry();
    }

    /**
     * Adds the single id child under data, typed from the entity's primary key: a VarcharProp key
     * gives string with example Example, any other key gives long with example 0. Those long and 0
     * defaults also cover a missing business object.
     */
    private void addDataChildData(DynamicObjectCollection entries, long data_id) {
        String type = "long";
        String example = "0";
        DynamicObject obj = (DynamicObject) getModel().getValue("bizobject");
        if (obj != null) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(D.s(obj.getPkValue()));
            ISimpleProperty primaryKey = entityType.getPrimaryKey();
            type = (primaryKey instanceof VarcharProp ? "string" : "long");
            example = (primaryKey instanceof VarcharProp ? "Example" : "0");
        }

        DynamicObject idObj = entries.addNew();
        idObj.set("id", IDService.get().genLongId());
        idObj.set("pid", data_id);
        idObj.set("resp_body_name", "id");
        // The full name is plain id, so a later pick with full name id is skipped by
        // updateOpenRestRetrieverEntryByDataList.
        idObj.set("resp_body_full_name", "id");
        idObj.set("resp_body_type", type);
        idObj.set("resp_body_is_array", false);
        idObj.set("resp_body_desc", "id");
        idObj.set("resp_body_example", example);

    }

    /**
     * Clears all parameters and adds offset and limit as required integers and with_total as an
     * optional boolean defaulting to false. beforeDeleteRow then guards offset and limit, and
     * initFilterColumn keeps all three out of the filter_var combo.
     */
    private void initQueryEntry() {
        DynamicObjectCollection open_rest_req_querys = getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_req_querys");
        open_rest_req_querys.clear();
        DynamicObject queryObj = open_rest_req_querys.addNew();
        queryObj.set("id", IDService.get().genLongId());
        queryObj.set("req_query_name", "offset");
        queryObj.set("req_query_type", "integer");
        queryObj.set("req_query_required", true);
        queryObj.set("req_query_is_array", false);
        queryObj.set("req_query_desc", ResManager.loadKDString("起始位置", "QueryListRestApiFormPlugin_4", "bos-open-formplugin"));
        queryObj.set("req_query_example", 0);

        DynamicObject queryObj2 = open_rest_req_querys.addNew();
        queryObj2.set("id", IDService.get().genLongId());
        queryObj2.set("req_query_name", "limit");
        queryObj2.set("req_query_type", "integer");
        queryObj2.set("req_query_required", true);
        queryObj2.set("req_query_is_array", false);
        queryObj2.set("req_query_desc", ResManager.loadKDString("每页条数", "QueryListRestApiFormPlugin_5", "bos-open-formplugin"));
        queryObj2.set("req_query_example", 10);

        DynamicObject queryObj3 = open_rest_req_querys.addNew();
        queryObj3.set("id", IDService.get().genLongId());
        queryObj3.set("req_query_name", "with_total");
        queryObj3.set("req_query_type", "boolean");
        queryObj3.set("req_query_required", false);
        queryObj3.set("req_query_is_array", false);
        queryObj3.set("req_query_desc", ResManager.loadKDString("是否返回总条数", "QueryListRestApiFormPlugin_12", "bos-open-formplugin"));
        queryObj3.set("req_query_example", "false");
        queryObj3.set("req_query_default", "false");
        getView().updateView("open_rest_req_querys");

    }

    /**
     * 点击 过滤条件的 预览sql时触发的事件
     */
    private void showFilterSql() {
        // Any exception from validation or parsing, including the RestApiException thrown by
        // checkFilterData, is shown as an error message instead of propagating.
        try {
            //校验括号匹配
            if (validateFilterBracket()) {
                getView().showTipNotification(ResManager.loadKDString("【过滤条件】分录中括号未正确匹配，请修改。", "QueryListRestApiFormPlugin_19", "bos-open-formplugin"), 3000);
                return;
            }
            DynamicObject obj = getBizObject();
            if (obj == null) {
                return;
            }
            Map<String, Object> param = new HashMap<>(1);
            // parseFilter returns null for an empty filter entry, which Arrays.toString renders as
            // the text null.
            QFilter[] filters = parseFilter(obj.getPkValue().toString());
            String s = Arrays.toString(filters);
            // Strips the array brackets so the single filter shows as its own text, e.g. a
            // rendered [X] becomes X.
            if (s.startsWith("[") && s.endsWith("]")) {
                s = s.substring(1, s.length() - 1);
            }
            param.put("preData", s);
            FormOpener.showForm(this, "openapi_preview",
                    ResManager.loadKDString("查询条件预览", "OpenApiFormPlugin_21", "bos-open-formplugin"), param, null);
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }


    /**
     * Builds one SQL-like string across all rows and collects the values for its placeholders in
     * row order, then wraps it in a single QFilter. Rows are joined strictly left to right by AND
     * or OR, so grouping comes only from the bracket columns. Returns null when there are no
     * filter rows.
     */
    public QFilter[] parseFilter(String entity) {
        DynamicObjectCollection filterEntries = getModel().getEntryEntity("open_rest_filter_entry");
        if (CollectionUtils.isEmpty(filterEntries)) {
            return null;
        }

        // All rows are validated before any metadata is loaded, so a bad row stops parsing with no
        // partial string built.
        checkFilterData(filterEntries);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);

        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < filterEntries.size(); i++) {
            DynamicObject map = filterEntries.get(i);

            sql.append(OpenApiRetrieveData.trim(map.get("filter_left_bracket")));
            String field = D.s(map.get("filter_column"));
            String filterCompare = D.s(map.get("filter_compare"));
            String filter_var = D.s(map.get("filter_var"));
            String filter_constant = D.s(map.get("filter_constant"));

            String compare = CommonUtil.parseCompareType(filterCompare);
            Object value = getValue(entityType, field, filterCompare, filter_var, filter_constant, compare);
            sql.append(OpenApiRetrieveData.formatFieldName(entityType, field)).append(' ').append(compare).append(' ');
            // in and not in yield a collection: CommonUtil.join builds a parenthesised placeholder
            // list from its element count, and all elements are added to params in order.
            if (value instanceof Collection<?>) {
                Collection<?> c = (Collection<?>) value;
                sql.append('(').append(CommonUtil.join(c.size(), "?", ", ")).append(')');
                params.addAll(c);
            } else if (value != null) {
                sql.append(" ? ");
                params.add(value);
            } else if (!compare.equals("is null") && !compare.equals("is not null")) {
                throw new RestApiException(String.format(ResManager.loadKDString("过滤字段%s值为null，请检查数据是否规范。", "RetrieveData_0",
                                ResSystemType.BASE.getType()), field),
                        HttpStatusCode.INTERNAL_SERVER_ERROR);
            }
            sql.append(OpenApiRetrieveData.trim(map.get("filter_right_bracket")));
            if (i != filterEntries.size() - 1) {
                // Each row's filter_link decides how it joins the next row, so the last row's link
                // is never read.
                sql.append("1".equals(map.get("filter_link")) ? " OR " : " AND ");
            }

        }
        return new QFilter[]{QFilter.of(sql.toString(), params.toArray())};
    }

    /**
     * Column and comparison are required on every row before the per-row value rules of
     * checkFilterDataBeforeSave are applied; failures throw RestApiException rather than returning
     * a message.
     */
    private void checkFilterData(DynamicObjectCollection filterEntries) {
        for (DynamicObject filterEntry : filterEntries) {
            if (D.s(filterEntry.getString("filter_column")) == null) {
                throw new RestApiException(
                        ResManager.loadKDString("条件字段必填", "QueryListRestApiFormPlugin_20",
                                ResSystemType.BASE.getType()), HttpStatusCode.INTERNAL_SERVER_ERROR);
            }
            if (D.s(filterEntry.getString("filter_compare")) == null) {
                throw new RestApiException(
                        ResManager.loadKDString("比较方式必填", "QueryListRestApiFormPlugin_21",
                                ResSystemType.BASE.getType()), HttpStatusCode.INTERNAL_SERVER_ERROR);
            }
        }
        String s = checkFilterDataBeforeSave();
        if (s != null) {
            throw new RestApiException(s, HttpStatusCode.INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * A variable is used before a constant and becomes a #{name} value, wrapped in a one-element
     * list for in and not in so parseFilter emits a single placeholder. A constant is evaluated,
     * cast to the field's type through OpenApiRetrieveData.cast, then shaped for the comparison by
     * CommonUtil.parseCompareValue. With neither present the result is null.
     */
    public Object getValue(MainEntityType entityType, String field, String filterCompare, String filter_var, String filter_constant, String compare) {
        Object value = null;
        if (filter_var != null) {
            value = "#{" + filter_var + "}";
            if (compare.equals("in") || compare.equals("not in")) {
                List<Object> temp = new ArrayList<>(1);
                temp.add(value);
                value = temp;
            }
        } else if (filter_constant != null) {
            Object filterValueTemp = getValue(filter_constant);
            Object filterValue = OpenApiRetrieveData.cast(entityType, field, filterValueTemp);
            value = CommonUtil.parseCompareValue(filterCompare, filterValue);
        }
        return value;
    }

    private Object getValue(String filter_constant) {
        Object filterValueTemp;
        if (filter_constant != null) {
            // The constant text is parsed as an expression and evaluated with an empty context
            // map, so no request values are available to it.
            Expression expression = ExprUtil.getExpression(filter_constant);
            Map<String, Object> ctx = new HashMap<>();
            filterValueTemp = expression.eval(ctx);
        }else {
            filterValueTemp = null;
        }
        return filterValueTemp;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The preview_filter_entry operation opens the filter preview once the operation has
        // finished, through showFilterSql.
        if ("preview_filter_entry".endsWith(afterDoOperationEventArgs.getOperateKey())) {
            showFilterSql();
        }
    }
}
