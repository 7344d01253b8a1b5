/* Jobs C1-C12: the v2 API list (OpenApiListPlugin), played from its scripts; its filters and export limits. */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Launcher;
import kd.bos.host.Scripts;
import kd.bos.openapi.form.util.OpenApiTestUtil;

class OpenApiListPluginTest {

    /**
     * Clears the env.type and oem system properties after each test, so a production or OEM
     * setting made while one script plays does not carry into the next test.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty("env.type");
        System.clearProperty("oem");
    }

    /** Ids of the rows the list shows after step i (null when the step did not change them). */
    static List<Object> rows(List<Map<String, Object>> out, int i) {
        // Converts step i's changed map to JSON and looks through its forms for one whose key
        // starts with bos_list# and that has a billlistap control with a rows array. The first
        // such form gives the ids. If no form matches, the result is null, so a step that did not
        // touch the list compares unequal to any id list.
        JSONObject changed = (JSONObject) JSON.toJSON(out.get(i).get("changed"));
        for (String form : changed.keySet()) {
            JSONObject list = changed.getJSONObject(form).getJSONObject("controls");
            // Both the controls object and its billlistap entry can be missing on a form, so each
            // level is checked before rows is read.
            JSONArray rows = list == null || list.getJSONObject("billlistap") == null ? null
                    : list.getJSONObject("billlistap").getJSONArray("rows");
            if (rows != null && form.startsWith("bos_list#")) {
                List<Object> ids = new ArrayList<>();
                for (int r = 0; r < rows.size(); r++) {
                    // Ids are read as Long, so they equal the Long values that ids(...) boxes; for
                    // example, a row with id 1001 matches ids(1001).
                    ids.add(rows.getJSONObject(r).getLong("id"));
                }
                return ids;
            }
        }
        return null;
    }

    /** What step i showed of one kind (tip, form, download, job, exception...), as records. */
    static List<JSONObject> seen(List<Map<String, Object>> out, int i, String kind) {
        List<JSONObject> l = new ArrayList<>();
        // Each record in the step's seen list is normalised to a JSONObject and kept only if its
        // kind matches. No match gives an empty list, which is why tests use isEmpty() to say
        // "nothing of this kind", and why get(0) fails when an expected record is absent.
        for (Object o : (List<?>) out.get(i).get("seen")) {
            JSONObject r = (JSONObject) JSON.toJSON(o);
            if (kind.equals(r.getString("kind"))) {
                l.add(r);
            }
        }
        return l;
    }

    static byte[] file(JSONObject download) {
        // A download record that carries a file holds only a key in its text field; the bytes are
        // fetched from the common temp file cache under that key.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().bytes(download.getString("text"));
    }

    static List<Object> ids(long... ids) {
        // Boxes each long as a Long, so assertEquals between this list and rows(...) compares like
        // types element by element.
        List<Object> l = new ArrayList<>();
        for (long id : ids) {
            l.add(id);
        }
        return l;
    }

    @Test
    void c1BrowseFiltersByCloudAppAndBusinessObject() {
        List<Map<String, Object>> o = Scripts.play("C1-browse-filter.json");
        assertEquals(ids(1001, 1003, 1005, 1006), rows(o, 0)); // no system API (1002), no async API (1004)
        assertEquals(ids(1001), rows(o, 2)); // cloud picked: its first business object is clicked
        assertEquals(ids(1003), rows(o, 3)); // app node
        // subList(6, 7) restricts the text check to step 6 alone, so the single "全部" node must
        // come from that step and not from another tree.
        assertTrue(Scripts.text(o.subList(6, 7)).contains("\"nodes\":[{\"id\":\"\",\"text\":\"全部\"}]")); // a cloud without apps
        assertEquals(ids(1001, 1003, 1005, 1006), rows(o, 7)); // custom groups: root, no group filter
        String s = Scripts.text(o);
        // Checks the text of the whole script, because the business-object and app node ids may
        // show up at any step.
        assertTrue(s.contains("\"id\":\"app_12_biz_102\",\"text\":\"AR bill\"") && s.contains("\"id\":\"app_11_ai_null\""), s);
    }

    @Test
    void c2CustomGroupsRefuseDeepOrPresetAndDeleteTheSubtree() {
        List<Map<String, Object>> o = Scripts.play("C2-custom-groups.json");
        assertEquals(ids(1001, 1002), rows(o, 2)); // a group shows the APIs of its subtree
        assertEquals("分组层级不能超过三级。", seen(o, 4, "tip").get(0).getString("text"));
        assertEquals("系统预置分组不能新增。", seen(o, 6, "tip").get(0).getString("text"));
        assertEquals("系统预置分组不能删除。", seen(o, 7, "tip").get(0).getString("text"));
        assertEquals("g1", seen(o, 9, "form").get(0).getJSONObject("params").getString("current_node"));
        String s = Scripts.text(o.subList(12, 13));
        // Splitting on the prefix and subtracting one counts its occurrences; for example, "x g1 y
        // g1a z" splits into 3 pieces, giving 2. The prefix "fnumber":"g1 also matches g1a, g1a1
        // and g1b, which is why the count is four.
        assertEquals(4, s.split("\"fnumber\":\"g1").length - 1, s); // g1, g1a, g1a1, g1b deleted
        assertTrue(s.contains("\"fnumber\":\"voucher_save\"") && s.contains("\"fgroup\":\"0\""), s);
        // The preset group sys must not appear in the rows changed by the delete step.
        assertTrue(!s.contains("\"fnumber\":\"sys\""), s);
    }

    @Test
    void c3BatchGroupSetsGroupAndModifier() {
        List<Map<String, Object>> o = Scripts.play("C3-batch-group.json");
        assertEquals("bos_listf7", seen(o, 2, "form").get(0).getString("text"));
        assertEquals("批量分组成功。", seen(o, 3, "success").get(0).getString("text"));
        String s = Scripts.text(o.subList(3, 4));
        // Counts the rows written with group 501 in step 3 using the same split-minus-one count;
        // two means both selected APIs were moved.
        assertEquals(2, s.split("\"fgroup\":\"501\"").length - 1, s);
        assertTrue(s.contains("\"fmodifier\":\"1\""), s);
    }

    @Test
    void c4CreateOpensTheTypeFormsAndQuickCreateRefusesScriptsInProd() {
        List<Map<String, Object>> o = Scripts.play("C4-create-api.json");
        // The type form opened at step 2 receives appid 11 in its params; steps 3 and 4 open the
        // apilist and customapi forms in that order.
        assertEquals("11", seen(o, 2, "form").get(0).getJSONObject("params").getString("appid"));
        assertEquals("openapi_apilist", seen(o, 3, "form").get(0).getString("text"));
        assertEquals("openapi_customapi", seen(o, 4, "form").get(0).getString("text"));
        // a plugin API created from the async page is async
        assertTrue(Scripts.text(o.subList(5, 6)).contains("\"urlformat\":\"/v2/async/acme/gl/{formId}/{servicename}\""));
        assertEquals("生产环境不允许“新增/复制”脚本API，请通过导入API方式进行操作。", seen(o, 8, "tip").get(0).getString("text"));
        JSONObject copy = seen(o, 10, "form").get(0);
        assertEquals(1001L, copy.getLongValue("pkId"));
        // getBoolean returns a Boolean, which is compared with boxed true, so a missing iscopy
        // (null) also fails the check.
        assertEquals(true, copy.getJSONObject("params").getBoolean("iscopy"));
    }

    @Test
    void c4AnApiMadeFromTheGuideIsListedAfterItsSave() {
        List<Map<String, Object>> o = Scripts.play("C4-new-api-listed.json");
        assertEquals("保存成功", seen(o, 8, "success").get(0).getString("text"));
        // After the save at step 8, the list refresh at step 10 holds exactly one row, the API
        // created from the guide.
        assertEquals(1, rows(o, 10).size());
    }

    @Test
    void c5OpensEachRecordInTheFormOfItsType() {
        List<Map<String, Object>> o = Scripts.play("C5-open-by-type.json");
        String[] forms = {"openapi_apilist", "openapi_customapi", "openapi_scriptapi", "openapi_customservlet"};
        // Step i + 1 opens forms[i]: step 1 opens openapi_apilist, and so on up to step 4, which
        // opens openapi_customservlet.
        for (int i = 0; i < forms.length; i++) {
            assertEquals(forms[i], seen(o, i + 1, "form").get(0).getString("text"));
        }
        // the typed form answers the toolbar of the entity form it shows
        assertTrue(Scripts.text(o.subList(5, 6)).contains("\"fstatus\":\"1\""));
        // The close record's on field names the form that was closed.
        assertEquals("openapi_customservlet", seen(o, 6, "close").get(0).getString("on"));
    }

    @Test
    void c6StatusChangeNeedsRowsOfOneStatus() {
        List<Map<String, Object>> o = Scripts.play("C6-status-change.json");
        assertEquals("请选择一行数据。", seen(o, 1, "tip").get(0).getString("text"));
        assertEquals("请选择状态相同的数据。", seen(o, 3, "tip").get(0).getString("text"));
        JSONObject params = seen(o, 5, "form").get(0).getJSONObject("params");
        assertEquals("1", params.getString("status"));
        assertEquals("[1001,1002]", params.getString("pks"));
        assertEquals("状态转换成功。", seen(o, 6, "success").get(0).getString("text"));
        assertEquals("[{fstatus=0}, {fstatus=0}, {fstatus=0}]", // the dialog starts on the other status
                kd.bos.host.Store.rows("SELECT fstatus FROM t_open_apiservice ORDER BY fid").toString());
    }

    @Test
    void c7DeleteOfDisabledApisDropsTheirCallbacks() {
        List<Map<String, Object>> o = Scripts.play("C7-delete.json");
        String mixed = Scripts.text(o.subList(2, 3)); // an enabled API is refused, and no callback goes
        // Step 2 must touch API 1002, show exactly one error and write nothing to t_open_callback,
        // all three together.
        assertTrue(mixed.contains("\"fid\":\"1002\"") && !mixed.contains("t_open_callback") && seen(o, 2, "error").size() == 1, mixed);
        String s = Scripts.text(o);
        // Across the whole script, callback 9001 is written, while callback 9003 and API 1003
        // never appear.
        assertTrue(s.contains("\"fid\":\"9001\"") && !s.contains("\"fid\":\"9003\"") && !s.contains("\"fid\":\"1003\""), s);
    }

    @Test
    void c8ImportAndCloudUpdateOpenTheirForms() {
        List<Map<String, Object>> o = Scripts.play("C8-import-cloud-update.json");
        JSONObject imp = seen(o, 1, "form").get(0);
        assertEquals("open_dts_imp", imp.getString("text"));
        // The import form is told to use the V2 format through its API_VERSION param.
        assertEquals("V2", imp.getJSONObject("params").getString("API_VERSION"));
        assertEquals("openapi_cloud_update", seen(o, 3, "form").get(0).getString("text"));
    }

    @Test
    void c9ExportsFilesThatReadBack() throws Exception {
        List<Map<String, Object>> o = Scripts.play("C9-export.json");
        // Only the end of the error text is fixed, so the check uses endsWith.
        assertTrue(seen(o, 1, "error").get(0).getString("text").endsWith("异常信息请选择要导出的数据。"));
        String dts = seen(o, 5, "download").get(0).getString("content"); // a text file shows its text
        String[] lines = dts.split("\n");
        assertEquals(3, lines.length, dts);
        // The first line starts with the entity header, then the @ISC@ separator, then the JSON
        // array of records.
        assertTrue(lines[0].startsWith(" {\"entityName\":\"openapi_apilist\"} @ISC@[{"), lines[0]);
        assertTrue(dts.contains("\"number\":\"voucher_save\"") && dts.contains("\"paramname\":\"billno\""), dts);
        // the same format imports back: a deleted API returns with its parameter rows
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("openapi_apilist", new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("id", "=", 1001L)});
        kd.bos.openapi.base.dts.DtsUtil.INSTANCE.doImport(new ByteArrayInputStream(dts.getBytes(StandardCharsets.UTF_8)), null);
        assertEquals(4, kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(1001L, "openapi_apilist")
                .getDynamicObjectCollection("bodyentryentity").size());
        // The regex accepts a JSON array of exactly three quoted names ending in .dts, with
        // optional commas so the last name has none.
        assertTrue(seen(o, 6, "download").get(0).getJSONArray("entries").toString().matches("\\[(\"[^\"]+\\.dts\",?){3}]")); // a zip its entries
        JSONObject swagger = JSON.parseObject(seen(o, 7, "download").get(0).getString("content"));
        assertTrue(swagger.getJSONObject("paths").getJSONObject("/v2/gl/gl_voucher/query").containsKey("get"), swagger.toString());
        JSONObject v2 = JSON.parseObject(new String(file(seen(o, 8, "download").get(0)), StandardCharsets.UTF_8));
        // Walks the v2 document to the JSON request schema of the save path. The joined string
        // "required money.type lines.items.required" must read ["billno"] number ["qty"]; on
        // failure, the whole document is the assertion message.
        Object b = JSONPath.eval(v2, "$.paths['/kapi/v2/gl/gl_voucher/save'].post.requestBody.content['application/json'].schema");
        assertEquals("[\"billno\"] number [\"qty\"]", JSONPath.eval(b, "$.required") + " " + JSONPath.eval(b, "$.properties.money.type")
                + " " + JSONPath.eval(b, "$.properties.lines.items.required"), v2.toString());
        // ISO-8859-1 maps each byte to one char without decoding errors, so the %PDF header can be
        // checked on binary data.
        assertTrue(new String(file(seen(o, 10, "download").get(0)), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertEquals(1, seen(o, 13, "download").size()); // merged
        assertEquals(2, seen(o, 15, "download").size()); // one per API
    }

    @Test
    void c9MoreThanHundredRowsExportInTheBackground() {
        List<Map<String, Object>> o = Scripts.play("C9-export-async.json");
        // The export is handed to a background task instead of producing a download within the
        // same step.
        assertTrue(seen(o, 2, "job").get(0).getString("text").startsWith("dispatched kd.bos.openapi.form.util.task.OpenExportTask"));
        String dts = new String(file(seen(o, 3, "download").get(0)), StandardCharsets.UTF_8);
        // The file written by the task must contain 101 lines.
        assertEquals(101, dts.split("\n").length);
        // the progress form was closed: the finished task's click class offers the zip
        assertTrue(seen(o, 5, "download").get(0).getString("name").endsWith(".zip"));
    }

    @Test
    void c10AuthorizationNeedsAnAppNodeAndFindsItsRecord() {
        List<Map<String, Object>> o = Scripts.play("C10-app-authorize.json");
        assertEquals("只允许对应用进行操作。", seen(o, 1, "tip").get(0).getString("text"));
        JSONObject first = seen(o, 6, "form").get(0);
        // The first authorize form gets the app as a JSON array of ids and has no pkId, so it
        // opens without a record; the form opened at step 8 carries pkId 77.
        assertEquals("[\"11\"]", first.getJSONObject("params").getString("appIds"));
        assertTrue(!first.containsKey("pkId"));
        assertEquals(77L, seen(o, 8, "form").get(0).getLongValue("pkId"));
    }

    @Test
    void c11CallLogNeedsExactlyOneApi() {
        List<Map<String, Object>> o = Scripts.play("C11-call-log.json");
        assertEquals("请选择一条api。", seen(o, 1, "tip").get(0).getString("text"));
        assertEquals("请选择一条api。", seen(o, 3, "tip").get(0).getString("text"));
        assertEquals("openapi_log_data", seen(o, 5, "form").get(0).getString("billFormId"));
        // The call-log list shown at step 5 starts with log row 7001.
        assertTrue(Scripts.text(o.subList(5, 6)).contains("\"rows\":[{\"id\":7001"));
    }

    @Test
    void c12CopyAndNewScriptApiRefusedInProd() {
        List<Map<String, Object>> o = Scripts.play("C12-copy-guard.json");
        // Steps 2, 3 and 4 are each refused with the same production tip.
        for (int i = 2; i <= 4; i++) {
            assertEquals("生产环境不允许新建脚本API。", seen(o, i, "tip").get(0).getString("text"));
        }
        assertTrue(seen(o, 6, "tip").isEmpty());
        JSONObject copy = seen(o, 6, "form").get(0); // the row's copy opens as a new record
        assertEquals("openapi_apilist/ADDNEW", copy.getString("text") + "/" + copy.getString("status"));
        // The copied record is shown with id 0 and the source's number, so it saves as a new API.
        assertTrue(Scripts.text(o.subList(6, 7)).matches(".*\\{\"id\":0,\"number\":\"voucher_save\".*"));
    }

    @Test
    void c12AsyncPageCopyNeedsARowAndOpensAnAsyncApi() {
        // Inline script on the async page with no generated rows. The first aysnccopy has no
        // selection and gives the tip at step 1. After row 2 (the async API) is selected, step 3's
        // copy must open in ADDNEW status with isasync 1.
        List<Map<String, Object>> o = play("{}", "{\"isasync\":\"true\"}", 0, "", "[{\"op\":\"aysnccopy\"},{\"select\":[2]},{\"op\":\"aysnccopy\"}]");
        assertEquals("请选择要执行操作的数据。", seen(o, 1, "tip").get(0).getString("text"));
        String copy = Scripts.text(o.subList(3, 4));
        assertTrue(copy.contains("\"status\":\"ADDNEW\"") && copy.contains("\"isasync\":\"1\""), copy);
    }

    @Test
    void c13UnitTestAppIsCreatedAndItsSecretGetsATokenFromTheSignInEndpoints() throws Exception {
        List<Map<String, Object>> o = Scripts.play("C13-unittest-app.json");
        // Step 1 asks for confirmation with id apitest; the answer at step 2 writes the
        // openapi_unittest app with fallowallapi 1 and opens openapi_testapi.
        assertEquals("apitest", seen(o, 1, "confirm").get(0).getString("id"));
        String s = Scripts.text(o.subList(2, 3));
        assertTrue(s.contains("\"fnumber\":\"openapi_unittest\"") && s.contains("\"fallowallapi\":\"1\""), s);
        assertEquals("openapi_testapi", seen(o, 2, "form").get(0).getString("text"));
        assertTrue(seen(o, 3, "confirm").isEmpty()); // the app exists now, and keeps its secret
        // At step 3 no confirmation is asked and nothing is stored, since the app already exists.
        assertEquals("{}", String.valueOf(o.get(3).get("stored")));
        OpenApiTestUtil util = new OpenApiTestUtil();
        Object token = util.getAccessTokenByAppIdFocus().get(OpenApiTestUtil.ACCESS_TOKEN);
        assertTrue(token instanceof String && !((String) token).isEmpty());
        // The second call without Focus must return the same token as the forced call.
        assertEquals(token, util.getAccessTokenByAppId().get(OpenApiTestUtil.ACCESS_TOKEN)); // cached per user
        util.createUnittestApp(); // a second "Yes": the app exists, and app and config keep their secret
        assertTrue(util.getAccessTokenByAppIdFocus().get(OpenApiTestUtil.ACCESS_TOKEN) instanceof String);
        // With a wrong token set, the forced call returns no access token and puts a message
        // starting "getAppToken error:" under request.
        util.setUnitTestToken("wrong");
        Map<String, Object> refused = util.getAccessTokenByAppIdFocus();
        assertEquals(null, refused.get(OpenApiTestUtil.ACCESS_TOKEN));
        assertTrue(String.valueOf(refused.get("request")).startsWith("getAppToken error:"), refused.toString());
    }

    @Test
    void c14PermissionTipShowsUntilDismissedForToday() {
        List<Map<String, Object>> o = Scripts.play("C14-perm-tips.json"); // opens the third-app list
        assertEquals("openapi_perm_tips", seen(o, 0, "form").get(0).getString("text"));
        // After the tip is dismissed, step 2 opens no form, so the tip is not shown again.
        assertTrue(seen(o, 2, "form").isEmpty());
    }

    @Test
    void c15PortalHidesMenusByEnvironment() {
        List<Map<String, Object>> o = Scripts.play("C15-portal-menus.json");
        JSONObject menus = seen(o, 1, "menus").get(0);
        // The shown map lists menu ids per key in the order given; the second menus record at step
        // 2 has an empty hidden map.
        assertEquals("[\"2025312803354606592\",\"1000000000000000001\"]", menus.getJSONObject("shown").getString("W3NF+MX967M"));
        assertEquals("[\"1409283982046011392\"]", menus.getJSONObject("shown").getString("OTHERAPP"));
        assertEquals("{}", seen(o, 2, "menus").get(0).getString("hidden"));
        // Clears both properties and resets the host store before calling hiddenMenus directly.
        // Asking for menu 1 under the key then yields one hidden id.
        System.clearProperty("oem");
        System.clearProperty("env.type");
        kd.bos.host.Store.reset();
        Map<String, java.util.Set<String>> ask = new java.util.HashMap<>();
        ask.put("W3NF+MX967M", new java.util.HashSet<>(java.util.Arrays.asList("1")));
        assertEquals("{W3NF+MX967M=[2025312803354606592]}", new kd.bos.host.Host().hiddenMenus(ask).toString()); // no bill service
    }

    // ---- the list's filters and the export limits --------------------------------------------------

    /** A script over openapi_apilist with these rows (number, isasync, is_sys_api, bizobject number) and steps. */
    static List<Map<String, Object>> play(String settings, String params, int count, String extraRows, String steps) {
        // Generates count rows with ids 3000 to 3000+count-1, numbers a0.., non-system, not async
        // and bound to bizobject 102. extraRows is spliced inside each row object, so it must be
        // empty or start with a comma.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < count; i++) {
            rows.append(",{\"id\":").append(3000 + i).append(",\"number\":\"a").append(i)
                    .append("\",\"name\":\"A").append(i).append("\",\"apiservicetype\":\"0\",\"version\":\"2\",\"is_sys_api\":\"0\",\"isasync\":\"0\",\"bizobject\":102")
                    .append(extraRows).append('}');
        }
        // params, settings and steps are spliced in as raw JSON. The fixed rows are: 1 system, 2
        // async, 3 with a blank isasync, and 4 bound to bizobject 101 (openapi_unittest). The
        // generated rows follow row 4 because their text begins with a comma.
        return Launcher.play("{\"form\":\"openapi_apilist\",\"list\":true,\"params\":" + params + ",\"settings\":" + settings
                + ",\"rows\":{\"bos_entityobject\":[{\"id\":101,\"number\":\"openapi_unittest\"},{\"id\":102,\"number\":\"x\"}],"
                + "\"openapi_apilist\":[{\"id\":1,\"number\":\"sys\",\"is_sys_api\":\"1\",\"isasync\":\"0\",\"version\":\"2\",\"bizobject\":102}"
                + ",{\"id\":2,\"number\":\"async\",\"is_sys_api\":\"0\",\"isasync\":\"1\",\"version\":\"2\",\"bizobject\":102}"
                + ",{\"id\":3,\"number\":\"blank\",\"is_sys_api\":\"0\",\"isasync\":\" \",\"version\":\"2\",\"bizobject\":102}"
                + ",{\"id\":4,\"number\":\"unit\",\"is_sys_api\":\"0\",\"isasync\":\"0\",\"version\":\"2\",\"bizobject\":101}" + rows + "]},"
                + "\"steps\":" + steps + "}");
    }

    @Test
    void listFiltersSysApisAsyncPageAndOem() {
        // By default rows 1 and 2 are hidden, and row 3 with blank isasync is listed with row 4.
        // visibleSysApi adds row 1. The async page lists only row 2 and hides tblnew. The oem
        // setting also drops row 4.
        assertEquals(ids(3, 4), rows(play("{}", "{}", 0, "", "[]"), 0));
        assertEquals(ids(1, 3, 4), rows(play("{}", "{\"visibleSysApi\":\"true\"}", 0, "", "[]"), 0));
        List<Map<String, Object>> async = play("{}", "{\"isasync\":true}", 0, "", "[]");
        assertEquals(ids(2), rows(async, 0));
        String s = Scripts.text(async);
        // The regex requires visible false inside the tblnew object, before its first closing
        // brace.
        assertTrue(s.matches(".*\"tblnew\":\\{[^}]*\"visible\":false.*"), s);
        assertEquals(ids(3), rows(play("{\"oem\":\"true\"}", "{}", 0, "", "[]"), 0));
    }

    @Test
    void exportOverTwentyMegabytesFailsButItsZipSucceeds() {
        // Each row carries a 210 KiB description, so 101 rows give 101 × 215,040 = 21,719,040
        // chars, more than 20 MiB (20,971,520). 101 rows is also over the 100-row threshold, so
        // both exports run as jobs.
        char[] big = new char[210 * 1024];
        java.util.Arrays.fill(big, 'x');
        StringBuilder sel = new StringBuilder();
        for (int i = 0; i < 101; i++) {
            sel.append(i == 0 ? "" : ",").append(3000 + i);
        }
        // Selects ids 3000 to 3100, then runs exportapi and exportzip, each followed by its job.
        // The first job at step 3 fails with the 20M message and yields no download, while the zip
        // at step 5 is a non-empty file.
        List<Map<String, Object>> o = play("{}", "{}", 101, ",\"discription\":\"" + new String(big) + "\"",
                "[{\"select\":[" + sel + "]},{\"item\":\"exportapi\",\"toolbar\":\"toolbarap\"},{\"runJob\":true},"
                        + "{\"item\":\"exportzip\",\"toolbar\":\"toolbarap\"},{\"runJob\":true}]");
        assertTrue(seen(o, 3, "job").get(0).getString("text").contains("导出失败，该批数据超过了20M。"), Scripts.text(o.subList(3, 4)));
        assertTrue(seen(o, 3, "download").isEmpty());
        assertTrue(file(seen(o, 5, "download").get(0)).length > 0);
    }

    @Test
    void pdfExportOfMoreThanFiveHundredRowsIsRefused() {
        // Builds 501 ids, one past the 500-row limit; even after answering Yes to the confirm at
        // step 3, a tip is shown and no download is produced.
        StringBuilder sel = new StringBuilder();
        for (int i = 0; i < 501; i++) {
            sel.append(i == 0 ? "" : ",").append(3000 + i);
        }
        List<Map<String, Object>> o = play("{}", "{}", 501, "", "[{\"select\":[" + sel + "]},{\"item\":\"exportpdf\",\"toolbar\":\"toolbarap\"},"
                + "{\"answer\":\"Yes\",\"id\":\"exportpdf\"}]");
        assertEquals("导出数量不能超过500条，请重新选择。", seen(o, 3, "tip").get(0).getString("text"));
        assertTrue(seen(o, 3, "download").isEmpty());
    }
}
