/*
 * Plays the F9 signed-call script three ways. Each test passes an edit that changes the parsed
 * script JSON before Launcher.play runs it. The tests then look for an error text in the joined
 * output: a stale key is refused, a missing usable client is reported, and an unreachable cloud
 * URL is reported. isv.id is cleared after each test.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Scanner;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Launcher;
import kd.bos.host.Scripts;

/** Job F9: the cloud update form's calls to the resource cloud, signed by this account's approved client. */
class OpenApiDigestAuthUtilTest {

    /**
     * Clears isv.id after each test, so a value set while playing the script does not carry into
     * the next test.
     */
    @AfterEach
    void restore() {
        System.clearProperty("isv.id");
    }

    /** The F9 script, changed by edit, played; its output as one text. */
    private static String f9(Consumer<JSONObject> edit) throws Exception {
        try (InputStream in = OpenApiDigestAuthUtilTest.class.getResourceAsStream("/scripts/F9-signed-cloud-call.json")) {
            // The \A delimiter makes Scanner return the whole resource as one token.
            JSONObject s = JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            // The edit mutates the parsed script in place, so it must run before it is serialized
            // and played.
            edit.accept(s);
            return Scripts.text(Launcher.play(s.toJSONString()));
        }
    }

    @Test
    void f9CallSignedWithAStaleKeyIsRefused() throws Exception {
        // An empty edit plays the script unchanged; its stored key makes the signature check fail.
        String out = f9(s -> { });
        assertTrue(out.contains("\"kind\":\"error\",\"on\":\"openapi_cloud_update\",\"text\":\"signature is invalid\""));
    }

    @Test
    void f9OnlyAnApprovedClientOfThisAccountSigns() throws Exception {
        // Replaces the client rows with two rows sharing one number, differing in status and
        // account, so signing finds no client the form accepts.
        String out = f9(s -> s.getJSONObject("rows").put("iscr_app_apply", JSONArray.parseArray(
                "[{\"number\":\"client_demo\",\"publickey\":\"k3y-demo-2026\",\"status\":\"A\",\"tenantid\":\"tenant\",\"accountid\":\"100001\"},"
                + "{\"number\":\"client_demo\",\"publickey\":\"k3y-demo-2026\",\"status\":\"B\",\"tenantid\":\"tenant\",\"accountid\":\"other\"}]")));
        assertTrue(out.contains("云资源应用未开通"), out);
    }

    @Test
    void f9UnreachableCloudIsReported() throws Exception {
        String out = f9(s -> {
            // Removing resourceCloud and pointing the URL at port 1 on localhost makes the
            // connection fail.
            s.remove("resourceCloud");
            s.getJSONObject("settings").put("openapi.resourcecloud.url", "http://localhost:1");
        });
        assertTrue(out.contains("您填写的云端地址无法连接"), out);
    }
}
