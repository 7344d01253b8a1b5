/* Job H12: the route registry view shows the enabled APIs' route tree and redraws it on refresh. */
package kd.bos.open.v3.form.restapi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.CodeEdit;
import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class RestApiRegistryFormPluginTest {

    @Test
    void treeShowsEnabledRoutesAndRefreshAddsNewOnes() {
        String o = Scripts.text(Scripts.play("H12-route-registry.json"));
        // Each level of the tree is indented four more spaces and {*} marks a path parameter. A
        // leaf lists method and API number, for example DELETE voucher_del before GET voucher_get.
        assertTrue(o.contains("\"text\":\"/\\n    gl\\n        voucher  {POST voucher_add}\\n"
                + "            {*}  {DELETE voucher_del, GET voucher_get}\\n\""), o);
        FormView v = Host.current().find("open_rest_api_registry");
        Map<String, Object> api = new HashMap<>();
        api.put("number", "ap_list");
        api.put("enable", true);
        api.put("route_unique_key", "GET /ap/bill");
        // The new enabled API is put straight into the store, so only refresh can bring it into
        // the tree.
        Store.put("open_rest_api", api);
        v.op("refresh");
        String text = ((CodeEdit) v.getControl("codeeditap")).getText();
        // After refresh, ap comes before gl and old_add is gone.
        assertTrue(text.startsWith("/\n    ap\n        bill  {GET ap_list}\n    gl\n") && !text.contains("old_add"), text);
    }
}
