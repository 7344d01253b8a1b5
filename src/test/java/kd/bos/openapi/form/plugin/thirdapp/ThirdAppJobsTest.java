/*
 * Tests the third-party app list and its actions. Most tests replay a recorded script through
 * Scripts.play and search the rendered text for forms, labels and values. The F4 test instead
 * reads the store afterwards to see which stats, callbacks and apps remain. Two tests set system
 * properties for the environment and the tenant context, and clearSettings removes them after each
 * test so they do not reach the next one.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.base.util.CommonConfigUtil;

/** Jobs F1-F5: the third-party app list, its account, token and delete actions, the authorize-all warning. */
class ThirdAppJobsTest {

    @AfterEach
    void clearSettings() {
        System.clearProperty("env.type");
        System.clearProperty("kd.account.id");
        System.clearProperty("kd.tenant.id");
    }

    @Test
    void f1ListHidesSystemAppsAndShowsFirstUseTips() {
        String out = Scripts.text(Scripts.play("F1-thirdapp-list.json"));
        assertTrue(out.contains("\"text\":\"openapi_3rd_tips\""));
        assertTrue(out.contains("erp_link"));
        assertFalse(out.contains("sys_bridge"));
        // The store is not reset after the F1 script, so this fresh Host sees what the script left
        // behind and is expected to open no form.
        Host host = new Host();
        host.openList("third_app", null);
        assertTrue(host.seen("form").isEmpty(), "the tips come back after their ok");
    }

    @Test
    void f1KnownUserInProductionGetsNoTipsNorTokenButton() {
        Store.reset();
        // This config row marks user 1 as seen, the id the request context gives when kd.user.id
        // is unset, so the current user counts as known.
        Map<String, Object> seen = new HashMap<>();
        seen.put("type", 1);
        seen.put("common_key", "userId");
        seen.put("common_value", "1");
        Store.put("openapi_common_config", seen);
        System.setProperty("env.type", "prod");
        Host host = new Host();
        ListView list = host.openList("third_app", null);
        assertTrue(host.seen("form").isEmpty());
        assertFalse(list.getControl("gettoken").isVisible());
    }

    @Test
    void f2AccountInfoShowsAccountAndTenant() {
        String out = Scripts.text(Scripts.play("F2-account-info.json"));
        // The labels use a full-width colon, so a check written with an ASCII colon would not
        // match.
        assertTrue(out.contains("accountId：2024001"));
        assertTrue(out.contains("tenantId：tenant_demo"));
    }

    @Test
    void f3TokenFormOpensOnTheSelectedApp() {
        String out = Scripts.text(Scripts.play("F3-open-token-form.json"));
        assertTrue(out.contains("\"text\":\"open_rest_api_gettoken\""));
        assertTrue(out.contains("\"params\":{\"id\":201}"));
        assertTrue(out.contains("\"thirdapp_id\":201"));
    }

    @Test
    void f4DeleteCleansStatsAndCallbacksOfEveryDisabledApp() {
        Scripts.play("F4-thirdapp-delete.json");
        // The rows are ordered by fid, so each index pins one stat row: the first two are expected
        // with negated app ids, the third keeps 202 because its ftype is 3, and the fourth keeps
        // 205.
        List<Map<String, Object>> stats = Store.rows("select fthirdid from t_openapi_statdata_sum order by fid");
        assertEquals(-201L, ((Number) stats.get(0).get("fthirdid")).longValue());
        assertEquals(-202L, ((Number) stats.get(1).get("fthirdid")).longValue());
        assertEquals(202L, ((Number) stats.get(2).get("fthirdid")).longValue()); // ftype 3 stays
        // an enabled app is refused and keeps its callback, and so is a disabled app that a limit strategy names
        assertEquals(205L, ((Number) stats.get(3).get("fthirdid")).longValue());
        // Both lists are compared through toString, so the expected text depends on the key case
        // the store returns and on each map printing as {key=value}.
        assertEquals("[{fthirdid=204}, {fthirdid=205}]", Store.rows("select fthirdid from " + table("openapi_callback") + " order by fthirdid").toString());
        assertEquals("[{fid=204}, {fid=205}]", Store.rows("select fid from " + table("third_app") + " order by fid").toString());
        // After the delete run, the type 6 config value under unittest_token is expected to no
        // longer be old-secret.
        assertNotEquals("old-secret", CommonConfigUtil.getValue(6, "unittest_token"));
    }

    @Test
    void f5WarningFillsFourLabels() {
        String out = Scripts.text(Scripts.play("F5-allow-all-warning.json"));
        assertTrue(out.contains("检测到第三方应用打开了【授权全部API】开关"));
        assertTrue(out.contains("1. 关闭【授权全部API】开关；"));
        assertTrue(out.contains("2. 为第三方应用配置细粒度的API授权清单。"));
        assertTrue(out.contains("【授权全部API】功能即将下线"));
    }

    private static String table(String entity) {
        // Reads the entity's physical table name from the forms file, so the queries above follow
        // the metadata instead of a fixed table name.
        return kd.bos.host.FormsFile.get(entity).getString("table");
    }
}
