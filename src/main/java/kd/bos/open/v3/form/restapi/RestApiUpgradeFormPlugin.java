/*
 * Acts as the first step of a wizard where the user picks which kind of v2 API to upgrade: an
 * operation API, a Java custom API or a script API. Each of three clickable labels stores its
 * choice under "opType" in the page cache and highlights its flex panel by pushing border metadata
 * to the client; afterBindData selects the operation type by default. On the "the_next" operation
 * the cached choice decides which modal form opens, with groupId and apiType passed along and a
 * close callback registered. closedCallBack forwards whatever the child returns to this form's own
 * parent and closes, or just closes when the child reports "cancle".
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.openapi.common.util.CollectionUtil;

public class RestApiUpgradeFormPlugin extends AbstractFormPlugin implements RestApiCommonConst {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        // Each label needs its own click listener so that click() receives the label as the event
        // source.
        Label labelOp = getControl("labelap_op");
        labelOp.addClickListener(this);
        Label labelJava = getControl("labelap_java");
        labelJava.addClickListener(this);
        Label labelScript = getControl("labelap_script");
        labelScript.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置群组边框
        Map<String, Object> map = setBoardStyle("1px_solid_themeColor", "4px_solid_themeColor");
        Map<String, Object> boardClean = setBoardStyle("1px_solid_#d9d9d9", "1px_solid_#d9d9d9");
        this.getView().updateControlMetadata("flex_op", map);
        this.getView().updateControlMetadata("flex_java", boardClean);
        this.getView().updateControlMetadata("flex_script", boardClean);
        //默认选中操作API
        this.getView().getPageCache().put("opType", "op");
    }

    //设置群组边框的样式
    private static Map<String, Object> setBoardStyle(String t, String l){
        // Builds {"s": {"b": {"r": t, "l": l, "t": t, "b": t}}}; for example setBoardStyle("A",
        // "B") gives A on the right, top and bottom and B on the left, so only the left edge can
        // differ.
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> s = new HashMap<>();
        Map<String, Object> b = new HashMap<>();
        b.put("r", t);
        b.put("l", l);
        b.put("t", t);
        b.put("b", t);
        s.put("b", b);
        map.put("s", s);
        return map;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only delegates to the base class; no checks are added here.
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("the_next".equals(operateKey)) {
            // The cache holds the choice made by the last label click, or "op" as set in
            // afterBindData.
            String opType = (String)this.getView().getPageCache().get("opType");
            //打开表单
            Map<String, Object> params = new HashMap<>();
            // groupId is passed through unchanged from this form's own custom params.
            params.put("groupId", this.getView().getFormShowParameter().getCustomParam("groupId"));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParams(params);
            // 设置返回监听
            if ("op".equals(opType)) {
                // The Java and script branches open the same child form and differ only in
                // caption, callback id and the apiType put into params.
                showParameter.setFormId("open_rest_api_v2tov3");
                showParameter.setCaption(ResManager.loadKDString("升级操作API", "OpenApiListPlugin_37", "bos-open-formplugin", new Object[0]));
                // The action id is what closedCallBack matches to recognise the child's return.
                showParameter.setCloseCallBack(new CloseCallBack(this, "upgrade_op_callback"));
                params.put("apiType", "op");
            } else if ("op_java".equals(opType)) {
                showParameter.setFormId("open_rest_api_by_v2cus");
                showParameter.setCaption(ResManager.loadKDString("升级自定义API", "OpenApiListPlugin_38", "bos-open-formplugin", new Object[0]));
                showParameter.setCloseCallBack(new CloseCallBack(this, "upgrade_java_callback"));
                params.put("apiType", "java");
            } else if ("op_script".equals(opType)) {
                showParameter.setFormId("open_rest_api_by_v2cus");
                showParameter.setCaption(ResManager.loadKDString("升级脚本API", "OpenApiListPlugin_39", "bos-open-formplugin", new Object[0]));
                showParameter.setCloseCallBack(new CloseCallBack(this, "upgrade_script_callback"));
                params.put("apiType", "script");
            }
            showParameter.setCustomParams(params);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Both styles are built on every click, whichever control was clicked.
        Map<String, Object> boardStyle = setBoardStyle("1px_solid_themeColor", "4px_solid_themeColor");
        Map<String, Object> boardClean = setBoardStyle("1px_solid_#d9d9d9", "1px_solid_#d9d9d9");
        if (source instanceof Control) {
            Control control = (Control) source;
            String key = control.getKey();
            // Each branch writes the cache and restyles all three panels, so exactly one panel
            // stays highlighted.
            if (key.equals("labelap_op")) {
                this.getView().getPageCache().put("opType", "op");
                this.getView().updateControlMetadata("flex_op", boardStyle);
                this.getView().updateControlMetadata("flex_java", boardClean);
                this.getView().updateControlMetadata("flex_script", boardClean);
            } else if (key.equals("labelap_java")) {
                this.getView().getPageCache().put("opType", "op_java");
                this.getView().updateControlMetadata("flex_op", boardClean);
                this.getView().updateControlMetadata("flex_java", boardStyle);
                this.getView().updateControlMetadata("flex_script", boardClean);
            } else if (key.equals("labelap_script")) {
                this.getView().getPageCache().put("opType", "op_script");
                this.getView().updateControlMetadata("flex_op", boardClean);
                this.getView().updateControlMetadata("flex_java", boardClean);
                this.getView().updateControlMetadata("flex_script", boardStyle);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Map returnData = (Map)(event.getReturnData());
        // A null or empty return, for example when the child closes without returning data, leaves
        // this form open and does nothing.
        if (CollectionUtil.isEmpty(returnData)) {
            return;
        }
        if ("upgrade_op_callback".equals(actionId) || "upgrade_java_callback".equals(actionId) || "upgrade_script_callback".equals(actionId)) {
            // "cancle" is the marker RestApiV2ToV3FormPlugin returns from its cancel operation;
            // this step then closes too, without forwarding anything.
            if (returnData.get("operate") != null && returnData.get("operate").equals("cancle")) {
                this.getView().close();
                return;
            }
            // Otherwise the child's map is passed unchanged to this form's parent before closing.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

}
