/* Rules under jobs G1-G3: resource path checks, example checks and the templates of each operation form. */
package kd.bos.open.v3.form.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.OperationStatus;
import kd.bos.host.FormsFile;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.open.v3.core.model.api.op.Operation;

/**
 * Each call to open makes a new host and stores it in h; tipAfter and every message check read
 * from the host of the latest open.
 */
class RestApiRulesTest {
    private Host h;

    /** A fresh store with app demo and entity demo_bill (entries lines, payments); opens the API form of op. */
    private FormView open(String op) {
        // Resetting the store and registering demo_bill again gives every open the same data;
        // Feature.OrderedField keeps the entries in their declared order, lines before payments.
        Store.reset();
        FormsFile.add("demo_bill", JSON.parseObject("{'kind':'bill','table':'t_demo_bill','fields':{'billno':{'type':'text'}},'entries':{"
                + "'lines':{'table':'t_demo_lines','fields':{'qty':{'type':'integer'}}},'payments':{'table':'t_demo_pay','fields':{}}}}", Feature.OrderedField));
        Store.put("bos_devportal_bizapp", map("id", 11L, "number", "demo", "name", "Demo"));
        Store.put("bos_entityobject", map("id", "demo_bill", "number", "demo_bill", "name", "Demo", "bizappid", 11L));
        h = new Host();
        // A null op opens the generic API editor; otherwise the form of that operation opens, with
        // the operation, the entity demo_bill and an API name.
        return op == null ? h.open("open_rest_api", new HashMap<>())
                : h.open(Operation.getByName(op).getApiEntityNumber(), map("operation", op, "entityId", "demo_bill", "apiName", "x"));
    }

    /**
     * Reads the arguments as alternating String keys and values, so it needs an even count.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Compares the message count before and after the change, so a message printed earlier is not
     * taken as this path's tip; returns null when nothing new was printed.
     */
    private String tipAfter(FormView v, String path) {
        int n = h.messages().size();
        v.set("resource_path", path);
        return h.messages().size() > n ? h.lastMessage() : null;
    }

    @Test
    void pathMayCarryOnlyTheParametersTheFormHasTabsFor() {
        // query_one allows only its {id} path parameter, query_list allows no path parameters, and
        // create_one allows neither path nor query parameters.
        assertEquals("当前API资源路径不能包含查询参数。", tipAfter(open("query_one"), "/demo_bill/{id}?x=1"));
        assertEquals("资源路径需要包含{id}。", tipAfter(open("query_one"), "/demo_bill/{code}"));
        assertEquals("当前API资源路径不能包含路径参数。", tipAfter(open("query_list"), "/demo_bill/{id}"));
        assertEquals("当前API资源路径不能包含路径参数或查询参数。", tipAfter(open("create_one"), "/demo_bill/{id}"));
        // The generic editor checks that braces are balanced.
        assertEquals("路径模板中的花括号不匹配", tipAfter(open(null), "/a/{b"));
        FormView v = open("create_one");
        // A valid path is normalized: "demo_bill//x/" gets a leading slash and loses the double
        // and trailing slashes, and the route key adds the method and the app number demo.
        assertNull(tipAfter(v, "demo_bill//x/"));
        assertEquals("/demo_bill/x", v.getModel().getValue("resource_path"));
        assertEquals("POST /demo/demo_bill/x", v.getModel().getValue("route_unique_key"));
        assertEquals("路径中不允许包含空白字符", tipAfter(v, "/demo bill"));
        // A path with whitespace was refused, so save stores nothing and id stays 0.
        v.op("save");
        assertEquals(0L, v.getModel().getValue("id"));
    }

    @Test
    void examplesMustFitTheRowTypeAndItsBounds() {
        FormView v = open(null);
        // The query string holds two parameters; the button turns them into query rows d (row 0)
        // and n (row 1).
        v.set("resource_path", "/o?d=2024-01-01&n=5");
        v.click("buttonbaseuriparam");
        // Choosing the date type fills a default example of shape yyyy-MM-dd.
        v.set("req_query_type", "date", 0);
        assertTrue(String.valueOf(v.getModel().getValue("req_query_example", 0)).matches("\\d{4}-\\d\\d-\\d\\d"));
        // The impossible date is refused with a sample of the right format, and the example is
        // cleared.
        v.set("req_query_example", "2024-13-45", 0);
        assertEquals("字段【d】的示例数据格式错误, 正确格式如:2024-01-01", h.lastMessage());
        assertNull(v.getModel().getValue("req_query_example", 0));
        v.set("req_query_example", "2024-02-03", 0);
        assertEquals("2024-02-03", v.getModel().getValue("req_query_example", 0));
        v.set("req_query_type", "integer", 1);
        // With bounds 1 to 10, the example 50 prints exactly one new message, and 7 is accepted
        // without another one.
        v.set("req_query_ext", "{\"minimum\":1,\"maximum\":10}", 1);
        int n = h.messages().size();
        v.set("req_query_example", "50", 1);
        assertTrue(h.lastMessage().startsWith("字段【n】的示例数据格式错误") && h.messages().size() == n + 1, h.messages().toString());
        v.set("req_query_example", "7", 1);
        assertEquals("7", v.getModel().getValue("req_query_example", 1));
        assertEquals(n + 1, h.messages().size());
        // a new ext config resets the example of the edited row; one that fails its pattern is cleared there only
        v.set("req_query_type", "string", 1);
        v.set("req_query_example", "12", 1);
        // Row 0's date example must survive the change to row 1.
        v.set("req_query_ext", "{\"pattern\":\"^[0-9]+$\"}", 1);
        assertNull(v.getModel().getValue("req_query_example", 1));
        assertEquals("2024-02-03", v.getModel().getValue("req_query_example", 0));
    }

    /** method, path, visible status tabs and the success template, as the API form of op shows them. */
    private String shown(String op) {
        FormView v = open(op);
        StringBuilder sb = new StringBuilder(v.getModel().getValue("method") + " " + v.getModel().getValue("resource_path"));
        String ok = null;
        // Codes are checked in ascending order, so for create_one the template comes from 201, the
        // lowest visible code.
        for (int c : new int[] {200, 201, 207, 400, 404, 409, 500}) {
            if (!v.getControl("tabpage_" + c).isInvisible()) {
                sb.append(' ').append(c);
                ok = ok == null ? v.getPageCache().get("tabpage_" + c) : ok;
            }
        }
        return sb.append(' ').append(ok).toString();
    }

    @Test
    void eachOperationFormShowsItsPathMethodAndResponseTemplates() {
        // Each string is the method, the path, the visible status codes and the success template.
        // Entry operations add the entry key, e.g. /lines, and a second id field.
        assertEquals("POST /demo_bill 201 400 409 500 {\"id\":2005486395836012544}", shown("create_one"));
        assertEquals("POST /demo_bill/batch 201 207 400 409 500 {\"ids\":[2005486395836012544]}", shown("create_batch"));
        assertEquals("POST /demo_bill/{id}/lines/batch 201 400 404 500 {\"id\":2005486395836012544,\"entry_ids\":[2005486395836012545]}",
                shown("create_batch_entry"));
        assertEquals("PATCH /demo_bill/{id} 200 400 500 {\"id\":2005486395836012544}", shown("part_update"));
        assertEquals("DELETE /demo_bill/{id}/lines/{lines_id} 200 400 500 {\"id\":2005486395836012544,\"entry_id\":2005486395836012545}",
                shown("delete_one_entry"));
        assertEquals("POST /demo_bill/{id}/submit 200 400 500 {\"id\":2005486395836012544}", shown("submit"));
        assertEquals("POST /demo_bill/audit/batch 200 400 500 {\"ids\":[2005486395836012544]}", shown("audit_batch"));
        assertEquals("PUT /demo_bill/batch 200 207 400 500 {\"ids\":[2005486395836012544]}", shown("full_update_batch"));
        assertEquals("POST /demo_bill/{id}/lines/delete/batch 200 400 500 {\"id\":2005486395836012544,\"entry_ids\":[2005486395836012545]}",
                shown("delete_batch_entry"));
        // Since open replaces h, only the messages of the host of the last form,
        // delete_batch_entry, are checked here.
        assertEquals("[]", h.messages().toString());
        // For query_one the first visible tab is 200, and the template expected from its cache is
        // an invalid_request error body.
        assertEquals("GET /demo_bill/{id} 200 400 404 409 500 {\"error_code\":\"invalid_request\",\"message\":\"请求参数不合法。\"}", shown("query_one"));
    }

    @Test
    void entryApiKeepsItsEntryWhenOpenedAgainAndNeedsAnEntityForFields() {
        // Saves a create_entry API for the payments entry with one body row, then reopens it in
        // EDIT by its id; the entry key and the path must come back.
        FormView v = open("create_entry");
        v.set("entry_key", "payments");
        v.set("req_body_name", "x", v.getModel().createNewEntryRow("open_rest_req_body"));
        v.op("save");
        Object pk = v.getModel().getValue("id");
        FormView again = h.open("open_rest_api_create_entry", new HashMap<>(), OperationStatus.EDIT, pk);
        assertEquals("payments", again.getModel().getValue("entry_key"));
        assertEquals("/demo_bill/{id}/payments", again.getModel().getValue("resource_path"));
        // create_one opened without an entity refuses to add a body field.
        FormView none = h.open("open_rest_api_create_one", map("operation", "create_one", "apiName", "y"));
        none.op("new_req_body_field");
        assertEquals("请先选择实体。", h.lastMessage());
    }

    @Test
    void anotherDevelopersApiCannotBeModifiedOrSaved() {
        open(null);
        // An API of the developer acme is stored directly and opened in VIEW; modify is refused
        // and the status stays VIEW.
        Store.put("open_rest_api", map("id", 801L, "number", "x", "type", "udf_script", "isv", "acme", "resource_path", "/x"));
        FormView v = h.open("open_rest_api", new HashMap<>(), OperationStatus.VIEW, 801L);
        v.op("modify");
        assertEquals("接口不属于当前开发商，请通过列表中的复制按钮，新增后再进行编辑。", h.lastMessage());
        assertEquals(OperationStatus.VIEW, v.getFormShowParameter().getStatus());
    }
}
