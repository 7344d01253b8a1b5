/* Jobs H5-H6: example previews of a stored API, and the JSON import dialog. */
package kd.bos.open.v3.form.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.CodeEdit;
import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.mvc.form.FormView;

class RestApiExpPreviewAndJsonImportTest {

    /**
     * Opens the preview form for stored API 41 with one extra parameter, and returns the text its
     * jsoncode editor shows.
     */
    private static String preview(Host h, String key, Object value) {
        Map<String, Object> p = new HashMap<>();
        p.put("restApiId", 41L);
        p.put(key, value);
        FormView v = h.open("open_rest_exp_preview", p);
        return ((CodeEdit) v.getControl("jsoncode")).getText();
    }

    @Test
    void queryBodyAndContentPreviews() {
        String o = Scripts.text(Scripts.play("H5-example-preview.json"));
        // In the query example the repeated ids key carries the two array values, and the space in
        // memo is sent as %20.
        assertTrue(o.contains("\"text\":\"?number=V+001&ids=7&ids=8&memo=a%20b\""), o);
        Host h = Host.current();
        // The request body preview is JSON pretty-printed with " : " separators; (?s) lets \s*
        // match the line breaks.
        assertTrue(preview(h, "entryKey", "open_rest_req_body").matches("(?s)\\{\\s*\"number\" : \"V001\",\\s*\"amount\" : 12.5\\s*}"));
        Map<String, Object> p = new HashMap<>();
        // Content that does not parse as JSON is shown unchanged.
        p.put("content", "{\"a\": [1");
        assertEquals("{\"a\": [1", ((CodeEdit) h.open("open_rest_exp_preview", p).getControl("jsoncode")).getText());
    }

    @Test
    void emptyTextIsRefusedAndConfirmedJsonGoesBackFormatted() {
        String o = Scripts.text(Scripts.play("H6-json-import.json"));
        // Confirming with empty text is refused with the fill-in message.
        assertTrue(o.contains("\"text\":\"请填写json格式数据。"), o);
        // Confirmed JSON is returned pretty-printed with a two-space indent; the quotes and line
        // breaks appear escaped because the data sits inside the output text.
        assertTrue(o.contains("\"returnData\":\"{\\n  \\\"number\\\" : \\\"V001\\\",\\n  \\\"lines\\\" : [ {\\n    \\\"qty\\\" : 2"), o);
    }
}
