/*
 * Before data binding, copies the "mcp_url" custom parameter supplied by the opening list into the
 * form's "mcp_url" field for display.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

public class McpServerUrlFormPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue("mcp_url", customParams.get("mcp_url"));
    }
}
