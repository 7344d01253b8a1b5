/* Jobs H10-H11: an API built from a v2 custom API synced again; the script API editor's text stored. */
package kd.bos.open.v3.form.restapi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scripts;

class RestApiScriptAndV2CustomFormsTest {

    @Test
    void syncAfterYesRebuildsTheApiFromTheV2Api() {
        String o = Scripts.text(Scripts.play("H10-v2-custom-api-sync.json"));
        assertTrue(o.contains("\"v2api\":{\"key\":\"v2api\",\"type\":\"BasedataEdit\",\"visible\":true,\"enable\":true,\"mustInput\":true}"), o);
        assertTrue(o.indexOf("\"id\":\"sync_ok\"") < o.indexOf("同步成功。"), o);
        assertTrue(o.contains("\"fname\":\"Sync rates\",\"fdescription\":\"Pulls the day's rates\",\"ftype\":\"v2_custom_java\",\"fmethod\":\"GET\""), o);
        assertTrue(o.contains("\"freq_query_name\":\"currency\",\"freq_query_required\":\"1\""), o);
        assertTrue(o.contains("\"fresp_body_full_name\":\"rates.rate\"") && o.contains("\"fresp_body_type\":\"decimal\""), o);
    }

    @Test
    void editorShowsTheStoredScriptAndSaveKeepsWhatWasTyped() {
        String o = Scripts.text(Scripts.play("H11-script-api.json"));
        assertTrue(o.contains("\"text\":\"return {ok: true};\"") && o.contains("\"tabpage_400\":{\"key\":\"tabpage_400\",\"type\":\"TabPage\",\"visible\":true"), o);
        assertTrue(o.contains("\"fudf_script_tag\":\"var body = $request.body;\\nreturn {echo: body};\""), o);
    }
}
