/*
 * HTTP calls of the open API forms: posts a JSON body with the given headers and timeouts
 * (milliseconds) and returns the response body as UTF-8 text, whatever the status code.
 */
package kd.bos.openapi.base.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public final class HttpClientOpenUtils {

    private HttpClientOpenUtils() {
    }

    /**
     * Each call builds its own default client and closes it with the response, so nothing is
     * pooled between calls; connect, read and protocol failures reach the caller as IOException.
     */
    public static String postjson(String url, Map<String, String> header, String json, int connectionTimeout,
            int readTimeout) throws IOException {
        HttpPost post = new HttpPost(url);
        // connectionTimeout bounds both opening the connection and leasing one from the client's
        // pool, and readTimeout is the socket timeout between packets; in HttpClient 0 means no
        // limit.
        post.setConfig(RequestConfig.custom().setConnectTimeout(connectionTimeout)
                .setConnectionRequestTimeout(connectionTimeout).setSocketTimeout(readTimeout).build());
        if (header != null) {
            // setHeader replaces an earlier header of the same name, so each map entry ends up as
            // one header.
            header.forEach(post::setHeader);
        }
        // A null json is sent as an empty body that is still typed application/json with the UTF-8
        // charset.
        post.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(post)) {
            HttpEntity entity = response.getEntity();
            // The status code is never checked, so an error page comes back as text, and a
            // response without a body gives "" rather than null.
            return entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        }
    }
}
