/* Jobs D1, D2, D3, D11, D13: lists, callback URLs, log download and the statistics board, from their scripts. */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.host.Store;

class OtherV2FormsTest {

    /**
     * Returns the first value of the first row as text, or null when the query finds no row; a row
     * whose column is SQL NULL gives the string "null" because String.valueOf takes an Object.
     */
    private static String one(String sql) {
        List<Map<String, Object>> rows = Store.rows(sql);
        return rows.isEmpty() ? null : String.valueOf(rows.get(0).values().iterator().next());
    }

    @Test
    void deletingAppsMovesStatsOfDisabledOnesAndResetsTheUnitTestToken() {
        // Each assertion passes the joined script output as its message, so a failure prints
        // everything the run showed.
        String o = Scripts.text(Scripts.play("D1-3rdapps-list.json"));
        assertTrue(o.contains("\"text\":\"openapi_3rd_tips\""), o);
        // Row 301 now holds the negated app id -101, while row 302 still holds 101.
        assertEquals("-101", one("SELECT fthirdid FROM t_openapi_statdata_sum WHERE fid = 301"));
        assertEquals("101", one("SELECT fthirdid FROM t_openapi_statdata_sum WHERE fid = 302"));
        // Only callback rows 202 and 203 are left, listed in fid order.
        assertEquals("[{fid=202}, {fid=203}]", Store.rows("SELECT fid FROM t_open_callback ORDER BY fid").toString());
        assertTrue(o.contains("数据已启用，不能删除。") && "102".equals(one("SELECT fid FROM t_openapi_thirdapps")), o); // the enabled app stays
        // a disabled app that a limit strategy names is refused too: its statistics and callback are put back
        assertEquals("103", one("SELECT fthirdid FROM t_openapi_statdata_sum WHERE fid = 303"));
        // Apps 102 and 103 are left after the delete.
        assertEquals("[{fid=102}, {fid=103}]", Store.rows("SELECT fid FROM t_openapi_thirdapps ORDER BY fid").toString());
        // Config row 401 must no longer hold old-token; the new value itself is not checked.
        assertFalse("old-token".equals(one("SELECT fcommon_value FROM t_openapi_common_config WHERE fid = 401")));
    }

    @Test
    void callbackUrlsAreListedAddedAndDeletedAndNeedTheAgentsSecret() {
        String o = Scripts.text(Scripts.play("D2-callback-urls.json"));
        assertTrue(o.contains("\"status\":\"可用\"") && o.contains("\"status\":\"不可用\""), o);
        // The callback URL offered to the add dialog points at a local server.
        assertTrue(o.contains("\"params\":{\"callbackUrl\":\"http://localhost:"), o);
        assertFalse(o.contains("\"number\":\"crm\""), "an app that neither allows all APIs nor names this one is offered");
        // The offered list begins with id 32, agent2, because agent1 already has a callback.
        assertTrue(o.contains("\"rows\":[{\"id\":32,\"number\":\"agent2\""), "agent1 has a callback already: only agent2 offered");
        assertTrue(o.contains("\"kind\":\"error\",\"text\":\"无法找到基本认证秘钥，请检查第三方应用配置。\""), o);
        // one() returns null only when no row matches, so this proves callback row 41 was removed.
        assertEquals(null, one("SELECT fid FROM t_open_callback WHERE fid = 41"), "the selected callback row is deleted");
    }

    @Test
    void reportTableEmbedsTheStatisticsListAndDocTableTheApiDocs() {
        String o = Scripts.text(Scripts.play("D3-report-doc-tables.json"));
        assertTrue(o.contains("\"billFormId\":\"openapi_statdata\""), o);
        assertTrue(o.contains("\"labyear\":{\"key\":\"labyear\",\"type\":\"Label\",\"visible\":true,\"enable\":true,\"text\":\"80\"}"), o);
        // A fresh Host opens the doc table form directly, and seen("form").get(0) is the first
        // form it showed; the three fields are joined with "|" so one comparison checks them all.
        Host h = new Host();
        h.open("openapi_doc_table");
        Map<String, Object> shown = h.seen("form").get(0);
        assertEquals("openapi_apidoc|openapi_apilist|InContainer", shown.get("text") + "|" + shown.get("billFormId") + "|" + shown.get("showType"));
    }

    @Test
    void logDetailDownloadsRequestAndResponseOrTellsThereIsNone() {
        String o = Scripts.text(Scripts.play("D11-log-detail.json"));
        assertTrue(o.contains("\"name\":\"bill_save_tr61.txt\",\"content\":\"url: /kapi/v2/sys/bill/save\\nrequest:\\n{\\\"data\\\":{\\\"billno\\\":\\\"A-1\\\",\\\"qty\\\":2}}\\nresponse:\\n"), o);
        Host h = new Host();
        // Opens log record 62 read-only and runs querydetail; that record has no stored request or
        // response, so the last message is the not-found text.
        h.open("openapi_log_data", null, OperationStatus.VIEW, 62L).op("querydetail");
        assertEquals("没有找到详细日志。", h.lastMessage());
    }

    @Test
    void statisticsShowTodayWeekMonthYearAndTheDailyChart() {
        String o = Scripts.text(Scripts.play("D13-call-statistics.json"));
        // Today, week, month and year labels must read 12, 42, 142 and 5000.
        for (String l : new String[] {"labtoday\",\"type\":\"Label\",\"visible\":true,\"enable\":true,\"text\":\"12\"",
            "labweek\",\"type\":\"Label\",\"visible\":true,\"enable\":true,\"text\":\"42\"",
            "labmonth\",\"type\":\"Label\",\"visible\":true,\"enable\":true,\"text\":\"142\"",
            "labyear\",\"type\":\"Label\",\"visible\":true,\"enable\":true,\"text\":\"5000\""}) {
            assertTrue(o.contains(l), l);
        }
        // Each chart check starts with a comma, so it matches only the tail of a series together
        // with that series' colour.
        assertTrue(o.contains(",0,0,0,0,0,0,0,2,0,10],\"color\":\"#2386EE\""), o);
        assertTrue(o.contains(",0,30,0,0,12],\"color\":\"#2386EE\""), o);
        assertTrue(o.contains(",0,10,0,0,0],\"color\":\"#D9001B\""), o);
    }

    @Test
    void guideCardsOpenTheEditorOfEachApiType() {
        String o = Scripts.text(Scripts.play("D7-new-api-guide.json"));
        assertTrue(o.contains("\"on\":\"bos_list\",\"text\":\"openapi_customapi\",\"status\":\"ADDNEW\",\"showType\":\"MainNewTabPage\",\"params\":{\"apiservicetype\":\"2\"}"), o);
        assertTrue(o.contains("{\"kind\":\"close\",\"on\":\"openapi_apiquide\""), o);
        Host h = new Host();
        h.openList("openapi_apilist", null).item(null, "tblnew");
        h.top().click("ai");
        // Index 1 is the second form shown: the card dialog opened by clicking "ai", carrying
        // apiservicetype 1 and owned by the guide form.
        Map<String, Object> ai = h.seen("form").get(1);
        assertEquals("open_apiservice|Modal|1|openapi_apiquide", ai.get("text") + "|" + ai.get("showType") + "|"
                + ((Map<?, ?>) ai.get("params")).get("apiservicetype") + "|" + ai.get("on"));
    }

    @Test
    void unitTestObjectSeedsRowsRewritesTriggersAndRejectsRowsOnImport() {
        String o = Scripts.text(Scripts.play("D16-unittest-object.json"));
        assertTrue(o.contains("\"model\":\"规格模型\"") && o.contains("\"pse_textfield\":\"文本\""), o);
        assertTrue(o.contains("\"usage\":\"firePropChanged-Done\""), o);
        assertTrue(o.contains("\"bs_textfield\":\"FireSeq:1\",\"bs_textareafield\":\"FireSeq:2\""), o);
        // Import errors are keyed by row index 0 to 3, one message per import hook.
        assertTrue(o.contains("\"errors\":{\"2\":[\"initImportData error\"],\"1\":[\"beforeImportData error\"],"
                + "\"3\":[\"afterImportData error\"],\"0\":[\"unittest_multiOps_20250611 import disabled\"]}"), o);
        assertEquals("UT-1", one("SELECT fbillno FROM t_openapi_unittest"));
        // Only the seeded UT-1 row is stored; no imported row got through.
        assertEquals(1, Store.rows("SELECT fid FROM t_openapi_unittest").size());
    }

    @Test
    void exportSqlZipsOneScriptPerApiAndRefusesOverAHundredRows() throws Exception {
        List<Map<String, Object>> out = Scripts.play("D6-export-api-sql.json");
        // The last step's seen list holds the download at index 1, whose text is a temp-file URL.
        List<?> seen = (List<?>) out.get(out.size() - 1).get("seen");
        String url = String.valueOf(((Map<?, ?>) seen.get(1)).get("text"));
        java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().bytes(url)));
        StringBuilder names = new StringBuilder();
        for (java.util.zip.ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            String sql = new String(readAll(zip), java.nio.charset.StandardCharsets.UTF_8);
            // Each entry name is followed by "+" when its SQL mentions API 1001 or 1003, and by
            // "-" otherwise.
            names.append(e.getName()).append(sql.contains("1001") || sql.contains("1003") ? "+" : "-").append(';');
        }
        assertTrue(names.toString().contains("_1001_Savevoucher(voucher_save).sql+"), names.toString());
        assertTrue(names.toString().contains("_1003_Customvoucher(voucher_custom).sql+"), names.toString());
        Host h = new Host();
        kd.bos.mvc.list.ListView list = h.openList("openapi_apilist", new java.util.HashMap<>());
        // 101 rows are made, one more than the export limit of 100 in the expected message.
        Object[] ids = new Object[101];
        for (int i = 0; i < ids.length; i++) {
            Map<String, Object> api = new java.util.HashMap<>();
            api.put("number", "api" + i);
            api.put("appid", 11L);
            api.put("is_sys_api", "0");
            api.put("isasync", "0");
            ids[i] = Store.put("openapi_apilist", api);
        }
        // The tree node for app 11 is clicked before selecting, and every created row has appid
        // 11.
        list.fire("treeview", "fireNodeClick", "app_11");
        list.select(ids);
        list.item(null, "exportsql");
        assertEquals("导出数量不能超过100条，请重新选择。", h.lastMessage());
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops when read returns -1 at the end of the current zip entry; the buffer is never
        // empty, so read never returns 0.
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }
}
