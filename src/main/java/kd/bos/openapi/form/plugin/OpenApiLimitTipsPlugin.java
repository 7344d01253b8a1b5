/*
 * First-use tips of the rate-limit strategy list (openapi_limit_tips). The list shows it until an
 * openapi_common_config row of type 11 and key limit exists. btnok pushes the rules of every
 * stored strategy, stores that row and returns {syncStatus: "true"} or, when the push fails,
 * {syncStatus: "false"}; closing the tips otherwise returns nothing.
 */
package kd.bos.openapi.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.limit.LimitFlowRuleConfigUtil;
import kd.bos.openapi.base.util.CommonConfigUtil;

public class OpenApiLimitTipsPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(OpenApiLimitTipsPlugin.class);
    private static final String KEY_BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!KEY_BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        Map<String, String> result = new HashMap<>(1);
        try {
            LimitFlowRuleConfigUtil.syncFlowRuleVo();
            result.put("syncStatus", "true");
        } catch (Exception e) {
            log.error("sync limit strategy error:", e);
            result.put("syncStatus", "false");
        }
        CommonConfigUtil.setValue(11, "limit", "true");
        getView().returnDataToParent(result);
        getView().close();
    }
}
