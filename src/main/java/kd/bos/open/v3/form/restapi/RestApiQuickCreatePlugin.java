/*
 * Prepares a dialog that offers six fixed REST API templates for a chosen business object, and on
 * confirmation returns the chosen template's settings to the calling form. When the data is
 * created, the entry grid is rebuilt with one row per template. Each row holds an HTTP method, a
 * localized title and description, an operation type, a data mode and an Operation constant name.
 * The business object lookup is narrowed by CustomEntitySelectListener, and every property change
 * derives the app field from the selected object. Pressing ok checks that an object and a row are
 * selected, then hands a map built from the first selected row, the object and the caller's
 * groupId to the parent and closes the dialog.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.model.api.op.Operation;
import kd.bos.open.v3.form.util.RestApiFormUtil;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class RestApiQuickCreatePlugin extends AbstractFormPlugin implements RestApiCommonConst {

    /**
     * Key of the entry collection in the data model and of the EntryGrid control; it is used both
     * to read rows and to find the selected row indexes.
     */
    private final static String ENTRYENTITY = "entryentity";

    public RestApiQuickCreatePlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        // The cast assumes bizobject is a base-data field; the listener added here runs before its
        // lookup list opens.
        BasedataEdit bizObject = (BasedataEdit)this.getView().getControl("bizobject");
        bizObject.addBeforeF7SelectListener(new CustomEntitySelectListener());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        RestApiFormUtil.showTipsWhenExtendMode(this.getView());

        DynamicObjectCollection entity = getModel().getDataEntity(true)
                .getDynamicObjectCollection(ENTRYENTITY);
        // The collection is cleared first so the six template rows are never appended to rows that
        // are already present.
        entity.clear();

        // Rows are added in a fixed order: detail query, paged list query, create, full update,
        // partial update and delete. The indexes later read from getSelectRows refer to this
        // order.
        DynamicObject single = entity.addNew();
        createEntry(single, "GET",
                ResManager.loadKDString("详情查询", "RestApiQuickCreatePlugin_0", "bos-open-formplugin"),
                ResManager.loadKDString("通过路径上的唯一标识符，获取单个资源的详细信息。",
                        "RestApiQuickCreatePlugin_1", "bos-open-formplugin"),
                "query", "single", Operation.query_one.name());
        DynamicObject list = entity.addNew();
        createEntry(list, "GET",
                ResManager.loadKDString("列表查询（分页）", "RestApiQuickCreatePlugin_2", "bos-open-formplugin"),
                ResManager.loadKDString("获取资源列表，并支持分页和过滤。",
                        "RestApiQuickCreatePlugin_3", "bos-open-formplugin"),
                "query", "batch", Operation.query_list.name());
        DynamicObject addnew = entity.addNew();
        createEntry(addnew, "POST",
                ResManager.loadKDString("新增资源", "RestApiQuickCreatePlugin_4", "bos-open-formplugin"),
                ResManager.loadKDString("创建新的资源实例，请求体需要包含新增资源的数据。",
                        "RestApiQuickCreatePlugin_5", "bos-open-formplugin"),
                "addnew", "single", Operation.create_one.name());
        DynamicObject updateAll = entity.addNew();
        createEntry(updateAll, "PUT",
                ResManager.loadKDString("全量更新资源", "RestApiQuickCreatePlugin_6", "bos-open-formplugin"),
                ResManager.loadKDString("用请求体中的数据完全替换指定资源。",
                        "RestApiQuickCreatePlugin_7", "bos-open-formplugin"),
                "update", "single", Operation.full_update.name());
        DynamicObject updatePart = entity.addNew();
        createEntry(updatePart, "PATCH",
                ResManager.loadKDString("部分更新资源", "RestApiQuickCreatePlugin_8", "bos-open-formplugin"),
                ResManager.loadKDString("对指定资源进行部分更新。",
                        "RestApiQuickCreatePlugin_9", "bos-open-formplugin"),
                "update", "single", Operation.part_update.name());
        DynamicObject delete = entity.addNew();
        createEntry(delete, "DELETE",
                ResManager.loadKDString("删除资源", "RestApiQuickCreatePlugin_10", "bos-open-formplugin"),
                ResManager.loadKDString("删除指定的资源。",
                        "RestApiQuickCreatePlugin_11", "bos-open-formplugin"),
                "delete", "single", Operation.delete_one.name());
        // Writing the collection back and refreshing the grid makes the newly added rows show in
        // the view.
        getModel().setValue(ENTRYENTITY, entity);
        getView().updateView(ENTRYENTITY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        RestApiFormUtil.addTipsWhenExtendMode((BasedataEdit) this.getControl("bizobject"));
    }


    /**
     * Fills one template row and gives it a fresh long id from ID.genLongId, so the rows never
     * share a key. The operation argument is an Operation constant name that afterDoOperation
     * later turns back into an Operation.
     */
    private static void createEntry(DynamicObject item, String method, String template, String desc,
                                        String operation_type, String data_mode, String operation) {
        item.set("id", ID.genLongId());
        item.set("method", method);
        item.set("template", template);
        item.set("desc", desc);
        item.set("operation_type", operation_type);
        item.set("data_mode", data_mode);
        item.set("operation", operation);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only the ok operation is handled; any other key gets just the base behaviour.
        if ("ok".equals(operateKey)) {
            DynamicObject bizobject = (DynamicObject) getModel().getValue("bizobject");
            // Without a business object the dialog stays open and shows a tip instead of returning
            // data.
            if (bizobject == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择业务对象。",
                        "RestApiQuickCreatePlugin_12", "bos-open-formplugin"));
                return;
            }
            EntryGrid entryGrid = (EntryGrid) getControl(ENTRYENTITY);
            // When several rows are selected only the first is used; an empty selection stops with
            // a tip.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择模板。",
                        "RestApiQuickCreatePlugin_13", "bos-open-formplugin"));
                return;
            }

            DynamicObject object = (DynamicObject)getModel().getEntryEntity(ENTRYENTITY).get(selectRows[0]);
            String operation_type = object.getString("operation_type");
            String data_mode = object.getString("data_mode");
            String operation = object.getString("operation");
            // The Operation name stored in the row picks the form number to open next; for
            // example, a row built with query_one yields Operation.query_one.getApiEntityNumber().
            String detailEntityNumber = getDetailEntityNumber(operation);
            Map<String, Object> data = new HashMap<>();
            data.put("entityId", bizobject.getPkValue());
            data.put("operationType", operation_type);
            data.put("dataMode", data_mode);
            data.put("operation", operation);
            data.put("openFormId", detailEntityNumber);

            // The suggested API name is a localized pattern chosen by the same operation, with the
            // object's name put into %1$s. For example, an object named X on the delete_one row
            // gives the delete pattern with X inserted.
            data.put("apiName", getApiName(operation, bizobject.getString("name")));

            // groupId is passed through unchanged from the custom parameters the dialog was opened
            // with, so the parent gets back the value it sent.
            data.put("groupId", getView().getFormShowParameter().getCustomParam("groupId"));
            getView().returnDataToParent(data);
            getView().close();
        }
    }

    /**
     * Runs for every property change, not only for bizobject, so app is recomputed each time. The
     * app id is looked up from the object's number through BizAppServiceHelp; when that gives
     * null, the object's own bizappid value is used instead, and clearing the object clears app.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        DynamicObject bizObject = (DynamicObject) getModel().getValue("bizobject");

        if (bizObject != null) {
            String formNumber = bizObject.getString("number");
            String appId = BizAppServiceHelp.getAppIdByFormNum(formNumber);
            if (appId != null) {
                getModel().setValue("app", appId);
            } else {
                DynamicObject app = (DynamicObject) bizObject.get("bizappid");
                getModel().setValue("app", app);
            }
        } else {
            getModel().setValue("app", null);
        }
    }

    private String getDetailEntityNumber(String operation_name) {
        Operation operation = Operation.getByName(operation_name);
        return operation.getApiEntityNumber();
    }

    /**
     * Maps each of the six template operations to a localized name pattern; any other operation
     * falls to the default branch, so apiName is null for it.
     */
    private Object getApiName(String operationName, String name) {
        Operation operation = Operation.getByName(operationName);
        switch (operation) {
            case query_one:
                return ResManager.loadKDString("查询%1$s详情信息",
                        "RestApiQuickCreatePlugin_14", "bos-open-formplugin", name);
            case query_list:
                return ResManager.loadKDString("查询%1$s列表",
                        "RestApiQuickCreatePlugin_15", "bos-open-formplugin", name);
            case create_one:
                return ResManager.loadKDString("创建%1$s",
                        "RestApiQuickCreatePlugin_16", "bos-open-formplugin", name);
            case full_update:
                return ResManager.loadKDString("全量更新%1$s",
                        "RestApiQuickCreatePlugin_17", "bos-open-formplugin", name);
            case part_update:
                return ResManager.loadKDString("更新%1$s",
                        "RestApiQuickCreatePlugin_18", "bos-open-formplugin", name);
            case delete_one:
                return ResManager.loadKDString("删除指定%1$s",
                        "RestApiQuickCreatePlugin_19", "bos-open-formplugin", name);
            default:
                return null;
        }
    }

}
