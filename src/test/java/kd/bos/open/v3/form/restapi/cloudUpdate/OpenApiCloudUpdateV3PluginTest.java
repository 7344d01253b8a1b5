/* Jobs I1-I3: the v3 cloud update list over the stand-in resource cloud, played from their scripts. */
package kd.bos.open.v3.form.restapi.cloudUpdate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scripts;

class OpenApiCloudUpdateV3PluginTest {

    private static String step(List<Map<String, Object>> out, int i) {
        return Scripts.text(out.subList(i, i + 1));
    }

    @Test
    void browseComparesWithLocalFiltersByObjectAndPages() {
        List<Map<String, Object>> o = Scripts.play("I1-v3-cloud-browse.json");
        String open = step(o, 0);
        assertTrue(open.contains("\"localmodifytime\":\"2026-12-01 10:00:00\",\"type\":2"), open);
        assertTrue(open.contains("\"cloudmodifytime\":\"2026-11-01 08:00:00\",\"type\":1"), open);
        // the object node sends the object's number: the two voucher APIs stay listed
        assertFalse(step(o, 4).contains("\"entryentity\":[]"), step(o, 4));
        String page2 = step(o, 7);
        assertTrue(page2.contains("ar_invoice_query") && !page2.contains("gl_voucher"), page2);
        // a cloud without APIs is chosen: expanding a node keeps the grid to that cloud
        assertTrue(step(o, 10).contains("\"entryentity\":[]"), step(o, 10));
    }

    @Test
    void pullNeedsARowThenImportsAndRefreshes() {
        List<Map<String, Object>> o = Scripts.play("I2-v3-cloud-pull.json");
        assertTrue(step(o, 1).contains("请选择API。"));
        String pull = step(o, 3);
        assertTrue(pull.contains("\"isFromResourceCloud_V3\":true") && pull.contains("成功API：2个，失败API：0个"), pull);
        assertTrue(pull.contains("\"fnumber\":\"gl_voucher_save\""), pull);
        assertFalse(step(o, 4).contains("\"type\":2"), step(o, 4));
    }

    @Test
    void diffNeedsOneLocalRow() {
        List<Map<String, Object>> o = Scripts.play("I3-v3-cloud-diff.json");
        assertTrue(step(o, 2).contains("请选择一条API。"));
        assertTrue(step(o, 4).contains("所选API本地不存在"));
        String diff = step(o, 6);
        assertTrue(diff.contains("\"text\":\"open_diff_comp\"") && diff.contains("Voucher query (old)"), diff);
    }
}
