/*
 * Drives a modal dialog that edits the extension constraints of a string-type parameter: pattern,
 * min_length, max_length and format. On creation it copies name and type from the opener's custom
 * params, enables or disables the four constraint fields according to the page status, and parses
 * the JSON "ext" param to prefill them. An "ok" operation is checked first in beforeDoOperation,
 * which requires integer lengths with the minimum not above the maximum. afterDoOperation then
 * gathers the four fields into a map, returns it to the parent form and closes the dialog.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.open.v3.core.util.JacksonHelper;
import kd.bos.openapi.common.util.StringUtil;

/**
 * Description: 文本类型扩展参数定义
 *
 */
public class RestApiStringExtCfgPlgin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //将父类数据带入
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Values are taken as-is from the custom params with no null check, so a key the opener
        // did not pass sets the field to null.
        getModel().setValue("name", customParams.get("name"));
        getModel().setValue("type", customParams.get("type"));
        //根据状态设置参数是否可编辑
        setVisible(customParams);
        //获取扩展参数设置内容
        String ext = (String) customParams.get("ext");
        // Enablement is applied before this return, so a parameter with no stored constraints
        // still gets the right editable state and simply shows blank fields.
        if (StringUtil.isEmpty(ext)) {
            return;
        }
        // The text is read as a generic JSON object; keys other than the four read below are
        // ignored.
        Map<String, Object> map = (Map) JacksonHelper.readValue(ext, Map.class);
        // An empty object such as {} also leaves the fields blank.
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        //回显数据
        getModel().setValue("pattern", map.get("pattern"));
        // Values pass through exactly as Jackson produced them, for example JSON 5 arrives as an
        // Integer and 5.5 as a Double, and the ok check later rejects the latter.
        getModel().setValue("min_length", map.get("min_length"));
        getModel().setValue("max_length", map.get("max_length"));
        getModel().setValue("format", map.get("format"));
    }

    // 查看状态下扩展参数不可编辑，其他状态可编辑
    private void setVisible(Map<String, Object> customParams) {
        // The status is compared with the enum's name string; a missing key (null) or any other
        // status enables the fields.
        Object pageStatus = customParams.get("pageStatus");
        if (OperationStatus.VIEW.name().equals(pageStatus)) {
            // Only the four constraint fields are toggled; name and type keep whatever state the
            // form gives them.
            this.getView().setEnable(Boolean.FALSE, new String[]{"pattern", "min_length", "max_length", "format"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"pattern", "min_length", "max_length", "format"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // The comparison ignores case, so "OK" matches as well.
        if (operateKey.equalsIgnoreCase("ok")){
            // A null value means the field was left blank, which is allowed for either bound.
            Object minimum = this.getModel().getValue("min_length");
            Object maximum = this.getModel().getValue("max_length");
            Integer minValue = null;
            Integer maxValue = null;
            if (minimum != null) {
                //如果填写的是非整数
                if (!(minimum instanceof Integer)){
                    this.getView().showTipNotification(ResManager.loadKDString("最小长度必须为整数。", "OpenApiExtCfgFormPlugin_4", "bos-open-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                minValue = (Integer) minimum;
            }
            if (maximum != null){
                if (!(maximum instanceof Integer)){
                    this.getView().showTipNotification(ResManager.loadKDString("最大长度必须为整数。", "OpenApiExtCfgFormPlugin_41",
                            "bos-open-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                maxValue = (Integer) maximum;
            }
            // Example: min 10 and max 5 shows the tip and cancels; min 5 and max 5 passes because
            // equal bounds are allowed. No return is needed since this is the last check.
            if ((minValue != null && maxValue != null) && (minValue > maxValue)) {
                this.getView().showTipNotification(ResManager.loadKDString("最小长度不能大于最大长度。", "OpenApiExtCfgFormPlugin_3",
                        "bos-open-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    //注册侦听事件
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"btnok"});
        this.addItemClickListeners(new String[]{"btncancel"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // The Integer casts below rely on the ok check in beforeDoOperation having allowed only
        // null or Integer lengths.
        if (opKey.equalsIgnoreCase("ok")) {
            Map<String, Object> returnData = new HashMap<>();
            String pattern = (String) this.getModel().getValue("pattern");
            Object min_length = this.getModel().getValue("min_length");
            Object max_length = this.getModel().getValue("max_length");
            String format = (String) this.getModel().getValue("format");
            returnData.put("pattern", pattern);
            // Casting null yields null, so a blank bound is returned as a null entry rather than
            // being left out of the map.
            returnData.put("min_length", (Integer) min_length);
            returnData.put("max_length", (Integer) max_length);
            returnData.put("format", format);
            //将自己的数据返回给父页面
            this.getView().returnDataToParent(returnData);
            //自己的界面关闭
            this.getView().close();
        } else if (opKey.equalsIgnoreCase("close")) {
            // Closing this way returns no data, so the parent receives nothing.
            this.getView().close();
        }
    }
}
