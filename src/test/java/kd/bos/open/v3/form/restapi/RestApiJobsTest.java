/* Jobs G1-G6: the REST API (v3) editor, its operation forms and list, played from their scripts. */
package kd.bos.open.v3.form.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Scripts;

/**
 * Tests play a script, then read either one step (0 is the opening) or the records of one kind
 * collected across all steps.
 */
class RestApiJobsTest {

    /** What step i (0: the opening) printed, as one JSON text. */
    static String step(List<Map<String, Object>> out, int i) {
        // Wrapping the single step in a list lets Scripts.text print it in the same way it prints
        // a whole run.
        return Scripts.text(Collections.singletonList(out.get(i)));
    }

    /** The records of one kind that the whole script showed. */
    static List<JSONObject> seen(List<Map<String, Object>> out, String kind) {
        // Records are collected in step order and then in the order each step saw them, so callers
        // can index them. For example, the fourth download is the zip file.
        List<JSONObject> l = new ArrayList<>();
        for (Map<String, Object> o : out) {
            for (Object s : (List<?>) o.get("seen")) {
                // Each seen entry is converted to a fastjson object so that its kind and other
                // fields can be read by name.
                JSONObject r = (JSONObject) JSON.toJSON(s);
                if (kind.equals(r.getString("kind"))) {
                    l.add(r);
                }
            }
        }
        return l;
    }

    @Test
    void g1EditorDerivesRowsAndKeysChecksExamplesAndGuardsEnabledApis() {
        List<Map<String, Object>> o = Scripts.play("G1-rest-api-edit.json");
        // Step 3 shows the rows derived from the resource path: id as a path parameter and page as
        // a query parameter.
        assertTrue(step(o, 3).contains("\"req_path_name\":\"id\"") && step(o, 3).contains("\"req_query_name\":\"page\""), step(o, 3));
        // Step 5 rejects an example for page that does not fit its type, and names 1 as a sample
        // of the right format.
        assertTrue(step(o, 5).contains("字段【page】的示例数据格式错误, 正确格式如:1"), step(o, 5));
        // Step 7 stores the ext config of page as JSON with an empty pattern and format and the
        // bounds 1 to 100.
        assertTrue(step(o, 7).contains("\"req_query_ext\":\"{\\\"pattern\\\":\\\"\\\",\\\"format\\\":\\\"\\\",\\\"maximum\\\":100,\\\"minimum\\\":1}\""), step(o, 7));
        // Step 8 builds a digest that refers to the query parameter page.
        assertTrue(step(o, 8).contains("\"req_digest\":\"#{$query_params.page}\""), step(o, 8));
        // Step 9 names a nested body row by its dotted full path.
        assertTrue(step(o, 9).contains("\"req_body_full_name\":\"lines.qty\""), step(o, 9));
        assertTrue(step(o, 10).contains("\"op_param_name\":\"is_importinit\""), step(o, 10));
        assertTrue(step(o, 11).contains("\"req_body_example\":\"hello\"") && step(o, 11).contains("\"req_body_example\":5"), step(o, 11));
        // The stored route key puts {*} where the path parameter stood.
        assertTrue(step(o, 13).contains("\"froute_unique_key\":\"GET /demo/orders/{*}\""), step(o, 13));
        // Editing an enabled API first asks for it to be disabled; confirming at step 17 stores
        // fenable "0".
        assertTrue(step(o, 16).contains("API禁用后才能修改，是否禁用？"), step(o, 16));
        assertTrue(step(o, 17).contains("禁用成功") && step(o, 17).contains("\"fenable\":\"0\""), step(o, 17));
    }

    @Test
    void g1NewApiIsPrefilledFromTheV2ApiItReplaces() {
        // Only the opening step is read: the new form arrives already filled from the v2 API.
        String o = step(Scripts.play("G1-prefill-from-v2.json"), 0);
        assertTrue(o.contains("\"number\":\"demo_bill_save\"") && o.contains("\"description\":\"v2 save\""), o);
        // The nested v2 body field is carried over as a row whose full name is lines.qty.
        assertTrue(o.contains("\"req_body_full_name\":\"lines.qty\",\"req_body_isv\":\"\",\"req_body_extended\":false,\"pid\":"), o);
        assertTrue(o.contains("\"req_body_name\":\"billno\",\"req_body_required\":true"), o);
        // a new API opened without a name gets no number until it has one
        assertEquals("", new kd.bos.host.Host().open("open_rest_api", new java.util.HashMap<>()).getModel().getValue("number"));
    }

    @Test
    void g2CreateEntryApiTakesPathFromEntryKeyAndShowsItsTemplates() {
        List<Map<String, Object>> o = Scripts.play("G2-op-api-create-entry.json");
        // The opening step derives the path from the entry key lines.
        assertTrue(step(o, 0).contains("\"resource_path\":\"/demo_bill/{id}/lines\""), step(o, 0));
        assertTrue(step(o, 1).contains("\"resp_other_name\":\"entry_id\""), step(o, 1));
        // Step 2 shows the template fields of the lines entry only.
        assertTrue(step(o, 2).contains("\"justShowEntryFieldKey\":\"lines\"") && step(o, 2).contains("\"req_body_desc\":\"Quantity\""), step(o, 2));
        // Saving with an empty request body is refused at step 4; step 5 stores a POST path for
        // the payments entry.
        assertTrue(step(o, 4).contains("请求体不能为空。"), step(o, 4));
        assertTrue(step(o, 5).contains("\"fresource_path\":\"/demo_bill/{id}/payments\"") && step(o, 5).contains("\"fmethod\":\"POST\""), step(o, 5));
    }

    @Test
    void g3QueryOneApiNeedsABusinessObjectAndAPathRow() {
        List<Map<String, Object>> o = Scripts.play("G3-query-one-api.json");
        // Step 1 refuses to go on before a business object is chosen.
        assertTrue(step(o, 1).contains("请先选择业务对象。"), step(o, 1));
        // Step 2 builds the {id} path and uses id as the filter variable.
        assertTrue(step(o, 2).contains("\"resource_path\":\"/demo_bill/{id}\"") && step(o, 2).contains("\"filter_var\":\"id\""), step(o, 2));
        assertTrue(step(o, 3).contains("\"route_unique_key\":\"GET /demo/demo_bill/{*}\""), step(o, 3));
        // Saving without a path row is refused, and "stored" stays empty.
        assertTrue(step(o, 7).contains("请配置path参数。") && step(o, 7).contains("\"stored\":{}"), step(o, 7));
    }

    @Test
    void g4QueryListApiRefusesDuplicateQueriesAndPreviewsItsFilter() {
        List<Map<String, Object>> o = Scripts.play("G4-query-list-api.json");
        // The opening shows the pagination row of the response body under a name with a # prefix.
        assertTrue(step(o, 0).contains("\"resp_body_full_name\":\"#pagination.has_more\""), step(o, 0));
        // A duplicate limit query is refused when it is edited, and again when saving, which
        // stores nothing.
        assertTrue(step(o, 2).contains("Query参数存在重复值【limit】"), step(o, 2));
        assertTrue(step(o, 3).contains("Query参数存在重复值【limit】") && step(o, 3).contains("\"stored\":{}"), step(o, 3));
        // A filter row that has neither a compare variable nor a constant is refused.
        assertTrue(step(o, 6).contains("比较变量和比较常量不能都为空"), step(o, 6));
        // The filter preview joins an in-condition on the variable billno with an is-null
        // condition using OR.
        assertTrue(step(o, 13).contains("\"preData\":\"billno in ('#{billno}') OR (amount is null)\""), step(o, 13));
        assertTrue(step(o, 14).contains("保存成功") && step(o, 14).contains("\"ffilter_var\":\"billno\""), step(o, 14));
    }

    @Test
    void g5ListExportsTwoApisAsDtsSwaggerJsonYamlAndZip() {
        List<Map<String, Object>> o = Scripts.play("G5-rest-api-list-export.json");
        // The export yields four downloads in the order dts, JSON, yaml, zip; the second file is
        // parsed to check its OpenAPI content.
        List<JSONObject> files = seen(o, "download");
        assertEquals(4, files.size(), files.toString());
        assertTrue(files.get(2).getString("name").endsWith(".yaml") && files.get(3).getString("name").endsWith(".zip"), files.toString());
        assertTrue(files.get(0).getString("name").endsWith(".dts"), files.toString());
        // The dts file is read back from the temp file cache and must hold the numbers of both
        // APIs.
        String dts = new String(bytes(files.get(0)), StandardCharsets.UTF_8);
        assertTrue(dts.contains("demo_bill_get") && dts.contains("demo_bill_create"), dts);
        JSONObject swagger = JSON.parseObject(new String(bytes(files.get(1)), StandardCharsets.UTF_8));
        // The JSON file declares an OpenAPI 3.x version.
        assertTrue(swagger.getString("openapi").startsWith("3."), swagger.toString());
        JSONObject paths = swagger.getJSONObject("paths");
        // Swagger paths put /kapi/v3 before the app and resource path: GET on the {id} path, POST
        // on the collection.
        assertTrue(paths.getJSONObject("/kapi/v3/demo/demo_bill/{id}").containsKey("get"), paths.keySet().toString());
        assertTrue(paths.getJSONObject("/kapi/v3/demo/demo_bill").containsKey("post"), paths.keySet().toString());
    }

    @Test
    void g5ListTestsLogsGroupsAndCreatesButACancelledUpgradeOpensNothing() {
        List<Map<String, Object>> o = Scripts.play("G5-rest-api-list-actions.json");
        // Step 2 opens the document page for API 501, with the API's name in the caption.
        assertTrue(step(o, 2).contains("\"caption\":\"RESTful API文档（Get bill）\"") && step(o, 2).contains("\"apiIds\":[501]"), step(o, 2));
        assertTrue(step(o, 3).contains("\"billFormId\":\"open_rest_api_log_new\""), step(o, 3));
        // Testing an API that is not enabled is refused at step 5.
        assertTrue(step(o, 5).contains("请先启用后再测试。"), step(o, 5));
        // Batch grouping at step 6 moves the selected APIs into group 71.
        assertTrue(step(o, 6).contains("批量分组成功。") && step(o, 6).contains("\"group\":71"), step(o, 6));
        assertTrue(step(o, 7).contains("\"text\":\"Group one\""), step(o, 7));
        // Step 8 opens the form that the wizard returned, using the name entered in the wizard.
        assertTrue(step(o, 8).contains("\"text\":\"open_rest_api_query_one\"") && step(o, 8).contains("\"name\":\"From wizard\""), step(o, 8));
        // subList(10, 11) is step 10 alone: exactly one form record, and the list is still the top
        // form.
        assertEquals(1, seen(o.subList(10, 11), "form").size(), step(o, 10));
        assertEquals("bos_list", o.get(10).get("top"));
        assertTrue(step(o, 11).contains("\"text\":\"open_cloud_update_v3\""), step(o, 11));
    }

    @Test
    void g7BackgroundParseAndImportShowTheirResultsWhenClicked() {
        List<Map<String, Object>> o = Scripts.play("G7-rest-import-results.json");
        // Clicking at step 7 shows the result of the background parse; step 15 shows the import
        // counts and the two stored APIs.
        assertTrue(step(o, 7).contains("\"text\":\"openapi_importing_asyn_sh\"")
                && step(o, 7).contains("\"buildResult\":\"解析完成：主资源2个，依赖资源0个。\""), step(o, 7));
        assertTrue(step(o, 15).contains("\"buildResult\":\"成功：2，失败：0，忽略：0\""), step(o, 15));
        assertTrue(step(o, 15).contains("\"fnumber\":\"demo_bill_get\"") && step(o, 15).contains("\"fnumber\":\"demo_bill_create\""), step(o, 15));
    }

    /**
     * Reads a downloaded file's content from the temp file cache, using the record's text as the
     * URL.
     */
    static byte[] bytes(JSONObject download) {
        String url = download.getString("text");
        return CacheFactory.getCommonCacheFactory().getTempFileCache().bytes(url);
    }

    @Test
    void g6EntityPickerOffersOnlyCustomEntitiesToAnIsv() {
        // Playing this script, acme_order is offered and std_voucher is not.
        String o = Scripts.text(Scripts.play("G6-custom-entity-picker.json"));
        assertTrue(o.contains("\"id\":\"acme_order\""), o);
        assertFalse(o.contains("\"id\":\"std_voucher\""), o);
    }
}
