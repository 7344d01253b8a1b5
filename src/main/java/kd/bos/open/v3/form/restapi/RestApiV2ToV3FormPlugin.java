/*
 * Backs the form where the user picks a v2 API record in the "apiobject" basedata field for
 * upgrade to v3. registerListener attaches a CustomEntitySelectListener and this plugin as
 * before-select listeners and this plugin as the after-select listener. After a pick, the operation fields are
 * cleared, the API's business object is copied over and the "operation_type" combo is rebuilt from
 * the API's operation, so the options always match the current selection. The "cancle" operation
 * returns {"operate": "cancle"} to the parent and closes, which RestApiUpgradeFormPlugin reads as
 * a cancel.
 */
package kd.bos.open.v3.form.restapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.orm.query.QFilter;

public class RestApiV2ToV3FormPlugin extends AbstractFormPlugin implements
        BeforeF7SelectListener, AfterF7SelectListener {
    public static final String API_OBJECT = "apiobject";
    private static final String BIZ_OBJECT = "bizobject";
    public static final String V2_API_ID = "v2ApiId";

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit apiObject = getView().getControl(API_OBJECT);
        apiObject.addBeforeF7SelectListener(new CustomEntitySelectListener());
        apiObject.addBeforeF7SelectListener(this);
        apiObject.addAfterF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The marker string must match exactly what the parent checks for, spelling included.
        if ("cancle".equals(operateKey)) {
            Map<String, Object> data = new HashMap<>();
            data.put("operate", "cancle");
            getView().returnDataToParent(data);
            getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object source = evt.getSource();
        if (source instanceof BasedataEdit) {
            BasedataEdit edit = (BasedataEdit) source;
            if (API_OBJECT.equals(edit.getFieldKey())) {
                // Narrows the selectable records to those whose "operation" is the SAVE or QUERY
                // value, the only two that setOperationType has options for.
                evt.addCustomQFilter(new QFilter("operation", "in",
                        Arrays.asList(ApiOperationType.SAVE.getOp(), ApiOperationType.QUERY.getOp())));
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Object source = afterF7SelectEvent.getSource();
        if (source instanceof BasedataEdit) {
            BasedataEdit edit = (BasedataEdit) source;
            if (API_OBJECT.equals(edit.getFieldKey())) {
                // Read back from the model after the pick; it is null when the selection was
                // cleared.
                DynamicObject obj = (DynamicObject) getModel().getValue(API_OBJECT);
                // 切换v2 api 之后，需要更新选项
                getModel().setValue("operation_type", null);
                // Both fields are cleared before repopulating so a choice made for the previously
                // selected API does not carry over.
                getModel().setValue("operation", null);
                if (obj != null) {
                    getModel().setValue(BIZ_OBJECT, obj.getDynamicObject(BIZ_OBJECT));
                    setOperationType(obj.getString("operation"));
                } else {
                    // Clearing the API also clears the business object and empties the combo
                    // items.
                    getModel().setValue(BIZ_OBJECT, null);
                    setOperationType(null);
                }
            }
        }
    }

    /**
     * 根据api的操作类型设置组合框选项
     *
     * @param operation api的操作类型
     */
    private void setOperationType(String operation) {
        List<ComboItem> items = new ArrayList<>(2);
        // SAVE offers "addnew" and "update", leaving the user to choose; QUERY offers only
        // "query"; any other operation yields an empty list, which empties the combo.
        if (ApiOperationType.SAVE.getOp().equals(operation)) {
            items.add(new ComboItem(ResManager.getLocaleString("新增", "RestApiV2ToV3Plugin_1",
                    "bos-open-formplugin"), "addnew"));
            items.add(new ComboItem(ResManager.getLocaleString("更新", "RestApiV2ToV3Plugin_2",
                    "bos-open-formplugin"), "update"));
        } else if (ApiOperationType.QUERY.getOp().equals(operation)) {
            items.add(new ComboItem(ResManager.getLocaleString("查询", "RestApiV2ToV3Plugin_3",
                    "bos-open-formplugin"), "query"));
        }
        ((ComboEdit)getView().getControl("operation_type")).setComboItems(items);
        // Only a single option is preselected, so for QUERY the field is filled with "query" while
        // SAVE stays empty until the user picks.
        if (items.size() == 1) {
            getModel().setValue("operation_type", items.get(0).getValue());
        }
    }
}
