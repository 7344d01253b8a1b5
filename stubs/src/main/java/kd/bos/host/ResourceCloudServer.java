/*
 * Stand-in for the resource cloud, served on loopback. It holds API definitions in a data folder:
 * index.json lists each API's summary (apiId, number, name, appName, objName, httpmethod, urlformat,
 * cosmicver, apiservicetype, isvid, stdmodifytime, version, cloudCode, appCode, objCode,
 * customsortCode, file) and each file holds the API's .dts text; clients.json maps each client's
 * appId to its signing key. Every call must carry a valid HMAC-SHA256 signature of
 * "2\n<timestamp>\n<nonce>\n<body>" under the client's key, else it is refused.
 * POST /openapi/resource/findApiByPage answers one page of the matching summaries;
 * POST /openapi/resource/findApi answers the .dts text of the listed apiIds.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ResourceCloudServer {
    private static final String[] CONDITIONS = {"isvid", "cloudCode", "appCode", "objCode", "customsortCode", "version"};
    private static HttpServer server;
    private static Path data;

    private ResourceCloudServer() {
    }

    /** Serves the given data folder and points the setting openapi.resourcecloud.url at it. */
    public static synchronized String start(Path folder) {
        data = folder;
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/openapi/resource/findApiByPage", ex -> handle(ex, true));
            server.createContext("/openapi/resource/findApi", ex -> handle(ex, false));
            server.start();
        }
        Settings.set("openapi.resourcecloud.url", "http://localhost:" + server.getAddress().getPort());
        return Settings.get("openapi.resourcecloud.url", null);
    }

    private static void handle(HttpExchange ex, boolean page) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody(); Scanner s = new Scanner(in, "UTF-8")) {
            body = s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
        JSONObject answer;
        if (!signed(ex, body)) {
            // a refused caller gets the login error code "601" and its reason in errorMsg
            answer = new JSONObject().fluentPut("status", false).fluentPut("errorCode", "601")
                    .fluentPut("errorMsg", "signature is invalid");
        } else {
            JSONObject request = JSON.parseObject(body);
            answer = new JSONObject().fluentPut("status", true).fluentPut("errorCode", "0")
                    .fluentPut("data", page ? findApiByPage(request) : findApi(request));
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject findApiByPage(JSONObject request) throws IOException {
        JSONObject conditions = request.getJSONObject("data") == null ? new JSONObject() : request.getJSONObject("data");
        JSONArray ids = conditions.getJSONArray("apiIdList");
        List<Object> matches = new ArrayList<>();
        for (Object item : index()) {
            JSONObject api = (JSONObject) item;
            boolean match = ids == null || ids.isEmpty() || listed(ids, api);
            for (String key : CONDITIONS) {
                String wanted = conditions.getString(key);
                match &= wanted == null || wanted.isEmpty() || wanted.equals(api.getString(key));
            }
            if (match) {
                JSONObject summary = (JSONObject) api.clone();
                summary.remove("file");
                matches.add(summary);
            }
        }
        int size = request.getIntValue("pageSize") <= 0 ? matches.size() : request.getIntValue("pageSize");
        int from = Math.min(matches.size(), Math.max(0, request.getIntValue("pageNo") - 1) * size);
        return new JSONObject().fluentPut("totalCount", matches.size())
                .fluentPut("apiList", matches.subList(from, Math.min(matches.size(), from + size)));
    }

    private static JSONObject findApi(JSONObject request) throws IOException {
        JSONArray ids = request.getJSONArray("apiIdList");
        StringBuilder text = new StringBuilder();
        for (Object item : index()) {
            JSONObject api = (JSONObject) item;
            if (ids != null && listed(ids, api)) {
                String dts = new String(Files.readAllBytes(data.resolve(api.getString("file"))), StandardCharsets.UTF_8);
                text.append(dts.endsWith("\n") || dts.isEmpty() ? dts : dts + "\n");
            }
        }
        List<String> list = new ArrayList<>();
        if (text.length() > 0) {
            list.add(text.toString());
        }
        return new JSONObject().fluentPut("apiDataList", list);
    }

    private static boolean listed(JSONArray ids, JSONObject api) {
        for (int i = 0; i < ids.size(); i++) {
            if (Objects.equals(ids.getLong(i), api.getLong("apiId"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray index() throws IOException {
        return JSON.parseArray(new String(Files.readAllBytes(data.resolve("index.json")), StandardCharsets.UTF_8));
    }

    private static boolean signed(HttpExchange ex, String body) {
        try {
            JSONObject clients = JSON.parseObject(new String(Files.readAllBytes(data.resolve("clients.json")), StandardCharsets.UTF_8));
            String key = clients.getString(ex.getRequestHeaders().getFirst("appId"));
            if (key == null) {
                return false;
            }
            String text = "2\n" + ex.getRequestHeaders().getFirst("timestamp") + "\n"
                    + ex.getRequestHeaders().getFirst("signatureNonce") + "\n" + body;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return Objects.equals(expected, ex.getRequestHeaders().getFirst("signature"));
        } catch (Exception e) {
            return false;
        }
    }
}
