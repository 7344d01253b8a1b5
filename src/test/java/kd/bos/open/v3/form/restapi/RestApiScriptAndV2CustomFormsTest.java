/* Jobs H10-H11: an API built from a v2 custom API synced again; the script API editor's text stored. */
package kd.bos.open.v3.form.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Launcher;
import kd.bos.host.Scripts;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class RestApiScriptAndV2CustomFormsTest {

    @Test
    void syncAfterYesRebuildsTheApiFromTheV2Api() {
        String o = Scripts.text(Scripts.play("H10-v2-custom-api-sync.json"));
        // The v2api field is shown, enabled and required.
        assertTrue(o.contains("\"v2api\":{\"key\":\"v2api\",\"type\":\"BasedataEdit\",\"visible\":true,\"enable\":true,\"mustInput\":true}"), o);
        // The sync_ok prompt must appear before the success message, so the rebuild only happens
        // after Yes.
        assertTrue(o.indexOf("\"id\":\"sync_ok\"") < o.indexOf("同步成功。"), o);
        // The rebuilt API takes its name, description and method from the v2 API, with type
        // v2_custom_java.
        assertTrue(o.contains("\"fname\":\"Sync rates\",\"fdescription\":\"Pulls the day's rates\",\"ftype\":\"v2_custom_java\",\"fmethod\":\"GET\""), o);
        assertTrue(o.contains("\"freq_query_name\":\"currency\",\"freq_query_required\":\"1\""), o);
        assertTrue(o.contains("\"fresp_body_full_name\":\"rates.rate\"") && o.contains("\"fresp_body_type\":\"decimal\""), o);
        // In the saved request body table nothing is added or changed, and a row holding "stale"
        // is deleted.
        assertTrue(o.matches("(?s).*\"t_open_rest_req_body\":\\{\"added\":\\[\\],\"changed\":\\[\\],\"deleted\":\\[\\{[^}]*\"stale\".*"), o);
        // the v2 API turned POST: the parameters go to the body, required kept, and the query rows go
        Store.execute("UPDATE t_open_apiservice SET fhttpmethod = 'post' WHERE fid = 81");
        Host h = new Host();
        // Opens stored API 91 in EDIT, runs sync and answers Yes to sync_ok; afterwards the model
        // has no query rows and its first body row is still required.
        FormView v = h.open("open_rest_api_v2_java", null, OperationStatus.EDIT, 91L);
        v.invokeOperation("sync");
        h.answer("sync_ok", "Yes");
        DynamicObject api = v.getModel().getDataEntity(true);
        assertEquals(0, api.getDynamicObjectCollection("open_rest_req_querys").size());
        assertTrue(api.getDynamicObjectCollection("open_rest_req_body").get(0).getBoolean("req_body_required"));
    }

    @Test
    void upgradedV2CustomApiOpensFilledFromIt() {
        // Launcher.play runs an inline script: the form, parameters pointing at custom v2 API 81,
        // and rows seeding openapi_apilist.
        String o = Scripts.text(Launcher.play("{\"form\": \"open_rest_api_v2_java\", "
                + "\"params\": {\"v2ApiId\": 81, \"v2ApiType\": \"openapi_customapi\", \"isCustom\": true}, "
                + "\"rows\": {\"openapi_apilist\": [{\"id\": 81, \"number\": \"sync_rates\", \"name\": \"Sync rates\", \"version\": \"2\"}]}}"));
        // The new API takes the v2 name, gets an empty description, and has type v2_custom_java.
        assertTrue(o.contains("\"name\":\"Sync rates\",\"description\":\"\",\"type\":\"v2_custom_java\""), o);
    }

    @Test
    void editorShowsTheStoredScriptAndSaveKeepsWhatWasTyped() {
        String o = Scripts.text(Scripts.play("H11-script-api.json"));
        // The editor shows the stored script, and its 400 tab is visible.
        assertTrue(o.contains("\"text\":\"return {ok: true};\"") && o.contains("\"tabpage_400\":{\"key\":\"tabpage_400\",\"type\":\"TabPage\",\"visible\":true"), o);
        // Saving stores the script as typed, line breaks included, in fudf_script_tag.
        assertTrue(o.contains("\"fudf_script_tag\":\"var body = $request.body;\\nreturn {echo: body};\""), o);
        // a new script API is stored with its type, route key and URL
        o = Scripts.text(Launcher.play("{\"form\": \"open_rest_script_api\", \"steps\": [{\"set\": \"number\", \"value\": \"s1\"}, "
                + "{\"set\": \"resource_path\", \"value\": \"/s1\"}, {\"op\": \"save\"}]}"));
        // With only a number and a path set, the script API is stored as POST, and its route key
        // is the method plus the path alone.
        assertTrue(o.contains("\"ftype\":\"udf_script\",\"fmethod\":\"POST\",\"fresource_path\":\"/s1\",\"froute_unique_key\":\"POST /s1\","), o);
    }
}
