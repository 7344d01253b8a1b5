/*
 * Edits a digest script text in a dialog. Before binding, tips comes from the "tips" custom
 * parameter or from a localized default hint. digest_text comes from "scriptText", or, unless D.x
 * is true for "v3", from a default template chosen by "apiservicetype". Clicking OK returns the
 * edited text to the parent under "script_text" and closes the dialog.
 */
package kd.bos.openapi.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;

public class OpenApiDigestTextPlugin extends AbstractFormPlugin {

    private static final String BTNOK = "btnok";
    private static final String BTNCANCEL = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK, BTNCANCEL);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String tips = DataUtil.s(params.get("tips"));
        if (StringUtil.isEmpty(tips)) {
            // The %1$s in the localized hint is filled with a tab and a newline, which splits the
            // hint into two parts.
            getModel().setValue("tips", String.format(ResManager.loadKDString("格式如下：#{$data.field} （其中”$data“为原完整入参）。%1$s如果需要多个字段，可采用如下格式： #{$data.field1}，#{$data.field2} （其中“，”为分隔符，可自定义设置分隔符）。",
                    "OpenApiDigestTextPlugin_0", "bos-open-formplugin", new Object[0]), "\t\n"));
        } else {
            getModel().setValue("tips", tips);
        }
        String apiservicetype = DataUtil.s(params.get("apiservicetype"));
        String scriptText = DataUtil.s(params.get("scriptText"));
        // Service type "0" places the default field one level deeper, giving
        // "#{$data.data.field}"; any other type gives "#{$data.field}".
        String preScript = "0".equals(apiservicetype) ? "#{$data.data.field}" : "#{$data.field}";
        // When D.x holds for the "v3" parameter, scriptText is used as it is, even when empty, and
        // no default template is applied.
        if (D.x(params.get("v3"))) {
            getModel().setValue("digest_text", scriptText);
        } else {
            getModel().setValue("digest_text", StringUtil.isNotEmpty(scriptText) ? scriptText : preScript);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control control = (Control) source;
            // Only the OK key is handled here; a click on the cancel button does nothing in this
            // method.
            if (BTNOK.equals(control.getKey())) {
                Map<String, Object> returns = new HashMap<>(1);
                Object text = getModel().getValue("digest_text");
                returns.put("script_text", text);
                // The text is returned under the key "script_text", not under its model field name
                // "digest_text".
                getView().returnDataToParent(returns);
                getView().close();
            }
        }
    }
}
