/*
 * Added to a list that the mock-data form embeds: hides the list's own title bar and main
 * toolbar so that only its rows show inside the host panel.
 */
package kd.bos.openapi.form.plugin.mock;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

public class OpenApiHideTitleListPlugin extends AbstractListPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, "titlepanel", "toolbarap");
    }
}
