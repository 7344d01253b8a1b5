/* Jobs A1-A6: the v1 API service form (APIServicePlugin) played from its scripts, then its save checks. */
package kd.bos.form.plugin.open;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.base.util.DistributeCacheUtil;

class APIServicePluginTest {

    /**
     * Plays the named script and gives its output as one JSON string.
     */
    private static String out(String script) {
        return Scripts.text(Scripts.play(script));
    }

    /** A fresh store with app 1001 and a new API form of this type on it. */
    private static FormView fresh(Host h, String type) {
        Store.reset();
        Map<String, Object> app = new HashMap<>();
        app.put("id", 1001L);
        app.put("number", "demo_app");
        Store.put("bos_devportal_bizapp", app);
        Map<String, Object> p = new HashMap<>();
        p.put("apiservicetype", type);
        // The app id is passed as a string while the stored id is a Long; the picker test below
        // expects it as the number 1001.
        p.put("appid", "1001");
        FormView v = h.open("open_apiservice", p);
        // With app demo_app this number gives the custom-service URL /app/demo_app/api_x.
        v.set("number", "api_x");
        return v;
    }

    /**
     * Appends a row and then sets the key/value pairs in order. keyValues must have an even length
     * with a String at every even index; otherwise the cast or the index fails. Returns the new
     * row's index.
     */
    private static int row(IDataModel m, String entry, Object... keyValues) {
        int r = m.createNewEntryRow(entry);
        for (int i = 0; i < keyValues.length; i += 2) {
            m.setValue((String) keyValues[i], keyValues[i + 1], r);
        }
        return r;
    }

    @Test
    void editBuildsUrlHeadersAndOperationsAndNewOpensTheGuide() {
        String o = out("A1-api-service-edit.json");
        // Before the object is filled in, the save shows the missing-object message and no URL
        // with the {operationId} placeholder is written.
        assertTrue(o.contains("业务对象或操作类型未填写。") && !o.contains("\"furlformat\":\"/sys/demo_material/{operationId}"), o);
        assertTrue(o.contains("\"urlformat\":\"/sys/demo_material/audit\""), o);
        assertTrue(o.contains("\"appid_id\":1002") && o.contains("\"submit\":\"submit\",\"audit\":\"audit\""), o);
        assertTrue(o.contains("\"headervalue\":\"text/json\"") && o.contains("\"fheadername\":\"accesstoken\""), o);
        assertTrue(o.contains("\"text\":\"open_apiserivce_guide_new\""), o);
        Host h = new Host();
        // Type "1" gets the fixed /ai/do, and type "2" gets /app/<app number>/<API number>, here
        // demo_app and api_x.
        assertEquals("/ai/do", fresh(h, "1").getModel().getValue("urlformat"));
        assertEquals("/app/demo_app/api_x", fresh(h, "2").getModel().getValue("urlformat"));
    }

    @Test
    void fieldsPickedFromTheBusinessObjectFillEachGrid() {
        String o = out("A2-params-from-object.json");
        assertTrue(o.contains("“业务对象”字段信息或者“所属应用”为空，请先录入。") && o.contains("\"appid_id\":1001"), o);
        assertTrue(o.contains("\"urlparamname\":\"createdate\",\"urlparamtype\":\"Date\",\"urlparamdes\":\"创建日期\""), o);
        assertTrue(o.contains("\"paramname\":\"price\",\"paramtype\":\"BigDecimal\""), o);
        assertTrue(o.contains("\"respparamname\":\"number\",\"respparamtype\":\"String\""), o);
        assertTrue(o.contains("\"filter_column\":\"createdate\""), o);
        // picked on a blank row below a blank one, the field goes after the filled rows
        assertTrue(o.contains("\"filter_column\":\"number\"") && !o.contains("IndexOutOfBounds"), o);
        Host h = new Host();
        FormView v = fresh(h, "2");
        // Adding fields from an object opens the tree picker and passes it the form's app id.
        v.fire("tabap", "fireItemClick", "bodytab", "api_addformobj");
        assertEquals("bos_treelistf7", h.top().getFormId());
        assertEquals(1001L, ((Number) h.top().getFormShowParameter().getCustomParam("appId")).longValue());
        h.top().close();
        // With the app cleared, the same click shows a message instead of opening the picker.
        v.getModel().setValue("appid", null);
        v.fire("tabap", "fireItemClick", "bodytab", "api_addformobj");
        assertEquals("请先录入“所属应用”字段信息。", h.lastMessage());
    }

    @Test
    void registeredPluginsAreKeptAsJson() {
        String o = out("A3-register-plugins.json");
        assertTrue(o.contains("\"bizappid\":\"1001\",\"scriptfiltertype\":\"webapi\""), o);
        assertTrue(o.contains("\"plugin\":\"[{\\\"className\\\":\\\"demo.plugin.SendMailPlugin\\\""), o);
    }

    @Test
    void previewShowsNestedJsonAndLeavesTheGridWhole() {
        String o = out("A4-preview-json.json");
        assertTrue(o.contains("返回内容无数据，请录入。"), o);
        assertTrue(o.contains("\"previewData\":\"{\\n\\t\\\"material\\\":{\\n\\t\\t\\\"number\\\":\\\"M001\\\",\\n\\t\\t\\\"price\\\":12.5"), o);
        assertTrue(o.contains("\\\"tags\\\":[\\n\\t\\t{\\n\\t\\t\\t\\\"tag\\\":\\\"new\\\""), o);
        // After the preview the body grid still has all five rows.
        assertEquals(5, Host.current().find("open_apiservice").getModel().getEntryRowCount("bodyentryentity"));
    }

    @Test
    void saveRefusesDuplicatesSlashesAndChineseNumbers() {
        String o = out("A5-validated-save.json");
        // The duplicate check runs first: its message comes before the slash message in the
        // output.
        assertTrue(o.indexOf("API接口已存在，请禁用后再添加。") < o.indexOf("编码不能包含非法字符/，请重新输入。"), o);
        assertTrue(o.contains("API编号不能包含中文，请重新输入。") && o.contains("保存成功"), o);
        // Only the number without a slash is stored.
        assertTrue(o.contains("\"fnumber\":\"material_submit\"") && !o.contains("\"fnumber\":\"material/audit\""), o);
    }

    @Test
    void saveRemovesRepeatedRowsAndWantsChildrenUnderArrays() {
        Host h = new Host();
        FormView v = fresh(h, "2");
        IDataModel m = v.getModel();
        // The new form already carries header rows. Adding Content-Type again leaves two after the
        // save, so the repeated name is dropped.
        row(m, "headerentryentity", "headername", "Content-Type", "headervalue", "text/xml");
        row(m, "urlparamentryentity", "urlparamname", "id");
        row(m, "urlparamentryentity", "urlparamname", "id");
        int items = row(m, "bodyentryentity", "paramname", "items", "paramtype", "Array");
        // The save fails on the Array row, yet the repeated header and URL parameter rows are
        // already gone, as the next counts show.
        assertFalse(v.op("save").isSuccess());
        assertEquals("请为Array类型items添加子行。", h.lastMessage());
        assertEquals(2, m.getEntryRowCount("headerentryentity"));
        assertEquals(1, m.getEntryRowCount("urlparamentryentity"));
        Object itemsId = m.getEntryRowEntity("bodyentryentity", items).getPkValue();
        // Setting sku's pid to the pk of the items row makes sku its child, and the Array check
        // then passes.
        m.getEntryRowEntity("bodyentryentity", row(m, "bodyentryentity", "paramname", "sku")).set("pid", itemsId);
        assertTrue(v.op("save").isSuccess());
    }

    @Test
    void customServiceTakesOnePluginGivenAsAJsonArray() {
        Host h = new Host();
        FormView v = fresh(h, "2");
        // A bare class name is refused. The value must be a JSON array, and a custom service may
        // hold only one entry.
        v.set("plugin", "demo.plugin.A");
        assertFalse(v.op("save").isSuccess());
        assertEquals("插件格式有误，请重新选择插件。", h.lastMessage());
        v.set("plugin", "[{\"className\":\"demo.A\"},{\"className\":\"demo.B\"}]");
        assertFalse(v.op("save").isSuccess());
        assertEquals("自定义服务最多只能有一个插件。", h.lastMessage());
    }

    @Test
    void aiCommandsMustBeUniqueAndAnAppIsRequired() {
        Host h = new Host();
        FormView v = fresh(h, "1");
        row(v.getModel(), "aicommand", "ainumber", "hello");
        // The saved command hello now exists for the uniqueness check on the second form.
        assertTrue(v.op("save").isSuccess());
        Map<String, Object> p = new HashMap<>();
        p.put("apiservicetype", "1");
        // Opened without an appid, this form fails on both rules in one save, and both messages
        // are collected.
        FormView other = h.open("open_apiservice", p);
        other.set("number", "api_y");
        row(other.getModel(), "aicommand", "ainumber", "bye");
        row(other.getModel(), "aicommand", "ainumber", "bye");
        assertFalse(other.op("save").isSuccess());
        assertTrue(h.messages().contains("AI命令重复。") && h.messages().contains("所属应用未填写。"), h.messages().toString());
        // Once the repeated row is removed and the command renamed to hello, the save still fails.
        // The check therefore also compares against commands already saved on other APIs.
        other.getModel().deleteEntryRow("aicommand", 1);
        other.getModel().setValue("ainumber", "hello", 0);
        other.set("appid", 1001L);
        int before = h.messages().size();
        assertFalse(other.op("save").isSuccess());
        // The first message added by this save is the duplicate message.
        assertEquals("AI命令重复。", h.messages().get(before));
    }

    @Test
    void operationServiceNeedsObjectAndOperationCustomServiceItsAppAndSaveDropsCaches() {
        Host h = new Host();
        FormView v = fresh(h, "0");
        // Type "0" needs both a business object and an operation.
        assertFalse(v.op("save").isSuccess());
        assertEquals("业务对象或操作类型未填写。", h.lastMessage());
        FormView c = fresh(h, "2");
        c.set("appid", null);
        assertFalse(c.op("save").isSuccess());
        // A custom service without an app is refused, and its message names the field appid.
        assertEquals("请填写“appid”。", h.lastMessage());
        c.set("appid", 1001L);
        // An ACL entry keyed by the API's URL; the assertion after the save shows that saving
        // removes it.
        DistributeCacheUtil.setCacheByKey("openapi_acl_model", "/app/demo_app/api_x", "acl", 60, TimeUnit.SECONDS);
        assertTrue(c.op("save").isSuccess());
        assertNull(DistributeCacheUtil.getCacheByKey("openapi_acl_model", "/app/demo_app/api_x"));
    }

    @Test
    void queryApiSaveWritesSelectFilterAndMustParams() {
        // Switches on KV query for this test only; finally clears it so later tests do not see it.
        System.setProperty("api.AllowKVQuery", "true");
        try {
            Host h = new Host();
            FormView v = fresh(h, "0");
            Map<String, Object> obj = new HashMap<>();
            obj.put("id", "demo_material");
            obj.put("number", "demo_material");
            // The business object must exist in the store for the form to accept it.
            Store.put("bos_entityobject", obj);
            v.set("bizobject", "demo_material");
            v.set("operation", "query");
            IDataModel m = v.getModel();
            assertFalse(v.op("save").isSuccess());
            // A query API cannot be saved without response parameters.
            assertEquals("返回参数不能为空。", h.lastMessage());
            row(m, "respentryentity", "respparamname", "id");
            row(m, "respentryentity", "respparamname", "name");
            row(m, "urlparamentryentity", "urlparamname", "kw", "urlparamtype", "String");
            row(m, "urlparamentryentity", "urlparamname", "d", "urlparamtype", "Date");
            int first = row(m, "filter_entity", "filter_column", "name", "filter_compare", "CONTAINS", "filter_value", "kw");
            row(m, "filter_entity", "filter_column", "createdate", "filter_compare", "=", "filter_value", "d");
            assertFalse(v.op("save").isSuccess());
            // With two filter rows, the first row's link must be set.
            assertEquals("必须包含逻辑连接符 AND或者OR。", h.lastMessage());
            m.setValue("filter_link", "AND", first);
            assertTrue(v.op("save").isSuccess());
            // CONTAINS on name with kw becomes "name  like  [%kw%]". "=" on the Date parameter d
            // becomes a range of the form createdate>=[d] AND createdate<[d]. The first row's AND
            // joins the two.
            assertEquals("name  like  [%kw%] AND (createdate>=[d] AND createdate<[d]) ", m.getValue("filterparam"));
            assertEquals("id,name", m.getValue("selectparam"));
            // Select lists the response names, and must lists the URL parameters, each in row
            // order.
            assertEquals("kw,d", m.getValue("mustparam"));
            m.setValue("filter_compare", "IS_NULL", first);
            assertTrue(v.op("save").isSuccess());
            // IS_NULL drops the value: the first part becomes "name  is null" and the second part
            // stays unchanged.
            assertEquals("name  is null   AND (createdate>=[d] AND createdate<[d]) ", m.getValue("filterparam"));
        } finally {
            System.clearProperty("api.AllowKVQuery");
        }
    }

    @Test
    void authorizedUsersAreReloadedAndReplacedOnSave() {
        String o = out("A6-api-users.json");
        assertTrue(o.contains("\"fbasedataid\":{\"id\":11,\"number\":\"u_li\""), o);
        // Each account in the script's answers is first loaded as basedata with its id and number.
        assertTrue(o.matches(".*\"t_open_apiauthorize\":\\{\"added\":\\[\\{\"fid\":\"\\d+\",\"fapi_number\":\"sendmail\","
                + "\"fapi_users\":\"12,13\"}],\"changed\":\\[],\"deleted\":\\[\\{\"fid\":\"\\d+\",\"fapi_number\":\"sendmail\","
                + "\"fapi_users\":\"11\"}].*"), o);
    }
}
