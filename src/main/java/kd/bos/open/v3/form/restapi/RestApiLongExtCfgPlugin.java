/*
 * Backs a constraint dialog for long parameters, with the same flow as the integer variant but
 * typed as Long. On creation it copies name and type, enables the pattern, minimum, maximum and
 * format fields unless the page status is VIEW, and loads them from the "ext" JSON. The ok
 * operation is validated in beforeDoOperation before afterDoOperation returns the four values to
 * the parent and closes the dialog.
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

public class RestApiLongExtCfgPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue("name", customParams.get("name"));
        this.getModel().setValue("type", customParams.get("type"));
        setVisible(customParams);
        // If "ext" is empty, or parses to an empty map, the fields keep their defaults. Otherwise
        // each of the four keys is copied, and a missing key sets its field to null.
        String ext = (String) customParams.get("ext");
        if (StringUtil.isEmpty(ext)) return;
        Map<String, Object> map = (Map<String, Object>) JacksonHelper.readValue(ext, Map.class);
        if (CollectionUtils.isEmpty(map)) return;
        this.getModel().setValue("pattern", map.get("pattern"));
        this.getModel().setValue("minimum", map.get("minimum"));
        this.getModel().setValue("maximum", map.get("maximum"));
        this.getModel().setValue("format", map.get("format"));
    }

    private void setVisible(Map<String, Object> customParams) {
        Object pageStatus = customParams.get("pageStatus");
        // Only the exact status name VIEW disables the four constraint fields; a null or any other
        // status enables them.
        if (OperationStatus.VIEW.name().equals(pageStatus)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"pattern", "minimum", "maximum" , "format"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"pattern", "minimum", "maximum" , "format"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Each bound is optional, but when set it must be a Long. The first failing check shows
        // its tip, cancels the ok operation and returns, so at most one message appears.
        if (operate.getOperateKey().equalsIgnoreCase("ok")){
            Object minimum = this.getModel().getValue("minimum");
            Object maximum = this.getModel().getValue("maximum");
            Long minValue = null;
            Long maxValue = null;
            if (minimum != null){
                if (!(minimum instanceof Long)){
                    this.getView().showTipNotification(ResManager.loadKDString("最小值必须为长整数。","OpenApiExtCfgFormPlugin_5","bos-open-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                minValue = (Long) minimum;
            }
            if (maximum != null){
                if (!(maximum instanceof Long)){
                    this.getView().showTipNotification(ResManager.loadKDString("最大值必须为长整数。","OpenApiExtCfgFormPlugin_6","bos-open-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                maxValue = (Long) maximum;
            }
            // Unboxing is valid here because both values were checked non-null. For example,
            // minimum 10 and maximum 2 are cancelled here, while 2 and 10, or a lone minimum of
            // 10, go through.
            if (minValue != null && maxValue != null && minValue > maxValue){
                this.getView().showTipNotification(ResManager.loadKDString("最小值不能大于最大值。","OpenApiExtCfgFormPlugin_1","bos-open-formplugin",new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs only after an ok that passed validation, so non-null bounds are Long and the casts
        // hold. The returned map always carries all four keys, with null where unset. The close
        // operation shuts the dialog without returning anything.
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if (opKey.equalsIgnoreCase("ok")){
            Map<String,Object> returnData = new HashMap<>();
            String pattern = (String) this.getModel().getValue("pattern");
            Object minimum = this.getModel().getValue("minimum");
            Object maximum = this.getModel().getValue("maximum");
            String format = (String) this.getModel().getValue("format");

            returnData.put("pattern",pattern);
            returnData.put("minimum",(Long)minimum);
            returnData.put("maximum",(Long)maximum);
            returnData.put("format",format);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }else if (opKey.equalsIgnoreCase("close")){
            this.getView().close();
        }
    }
}
