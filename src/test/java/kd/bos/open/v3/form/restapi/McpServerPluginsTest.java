/* Jobs H2-H3: an MCP server's record (enabled guard, API lookup) and the list's server URL. */
package kd.bos.open.v3.form.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Each test plays a recorded script with Scripts.play and checks the printed output, flattened to
 * one text by Scripts.text; the second test then keeps driving the same host the script left
 * behind.
 */
class McpServerPluginsTest {

    @Test
    void enabledServerAsksToDisableAndTheLookupHidesChosenAndSystemApis() {
        String o = Scripts.text(Scripts.play("H2-mcp-server-edit.json"));
        // Editing an enabled server first raises the prompt with id "disable"; the following
        // assertion expects the page to then be in EDIT with enable false and the stored fenable
        // flag "0".
        assertTrue(o.contains("\"waiting\":[{\"id\":\"disable\",\"text\":\"禁用后才能修改，是否禁用？\"}]"), o);
        assertTrue(o.contains("\"status\":\"EDIT\",\"values\":{\"enable\":false}") && o.contains("\"fenable\":\"0\""), o);
        // The lookup rows must start with API 42, and APIs 41 and 43 must not appear as rows.
        assertTrue(o.contains("\"rows\":[{\"id\":42,") && !o.contains("\"rows\":[{\"id\":41") && !o.contains("{\"id\":43,"), o);
        // The saved entry row under record 51 links API 42 at sequence 2.
        assertTrue(o.contains("\"fid\":\"51\",\"fseq\":\"2\",\"frest_api\":\"42\"}"), o);
    }

    @Test
    void urlNeedsOneSelectedServerAndTheParameter() {
        String o = Scripts.text(Scripts.play("H3-mcp-server-url.json"));
        // The refusal for an empty selection must be printed before the refusal for a multiple
        // selection.
        assertTrue(o.indexOf("必须选择一行。") < o.indexOf("只能选择一行。"), o);
        // With exactly one server chosen and the parameter set, the URL is the configured address
        // followed by the server's path.
        assertTrue(o.contains("\"mcp_url\":\"https://mcp.test/kapi/mcp/gl_mcp/sse\""), o);
        // Host.current() returns the host the script ran in, so the list form it left open can
        // still be used.
        Host h = Host.current();
        ListView list = (ListView) h.find("bos_list");
        list.fire("treeview", "fireNodeClick", "23"); // the list shows the clicked app's servers
        // After clicking node 23, the grid holds only server 54.
        assertEquals("[54]", String.valueOf(list.<kd.bos.list.BillList>getControl("billlistap").getRows().stream().map(r -> r.getPkValue()).collect(java.util.stream.Collectors.toList())));
        // With chcloud cleared, clicking the all-apps root applies no cloud filter, and all four
        // servers are listed.
        list.set("chcloud", null);
        list.fire("treeview", "fireNodeClick", "root_all_app"); // no cloud chosen: no cloud filter
        assertEquals(4, list.<kd.bos.list.BillList>getControl("billlistap").getRows().size());
        // Saving the app parameter with an empty map leaves no MCP service parameters, so
        // getmcpurl on server 51 must report that the URL is not configured.
        SystemParamServiceHelper.saveAppParameter("15", 100000L, 0L, "W3NF+MX967M", new HashMap<>());
        list.select(51L);
        list.op("getmcpurl");
        assertEquals("MCP服务URL未配置，请前往“公共设置>参数配置>系统参数>OpenAPI参数”设置MCP服务参数。", h.lastMessage());
    }
}
