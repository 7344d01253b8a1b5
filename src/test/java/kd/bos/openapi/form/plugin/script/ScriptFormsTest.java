/* Jobs E8-E10: script categories, the script debug run behind the test password, the script help browser. */
package kd.bos.openapi.form.plugin.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.host.Settings;
import kd.bos.mvc.form.FormView;

/**
 * Plays the script category, debug and help scripts, then drives the debug and help forms directly
 * to check lockout, production refusal and language refusal.
 */
class ScriptFormsTest {

    private static String out(String script) {
        return Scripts.text(Scripts.play(script));
    }

    @Test
    void categoryTreeFiltersTheListAndPresetCategoriesStay() {
        String o = out("E8-script-categories.json");
        // Focusing the "mine" node filters the list, which then starts at row 12.
        assertTrue(o.contains("\"focusNodeId\":\"mine\"},\"billlistap\":{\"rows\":[{\"id\":12,"), o);
        assertTrue(o.contains("预置的脚本分类不能修改。") && o.contains("预置的脚本分类不能删除"), o);
        assertTrue(o.contains("\"fnumber\":\"mine_sql\"") && o.contains("删除成功。"), o);
        assertTrue(o.contains("{\"id\":\"mine_sql\",\"text\":\"SQL\"}"), o);
        // A category that is still referenced cannot be deleted, and mine_http stays out of the
        // output.
        assertTrue(o.contains("数据存在引用不能被删除。") && !o.contains("\"fnumber\":\"mine_http\""), o);
    }

    @Test
    void debugRunNeedsTheTestPasswordAndShowsTheResultOrTheError() {
        String o = out("E9-script-debug-run.json");
        // An empty password and a wrong one give separate messages, and the count starts at 1.
        assertTrue(o.contains("请填写“测试密码”。") && o.contains("测试密码错误，已错误 1 次。"), o);
        assertTrue(o.contains("\"text\":\"{\\n\\t\\\"sum\\\":100,\\n\\t\\\"items\\\":[\\n\\t\\t1,\\n\\t\\t2\\n\\t]\\n}\""), o);
        assertTrue(o.contains("\"script_result\":{\"text\":\"7\"}") && o.contains("执行失败。") && o.contains("Error: boom"), o);
    }

    @Test
    void tenWrongPasswordsLockTheDebugRunAndProductionRefusesIt() {
        // The stored test password is the encrypted "test-pass" with an algorithm prefix.
        Settings.set("ISC_TEST_PASSWORD", "sha256:" + kd.bos.util.PasswordEncryptUtil.encryptPassword("s1", "test-pass"));
        Host h = new Host();
        FormView v = h.open("openapi_script_debug");
        v.fire("script_code", "setText", "1");
        v.set("test_validate", "wrong");
        // Ten wrong tries push the failure count to 10.
        for (int i = 0; i < 10; i++) {
            v.op("execute");
        }
        assertEquals("测试密码错误，已错误 10 次。", h.lastMessage());
        v.set("test_validate", "test-pass");
        // Once locked, even the right password is refused.
        v.op("execute");
        assertEquals("测试密码错误已达 10 次，已锁定。", h.lastMessage());
        // In prod the run is refused outright; finally restores dev for later tests.
        Settings.set("env.type", "prod");
        try {
            h.open("openapi_script_debug").op("execute");
            assertEquals("生产环境禁止执行。", h.lastMessage());
        } finally {
            Settings.set("env.type", "dev");
        }
    }

    @Test
    void helpShowsItemsAsMarkdownAndSearchFindsThem() {
        String o = out("E10-script-help.json");
        assertTrue(o.contains("\"text\":\"# now()\\n\\n#### 基本用法\\nnow() 返回当前时间。\""), o);
        assertTrue(o.contains("\"text\":\"# today\\n#### \\ntoday() 返回今天的日期。\""), o);
        assertTrue(o.contains("\"text\":\"# yesterday() 返回昨天的日期。\\n#### \""), o);
        assertTrue(o.contains("\"rows\":[{\"id\":-4,\"number\":\"OpenScript-4-1\"") && o.contains("比较常量须为合法的JSON值"), o);
        // Searching "今天" focuses node 2, and a search that finds nothing gives the no-match text.
        assertTrue(o.contains("\"focusNodeId\":\"2\"},\"searchap\":{\"text\":\"今天\"}") && o.contains("很抱歉没有找到匹配的帮助信息。"), o);
        Host h = new Host();
        // Opened with isfiltervalue "true", Enter in the search box filters the rows, here to id
        // 24.
        FormView v = h.open("openapi_script_help", Collections.<String, Object>singletonMap("isfiltervalue", "true"));
        v.fire("searchap", "fireEnter", "昨天");
        assertTrue(Scripts.text(Collections.singletonList(v.state())).contains("\"rows\":[{\"id\":24,"), h.seen().toString());
        Settings.set("kd.lang", "en_US");
        try {
            v = h.open("openapi_script_help");
            // Under a non-Chinese language the form refuses with a message and hides its toolbar.
            assertEquals("当前环境语言配置为：en_US,非中文环境下该功能暂不支持使用。", h.lastMessage());
            assertTrue(Scripts.text(Collections.singletonList(v.state())).contains("\"toolbarap\":{\"key\":\"toolbarap\",\"type\":\"Control\",\"visible\":false"), v.state().toString());
        } finally {
            System.clearProperty("kd.lang");
        }
    }
}
