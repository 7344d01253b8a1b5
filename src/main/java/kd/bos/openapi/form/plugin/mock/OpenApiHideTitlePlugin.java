/*
 * Added to a bill or base-data page that the mock-data form embeds: hides the page's own title
 * bar and main toolbar so that only its fields show inside the host panel.
 */
package kd.bos.openapi.form.plugin.mock;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class OpenApiHideTitlePlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, "titlepanel", "tbmain");
    }
}
