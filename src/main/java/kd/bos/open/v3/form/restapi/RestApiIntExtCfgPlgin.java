/*
 * Backs a dialog that edits the constraints of an integer parameter: pattern, minimum, maximum and
 * format. When the form is created, it copies name and type from the caller's custom parameters.
 * It also locks or unlocks the four constraint fields according to the page status, then fills
 * them from the JSON object passed in "ext". For the ok operation, beforeDoOperation first checks
 * that each set bound is an Integer and that minimum is not above maximum, cancelling on any
 * failure. Only when those checks pass does afterDoOperation pack the four values into a map,
 * return it to the parent view and close the dialog.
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

public class RestApiIntExtCfgPlgin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue("name", customParams.get("name"));
        this.getModel().setValue("type", customParams.get("type"));
        setVisible(customParams);
        // An absent or empty "ext" leaves the constraint fields at their defaults. A JSON such as
        // {"minimum":1,"maximum":10} fills minimum and maximum, and sets pattern and format to
        // null because their keys are missing.
        String ext = (String) customParams.get("ext");
        if (StringUtil.isEmpty(ext)) return;
        Map<String, Object> map = (Map<String, Object>) JacksonHelper.readValue(ext, Map.class);
        // An empty JSON object "{}" parses to an empty map and also stops here, so no field is
        // overwritten.
        if (CollectionUtils.isEmpty(map)) return;
        this.getModel().setValue("pattern", map.get("pattern"));
        this.getModel().setValue("minimum", map.get("minimum"));
        this.getModel().setValue("maximum", map.get("maximum"));
        this.getModel().setValue("format", map.get("format"));
    }

    /**
     * This toggles the enabled state, not visibility. Only the exact string "VIEW" makes the four
     * fields read-only; any other value, including a missing one, leaves them editable.
     */
    private void setVisible(Map<String, Object> customParams) {
        Object pageStatus = customParams.get("pageStatus");
        if (OperationStatus.VIEW.name().equals(pageStatus)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"pattern", "minimum", "maximum" , "format"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"pattern", "minimum", "maximum" , "format"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("btnok");
        this.addItemClickListeners("btncancel");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // The checks run in order and stop at the first failure, so a non-integer minimum is
        // reported even when maximum is also wrong. A null bound is accepted and skips the range
        // comparison.
        if (operate.getOperateKey().equalsIgnoreCase("ok")){
            Object minimum = this.getModel().getValue("minimum");
            Object maximum = this.getModel().getValue("maximum");
            Integer minValue = null;
            Integer maxValue = null;
            if (minimum != null){
                if (!(minimum instanceof Integer)){
                    this.getView().showTipNotification(ResManager.loadKDString("最小值必须为整数。","OpenApiExtCfgFormPlugin_2","bos-open-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                minValue = (Integer) minimum;
            }
            if (maximum != null){
                if (!(maximum instanceof Integer)){
                    this.getView().showTipNotification(ResManager.loadKDString("最大值必须为整数。","OpenApiExtCfgFormPlugin_21","bos-open-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                maxValue = (Integer) maximum;
            }
            // Both bounds must be set for this check to apply. For example, minimum 5 and maximum
            // 3 pass the type checks and are cancelled here, while 3 and 3 pass.
            if (minValue != null && maxValue != null && minValue > maxValue){
                this.getView().showTipNotification(ResManager.loadKDString("最小值不能大于最大值。","OpenApiExtCfgFormPlugin_1","bos-open-formplugin",new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // This branch is reached only after beforeDoOperation let ok through, so any non-null
        // bound is already an Integer and the casts hold. The parent always receives all four
        // keys, with null for unset values.
        if (opKey.equalsIgnoreCase("ok")){
            Map<String,Object> returnData = new HashMap<>();
            String pattern = (String) this.getModel().getValue("pattern");
            Object minimum = this.getModel().getValue("minimum");
            Object maximum = this.getModel().getValue("maximum");
            String format = (String) this.getModel().getValue("format");

            returnData.put("pattern",pattern);
            returnData.put("minimum",(Integer)minimum);
            returnData.put("maximum",(Integer)maximum);
            returnData.put("format",format);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }else if (opKey.equalsIgnoreCase("close")){
            this.getView().close();
        }
    }

}
