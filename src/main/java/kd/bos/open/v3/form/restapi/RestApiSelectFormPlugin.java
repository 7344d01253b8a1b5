/*
 * Drives a dialog where the user picks a business object, an operation type, a data mode and a
 * concrete operation for a new REST API, then returns these choices to the calling form. The
 * operation combo is rebuilt by setCombItem from getOperationItem in two cases: when a business
 * object is picked, and on any property change while an object is set. Its items therefore always
 * follow the current operation type and data mode. Status-change items are filtered by the
 * operation types defined in the entity's metadata. When the dialog's own entity type is
 * open_rest_api_v2tov3, entry-level create items are hidden, and an API object must also be chosen
 * before ok returns data.
 */
package kd.bos.open.v3.form.restapi;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.open.v3.core.model.api.op.Operation;
import kd.bos.open.v3.form.util.RestApiFormUtil;

/**
 * Registers itself in registerListener as the after-lookup listener of the bizobject field.
 */
public class RestApiSelectFormPlugin extends AbstractFormPlugin implements AfterF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        RestApiFormUtil.showTipsWhenExtendMode(this.getView());
    }

    /**
     * Returns operation names mapped to localized labels, based on the operation type held in the
     * model and the given data mode. The LinkedHashMap keeps insertion order, which becomes the
     * order of the combo items. An unset or unknown operation type, or a data mode other than
     * single or batch, gives an empty map.
     */
    private Map<String, Object> getOperationItem(String data_mode, String entityId) {
        Map<String, Object> map = new LinkedHashMap<>(16);
        String operation_type = D.s(getModel().getValue("operation_type"));
        if (operation_type == null) {
            return map;
        }
        switch (operation_type) {
            case "query":
                if ("single".equals(data_mode)) {
                    map.put(Operation.query_one.name(), ResManager.loadKDString("详情查询",
                            "RestApiSelectFormPlugin_0", "bos-open-formplugin"));
                } else if ("batch".equals(data_mode)) {
                    map.put(Operation.query_list.name(), ResManager.loadKDString("列表查询",
                            "RestApiSelectFormPlugin_12", "bos-open-formplugin"));
                }
                break;
            case "addnew":
                if ("single".equals(data_mode)) {
                    map.put(Operation.create_one.name(), ResManager.loadKDString("新增",
                            "RestApiSelectFormPlugin_1", "bos-open-formplugin"));
                    // In the v2-to-v3 form the entry-level create operations are left out, for
                    // single and batch alike.
                    if (!isV2ToV3()) {
                        map.put(Operation.create_entry.name(),
                                ResManager.loadKDString("新增分录", "RestApiSelectFormPlugin_2", "bos-open-formplugin"));
                    }
                } else if ("batch".equals(data_mode)) {
                    map.put(Operation.create_batch.name(), ResManager.loadKDString("新增",
                            "RestApiSelectFormPlugin_1", "bos-open-formplugin"));
                    if (!isV2ToV3()) {
                        map.put(Operation.create_batch_entry.name(),
                                ResManager.loadKDString("新增分录", "RestApiSelectFormPlugin_2", "bos-open-formplugin"));
                    }
                }
                break;
            case "update":
                if ("single".equals(data_mode)) {
                    map.put(Operation.full_update.name(), ResManager.loadKDString("全量更新",
                            "RestApiSelectFormPlugin_3", "bos-open-formplugin"));
                    map.put(Operation.part_update.name(), ResManager.loadKDString("部分更新",
                            "RestApiSelectFormPlugin_4", "bos-open-formplugin"));
                } else if ("batch".equals(data_mode)) {
                    map.put(Operation.full_update_batch.name(), ResManager.loadKDString("全量更新",
                            "RestApiSelectFormPlugin_3", "bos-open-formplugin"));
                    map.put(Operation.part_update_batch.name(), ResManager.loadKDString("部分更新",
                            "RestApiSelectFormPlugin_4", "bos-open-formplugin"));
                }
                break;
            case "delete":
                if ("single".equals(data_mode)) {
                    map.put(Operation.delete_one.name(), ResManager.loadKDString("删除",
                            "RestApiSelectFormPlugin_5", "bos-open-formplugin"));
                    map.put(Operation.delete_one_entry.name(), ResManager.loadKDString("删除分录",
                            "RestApiSelectFormPlugin_14", "bos-open-formplugin"));
                } else if ("batch".equals(data_mode)) {
                    map.put(Operation.delete_batch.name(), ResManager.loadKDString("删除",
                            "RestApiSelectFormPlugin_5", "bos-open-formplugin"));
                    map.put(Operation.delete_batch_entry.name(), ResManager.loadKDString("删除分录",
                            "RestApiSelectFormPlugin_14", "bos-open-formplugin"));
                }
                break;
            case "status_change":
                // Looked up once per call from the entity metadata; the set is used to drop status
                // operations that the entity does not define.
                Set<String> ops = getOps(entityId);
                if ("single".equals(data_mode)) {
                    map.put(Operation.submit.name(), ResManager.loadKDString("提交",
                            "RestApiSelectFormPlugin_6", "bos-open-formplugin"));
                    map.put(Operation.unsubmit.name(), ResManager.loadKDString("撤销",
                            "RestApiSelectFormPlugin_7", "bos-open-formplugin"));
                    map.put(Operation.audit.name(), ResManager.loadKDString("审核",
                            "RestApiSelectFormPlugin_8", "bos-open-formplugin"));
                    map.put(Operation.unaudit.name(), ResManager.loadKDString("反审核",
                            "RestApiSelectFormPlugin_9", "bos-open-formplugin"));
                    map.put(Operation.enable.name(), ResManager.loadKDString("启用",
                            "RestApiSelectFormPlugin_10", "bos-open-formplugin"));
                    map.put(Operation.disable.name(), ResManager.loadKDString("禁用",
                            "RestApiSelectFormPlugin_11", "bos-open-formplugin"));
                    // Single-mode keys are matched directly against the metadata types. For
                    // example, if the entity defines only submit and audit, only those two items
                    // remain.
                    for (Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<String, Object> next = iterator.next();
                        if (!ops.contains(next.getKey())) {
                            iterator.remove();
                        }
                    }
                } else if ("batch".equals(data_mode)) {
                    map.put(Operation.submit_batch.name(), ResManager.loadKDString("提交",
                            "RestApiSelectFormPlugin_6", "bos-open-formplugin"));
                    map.put(Operation.unsubmit_batch.name(), ResManager.loadKDString("撤销",
                            "RestApiSelectFormPlugin_7", "bos-open-formplugin"));
                    map.put(Operation.audit_batch.name(), ResManager.loadKDString("审核",
                            "RestApiSelectFormPlugin_8", "bos-open-formplugin"));
                    map.put(Operation.unaudit_batch.name(), ResManager.loadKDString("反审核",
                            "RestApiSelectFormPlugin_9", "bos-open-formplugin"));
                    map.put(Operation.enable_batch.name(), ResManager.loadKDString("启用",
                            "RestApiSelectFormPlugin_10", "bos-open-formplugin"));
                    map.put(Operation.disable_batch.name(), ResManager.loadKDString("禁用",
                            "RestApiSelectFormPlugin_11", "bos-open-formplugin"));
                    for (Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<String, Object> next = iterator.next();
                        // Batch keys are cut at the first underscore before matching. So
                        // submit_batch is kept when the entity defines submit, and unaudit_batch
                        // is kept when it defines unaudit.
                        if (!ops.contains(next.getKey().split("_")[0])) {
                            iterator.remove();
                        }
                    }
                }

                break;
            default:
                break;
        }
        return map;
    }

    /**
     * Resolves an Operation by name and returns the form number linked to it; the result goes back
     * to the parent as openFormId.
     */
    private String getDetailEntityNumber(String operation_name) {
        Operation operation = Operation.getByName(operation_name);
        return operation.getApiEntityNumber();
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("ok".equals(operateKey)) {
            DynamicObject bizobject = (DynamicObject) getModel().getValue("bizobject");
            String operation_type = D.s(getModel().getValue("operation_type"));
            String data_mode = D.s(getModel().getValue("data_mode"));
            String operation = D.s(getModel().getValue("operation"));
            // All four selections are required; if any one is missing, the dialog stays open and
            // shows a tip.
            if (bizobject == null || operation_type == null ||
                    data_mode == null || operation == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择好业务对象、操作类型、数据模式及操作",
                        "RestApiSelectFormPlugin_13", "bos-open-formplugin"));
                return;
            }
            String detailEntityNumber = getDetailEntityNumber(operation);
            Map<String, Object> data = new HashMap<>();
            data.put("entityId", bizobject.getPkValue());
            data.put("operationType", operation_type);
            data.put("dataMode", data_mode);
            data.put("operation", operation);
            data.put("openFormId", detailEntityNumber);
            // groupId is returned unchanged from the custom parameters the dialog was opened with.
            data.put("groupId", getView().getFormShowParameter().getCustomParam("groupId"));
            // Only the v2-to-v3 form adds v2ApiId. In that form a missing API object stops the
            // return, even when the other four fields are filled.
            if (isV2ToV3()) {
                // v2版接口转v3
                DynamicObject obj = (DynamicObject) getModel().getValue("apiobject");
                if (null == obj) {
                    getView().showTipNotification(ResManager.loadKDString("请选择API对象",
                            "RestApiSelectFormPlugin_19", "bos-open-formplugin"));
                    return;
                }
                data.put("v2ApiId", obj.getPkValue());
            }
            getView().returnDataToParent(data);
            getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        RestApiFormUtil.addTipsWhenExtendMode((BasedataEdit) this.getControl("bizobject"));
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Fires for every property change, including operation_type and data_mode, so the combo
        // follows those fields. When no business object is set, the combo is left as it is.
        DynamicObject obj = (DynamicObject) getModel().getValue("bizobject");
        if (obj != null) {
            String entityId = D.s(obj.getPkValue());
            setCombItem(entityId);
        }
    }

    /**
     * Collects the distinct non-null type values of the entity's operations as given by
     * EntityMetadataCache; the set is empty when the entity defines none.
     */
    private Set<String> getOps(String entityId) {
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityId);
        Set<String> list = new HashSet<>();
        for (Map<String, Object> actionTypes : ops) {
            String type = D.s(actionTypes.get("type"));
            if (type != null) {
                list.add(type);
            }
        }
        return list;
    }

    /**
     * Rebuilds the operation combo from getOperationItem. A current operation that is not among
     * the new keys is cleared first, null included, so the field never keeps a value the combo no
     * longer offers.
     */
    private void setCombItem(String entityId) {
        List<ComboItem> items = new ArrayList<>();
        String data_mode = D.s(getModel().getValue("data_mode"));
        Map<String, Object> map = getOperationItem(data_mode, entityId);

        String operation = D.s(getModel().getValue("operation"));
        if (!map.containsKey(operation)) {
            getModel().setValue("operation", null);
        }

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Entries with a null or empty key are skipped, because the key becomes the combo
            // item's value.
            if (null != entry.getKey() && !StringUtil.isEmpty(entry.getKey())) {
                items.add(new ComboItem(new LocaleString(D.s(entry.getValue())), entry.getKey()));
            }
        }
        ((ComboEdit) this.getView().getControl("operation")).setComboItems(items);
        // When exactly one operation remains it is selected automatically. For example, query with
        // single leaves only query_one, which is then set as the operation.
        if (items.size() == 1) {
            getModel().setValue("operation", items.get(0).getValue());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit bizObject = (BasedataEdit) this.getView().getControl("bizobject");
        bizObject.addBeforeF7SelectListener(new CustomEntitySelectListener());
        // Lets this plugin react after a lookup selection on bizobject, in afterF7Select.
        bizObject.addAfterF7SelectListener(this);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Object source = afterF7SelectEvent.getSource();
        if (source instanceof BasedataEdit) {
            BasedataEdit edit = (BasedataEdit) source;
            if ("bizobject".equals(edit.getFieldKey())) {
                DynamicObject obj = (DynamicObject) getModel().getValue("bizobject");
                if (obj != null) {
                    String entityId = D.s(obj.getPkValue());
                    // Choosing a business object resets operation type and operation. With
                    // operation_type now null, getOperationItem returns an empty map, so the combo
                    // is emptied until a type is chosen.
                    getModel().setValue("operation_type", null);
                    getModel().setValue("operation", null);
                    setCombItem(entityId);
                }
            }
        }
    }

    /**
     * Decided by the name of the form's data entity type, so the plugin's behaviour depends on
     * which form it is attached to.
     */
    private boolean isV2ToV3() {
        return "open_rest_api_v2tov3".equals(this.getView().getModel().getDataEntityType().getName());
    }
}
