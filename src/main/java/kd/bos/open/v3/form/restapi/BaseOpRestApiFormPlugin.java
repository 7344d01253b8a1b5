/*
 * A base form plugin for configuring a REST API operation on a business entity. A new record is
 * typed as an entity action, and after binding the request-body tree is expanded and success and
 * error response tabs are rendered. Save is blocked when two operation parameters share a name.
 * The "new_req_body_field" operation opens an entity-field picker with parameters from the
 * subclass, and the fields picked are merged into the request-body tree, with children linked to
 * parents by full name. Protected helpers let subclasses rebuild the request path and body rows
 * and resource_path from bizobject, its primary key type and entry_key, and check them before
 * operations run.
 */
package kd.bos.open.v3.form.restapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.id.IDService;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.core.model.api.OperationType;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.model.schema.SchemaType;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.open.v3.core.util.HttpStatusUtil;
import kd.bos.open.v3.form.util.RestApiFormUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

public abstract class BaseOpRestApiFormPlugin extends AbstractFormPlugin implements RestApiCommonConst {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Subclasses that call super keep this type and set their own fields on top.
        getModel().setValue("type", OperationType.ENTITY_ACTION.getType());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 设置请求体分录为展开状态
        expandReqBody();

        // 展示返回报文
        Map<String, Object> successResponseMap = this.getSuccessResponseMap();
        HttpStatusUtil.buildSuccessResponse(this.getView(), successResponseMap);
        Map<Integer, Map<String, Object>> otherResponseMap = this.getOtherResponseMap();
        HttpStatusUtil.buildOtherResponse(this.getView(), otherResponseMap);
        // With no success response, the first error tab is activated. getOtherResponseMap returns
        // a TreeMap, so the first key is the lowest code: with the defaults 400 and 500 this
        // activates "tabpage_400".
        if (CollectionUtils.isEmpty(successResponseMap) && !CollectionUtils.isEmpty(otherResponseMap)) {
            Tab httpCodeTab = (Tab) this.getView().getControl("tabap_httpcode");
            httpCodeTab.activeTab("tabpage_" + otherResponseMap.keySet().iterator().next());
        }
    }

    /**
     * The default is empty, so by default only the error tabs are rendered and the tab check in
     * afterBindData applies.
     */
    protected Map<String, Object> getSuccessResponseMap() {
        return Collections.emptyMap();
    }

    protected Map<Integer, Map<String, Object>> getOtherResponseMap() {
        Map<Integer, Map<String, Object>> statusMap = new HashMap<>();
        statusMap.put(500, HttpStatusUtil.getTemplateJsonByCode("500"));
        statusMap.put(400, HttpStatusUtil.getTemplateJsonByCode("400"));
        // The TreeMap copy orders the codes ascending (400, then 500), which decides the tab
        // afterBindData activates.
        return new TreeMap<>(statusMap);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only save runs the duplicate-name check; other operations pass through.
        if ("save".equals(operateKey)) {
            checkOpParametersRepeat(args);
        }
    }

    private void checkOpParametersRepeat(BeforeDoOperationEventArgs args) {
        // Rows are scanned in entry order and stop at the first repeated op_param_name, which is
        // named in the tip while the save is cancelled. A HashSet holds null, so two rows with no
        // name also count as duplicates.
        DynamicObjectCollection entries = (DynamicObjectCollection) this.getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_op_parameters");
        Set<String> existKeys = new HashSet<>(2);
        for (DynamicObject entry : entries) {
            String key = entry.getString("op_param_name");
            if (existKeys.contains(key)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("操作参数“%1$s“重复配置，请修改。", "BaseOpRestApiFormPlugin_5", "bos-open-formplugin"), key));
                args.setCancel(true);
                break;
            }
            existKeys.add(key);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        try {
            if ("new_req_body_field".equals(operateKey)) {
                Map<String, Object> param = this.getReqBodyEntityParam();
                if (param != null) {
                    // When the subclass returns parameters, the current extend mode is added as
                    // onlyExtendField before they go to the picker.
                    param.put("onlyExtendField", RestApiFormUtil.isExtendMode(this.getView()));
                }
                this.showOpenApiEntitySelectForm("new_req_body_field", param);
            }
        } catch (Exception e) {
            // Any exception from building the parameters or opening the form is shown to the user
            // rather than thrown out of the event.
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // The order matters. Rows are merged and refreshed first, then the tree is expanded, and
        // control status is set last so that it also covers the rows just added.
        if ("new_req_body_field".equals(actionId)) {
            // 更新请求体参数
            this.setOpenReqBodyField(returnData);
            // 设置请求体分录为展开状态
            this.expandReqBody();
            // 设置单据和分录行状态
            RestApiFormUtil.initControlStatusWhenExtendMode(this.getView());
        }
    }

    private void expandReqBody() {
        // Assumes open_rest_req_body is a tree entry grid; the cast fails otherwise.
        TreeEntryGrid grid = (TreeEntryGrid) this.getView().getControl("open_rest_req_body");
        grid.setCollapse(false);
    }

    private void setOpenReqBodyField(Object returnData) {
        // A null or non-map return, such as the picker closed without a choice, and an empty map
        // are ignored. The values are assumed to be maps of field attributes.
        if (returnData instanceof Map) {
            Map<String, Map<String, Object>> dataMap = (Map<String, Map<String, Object>>) returnData;
            if (dataMap.size() > 0) {
                DynamicObject data = this.getModel().getDataEntity(true);
                DynamicObjectCollection entries = (DynamicObjectCollection) data.getDynamicObjectCollection("open_rest_req_body");
                this.updateOpenRestReqBodyEntryByDataList(entries, dataMap);
                this.getView().updateView("open_rest_req_body");
            }
        }

    }

    /**
     * 新增选中的请求体数据字段，已存在的字段跳过
     *
     * @param entries     单据请求体分录
     * @param dataMap     新增的请求体数据分录
     */
    private void updateOpenRestReqBodyEntryByDataList(DynamicObjectCollection entries, Map<String, Map<String, Object>> dataMap) {
        // The index maps req_body_full_name to row id for the rows already present. Each new row
        // is added to it, so later rows can find their parent. A parent's id is looked up when its
        // child is processed, so a parent that comes later in dataMap's iteration order is not yet
        // indexed. Example: an existing row "a" with id 10 and a picked "a.b" whose parent_number
        // is "a" give a new row with pid 10.
        Map<String, Long> fullNumberIDMap = new HashMap<>();
        for (DynamicObject entry : entries) {
            String full_number = D.s(entry.get("req_body_full_name"));
            if (full_number != null) {
                fullNumberIDMap.put(full_number, D.l(entry.get("id")));
            }
        }
        boolean isExtendMode = RestApiFormUtil.isExtendMode(this.getView());
        String currentIsv = RestApiFormUtil.getCurrentIsv();
        for (Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
            // The map key is matched against existing full names, so picking a field that is
            // already in the tree adds nothing.
            if (fullNumberIDMap.containsKey(entry.getKey())) {
                continue;
            }
            Map<String, Object> value = entry.getValue();
            String parent_number = D.s(value.get("parent_number"));
            this.addReqBodyEntry(entries, fullNumberIDMap, value, D.l(fullNumberIDMap.get(parent_number)), isExtendMode, currentIsv);
        }
    }

    private void addReqBodyEntry(DynamicObjectCollection entries, Map<String, Long> fullNumberIDMap, Map<String, Object> data, long parentId, boolean isExtendMode, String currentIsv) {

        // Each new row gets a fresh id and records the current ISV and extend-mode flag. Its
        // full_number is indexed under that id so children processed later can link to it.
        DynamicObject object = entries.addNew();
        long id = IDService.get().genLongId();
        String full_number = D.s(data.get("full_number"));
        object.set("id", id);
        object.set("pid", parentId);
        object.set("req_body_name", D.s(data.get("number")));
        object.set("req_body_type", data.get("data_type2"));
        object.set("req_body_required", data.get("must_input"));
        object.set("req_body_is_array", data.get("is_array"));
        object.set("req_body_desc", data.get("name"));
        object.set("req_body_full_name", full_number);
        object.set("req_body_example", data.get("example_value"));
        object.set("req_body_isv", currentIsv);
        object.set("req_body_extended", isExtendMode);
        fullNumberIDMap.put(full_number, id);
    }

    /**
     * 获取请求体参数，由子类实现
     *
     * @return 请求体参数
     */
    protected abstract Map<String, Object> getReqBodyEntityParam();

    /**
     * Needs bizobject; without it a tip is shown and no form opens. The custom entries are added
     * after entityId, so a custom "entityId" would replace it.
     */
    private void showOpenApiEntitySelectForm(String callback, Map<String, Object> custom) {
        Map<String, Object> param = new HashMap<>();
        DynamicObject obj = (DynamicObject)this.getModel().getValue("bizobject");
        if (obj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择实体。", "BaseOpRestApiFormPlugin_0", "bos-open-formplugin"));
            return;
        }

        param.put("entityId", obj.getPkValue());
        if (custom != null) {
            param.putAll(custom);
        }
        FormOpener.showForm(this, "open_rest_entity_select", ResManager.loadKDString("实体字段选择","BaseOpRestApiFormPlugin_1", "bos-open-formplugin"), param, callback);
    }

    /**
     * Rebuilds the path parameters from scratch. When resource_path is non-empty there is one
     * required, non-array "id" row typed after the entity's primary key; otherwise the list is
     * left empty.
     */
    protected void setReqPathEntityParam() {
        DynamicObject entity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entries = (DynamicObjectCollection)entity.getDynamicObjectCollection("open_rest_req_paths");
        entries.clear();
        if (StringUtils.isNotEmpty(D.s(getModel().getValue("resource_path")))) {
            DynamicObject item = entries.addNew();
            item.set("id", ID.genLongId());
            item.set("req_path_name", "id");
            SchemaType pkSchemaType = getPkSchemaType();
            item.set("req_path_type", pkSchemaType.getTypeName());
            item.set("req_path_required", true);
            item.set("req_path_is_array", false);
            item.set("req_path_example", getPkExample(pkSchemaType));
            item.set("req_path_desc", "id");
        }
        // Writing the collection back to the model and then refreshing the grid pushes the rebuilt
        // rows to the client.
        this.getModel().setValue("open_rest_req_paths", entries);
        this.getView().updateView("open_rest_req_paths");
    }

    /**
     * Requires bizobject to be set, since its number is read without a null check. Only a LongProp
     * primary key maps to LONG; every other key type is documented as STRING.
     */
    private SchemaType getPkSchemaType() {
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue("bizobject");
        ISimpleProperty primaryKey = EntityMetadataCache.getDataEntityType(bizObject.getString("number")).getPrimaryKey();
        return primaryKey instanceof LongProp ? SchemaType.LONG : SchemaType.STRING;
    }

    private static Object getPkExample(SchemaType pkSchemaType) {
        // A long key gets the current time in milliseconds as a sample number; a string key gets
        // the literal "Example".
        return pkSchemaType == SchemaType.LONG ? System.currentTimeMillis() : "Example";
    }

    /**
     * Replaces the body with a single required array row named "<entry_key>_id" of type long.
     * Example: entry_key "entryentity" gives "entryentity_id". With no entry key the body is left
     * empty.
     */
    protected void setReqBodyEntityParam() {
        DynamicObject entity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entries = entity.getDynamicObjectCollection("open_rest_req_body");

        entries.clear();

        String entryKey = (String) this.getModel().getValue("entry_key");

        if (StringUtils.isNotEmpty(D.s(entryKey))) {
            DynamicObject item = entries.addNew();
            item.set("id", ID.genLongId());
            item.set("req_body_name", entryKey + "_id");
            item.set("req_body_type", SchemaType.LONG.getTypeName());
            item.set("req_body_required", true);
            item.set("req_body_is_array", true);
            item.set("req_body_example", System.currentTimeMillis());
            item.set("req_body_desc", entryKey + "_id");
        }

        this.getModel().setValue("open_rest_req_body", entries);
        this.getView().updateView("open_rest_req_body");
    }

    /**
     * Replaces the body with one required "id" row of the primary key type, marked as an array.
     * Unlike setReqBodyParamForUpdateBatch it is an array and sets no full name.
     */
    protected void setReqBodyParam() {
        DynamicObject entity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entries = entity.getDynamicObjectCollection("open_rest_req_body");
        entries.clear();
        DynamicObject item = entries.addNew();
        item.set("id", ID.genLongId());
        item.set("req_body_name", "id");

        SchemaType pkSchemaType = getPkSchemaType();
        item.set("req_body_type", pkSchemaType.getTypeName());
        item.set("req_body_required", true);
        item.set("req_body_is_array", true);
        item.set("req_body_example", getPkExample(pkSchemaType));
        item.set("req_body_desc", "id");
        this.getModel().setValue("open_rest_req_body", entries);
        this.getView().updateView("open_rest_req_body");
    }

    protected void setReqPathEntryEntityParam() {
        DynamicObject entity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entries = (DynamicObjectCollection)entity.getDynamicObjectCollection("open_rest_req_paths");
        entries.clear();
        // setReqPathEntityParam clears and rebuilds the path rows and writes the "id" row when
        // resource_path is set. The entry-id row is then appended to the collection read at the
        // start.
        this.setReqPathEntityParam();
        if (StringUtils.isNotEmpty(D.s(this.getModel().getValue("entry_key")))) {
            DynamicObject item = entries.addNew();
            // Example: entry_key "billentry" gives a required long path parameter "billentry_id".
            String entryId = this.getModel().getValue("entry_key") + "_id";
            item.set("id", ID.genLongId());
            item.set("req_path_name", entryId);
            item.set("req_path_type", SchemaType.LONG.getTypeName());
            item.set("req_path_required", true);
            item.set("req_path_is_array", false);
            item.set("req_path_example", System.currentTimeMillis());
            item.set("req_path_desc", entryId);
        }

        this.getModel().setValue("open_rest_req_paths", entries);
        this.getView().updateView("open_rest_req_paths");
    }

    protected void setResourcePath() {
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue("bizobject");
        if (bizObject != null) {
            // Example: bizobject number "bd_material" gives "/bd_material/{id}". Without a
            // bizobject the path is cleared.
            this.getModel().setValue("resource_path", "/" + bizObject.get("number") + "/{id}");
        } else {
            this.getModel().setValue("resource_path", null);
        }
    }

    protected void setResourcePathToBatchUpdate() {
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue("bizobject");
        if (bizObject != null) {
            // Same as setResourcePath but ending in "/batch", e.g. "/bd_material/batch".
            this.getModel().setValue("resource_path", "/" + bizObject.get("number") + "/batch");
        } else {
            this.getModel().setValue("resource_path", null);
        }
    }

    protected void initEntryKey() {
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue("bizobject");
        // Requires bizobject to be set. Only entry properties become choices, labelled "display
        // name（name）" with the property name as the value.
        MainEntityType type = MetadataServiceHelper.getDataEntityType(bizObject.getString("number"));
        List<ComboItem> items = new ArrayList<>(8);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                items.add(new ComboItem(new LocaleString(property.getDisplayName().getLocaleValue() + "（" + property.getName() + "）"), property.getName()));
            }
        }
        ComboEdit entryKeyCombo = (ComboEdit) this.getView().getControl("entry_key");
        entryKeyCombo.setComboItems(items);
        // The first entry is preselected when none is chosen yet. When the entity has no entries
        // the combo is empty and entry_key keeps its previous value.
        if (items.size() > 0 && StringUtils.isEmpty(D.s(this.getModel().getValue("entry_key")))) {
            this.getModel().setValue("entry_key", items.get(0).getValue());
        }
    }

    /**
     * 检查请求体参数是否为空
     *
     * @param args 事件参数
     */
    protected void checkBody(BeforeDoOperationEventArgs args) {
        DynamicObject entity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entries = entity.getDynamicObjectCollection("open_rest_req_body");
        // An empty request body cancels the operation with a tip; subclasses call this from their
        // own beforeDoOperation.
        if (CollectionUtils.isEmpty(entries)) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请求体不能为空。", "BaseOpRestApiFormPlugin_3", "bos-open-formplugin"));
        }
    }

    protected void checkEntryKey(BeforeDoOperationEventArgs args) {
        String entryKey = D.s(this.getModel().getValue("entry_key"));
        // Both null and empty entry_key cancel the operation.
        if (StringUtils.isEmpty(entryKey)) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择分录标识。", "BaseOpRestApiFormPlugin_4", "bos-open-formplugin"));
        }
    }

    protected void setReqBodyParamForUpdateBatch() {
        DynamicObject entity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entries = entity.getDynamicObjectCollection("open_rest_req_body");
        entries.clear();
        DynamicObject item = entries.addNew();
        long id = ID.genLongId();
        item.set("id", id);
        SchemaType pkType = this.getPkSchemaType();
        item.set("req_body_name", "id");
        item.set("req_body_type", pkType.getTypeName());
        item.set("req_body_required", true);
        item.set("req_body_is_array", false);
        item.set("req_body_desc", "id");
        // The full name "id" is the marker that checkIdBeforeDeleteReqBodyParams looks for to
        // block deleting this row.
        item.set("req_body_full_name", "id");
        item.set("req_body_example", getPkExample(pkType));
        this.getModel().setValue("open_rest_req_body", entries);
        this.getView().updateView("open_rest_req_body");
    }

    protected void checkIdBeforeDeleteReqBodyParams(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("open_rest_req_body");
        int[] selectRows = entryGrid.getSelectRows();
        // If any selected row has the full name "id", the whole delete is cancelled. Rows are read
        // as strings, so req_body_full_name must hold text.
        for (int selectRow : selectRows) {
            String value = (String) this.getModel().getValue("req_body_full_name", selectRow);
            if ("id".equals(value)) {
                this.getView().showTipNotification(ResManager.loadKDString("批量更新时，请求体参数id必填，不能删除。", "RestPartUpdateResourceFormPlugin_0", "bos-open-formplugin"));
                args.setCancel(true);
                break;
            }
        }
    }
}
