/*
 * First-use tips of the third-party app lists (openapi_3rd_tips). The lists show it until an
 * openapi_common_config row of type 1, key userId and the current user's id exists; btnok stores
 * that row and closes the tips.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ThirdAppTipsPlugin extends AbstractFormPlugin {
    private static final String KEY_BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (KEY_BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            DynamicObject seen = BusinessDataServiceHelper.newDynamicObject("openapi_common_config");
            seen.set("type", 1);
            seen.set("common_key", "userId");
            seen.set("common_value", RequestContext.get().getUserId());
            SaveServiceHelper.save(new DynamicObject[]{seen});
            getView().close();
        }
    }
}
