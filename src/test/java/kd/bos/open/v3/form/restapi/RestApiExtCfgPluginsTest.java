/* Job H4: the advanced parameter settings dialogs return their bounds and format; bad bounds are refused. */
package kd.bos.open.v3.form.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.mvc.form.FormView;

class RestApiExtCfgPluginsTest {

    /**
     * Opens a settings dialog with a fixed field name and type, the given page status, and the
     * row's current ext JSON.
     */
    private static FormView open(Host h, String form, String status, String ext) {
        Map<String, Object> p = new HashMap<>();
        p.put("name", "f");
        p.put("type", "t");
        p.put("pageStatus", status);
        p.put("ext", ext);
        return h.open(form, p);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> ok(Host h, FormView v) {
        v.op("ok");
        return (Map<String, Object>) v.getReturnData();
    }

    @Test
    void intBoundsMinAboveMaxIsRefusedThenReturned() {
        String o = Scripts.text(Scripts.play("H4-ext-cfg.json"));
        assertTrue(o.contains("最小值不能大于最大值。"), o);
        // After the refusal is corrected, the int dialog returns format int32 with bounds 2 to 10.
        assertTrue(o.contains("\"returnData\":{\"format\":\"int32\",\"maximum\":10,\"minimum\":2}"), o);
    }

    @Test
    void longAndStringBoundsAreCheckedInOrder() {
        Host h = new Host();
        // A minimum of 5 above a maximum of 3 is refused, so ok returns nothing and the message is
        // shown.
        FormView v = open(h, "open_rest_long_cfg", "EDIT", "{\"minimum\": 5, \"maximum\": 3}");
        assertNull(ok(h, v));
        assertEquals("最小值不能大于最大值。", h.lastMessage());
        // Raising the maximum to 8 lets ok succeed; the minimum of 5 comes back as a long.
        v.set("maximum", 8L);
        assertEquals(5L, ok(h, v).get("minimum"));
        // The string dialog first checks that the minimum length is a whole number, then compares
        // the two lengths. Here 2.5 fails the first rule, 4 against 1 fails the second, and equal
        // lengths of 4 pass.
        v = open(h, "open_rest_str_cfg", "EDIT", "{\"min_length\": 2.5, \"max_length\": 1}");
        assertNull(ok(h, v));
        assertEquals("最小长度必须为整数。", h.lastMessage());
        v.set("min_length", 4);
        assertNull(ok(h, v));
        assertEquals("最小长度不能大于最大长度。", h.lastMessage());
        v.set("max_length", 4);
        assertEquals(4, ok(h, v).get("max_length"));
    }

    @Test
    void viewStatusLocksPatternAndFormatAndOkReturnsThem() {
        Host h = new Host();
        FormView v = open(h, "open_rest_date_cfg", "VIEW", "{\"pattern\": \"yyyy-MM-dd\"}");
        // In VIEW status both the pattern control and the format control are disabled.
        assertFalse(v.getControl("pattern").isEnable() || v.getControl("format").isEnable());
        // In EDIT status, ok returns the pattern and format exactly as they were given.
        Map<String, Object> back = ok(h, open(h, "open_rest_date_cfg", "EDIT", "{\"pattern\": \"yyyy\", \"format\": \"date\"}"));
        assertEquals("yyyy", back.get("pattern"));
        assertEquals("date", back.get("format"));
    }

    @Test
    void editorOpensTheDialogOfItsRowAndItsStatus() {
        // This script opens the dialogs from the API editor instead of opening them directly.
        String o = Scripts.text(Scripts.play("H4-ext-cfg-from-editor.json"));
        // a format name beside the pattern: the example still follows the pattern
        assertTrue(o.contains("\"freq_query_example\":\"2024-01-01 00:00\""), o);
        // opened from the enabled API (VIEW), the dialog is read-only
        assertTrue(o.matches("(?s).*\"pageStatus\":\"VIEW\".*?\"pattern\":\\{\"key\":\"pattern\",\"type\":\"TextEdit\",\"visible\":true,\"enable\":false.*"), o);
    }
}
