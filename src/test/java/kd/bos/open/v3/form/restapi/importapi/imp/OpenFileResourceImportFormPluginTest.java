/* Jobs I4, I5: the resource file import bill (parse, import, inspect rows), played from their scripts. */
package kd.bos.open.v3.form.restapi.importapi.imp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scripts;

class OpenFileResourceImportFormPluginTest {

    /**
     * Turns the output of step i alone into text by taking the one-element sublist at i; an index
     * equal to the list size makes subList throw IndexOutOfBoundsException.
     */
    private static String step(List<Map<String, Object>> out, int i) {
        return Scripts.text(out.subList(i, i + 1));
    }

    @Test
    void parseThenImportExportedFileAndListShowsTheApis() {
        List<Map<String, Object>> o = Scripts.play("I4-resource-file-import.json");
        // The parse tip counts two main resources and one dependency resource.
        assertTrue(step(o, 4).contains("解析完成：主资源2个，依赖资源1个。"), step(o, 4));
        // The step right after parsing shows the bill in progress PARSED and lists
        // gl_voucher_delete as a main resource.
        assertTrue(step(o, 5).contains("\"progress\":\"PARSED\"") && step(o, 5).contains("\"main_number\":\"gl_voucher_delete\""));
        // A dependency that is missing locally is named in the message, here voucher_tag, under a
        // heading that caps the list at twenty entries.
        assertTrue(step(o, 6).contains("不存在（最多显示20个）voucher_tag"), step(o, 6));
        assertTrue(step(o, 8).contains("成功：2，失败：0，忽略：0"), step(o, 8));
        String done = step(o, 9);
        // After the import the bill header reads IMPORTED with state SUCCESS, in this key order.
        assertTrue(done.contains("\"fprogress\":\"IMPORTED\",\"fstate\":\"SUCCESS\""), done);
        // the rows keep the states the job stored and are colored by them
        assertTrue(done.contains("\"fnumber\":\"gl_voucher_delete\"") && !done.contains("\"fstate\":\"READY\"")
                && done.contains("\"1:main_state:#1BA854\""), done);
        String list = step(o, 10);
        // The API list opened at the end shows the imported numbers.
        assertTrue(list.contains("\"number\":\"gl_voucher_delete\"") && list.contains("\"name\":\"Voucher query\""), list);
    }

    @Test
    void v2BillParsesApiListLinesAsMainAndImportsThem() {
        List<Map<String, Object>> o = Scripts.play("I4-resource-file-import-v2.json");
        assertTrue(step(o, 4).contains("解析完成：主资源2个，依赖资源0个。"), step(o, 4));
        // The v2 bill runs its import through the OpenImportTask2 job class.
        assertTrue(step(o, 7).contains("kd.bos.openapi.base.task.importTask.OpenImportTask2"));
        String done = step(o, 9);
        // No row is left in READY after the v2 import, and the tip counts two successful and zero
        // failed APIs.
        assertTrue(done.contains("成功API：2个，失败API：0个") && !done.contains("\"fstate\":\"READY\""), done);
        assertTrue(step(o, 8).contains("\"fnumber\":\"gl_voucher_audit\""));
        assertTrue(step(o, 10).contains("\"number\":\"gl_voucher_audit\""), step(o, 10)); // the v2 list reloaded
    }

    @Test
    void rowsShowTheirStateAndOfferTraceDiffExportAndMode() {
        List<Map<String, Object>> o = Scripts.play("I5-import-inspect-rows.json");
        // Main rows are colored by their state: the first two share one color and the third gets
        // another.
        assertTrue(step(o, 0).contains("\"cellStyles\":[\"0:main_state:#FB2323\",\"1:main_state:#FB2323\",\"2:main_state:#F08705\"]"));
        assertTrue(step(o, 0).contains("\"cellStyles\":[\"0:ref_state:#F08705\",\"1:ref_state:#1BA854\"]"));
        // Selecting a failed main row makes its stack-trace button visible.
        assertTrue(step(o, 1).contains("\"btn_main_res_stacktrace\":{\"visible\":true}"), step(o, 1));
        // The doubled backslash matches a newline as it is escaped in the JSON output.
        assertTrue(step(o, 2).contains("异常详情\\njava.lang.IllegalStateException: group 88 not found"));
        String ignored = step(o, 3);
        // For an ignored row the diff and trace buttons are hidden and the force-cover button is
        // shown.
        assertTrue(ignored.contains("\"btn_main_res_diff_comp\":{\"visible\":false}")
                && ignored.contains("\"btn_main_force_cover\":{\"visible\":true}")
                && ignored.contains("\"btn_main_res_stacktrace\":{\"visible\":false}"), ignored);
        // The export text lists each resource by its number and id, with the id indented by a tab.
        assertTrue(step(o, 5).contains("Number:gl_voucher_query\\n\\tID:7001") && step(o, 5).contains("ID:7005"));
        assertTrue(step(o, 7).contains("\"text\":\"open_diff_comp\"") && step(o, 7).contains("Voucher query (old)"));
        assertTrue(step(o, 9).contains("\"btn_ref_omitted_msg\":{\"visible\":true}"));
        assertTrue(step(o, 10).contains("忽略原因\\n已存在，按关联方式保留本地资源"));
        assertTrue(step(o, 12).contains("请选择需要变更导入方式的依赖资源。"));
        // No stored table appears in that step, so the mode change refused for lack of a selection
        // writes nothing.
        assertFalse(step(o, 12).contains("\"stored\":{\"t_"));
        String mode = step(o, 14);
        // Two picked dependencies get UPDATE as their importing operation, and the tip counts
        // them.
        assertTrue(mode.contains("选定的2个依赖资源已被设置为“覆盖”导入方式。") && mode.contains("\"fimporting_operation\":\"UPDATE\""), mode);
    }
}
