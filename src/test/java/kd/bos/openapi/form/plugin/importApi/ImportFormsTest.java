/* Jobs E4-E7: the .dts file import dialog, its job progress and result forms, and the cloud-update import. */
package kd.bos.openapi.form.plugin.importApi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scripts;

/**
 * Plays recorded import scripts and checks the joined output text for result counts, error lines
 * and closing or background behaviour.
 */
class ImportFormsTest {

    private static String out(String script) {
        return Scripts.text(Scripts.play(script));
    }

    @Test
    void dtsImportKeepsExistingApisInIgnoreModeReportsBadLinesAndClosesWhenDone() {
        String o = out("E4-dts-file-import.json");
        // Counts follow the E4 script: one imported, three failed and one ignored, with a trailing
        // space.
        assertTrue(o.contains("\"text\":\"成功API：1个，失败API：3个，忽略API：1个 \""), o);
        assertTrue(o.contains("[API服务]gl_voucher_save：已忽略") && o.contains("\"fnumber\":\"gl_voucher_audit\""), o);
        // Error lines show a label before "：" and never "null：", even for a bad line whose name is
        // missing.
        assertTrue(o.contains("[API服务]：") && o.contains("[notes.dts]：") && !o.contains("null："), o);
        assertTrue(o.contains("[no_such]x1：非法dts。"), o);
        assertTrue(o.contains("\"name\":\"errorLog_") && o.contains("\"download\":{\"visible\":true}"), o);
        assertTrue(o.contains("\"on\":\"openapi_import\",\"text\":\"openapi_import\",\"returnData\":true"), o);
        // gl_voucher_save was ignored in ignore mode, so no row for it is written.
        assertFalse(o.contains("\"fnumber\":\"gl_voucher_save\""), o);
    }

    @Test
    void stoppedImportSaysSoWithoutAnErrorAndBackgroundImportShowsItsResultForm() {
        String o = out("E5-import-progress-stop.json");
        assertTrue(o.contains("任务还没有执行完毕，您是否确认要转入后台执行？") && o.contains("ABORTED"), o);
        // Stopping shows ABORTED and a terminated description, and no error is raised.
        assertTrue(o.contains("\"job_resultdesc\":{\"text\":\"任务已终止\"}") && !o.contains("\"kind\":\"error\""), o);
        o = out("E6-import-result-show.json");
        assertTrue(o.contains("\"text\":\"openapi_importing_asyn_sh\""), o);
        assertTrue(o.contains("\"job_result\":{\"key\":\"job_result\",\"type\":\"Label\",\"visible\":true,\"enable\":true,"
                + "\"text\":\"成功API：2个，失败API：1个，忽略API：0个 \"}"), o);
    }

    @Test
    void cloudUpdateOfV2AndV3ApisSaysCloudUpdateAndOffersTheErrorLog() {
        // The same checks run for both the v2 and v3 script, with counts of 1 succeeded and 2
        // failed.
        for (String s : new String[] {"E7-cloud-update-import.json", "E7-cloud-update-import-v3.json"}) {
            String o = out(s);
            assertTrue(o.contains("\"percent\":100,\"text\":\"云更新完成\"") && o.contains("成功API：1个，失败API：2个，忽略API：0个"), o);
            assertTrue(o.contains("\"download\":{\"key\":\"download\",\"type\":\"Control\",\"visible\":true"), o);
            // The "(?s)" flag lets "." cross line breaks, so the content may start with either
            // label wherever it appears.
            assertTrue(o.matches("(?s).*\"content\":\"\\[(API服务|RESTful API)].*") && o.contains("JSONException"), o);
        }
    }
}
