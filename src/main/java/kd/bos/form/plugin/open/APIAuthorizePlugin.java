/*
 * Shows read-only details of an open API that the caller passes as custom parameters. Before
 * binding, the numeric api_type code is turned into a localized label, and each value is copied
 * into the model. On close, the changed flag is reset so that no save prompt appears.
 */
package kd.bos.form.plugin.open;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class APIAuthorizePlugin extends AbstractFormPlugin {
    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String api_type = (String)params.get("api_type");
        // Codes 0, 1 and 2 become the operation, AI and custom service labels, and any other code
        // is shown as given. The caller must supply api_type, because a switch on a null String
        // throws.
        switch (api_type) {
            case "1" :
                api_type = ResManager.loadKDString("AI服务","APIAuthorizePlugin_0","bos-open-formplugin",new Object[0]);
                break;
            case "2" :
                api_type = ResManager.loadKDString("自定义服务","APIAuthorizePlugin_1","bos-open-formplugin",new Object[0]);
                break;
            case "0" :
                api_type = ResManager.loadKDString("操作服务","APIAuthorizePlugin_2","bos-open-formplugin",new Object[0]);
                break;
        }

        getModel().setValue("api_type",  api_type);
        getModel().setValue("api_number", params.get("api_number"));
        getModel().setValue("api_name", params.get("api_name"));
        getModel().setValue("api_app", params.get("api_app"));
        // The description comes from the parameter key desc, while the other fields use keys that
        // match their model names.
        getModel().setValue("api_desc", params.get("desc"));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The setValue calls above mark the model as changed, so clearing the flag lets the view
        // close without asking to save.
        getModel().setDataChanged(false);
    }
}
