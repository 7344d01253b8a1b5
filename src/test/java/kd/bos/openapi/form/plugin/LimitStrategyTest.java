/* Jobs D9, D10 and the save checks of a rate-limit strategy (OpenApiLimitStrategyPlugin). */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.host.Settings;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class LimitStrategyTest {
    private Host host;

    /**
     * The store is reset before each test so that the stored counts start at zero and rows saved
     * by one test cannot cause another's save to be refused.
     */
    @BeforeEach
    void fresh() {
        Store.reset();
        host = new Host();
    }

    /**
     * Builds a map from alternating keys and values, so row("id", 21L, "number", "erp") gives
     * id=21 and number=erp; each key must be a String, and an odd count throws on the last key.
     */
    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Opens a new strategy numbered LS-NEW with count 10; the tests pass type "0" with app rows,
     * "1" with REST rows and "2" for the anonymous case.
     */
    private FormView strategy(String type, int interval) {
        FormView v = host.open("openapi_limit_strategy");
        v.set("resourcetype", type);
        v.set("number", "LS-NEW");
        v.set("count", 10);
        v.set("statinterval", interval);
        return v;
    }

    /**
     * The number of strategy rows saved in the store.
     */
    private static int stored() {
        return Store.rows("SELECT fid FROM t_openapi_limit_strategy").size();
    }

    @Test
    void editPushesRulesAndLiftsTheResourceDroppedFromTheStrategy() {
        String o = Scripts.text(Scripts.play("D10-limit-strategy-edit.json"));
        // A bad stat interval is refused with the message about the allowed interval values.
        assertTrue(o.contains("统计时长不能为空且只能为1或者为10的倍数"), o);
        assertTrue(o.contains("限流清单序号 1该资源已被策略编码为：LS-01  选中。"), o);
        // Only the output of the last step is searched, starting from the last "step" key.
        String last = o.substring(o.lastIndexOf("\"step\":"));
        // App 25 is pushed with count 100 over 60 seconds, while app 21, which was dropped from
        // the strategy, is pushed with count 0.
        assertTrue(last.contains("{\"resource\":\"openapi_thirdapp_100001_25\",\"count\":100.0,\"statIntervalInSec\":60"), last);
        assertTrue(last.contains("{\"resource\":\"openapi_thirdapp_100001_21\",\"count\":0.0,"), last);
    }

    @Test
    void anAppSetOnARowThatIsNotFocusedGivesThatRowItsAppNames() {
        Store.put("third_app", row("id", 21L, "number", "erp", "name", "ERP", "enable", true));
        FormView v = strategy("0", 1);
        v.op("newentry");
        v.op("newentry");
        // Row index 0 targets the first of the two new rows rather than the one added last.
        v.getModel().setValue("third", 21L, 0);
        // The resource is built from the app id 21, and both the app name and the limit app are
        // default.
        assertEquals("openapi_thirdapp_100001_21|default|default", v.getModel().getValue("resource", 0) + "|"
                + v.getModel().getValue("appname", 0) + "|" + v.getModel().getValue("limitapp", 0));
    }

    @Test
    void listDeletePushesZeroRulesForEveryResourceAndSyncPushesAll() {
        List<Map<String, Object>> out = Scripts.play("D9-limit-strategy-list.json");
        assertTrue(Scripts.text(out.subList(1, 2)).contains("限流策略同步成功。")); // the tips' ok
        // The sync stores exactly one config row of type 11 under the key limit.
        assertEquals(1, Store.rows("SELECT fid FROM t_openapi_common_config WHERE ftype = 11 AND fcommon_key = 'limit'").size());
        String o = Scripts.text(out);
        assertTrue(o.contains("\"resource\":\"openapi_api_100001_9\",\"count\":50.0,\"statIntervalInSec\":10"), o);
        // The last step is the list delete: its pushes give the REST resource a count of 0 and
        // leave API 9 out.
        String del = o.substring(o.lastIndexOf("\"step\":"));
        assertTrue(del.contains("{\"resource\":\"openapi_restapi_100001_7\",\"count\":0.0,"), del);
        assertFalse(del.contains("openapi_api_100001_9"), del);
    }

    @Test
    void saveNeedsTheBreakerSwitch() {
        // The breaker switch is restored in finally so that a failing save cannot leave it off for
        // the tests that follow.
        Settings.set("kd.breaker.enable", "false");
        try {
            strategy("1", 10).op("save");
        } finally {
            Settings.set("kd.breaker.enable", "true");
        }
        assertTrue(host.lastMessage().startsWith("Monitor的限流功能开关未开启"), host.lastMessage());
        assertEquals(0, stored());
    }

    @Test
    void statIntervalIsOneOrAMultipleOfTen() {
        OpenApiLimitStrategyPlugin p = new OpenApiLimitStrategyPlugin();
        // 1 and multiples of 10 pass; 0 fails even though it is a multiple of 10, and so do null,
        // 5 and 15.
        for (Integer bad : new Integer[] {null, 0, 5, 15}) {
            assertFalse(p.isValidStatineval(bad), String.valueOf(bad));
        }
        for (int good : new int[] {1, 10, 60}) {
            assertTrue(p.isValidStatineval(good), String.valueOf(good));
        }
        // Saving from the form applies the same rule: an interval of 0 stores nothing and an
        // interval of 1 stores one strategy.
        strategy("1", 0).op("save");
        assertEquals(0, stored());
        strategy("1", 1).op("save");
        assertEquals(1, stored());
    }

    @Test
    void oneAnonymousStrategyGetsTheAnonymousRowAndASecondIsRefused() {
        FormView first = strategy("2", 1);
        first.op("save");
        // The anonymous strategy stores one entry row, whose resource, app name and limit app are
        // joined with a pipe.
        assertEquals("openapi_thirdapp_100001_anonymous|default|default", String.join("|",
                Store.rows("SELECT fresource, fappname, flimitapp FROM t_openapi_limit_entry").get(0).values().toArray(new String[0])));
        // Saving the same anonymous strategy again succeeds; only a second anonymous strategy is
        // refused.
        first.op("save");
        assertEquals("保存成功", host.lastMessage());
        strategy("2", 1).op("save");
        assertEquals("无法新增，匿名限流策略已创建，策略编码：LS-NEW  。", host.lastMessage());
        assertEquals(1, stored());
    }

    @Test
    void aRestResourceOfAnotherStrategyIsRefusedWithItsRow() {
        Store.put("open_rest_api", row("id", 7L, "number", "rest7"));
        Store.put("open_rest_api", row("id", 8L, "number", "rest8"));
        // LS-01 already holds the REST resource of API 8.
        Store.put("openapi_limit_strategy", row("number", "LS-01", "resourcetype", "1", "count", 5,
                "limitentryentity_rest", java.util.Collections.singletonList(row("rest_resource", "openapi_restapi_100001_8"))));
        FormView v = strategy("1", 10);
        v.op("newentry_rest");
        v.op("newentry_rest");
        v.set("rest_api", 7L, 0);
        // The second row gets API 8, so the refusal names row number 2 and the strategy LS-01.
        v.set("rest_api", 8L, 1);
        v.op("save");
        assertEquals("限流清单序号 2该资源已被策略编码为：LS-01  选中。", host.lastMessage());
        // After the change both rows hold API 7 and the save succeeds.
        v.set("rest_api", 7L, 1);
        v.op("save");
        assertEquals("保存成功", host.lastMessage());
    }
}
