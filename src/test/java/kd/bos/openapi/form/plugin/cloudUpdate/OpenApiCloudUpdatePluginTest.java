/*
 * Plays the F8 cloud-update script and reads its per-step output by index: the listing at step 1,
 * the empty-selection refusal at step 2, a narrower listing at step 3, the import result at step
 * 6, the listing again at step 7 and the diff form at step 9. types() turns a step's changed views
 * into a number-to-mark map. After the script, the local API list is queried to check which modify
 * times were taken from the cloud.
 */
package kd.bos.openapi.form.plugin.cloudUpdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Scripts;
import kd.bos.servicehelper.QueryServiceHelper;

/** Job F8: the v2 cloud update lists the cloud's APIs, marks what is newer and pulls two of them. */
class OpenApiCloudUpdatePluginTest {

    /**
     * Clears isv.id after each test, so a value set during this one does not reach the next.
     */
    @AfterEach
    void clearIsv() {
        System.clearProperty("isv.id");
    }

    @Test
    void f8ListCompareImportAndDiff() {
        List<Map<String, Object>> out = Scripts.play("F8-cloud-update.json");
        // this ISV's APIs only: 1 = not local, 2 = newer in the cloud, 3 = up to date
        assertEquals("{gl_voucher_query=2, gl_account_save=3, ar_invoice_query=1}", types(out.get(1)).toString());
        assertTrue(Scripts.text(out.subList(2, 3)).contains("请选择API。"));
        // After narrowing, step 3 lists only the two APIs that exist locally.
        assertEquals("{gl_voucher_query=2, gl_account_save=3}", types(out.get(3)).toString());
        String imported = Scripts.text(out.subList(6, 7));
        assertTrue(imported.contains("\"text\":\"openapi_importing\""));
        assertTrue(imported.contains("成功API：2个，失败API：0个，忽略API：0个"));
        // After importing two of them, all three are marked 3, up to date.
        assertEquals("{gl_voucher_query=3, gl_account_save=3, ar_invoice_query=3}", types(out.get(7)).toString());
        assertTrue(Scripts.text(out.subList(9, 10)).contains("\"text\":\"open_diff_comp\""));
        Map<String, String> local = new LinkedHashMap<>();
        // Rows come back ordered by id, so the map keeps local insertion order.
        for (DynamicObject api : QueryServiceHelper.query("openapi_apilist", "number,stdmodifytime", null, "id")) {
            local.put(api.getString("number"), String.valueOf(Host.plain(api.get("stdmodifytime"))));
        }
        assertEquals("{gl_voucher_query=2026-12-10 09:00:00, gl_account_save=2026-11-01 08:00:00, "
                + "ar_invoice_query=2026-12-12 15:30:00}", local.toString());
    }

    /** The cloud rows shown after a step: number -> mark. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> types(Map<String, Object> step) {
        // Gathers rows from every changed view that has an entryentity list; when a number appears
        // twice, the later view's mark wins, but LinkedHashMap keeps the order in which the number
        // first appeared.
        Map<String, Object> marks = new LinkedHashMap<>();
        for (Object view : ((Map<String, Object>) step.get("changed")).values()) {
            Map<String, Object> values = (Map<String, Object>) ((Map<String, Object>) view).get("values");
            if (values != null && values.get("entryentity") != null) {
                for (Map<String, Object> row : (List<Map<String, Object>>) values.get("entryentity")) {
                    marks.put((String) row.get("number"), row.get("type"));
                }
            }
        }
        return marks;
    }
}
