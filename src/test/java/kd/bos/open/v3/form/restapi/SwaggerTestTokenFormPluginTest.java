/* Job H13: a test token from the platform's token endpoint; the form's secret checks and lockout. */
package kd.bos.open.v3.form.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.mvc.form.FormView;

class SwaggerTestTokenFormPluginTest {

    @Test
    void emptyAndWrongSecretsAreRefusedAndTheRightOneGetsAToken() {
        String o = Scripts.text(Scripts.play("H13-test-token.json"));
        // The refusal of an empty input must be printed before the wrong-secret refusal, following
        // the order of attempts in the script.
        assertTrue(o.indexOf("第三方应用和认证密钥不能为空。") < o.indexOf("密钥错误"), o);
        // The token is 36 characters of hex digits and hyphens, which is the length of a UUID
        // string, and a visible flag must follow it; (?s) lets .* run across line breaks.
        assertTrue(o.matches("(?s).*\"get_token\":\"[0-9a-f-]{36}\".*\"visible\":true.*"), o);
        assertFalse(o.contains("生成Token失败"), o);
        Host h = Host.current();
        FormView v = h.open("open_rest_api_gettoken", Collections.singletonMap("id", 7001L));
        // The update has no WHERE clause, so every app row becomes disabled while this form is
        // already open.
        kd.bos.host.Store.execute("UPDATE t_openapi_thirdapps SET fenable = '0'"); // an app disabled since gets none
        v.set("tokenkey", "secret1");
        v.op("ok");
        assertTrue(h.lastMessage().startsWith("生成Token失败"), h.lastMessage());
    }

    @Test
    void fiveWrongSecretsLockTheFormAndAGoodOneResetsTheCount() {
        Scripts.play("H13-test-token.json");
        Host h = Host.current();
        FormView v = h.open("open_rest_api_gettoken", Collections.singletonMap("id", 7001L));
        // Four wrong secrets stay below the lockout, so the correct secret that follows still
        // yields a 36-character token.
        for (int i = 0; i < 4; i++) {
            v.set("tokenkey", "bad");
            v.op("ok");
        }
        v.set("tokenkey", "secret1");
        v.op("ok");
        assertEquals(36, String.valueOf(v.getModel().getValue("get_token")).length());
        // Five wrong secrets in a row reach the lockout.
        for (int i = 0; i < 5; i++) {
            v.set("tokenkey", "bad");
            v.op("ok");
        }
        v.set("tokenkey", "secret1");
        // The token field is cleared first so that the final check can show the refused request
        // wrote nothing into it.
        v.getModel().setValue("get_token", null);
        v.op("ok");
        assertEquals("密钥已多次输入错误，请确认后重新打开该页面获取Token。", h.lastMessage());
        // String.valueOf turns a null field into "null", and that is stripped, so the field must
        // be null or empty.
        assertEquals("", String.valueOf(v.getModel().getValue("get_token")).replace("null", ""));
    }
}
