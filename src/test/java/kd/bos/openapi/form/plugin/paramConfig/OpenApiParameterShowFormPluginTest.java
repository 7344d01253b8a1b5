/*
 * Plays the F7 script and checks every step the same way. Each step must show exactly one form,
 * the parameter console, in VIEW status inside a container. Its changed views must focus the same
 * fixed tree node. Because the loop covers every step, a refresh has to embed and focus again just
 * as the first open did.
 */
package kd.bos.openapi.form.plugin.paramConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Scripts;

/** Job F7: the parameter console embedded in flexpanelap, its fixed node clicked, again on refresh. */
class OpenApiParameterShowFormPluginTest {

    @Test
    void f7ConsoleIsEmbeddedWithItsNodeSelectedAndRefreshed() {
        List<Map<String, Object>> out = Scripts.play("F7-param-console.json");
        for (Map<String, Object> step : out) {
            // seen and changed are serialized to JSON, so each check is a plain substring match.
            String text = JSON.toJSONString(step.get("seen"));
            assertTrue(text.contains("\"text\":\"open_param_console_inh\""));
            assertTrue(text.contains("\"status\":\"VIEW\",\"showType\":\"InContainer\""));
            assertTrue(JSON.toJSONString(step.get("changed")).contains("\"focusNodeId\":\"1838480375379491840\""));
            // Exactly one item shown per step means a refresh replaces the console rather than
            // adding a second one.
            assertEquals(1, ((List<?>) step.get("seen")).size());
        }
    }
}
