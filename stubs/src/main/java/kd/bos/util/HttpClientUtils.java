/* Stand-in for the form platform's HTTP client: posts JSON with Apache HttpClient. */
package kd.bos.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Posts the JSON body through a new default client with the given timeouts, returning the response
 * body as UTF-8 text.
 */
public class HttpClientUtils {
    public static String postjson(String url, Map<String, String> header, String json, int connectTimeout,
            int readTimeout) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
        if (header != null) {
            for (Map.Entry<String, String> e : header.entrySet()) {
                post.setHeader(e.getKey(), e.getValue());
            }
        }
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(post)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
