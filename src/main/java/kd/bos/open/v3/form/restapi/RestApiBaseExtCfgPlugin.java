/*
 * Runs the small dialog that edits a field's pattern and format extension. The parent passes name,
 * type, pageStatus and an optional JSON ext string as custom params. On new data these are copied
 * into the model, pattern and format are locked when the page status is VIEW, and they are filled
 * from ext. The ok operation returns both values to the parent as a map and closes the dialog;
 * close only closes it.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.open.v3.core.util.JacksonHelper;
import kd.bos.openapi.common.util.StringUtil;

public class RestApiBaseExtCfgPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        this.getModel().setValue("name", customParams.get("name"));
        this.getModel().setValue("type", customParams.get("type"));
        this.setVisible(customParams);

        // The ext param has to be a String. An empty ext, or one that parses to an empty map,
        // leaves pattern and format blank.
        String ext = (String) customParams.get("ext");
        if (StringUtil.isEmpty(ext)) {
            return;
        }
        Map<String, Object> map = JacksonHelper.readValue(ext, Map.class);
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        this.getModel().setValue("pattern", map.get("pattern"));
        this.getModel().setValue("format", map.get("format"));
    }

    /**
     * 根据页面状态设置扩展配置是否可编辑
     */
    private void setVisible(Map<String, Object> customParams) {
        Object pageStatus = customParams.get("pageStatus");
        // The status is compared with the enum's name, so the parent has to pass the text "VIEW".
        // Any other value, including null, leaves both fields editable.
        if (OperationStatus.VIEW.name().equals(pageStatus)) {
            this.getView().setEnable(Boolean.FALSE, "pattern", "format");
        } else {
            this.getView().setEnable(Boolean.TRUE, "pattern", "format");
        }

    }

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
        // The operation key is matched without regard to case, and the values are returned even
        // when they are null.
        if (opKey.equalsIgnoreCase("ok")) {
            Map<String, Object> returnData = new HashMap<>();
            String pattern = (String) this.getModel().getValue("pattern");
            String format = (String) this.getModel().getValue("format");
            returnData.put("pattern", pattern);
            returnData.put("format", format);
            // Data is handed to the parent before the close, so the parent's closed callback
            // receives it.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if (opKey.equalsIgnoreCase("close")) {
            this.getView().close();
        }
    }
}
