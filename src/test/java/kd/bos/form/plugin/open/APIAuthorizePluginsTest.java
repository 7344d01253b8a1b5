/* Jobs A7 and A8: the API detail dialog (APIAuthorizePlugin) and the app access dialog (APIAppauthorizePlugin). */
package kd.bos.form.plugin.open;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.mvc.form.FormView;

class APIAuthorizePluginsTest {

    @Test
    void detailShowsTheTypeLabelAndClosesWithoutAsking() {
        // The whole output of the played dialog is one JSON text, checked by substring.
        String o = Scripts.text(Scripts.play("A7-api-detail.json"));
        // The type field shows its label and not its stored code.
        assertTrue(o.contains("\"api_type\":\"AI服务\",\"api_number\":\"ai_reply\",\"api_name\":\"AI reply\",\"api_app\":\"Demo app\","
                + "\"api_desc\":\"Answers a chat command\""), o);
        // The last step closes the dialog and leaves no changed or stored data and no waiting
        // prompt, so closing asks nothing.
        assertTrue(o.endsWith("\"kind\":\"close\",\"on\":\"open_apidetail\",\"text\":\"open_apidetail\"}],\"changed\":{},\"stored\":{},\"waiting\":[]}]"), o);
        Map<String, Object> p = new HashMap<>();
        p.put("api_type", "2");
        // Opened directly, type code "2" is shown as the custom-service label.
        assertEquals("自定义服务", new Host().open("open_apidetail", p).getModel().getValue("api_type"));
    }

    @Test
    void okRewritesOneRowPerAppWithTheChosenFlag() {
        String o = Scripts.text(Scripts.play("A8-app-authorize.json"));
        assertTrue(o.contains("您现在对“Finance cloud”下所有应用进行授权") && o.contains("\"isforbidden\":false"), o);
        // On ok, the old row is deleted and one row is added per app id, each with fisforbidden
        // "1". The fid values are generated, so they are matched with \d+.
        assertTrue(o.matches(".*\"added\":\\[\\{\"fid\":\"\\d+\",\"fbizapp\":\"app1\",\"fisforbidden\":\"1\"},"
                + "\\{\"fid\":\"\\d+\",\"fbizapp\":\"app2\",\"fisforbidden\":\"1\"}],\"changed\":\\[],\"deleted\":\\[\\{\"fid\":\"\\d+\",\"fbizapp\":\"app1\".*"), o);
        Map<String, Object> p = new HashMap<>();
        p.put("type", "cloud");
        p.put("appIds", Arrays.asList("app1", "app2"));
        Host h = new Host();
        FormView v = h.open("openapi_appauthorize", p);
        assertEquals(Boolean.TRUE, v.getModel().getValue("isforbidden"));
        p.put("type", "app");
        p.put("appName", "Payables");
        v = h.open("openapi_appauthorize", p);
        // For an app, the label names the app rather than the cloud.
        assertEquals("您现在对“Payables”应用进行授权", ((kd.bos.form.control.Label) v.getControl("labelap")).getText());
        v.set("isforbidden", false);
        v.click("ok");
        // Once ok has stored false, a fresh cloud dialog reads false, so the flag comes back from
        // the stored rows.
        assertEquals(Boolean.FALSE, new Host().open("openapi_appauthorize", withType(p, "cloud")).getModel().getValue("isforbidden"));
    }

    /**
     * Changes and returns the same map, so p keeps its appIds and appName.
     */
    private static Map<String, Object> withType(Map<String, Object> p, String type) {
        p.put("type", type);
        return p;
    }
}
