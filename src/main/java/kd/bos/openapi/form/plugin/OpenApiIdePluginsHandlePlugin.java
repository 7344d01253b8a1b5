/*
 * Form plugin whose afterBindData override is empty, so it adds no behavior.
 */
package kd.bos.openapi.form.plugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class OpenApiIdePluginsHandlePlugin extends AbstractFormPlugin {


    @Override
    public void afterBindData(EventObject e) {
    }
}
