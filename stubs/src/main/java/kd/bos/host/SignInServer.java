/*
 * Stand-in for the form platform's sign-in endpoints, served on loopback at the root of the domain URL
 * that start() sets: /api/getAppToken.do and /api/login.do (app token, then a user's access token) and
 * /kapi/v3/oauth/access_token. A token is issued only for a stored, enabled third-party app (third_app)
 * whose secret matches its stored syspwd, and for a stored user (bos_user); anything else is refused.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

public final class SignInServer {
    private static HttpServer server;
    private static final Map<String, String> APP_TOKENS = new ConcurrentHashMap<>();

    private SignInServer() {
    }

    /** Starts the server once and points the domain setting at it; returns the domain URL. */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/api/getAppToken.do", ex -> answer(ex, appToken(read(ex))));
            server.createContext("/api/login.do", ex -> answer(ex, login(read(ex))));
            server.createContext("/kapi/v3/oauth/access_token", ex -> answer(ex, accessToken(read(ex))));
            server.start();
        }
        Settings.set("kd.domain.url", "http://localhost:" + server.getAddress().getPort());
        return Settings.get("kd.domain.url", null);
    }

    private static JSONObject appToken(JSONObject body) {
        if (!secretMatches(body.getString("appId"), body.getString("appSecuret"))) {
            return refusal("appSecuret is wrong");
        }
        String token = UUID.randomUUID().toString();
        APP_TOKENS.put(token, body.getString("appId"));
        return success(new JSONObject().fluentPut("app_token", token));
    }

    private static JSONObject login(JSONObject body) {
        if (!APP_TOKENS.containsKey(String.valueOf(body.getString("apptoken")))) {
            return refusal("apptoken is invalid");
        }
        String field = "Mobile".equals(body.getString("usertype")) ? "phone" : "username";
        if (!QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter(field, "=", body.getString("user"))})) {
            return refusal("user not found");
        }
        return success(new JSONObject().fluentPut("access_token", UUID.randomUUID().toString())
                .fluentPut("expire_time", System.currentTimeMillis() + 7200_000L));
    }

    private static JSONObject accessToken(JSONObject body) {
        if (!secretMatches(body.getString("client_id"), body.getString("client_secret"))
                || !QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("username", "=", body.getString("user"))})) {
            return new JSONObject().fluentPut("errorCode", "401").fluentPut("message", "client_id or client_secret is wrong");
        }
        return new JSONObject().fluentPut("access_token", UUID.randomUUID().toString()).fluentPut("expires_in", 7200);
    }

    private static boolean secretMatches(String appNumber, String secret) {
        DynamicObject app = QueryServiceHelper.queryOne("third_app", "id,syspwd,enable",
                new QFilter[]{new QFilter("number", "=", appNumber)});
        return app != null && app.getBoolean("enable") && PasswordEncryptUtil.checkPassword(secret, app.getString("syspwd"));
    }

    private static JSONObject success(JSONObject data) {
        return new JSONObject().fluentPut("status", true).fluentPut("data", data);
    }

    private static JSONObject refusal(String message) {
        return new JSONObject().fluentPut("status", false).fluentPut("message", message);
    }

    private static JSONObject read(HttpExchange ex) {
        try (InputStream in = ex.getRequestBody(); Scanner s = new Scanner(in, "UTF-8")) {
            String text = s.useDelimiter("\\A").hasNext() ? s.next() : "{}";
            return JSON.parseObject(text);
        } catch (IOException e) {
            return new JSONObject();
        }
    }

    private static void answer(HttpExchange ex, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
