/* Jobs E1-E3: the MCP tool list and record, the YAML import and the checks it makes. */
package kd.bos.openapi.form.plugin.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCache;
import kd.bos.host.Host;
import kd.bos.host.Launcher;
import kd.bos.host.Scripts;
import kd.bos.host.Settings;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;

/**
 * Drives the MCP tool list, record and YAML import through recorded scripts, direct Host views and
 * the import task run on the scheduler, and checks messages, stored rows and exported files.
 */
class McpToolsTest {

    @Test
    void listRefusesDeletingPublishedRowsChangesStatusAndExportsOneSqlFilePerDomain() throws Exception {
        String o = Scripts.text(Scripts.play("E1-mcp-tool-list.json"));
        // Deleting a registered or unshelving row is refused.
        assertTrue(o.contains("已注册或下架中的数据不允许删除"), o);
        assertTrue(o.contains("\"fregister_status\":\"UNSHELVES\""), o);
        // A reset covers only failed or unshelved rows; here two are reset.
        assertTrue(o.contains("所选数据中仅失败或已下架状态的数据可重置") && o.contains("已重置2条数据的注册状态为未注册"), o);
        // Takes the text after the last "download" key and cuts the URL from its first "http" to
        // the next quote.
        String url = o.substring(o.lastIndexOf("\"download\""));
        url = url.substring(url.indexOf("http"), url.indexOf('"', url.indexOf("http")));
        TempFileCache files = CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<String> names = new ArrayList<>();
        String sql = "";
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(files.bytes(url)), StandardCharsets.UTF_8)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
                // Scanner with \A reads to the end of the current entry only, because
                // ZipInputStream ends each entry's stream at its boundary.
                sql += new java.util.Scanner(zip, "UTF-8").useDelimiter("\\A").next();
            }
        }
        // One SQL file per domain, finance then hr, in the order the zip holds them.
        assertEquals(Arrays.asList("MCP服务维护_finance.sql", "MCP服务维护_hr.sql"), names);
        // The export deletes server row 13 before reinserting it, and writes the status as
        // UNPUBLISH rather than UNSHELVES.
        assertTrue(sql.contains("delete from t_openapi_mcp_server where FID = 13") && sql.contains("'UNPUBLISH'")
                && !sql.contains("'UNSHELVES'"), sql);
    }

    @Test
    void listHidesAndRefusesDevelopmentActionsInProduction() {
        // The environment is switched to prod and put back to dev in finally, so later tests run
        // as dev even if an assertion fails.
        Settings.set("env.type", "prod");
        try {
            Host h = new Host();
            ListView v = h.openList("open_mcp_ext", null);
            // In prod the import_yaml control is hidden, and running it anyway gives the refusal
            // message and opens no form.
            assertTrue(JSON.toJSONString(v.state()).contains("\"key\":\"import_yaml\",\"type\":\"Control\",\"visible\":false"));
            v.op("import_yaml");
            assertEquals("生产环境不允许执行此操作。", h.lastMessage());
            assertTrue(h.seen("form").isEmpty());
        } finally {
            Settings.set("env.type", "dev");
        }
    }

    @Test
    void recordFillsFromTheApiRefusesASecondToolAndShowsTheStoredYaml() {
        String o = Scripts.text(Scripts.play("E2-mcp-tool-record.json"));
        assertTrue(o.contains("\"tool_name_new\":\"fi_gl_post_v2_fi_gl_voucher_save\"") && o.contains("\"cloud\":\"FI\""), o);
        // A second tool for an API that already has one is refused.
        assertTrue(o.contains("该API已被绑定为MCP服务，不允许重复新增。"), o);
        assertTrue(o.contains("\"answer\"") && o.contains("\"is_sensitive_operate\":true}"), o);
        assertTrue(o.contains("\"fsource_yaml_tag\":\"{\\\"steps\\\":[\\\"open the period\\\",\\\"save\\\"]}\""), o);
        assertTrue(o.contains("\"text\":\"steps:\\n- open the period\\n- save\\n\""), o);
    }

    @Test
    void toolOfARestApiLooksUpAndKeepsThatApi() {
        String o = Scripts.text(Scripts.play("E2-mcp-tool-rest-api.json"));
        // The REST API variant looks the API up in open_rest_api.
        assertTrue(o.contains("\"billFormId\":\"open_rest_api\"") && o.contains("\"tool_name_new\":\"hr_hrpi_delete_hrpi_person_id\""), o);
        // the stored tool reads its API from the entity its api_type names
        kd.bos.dataentity.entity.DynamicObject tool = kd.bos.servicehelper.BusinessDataServiceHelper.load("open_mcp_ext", "id,api_id.name,api_id.number",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", "person_delete_tool")})[0];
        assertEquals("Delete person(hrpi_person_del)", tool.getString("api_id.name") + "(" + tool.getString("api_id.number") + ")");
    }

    @Test
    void yamlImportCreatesToolsOfKnownApisAndReportsTheRest() {
        String o = Scripts.text(Scripts.play("E3-mcp-yaml-import.json"));
        // One result line gives both the overall counts and the API-service counts.
        assertTrue(o.contains("\"text\":\"成功：2，失败：1，忽略：0 | API服务：成功2 失败1 忽略0\""), o);
        // A GET operation without x-ai-preconditions fails, with the missing field named.
        assertTrue(o.contains("[/kapi/v2/fi/gl/voucher/query] GET：缺少必填字段「前置条件(x-ai-preconditions)"), o);
        assertTrue(o.contains("\"fbefore_condition_tag\":\"[\\\"The accounting period is open.\\\"]\""), o);
        assertTrue(o.contains("\"tool_name_new\":\"fi_gl_post_v2_fi_gl_voucher_delete\"") && o.contains("\"is_sensitive_operate\":\"true\""), o);
        assertTrue(o.contains("\"on\":\"open_mcp_import\",\"text\":\"open_mcp_import\",\"returnData\":true"), o);
    }

    @Test
    void yamlImportStoppedInTheBackgroundEndsWithoutAnError() throws Exception {
        JSONObject s;
        try (java.io.InputStream in = getClass().getResourceAsStream("/scripts/E3-mcp-yaml-import.json")) {
            s = JSON.parseObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        // Keeps the first three steps of the E3 script, then appends steps that fire progress,
        // stop, minimize, answer both confirmations with Yes and run the job, so the import is
        // stopped in the background.
        JSONArray steps = new JSONArray(s.getJSONArray("steps").subList(0, 3));
        steps.addAll(JSON.parseArray("[{\"fire\":\"fireProgress\",\"control\":\"job_progress\"},{\"click\":\"btnstop\"},{\"click\":\"btnmin\"},"
                + "{\"answer\":\"Yes\",\"id\":\"continue_background\"},{\"answer\":\"Yes\",\"id\":\"continue_stop\"},{\"runJob\":true}]"));
        String o = Scripts.text(Launcher.play(s.fluentPut("steps", steps).toJSONString()));
        // The task ends as ABORTED, and no exception is reported.
        assertTrue(o.contains("ABORTED kd.bos.openapi.form.plugin.mcp.McpImportTask") && !o.contains("\"kind\":\"exception\""), o);
    }

    /** Runs the import task on one YAML text and returns its result data. */
    private static Map<String, Object> importYaml(Host h, String yaml, String mode) {
        // The YAML goes into the temp file cache, and its URL is handed to the task as the only
        // file; the task reads the import mode from externInfo.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("t.yaml", yaml.getBytes(StandardCharsets.UTF_8), 60);
        Map<String, Object> params = new HashMap<>();
        params.put("total", 1);
        params.put("fileUrls", Arrays.asList(url));
        params.put("fileNames", Arrays.asList("t.yaml"));
        params.put("externInfo", java.util.Collections.singletonMap("IMPORT_MODE", mode));
        JobInfo job = new JobInfo();
        job.setTaskClassname(McpImportTask.class.getName());
        job.setParams(params);
        // dispatch only queues the job; runAll executes it, and queryTask then returns its data as
        // JSON text.
        String id = h.scheduler().dispatch(job);
        h.scheduler().runAll();
        return JSON.parseObject(h.scheduler().queryTask(id).getData());
    }

    private static String op(String path, String desc) {
        // Builds the smallest OpenAPI document with one POST path and the three x-ai lists; desc
        // is put in unquoted, so callers can inject text that tests the parser.
        return "openapi: 3.0.1\ninfo: {title: t, version: '1', x-ai-domain: d}\npaths:\n  " + path + ":\n    post:\n"
                + "      description: " + desc + "\n      x-ai-preconditions: [a]\n      x-ai-postconditions: [b]\n"
                + "      x-ai-error-recovery: [c]\n      responses: {'200': {description: ok}}\n";
    }

    @Test
    void yamlChecksRefuseBadFilesForeignOrLongEntriesAndHonourTheImportMode() {
        // Playing E3 first seeds the API service 2001 that later imports bind to.
        Scripts.play("E3-mcp-yaml-import.json");
        Host h = new Host();
        String save = "/kapi/v2/fi/gl/voucher/save";
        // A document without paths is refused with a format error.
        assertTrue(importYaml(h, "openapi: 3.0.1\ninfo: {title: t}\n", "OVERWRITE").get("buildJobResultDesc").toString()
                .contains("YAML文件格式错误，缺少paths节点"));
        // Unquoting '200' turns the response key into a number, which is refused with its full
        // path.
        assertTrue(importYaml(h, op(save, "x").replace("'200'", "200"), "OVERWRITE").get("buildJobResultDesc").toString()
                .contains("存在数字类型的key「paths./kapi/v2/fi/gl/voucher/save.post.responses.200」"));
        // A list as the openapi value fails OpenAPI validation.
        assertTrue(importYaml(h, op(save, "x").replace("openapi: 3.0.1", "openapi: [3]"), "OVERWRITE")
                .get("buildJobResultDesc").toString().contains("OpenAPI格式校验失败"));
        // new char[1001] is 1001 NUL characters turned into "x", one over the 1000-character
        // limit.
        assertTrue(importYaml(h, op(save, new String(new char[1001]).replace('\0', 'x')), "OVERWRITE")
                .get("buildJobResultDesc").toString().contains("长度为1001字符，超过最大限制1000字符"));
        // In IGNORED mode, an unknown path and an API that already has a tool both count as
        // ignored.
        assertEquals("成功：0，失败：0，忽略：1 | API服务：成功0 失败0 忽略1",
                importYaml(h, op("/kapi/v2/fi/gl/none", "x"), "IGNORED").get("buildResult"));
        assertEquals("成功：0，失败：0，忽略：1 | API服务：成功0 失败0 忽略1", importYaml(h, op(save, "new"), "IGNORED").get("buildResult"));
        // OVERWRITE updates the existing tool, and the next check sees exactly one row for API
        // 2001 holding "new".
        assertEquals("成功：1，失败：0，忽略：0 | API服务：成功1 失败0 忽略0", importYaml(h, op(save, "new"), "OVERWRITE").get("buildResult"));
        assertEquals(Arrays.asList("new"), kd.bos.host.Store.rows("SELECT fdescription FROM t_openapi_mcp_server WHERE fapi_id = 2001")
                .stream().map(r -> r.get("fdescription")).collect(java.util.stream.Collectors.toList()));
        // a plain value with ": " in it and a block value with a quote in it are repaired, not refused
        assertEquals("成功：1，失败：0，忽略：0 | API服务：成功1 失败0 忽略0", importYaml(h, op(save, "Returns: id"), "OVERWRITE").get("buildResult"));
        // The description is a block scalar, and the stored text keeps its quotes.
        assertEquals("成功：1，失败：0，忽略：0 | API服务：成功1 失败0 忽略0",
                importYaml(h, op(save, "|\n        Say \"hi\""), "OVERWRITE").get("buildResult"));
        assertEquals("Say \"hi\"", kd.bos.host.Store.rows("SELECT fdescription FROM t_openapi_mcp_server WHERE fapi_id = 2001").get(0).get("fdescription"));
        // Setting the API's isv id to abc makes the next import fail with a message naming abc.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("sys"), "UPDATE t_open_apiservice SET fisvid = 'abc' WHERE fid = 2001", new kd.bos.db.SqlParameter[0]);
        assertTrue(importYaml(h, op(save, "x"), "OVERWRITE").get("buildJobResultDesc").toString()
                .contains("开发商标识为「abc」"));
    }
}
