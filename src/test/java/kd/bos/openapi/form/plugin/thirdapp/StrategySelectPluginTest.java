/*
 * Tests the strategy picker opened for a third-party app. The F6 test replays a recorded script
 * and checks its outputs by position: the list filtered to the encryption type without the
 * strategy already chosen, the refusal of a second encryption strategy, the edit form opened with
 * the new row's data, and the picker closing with that data. The other three tests seed three
 * strategy types and open select_strategy on a fresh Host with nothing chosen. They check which
 * edit form each choice opens, and the messages shown when nothing can be picked or when the pick
 * was disabled after loading.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** Job F6 and the rules of picking an access strategy. */
class StrategySelectPluginTest {

    @Test
    void f6FilterByTypeBlockSecondEncryptionAndOpenTheEditForm() {
        List<Map<String, Object>> out = Scripts.play("F6-select-strategy.json");
        // Scripts.text of a one-item sublist renders only that output, so these checks depend on
        // the script producing its outputs in this order.
        String encryptOnly = Scripts.text(out.subList(1, 2));
        assertTrue(encryptOnly.contains("\"strategycode\":\"32\""));
        assertFalse(encryptOnly.contains("\"strategycode\":\"31\"")); // already chosen
        assertTrue(Scripts.text(out.subList(2, 3)).contains("只允许同时使用1种加密策略"));
        String opened = Scripts.text(out.subList(4, 5));
        assertTrue(opened.contains("\"text\":\"acesscl_strategy_edit\""));
        // The expected text is escaped twice because the edit form's parameters sit as a JSON
        // string inside the JSON output, so each quote appears as a backslash and a quote.
        assertTrue(opened.contains("\\\"id\\\":1900000000001,\\\"isNew\\\":\\\"1\\\",\\\"strategyCode\\\":\\\"4\\\""));
        assertTrue(Scripts.text(out.subList(5, 6)).contains("\"text\":\"select_strategy\"")); // closed with the data
    }

    @Test
    void eachTypeOpensItsOwnEditForm() {
        seed();
        Host host = new Host();
        FormView view = host.open("select_strategy", params(new HashMap<>()));
        view.click("btnok"); // row 0: the signature strategy
        view.fire("entryaccessstrategy", "selectRows", 1, true);
        view.click("btnok"); // row 1: an encryption while none is chosen
        assertEquals("access_strategy", host.seen("form").get(0).get("text"));
        assertEquals("encrypt_strategy_edit", host.seen("form").get(1).get("text"));
        host.top().close(); // closed without data: the picker stays
        assertFalse(view.isClosed());
    }

    @Test
    void nothingLeftToPickIsAnError() {
        seed();
        Host host = new Host();
        FormView view = host.open("select_strategy", params(new HashMap<>()));
        view.item("toolbarap", "btaccessstrategy"); // its only strategy is disabled
        view.click("btnok");
        assertEquals("请选择一种策略", host.lastMessage());
        assertTrue(host.seen("form").isEmpty());
    }

    @Test
    void aStrategyDisabledMeanwhileIsRefused() {
        seed();
        Host host = new Host();
        FormView view = host.open("select_strategy", params(new HashMap<>()));
        // The type is disabled only after the picker has loaded its rows, so the refusal expected
        // on ok means the enable flag is read from the store again at click time.
        Store.execute("update t_openapi_strategy_type set fenable = '0' where fnumber = '1'");
        view.click("btnok");
        assertEquals("策略 1 不存在或已禁用。", host.lastMessage());
        assertTrue(host.seen("form").isEmpty());
    }

    private static void seed() {
        Store.reset();
        // Each row is number, type and enable: strategies 1 (type 1) and 31 (type 3) are enabled,
        // and 9 (type 2) is disabled.
        String[][] rows = {{"1", "1", "1"}, {"31", "3", "1"}, {"9", "2", "0"}};
        for (String[] r : rows) {
            Map<String, Object> m = new HashMap<>();
            m.put("number", r[0]);
            m.put("name", "strategy " + r[0]);
            m.put("type", r[1]);
            m.put("enable", r[2]);
            Store.put("access_strategy_type", m);
        }
    }

    private static Map<String, Object> params(Map<String, Object> chosen) {
        Map<String, Object> p = new HashMap<>();
        p.put("thirdId", 42L);
        p.put("selectedStrategy", chosen);
        return p;
    }
}
