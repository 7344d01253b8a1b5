/* Jobs B1-B13: the v2 API editor (OpenApiFormPlugin on openapi_apilist), played from scripts/B*.json. */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.host.Launcher;
import kd.bos.host.Scripts;

/**
 * Plays the editor scripts; many tests load a single script and change its rows, params, settings
 * or steps before playing it.
 */
class OpenApiFormPluginTest {

    @AfterEach
    void clearSettings() {
        // The two system properties are cleared after each test so that one test's values cannot
        // reach the next.
        for (String k : new String[] {"isv.id", "env.type"}) {
            System.clearProperty(k);
        }
    }

    /** The script's output as one text; edit may change the script first. */
    private static String play(String name, Consumer<JSONObject> edit) {
        try (InputStream in = OpenApiFormPluginTest.class.getResourceAsStream("/scripts/" + name)) {
            // The "\\A" delimiter reads the whole file, and Feature.OrderedField keeps the key
            // order as written, so rows and steps serialize back in the order of the script.
            JSONObject s = JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), Feature.OrderedField);
            // The edit runs before the play, so its changes are already in place when the form
            // opens.
            edit.accept(s);
            // WriteMapNullValue keeps keys that hold null when the script is written back; without
            // it those keys would drop out.
            return Scripts.text(Launcher.play(JSON.toJSONString(s, SerializerFeature.WriteMapNullValue)));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String play(String name) {
        // An empty edit plays the script unchanged.
        return play(name, s -> { });
    }

    /**
     * The first row of the openapi_apilist table, which is the API the editor opens.
     */
    private static JSONObject api(JSONObject script) {
        return script.getJSONObject("rows").getJSONArray("openapi_apilist").getJSONObject(0);
    }

    /**
     * Replaces the whole steps list; to keep an original step the caller must copy it in, as the
     * grid test does.
     */
    private static void steps(JSONObject script, String json) {
        script.put("steps", JSONArray.parseArray(json));
    }

    @Test
    void b1CreatesAsyncIsvApiWithDefaults() {
        String out = play("B1-api-create.json");
        // A new ISV API gets an async URL built from the developer, app, object and number.
        assertTrue(out.contains("/v2/async/abc/demoapp/demo_bill/demo_query"));
        assertTrue(out.contains("\"operation\":\"query\"") && out.contains("\"number\":\"g01\""));
        assertTrue(out.contains("\"headername\":\"Content-Type\""));
        out = play("B1-api-copy.json");
        // The copy script stores its URL with a _copy suffix on the number.
        assertTrue(out.contains("\"furlformat\":\"/v2/async/abc/demoapp/demo_bill/demo_query_copy\""));
        // fluentPut returns the same params object, so the four upgrade parameters are chained.
        out = play("B1-api-create.json", s -> s.getJSONObject("params").fluentPut("isUpgrade", "true")
                .fluentPut("operation", "save").fluentPut("bizobject", "demo_bill").fluentPut("name", "Upgraded"));
        assertTrue(out.contains("\"name\":\"Upgraded\"") && out.contains("\"operation\":\"save\""));
        out = play("B1-api-create.json", s -> s.remove("settings")); // the developer has an id without the setting too
        // Without settings the URL still ends with the object and number, and no empty segment
        // follows async.
        assertTrue(out.contains("/demoapp/demo_bill/demo_query\"") && !out.contains("/v2/async//"), out);
    }

    @Test
    void b2OpensStandardApiReadOnlyWithSaveOptions() {
        String out = play("B2-api-open.json");
        // A standard API opens in VIEW status.
        assertTrue(out.contains("\"status\":\"VIEW\""));
        assertTrue(out.contains("\"saveparamremark\":\"my flag\"") && out.contains("保存时触发值更新事件"));
        // The test control is sent hidden.
        assertTrue(out.contains("\"testapi\":{\"key\":\"testapi\",\"type\":\"Control\",\"visible\":false"));
    }

    @Test
    void b3PicksObjectAndRevertsStandardOne() {
        List<Map<String, Object>> o = Scripts.play("B3-api-choose.json");
        String out = Scripts.text(o);
        // The picked object fills in the AppId and CloudId.
        assertTrue(out.contains("\"AppId\":\"1001\",\"CloudId\":\"1000\""));
        assertTrue(out.contains("/v2/abc/demoapp/demo_bill/demo_op"));
        // GET leaves only query: the narrowed list shows whole
        assertTrue(Scripts.text(o.subList(5, 6)).contains("\"operation\":{\"comboItems\":{\"query\":\"查询\"}}"), Scripts.text(o.subList(5, 6)));
        // A standard-developer object is refused and its id is not set, and an object of another
        // app is not offered.
        assertTrue(out.contains("仅允许选择非标准开发商的实体"));
        assertFalse(out.contains("\"bizobject_id\":\"std_bill\""));
        assertFalse(out.contains("other_bill"), "an object of another app is offered");
    }

    @Test
    void b4BuildsParameterTreesAndFilterRows() {
        String out = play("B4-api-params.json");
        assertTrue(out.contains("请选择业务对象。"));
        // The qty parameter row is an Integer marked must.
        assertTrue(out.contains("\"paramname\":\"qty\",\"objpropname\":\"qty\",\"paramtype\":\"Integer\",\"must\":\"1\""));
        assertTrue(out.contains("\"filter_column\":\"qty\""));
        assertTrue(out.contains("\"respparamname\":\"billstatus\""));
        // a save API's entry field picked in the field picker: its multi-language name describes the row
        out = play("B4-api-params.json", s -> {
            // Adds an items entry with a decimal price field to demo_bill before the play.
            s.getJSONObject("entities").getJSONObject("demo_bill").put("entries", JSON.parseObject("{\"items\": {\"table\": \"t_demo_bill_item\", "
                    + "\"name\": \"明细\", \"fields\": {\"price\": {\"type\": \"decimal\"}}}}"));
            // The steps set the object and the save operation, then in the picker tick row 3 of
            // the root, switch to the items node, tick rows 0 and 1 and confirm.
            s.put("steps", JSON.parseArray("[{\"set\": \"bizobject\", \"value\": \"demo_bill\"}, {\"set\": \"operation\", \"value\": \"save\"}, "
                    + "{\"op\": \"api_addformobj\", \"child\": [{\"fire\": \"fireRowCheck\", \"control\": \"entryentity\", \"args\": [3]}, "
                    + "{\"fire\": \"fireNodeClick\", \"control\": \"treeviewap\", \"args\": [\"demo_bill.items@REF@Entries\"]}, "
                    + "{\"fire\": \"fireRowCheck\", \"control\": \"entryentity\", \"args\": [0]}, "
                    + "{\"fire\": \"fireRowCheck\", \"control\": \"entryentity\", \"args\": [1]}, {\"click\": \"btn_ok\"}]}]"));
        });
        // The entry's id row is a Long, not must, with example 0 and a description made of the
        // entry name plus .id.
        assertTrue(out.contains("\"objpropname\":\"items.id\",\"paramtype\":\"Long\",\"must\":\"0\",\"example\":\"0\",\"bodyparamdes\":\"明细.id\""), out);
    }

    @Test
    void b5BuildsConditionsAndPreviewsFilter() {
        String out = play("B5-api-filter.json");
        // A condition row needs its field picked first.
        assertTrue(out.contains("请先选择条件字段。"));
        assertTrue(out.contains("条件字段 qty 不支持比较方式"));
        // The preview joins the variable condition on billno and the bracketed qty condition with
        // AND.
        assertTrue(out.contains("\"preData\":\"billno = '${billno}' AND (qty > 5)\""));
        assertTrue(out.contains("\"order_field\":\"billno\"") && out.contains("\"order_mode\":\"desc\""));
        // a new body row is marked must; a row that a condition uses stays, the new one goes; a new condition row
        assertTrue(out.contains("\"objpropname\":\"\",\"must\":1,") && out.contains("billno 在查询条件中已存在"), out);
        // In the delbodyentry step nothing is reported as seen, and bodyentryentity still holds
        // the billno row that a condition uses.
        assertTrue(out.matches("(?s).*delbodyentry[^\\[]*\"seen\":\\[],\"changed\":\\{[^\\[]*\"bodyentryentity\":\\[\\{[^]]*\"billno\"[^]]*}]}.*"), out);
        // The new condition row is seq 3 with an empty column.
        assertTrue(out.contains("\"seq\":3,\"filter_column\":\"\""), out);
        assertTrue(out.contains("比较变量 duedate 不存在。"), out);
    }

    @Test
    void b6StoresCheckedSaveOptions() {
        String out = play("B6-api-saveparam.json");
        assertTrue(out.contains("值填写有误，请参照说明。"));
        // The checked options are stored as an escaped JSON string: save, submit and audit under
        // multiOps.
        assertTrue(out.contains("{\\\"values\\\":\\\"save,submit,audit\\\",\\\"type\\\":\\\"1\\\",\\\"key\\\":\\\"multiOps\\\"}"));
        assertTrue(out.contains("保存成功"));
    }

    @Test
    void b6GridAddsCustomRowsAndDeletesPickedOnes() {
        // Keeps the script's first step, then adds row 2 as tenantTag=blue, selects row 0 and
        // deletes it, saves and answers Yes to the update_api confirmation.
        String out = play("B6-api-saveparam.json", s -> steps(s, "[" + s.getJSONArray("steps").getString(0)
                + ",{\"item\":\"newsaveparam\"},{\"set\":\"saveparamkey\",\"value\":\"tenantTag\",\"row\":2}"
                + ",{\"set\":\"saveparamvalue\",\"value\":\"blue\",\"row\":2}"
                + ",{\"fire\":\"selectRows\",\"control\":\"saveparamentryentity\",\"args\":[[0],0]},{\"item\":\"deletesaveparam\"}"
                + ",{\"item\":\"bar_save\"},{\"answer\":\"Yes\",\"id\":\"update_api\"}]"));
        // the picked row 0 (firePropChanged) is gone; the new row is a custom one
        assertTrue(out.contains("\"fsaveoperation\":\"{\\\"userOptions\\\":[{\\\"values\\\":\\\"blue\\\",\\\"type\\\":\\\"0\\\",\\\"key\\\":\\\"tenantTag\\\""
                + ",\\\"desc\\\":\\\"\\\"}],\\\"option\\\":[{\\\"values\\\":\\\"save,submit\\\",\\\"type\\\":\\\"1\\\",\\\"key\\\":\\\"multiOps\\\"}]}\""), out);
    }

    @Test
    void b6SaveRefusesBadStoredOptions() {
        // Each case pairs the stored options with the refusal they must cause.
        String[][] cases = {
            {"{\"key\":\"firePropChanged\",\"values\":\"maybe\",\"type\":\"1\"}", "参数值maybe 不是系统预设值。"},
            {"{\"key\":\"noSuch\",\"values\":\"1\",\"type\":\"1\"}", "参数项noSuch 不是系统保存参数。"},
            {"{\"key\":\"multiOps\",\"values\":\"save,submit\",\"type\":\"1\"},{\"key\":\"forcedSubmit\",\"values\":\"true\",\"type\":\"1\"}",
                "无法同时选择组合操作参数（multiOps）和强制提交参数（forcedSubmit）"}};
        for (String[] c : cases) {
            String out = play("B6-api-saveparam.json", s -> {
                // The stored saveoperation is replaced before the play, and the steps only save
                // and confirm.
                api(s).put("saveoperation", "{\"option\":[" + c[0] + "],\"userOptions\":[]}");
                steps(s, "[{\"item\":\"bar_save\"},{\"answer\":\"Yes\",\"id\":\"update_api\"}]");
            });
            assertTrue(out.contains(c[1]), c[1]);
            // A refused save never shows the save-success text.
            assertFalse(out.contains("保存成功"));
        }
        String out = play("B6-api-saveparam.json", s -> {
            // A user option that reuses the preset key multiOps is refused.
            api(s).put("saveoperation", "{\"option\":[],\"userOptions\":[{\"key\":\"multiOps\",\"values\":\"x\",\"type\":\"0\"}]}");
            steps(s, "[{\"item\":\"bar_save\"},{\"answer\":\"Yes\",\"id\":\"update_api\"}]");
        });
        assertTrue(out.contains("参数控制中自定义参数项“multiOps”和默认参数名称相同"));
    }

    @Test
    void b7SavesAfterChecksAndConfirmation() {
        String out = play("B7-api-save.json");
        // A query API with no response parameters is refused with an error on the editor.
        assertTrue(out.contains("\"kind\":\"error\",\"on\":\"openapi_apilist\",\"text\":\"操作方式为“查询”时，返回参数不能为空。\""));
        // The update_api confirmation appears, and the description is stored.
        assertTrue(out.contains("\"id\":\"update_api\"") && out.contains("\"fdiscription\":\"Lists demo bills\""));
        // Counts the save-success text as split parts minus one, so it appears exactly twice;
        // split drops trailing empty parts, so if the output ended with that text the count would
        // come out one short.
        assertEquals(2, out.split("保存成功").length - 1);
    }

    @Test
    void b7SaveChecksStopAtFirstFault() {
        String out = play("B7-save-no-operation.json");
        assertTrue(out.contains("业务对象或操作类型未填写。"));
        // A missing operation gets a message instead of a NullPointerException.
        assertFalse(out.contains("NullPointerException"));
        out = play("B6-api-saveparam.json", s -> {
            // Clearing the unique-key flag on the first body row makes the save ask for a
            // candidate key at level 1.
            api(s).getJSONArray("bodyentryentity").getJSONObject(0).put("is_unique_key", false);
            steps(s, "[{\"item\":\"bar_save\"},{\"answer\":\"Yes\",\"id\":\"update_api\"}]");
        });
        assertTrue(out.contains("层级为 1 的属性未选择候选键。"));
        // The filter script, saved as it is, stops at condition row 2, whose field is empty.
        out = play("B5-api-filter.json", s -> steps(s, "[{\"item\":\"bar_save\"},{\"answer\":\"Yes\",\"id\":\"update_api\"}]"));
        assertTrue(out.contains("查询条件序号 2 【条件字段】为空。"));
        out = play("B7-api-save.json", s -> {
            // Another API already holds the URL that the number demo_list produces, so the save
            // stops at the duplicate URL and never reaches the response check.
            s.getJSONObject("rows").put("openapi_apilist", JSONArray.parseArray(
                    "[{\"number\":\"other\",\"apiservicetype\":\"0\",\"urlformat\":\"/v2/abc/demoapp/demo_bill/demo_list\"}]"));
            steps(s, "[{\"set\":\"number\",\"value\":\"demo_list\"},{\"item\":\"bar_save\"}]");
        });
        assertTrue(out.contains("API地址 /v2/abc/demoapp/demo_bill/demo_list 已存在。"));
        assertFalse(out.contains("返回参数不能为空"));
    }

    @Test
    void b8PublishesAndDisables() {
        String out = play("B8-api-publish.json");
        int on = out.indexOf("\"fstatus\":\"1\"");
        // Status 1 must occur and be followed later by status 0, so the API is published first and
        // disabled afterwards.
        assertTrue(on > 0 && out.indexOf("\"fstatus\":\"0\"", on) > on);
        assertFalse(out.contains("\"fullurlformat\":\"\""), out); // the record read again is shown as when it opened
    }

    @Test
    void b9PreviewsAndTestsSavedApiOnly() {
        String out = play("B9-api-test.json");
        // The preview rows appear as escaped JSON inside a string value.
        assertTrue(out.contains("\\\"rows\\\":[{\\\"billno\\\":\\\"B001\\\",\\\"qty\\\":3}]"));
        // Testing a saved API opens the test dialog, and the openapi_unittest record is written.
        assertTrue(out.contains("\"id\":\"apitest\"") && out.contains("\"text\":\"openapi_testapi\""));
        assertTrue(out.contains("\"fnumber\":\"openapi_unittest\""));
        out = play("B9-test-unsaved.json");
        assertTrue(out.contains("请先保存API。"));
        // An unsaved API asks to be saved first and reaches neither the disabled check nor the
        // test dialog.
        assertFalse(out.contains("禁用状态无法测试。") || out.contains("apitest"));
    }

    @Test
    void b10ExportsWsdlAfterNamespaceCheck() {
        String out = play("B10-api-wsdl.json");
        // A bad namespace is refused first, and then a WSDL file named after the API number is
        // downloaded.
        assertTrue(out.contains("请填写正确的命名空间"));
        assertTrue(out.contains("\"kind\":\"download\"") && out.contains("\"name\":\"demo_query.wsdl\",\"content\":\"<?xml"));
    }

    @Test
    void b11OpensMockGuideOutsideProdOnly() {
        // Outside production the mock guide opens with the object's form id and app id.
        assertTrue(play("B11-api-mock.json").contains("\"params\":{\"formId\":\"demo_bill\",\"appId\":\"demoapp\"}"));
        // With env.type set to prod the guide is refused and not opened.
        String out = play("B11-api-mock.json", s -> s.getJSONObject("settings").put("env.type", "prod"));
        assertTrue(out.contains("生产环境不支持填充示例数据") && !out.contains("openapi_mock_guide"));
        // An empty body entry list is refused.
        out = play("B11-api-mock.json", s -> api(s).put("bodyentryentity", new JSONArray()));
        assertTrue(out.contains("请求体不能为空。"));
    }

    @Test
    void b12RegistersPluginsDigestAndCallbacks() {
        String out = play("B12-api-plugins.json");
        // The plugin list is stored as a JSON string of class names with their enabled flags.
        assertTrue(out.contains("\"plugin\":\"[{\\\"className\\\":\\\"demo.plugin.ApiPlugin\\\",\\\"enabled\\\":true}]\""));
        assertTrue(out.contains("\"indigesttemplate\":\"in: ${billno}\""));
        assertTrue(out.contains("\"text\":\"openapi_callback_list\"") && out.contains("\"apiid\":5001"));
    }

    @Test
    void b13CloseTellsListToRefresh() {
        // Closing the editor returns "refresh" to the list.
        assertTrue(play("B13-api-close.json").contains("\"returnData\":\"refresh\""));
    }
}
