/*
 * Shows the current REST route registry as text. After the data is bound, and again whenever the
 * refresh operation runs, the root node of RouteRegistry is rendered as a tree string into the
 * code editor control.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;

import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.open.v3.core.engine.RouteRegistry;

public class RestApiRegistryFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        resetTreeInfo();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("refresh".equals(operateKey)) {
            resetTreeInfo();
        }
    }

    /**
     * Replaces the whole editor text on each call, so the editor shows the registry as it is at
     * that moment; an empty string is passed as the starting prefix.
     */
    private void resetTreeInfo() {
        CodeEdit invokeTap = this.getView().getControl("codeeditap");
        invokeTap.setText(RouteRegistry.getRootNode().toTreeString(""));
    }
}
