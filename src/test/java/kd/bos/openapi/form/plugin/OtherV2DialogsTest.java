/* Jobs D4, D8, D12, D14, D15: the v2 editor's small dialogs, played from their scripts. */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.mvc.form.FormView;

class OtherV2DialogsTest {

    /**
     * Plays the script and returns the text of all its steps, for substring checks.
     */
    private static String out(String script) {
        return Scripts.text(Scripts.play(script));
    }

    @Test
    void digestDialogDefaultsByTypeAndReturnsScriptText() {
        String o = out("D4-digest-text.json");
        assertTrue(o.contains("\"digest_text\":\"#{$data.data.field}\""), o);
        assertTrue(o.contains("\"returnData\":{\"script_text\":\"#{$data.data.billno}\"}"), o);
        // Opening the digest dialog directly and cancelling closes it with no return data.
        FormView v = new Host().open("openapi_digest_text");
        v.click("btncancel");
        assertTrue(v.isClosed() && v.getReturnData() == null);
    }

    @Test
    void jsonImportAsksFirstRefusesEmptyAndKeepsSpacesInValues() {
        String o = out("D8-json-import.json");
        assertTrue(o.contains("请输入Json数据"), o);
        assertTrue(o.contains("\"returnData\":{\"qty\":1,\"name\":\"a b\"}"), o);
        Host h = new Host();
        FormView v = h.open("openapi_json_import");
        // Truncated JSON followed by OK shows a parse error and leaves the dialog open.
        v.fire("codeeditap", "setText", "{\"a\":");
        v.click("btnok");
        assertEquals("解析Json内容出错，请校验！", h.lastMessage());
        assertTrue(!v.isClosed());
    }

    @Test
    void permTipsOkWithNotTodayRemembersTheAnswer() {
        List<Map<String, Object>> o = Scripts.play("D12-perm-tips.json");
        assertTrue(Scripts.text(o).contains("<span style='color:red;'>特别注意"));
        assertTrue(Scripts.text(o).contains("\"kind\":\"close\",\"on\":\"openapi_perm_tips\""));
        // The answer is kept per account and user under this key in the sessionless cache region,
        // with value "1" after OK with "not today".
        String key = "OPENAPI_PERM_AND_BD_CTRL_TIPS_" + RequestContext.get().getAccountId() + "_"
                + RequestContext.get().getCurrUserId();
        assertEquals("1", CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("OPENAPI_PERM_AND_BD_CTRL_TIPS").get(key));
    }

    @Test
    void saveParamPickerNeedsARowAndReturnsPicksSortedByKey() {
        String o = out("D14-save-params.json");
        assertTrue(o.contains("KDBizException: 请至少选择一行。"), o);
        // Math.max turns a missing returnData (-1) into 0, so back is then the whole text.
        // firePropChanged must precede multiOps, and is_importinit must not be returned.
        String back = o.substring(Math.max(0, o.indexOf("returnData")));
        assertTrue(back.indexOf("firePropChanged") < back.indexOf("multiOps") && !back.contains("is_importinit"), back);
        assertTrue(back.contains("\"$type\":\"saveparamentity\""), back);
    }

    @Test
    void structPreviewShowsJsonXmlAndBothSoapEnvelopes() {
        String o = out("D15-struct-preview.json");
        assertTrue(o.contains("<ns:request>"), o);
        assertTrue(o.contains("http://schemas.xmlsoap.org/soap/envelope/") && o.contains("http://www.w3.org/2003/05/soap-envelope"), o);
        Host h = new Host();
        Map<String, Object> p = new java.util.HashMap<>();
        p.put("isGetMethod", true);
        h.open("openapi_struct_preview", p);
        // Opening the preview with only isGetMethod set, and no structure, shows a format error.
        assertEquals("参数格式错误。", h.seen("error").get(0).get("text"));
    }
}
