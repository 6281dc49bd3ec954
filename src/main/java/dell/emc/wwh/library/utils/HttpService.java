/*
 * Sends GET requests to a fixed base URL and decodes JSON responses with Gson. getJson calls
 * executeGet, which adds a fixed User-Agent and an Authorization header before running the request
 * on this instance's client.
 */
package dell.emc.wwh.library.utils;

import com.google.gson.Gson;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class HttpService {
    /**
     * One Gson instance is shared by all HttpService objects.
     */
    private static Gson gson = new Gson();
    private String url;
    private String USER_AGENT = "Mozilla/5.0";
    /**
     * Each HttpService builds its own client, which is then reused for all of its requests.
     */
    private HttpClient client = HttpClientBuilder.create().build();

    public HttpService(String host, int port) {
        this.url = "http://" + host + ":" + port;
    }

    public HttpService(String url) {
        this.url = url;
    }

    /**
     * Each request carries the same fixed Authorization header value.
     */
    private void setAuthentication(HttpRequest request) {
        request.setHeader("Authorization", "<AUTHORIZATION_TOKEN>");
    }

    public HttpResponse executeGet(String path) throws IOException {
        // The path is joined to the base URL with no separator added, so the caller supplies any
        // slash.
        HttpGet request = new HttpGet(url + path);

        request.setHeader("User-Agent", USER_AGENT);

        setAuthentication(request);
        HttpResponse response = client.execute(request);
        return response;
    }

    public <T> T getJson(String path, Class<T> responseClass) throws IOException {
        HttpResponse httpResponse = executeGet(path);

        // The whole response body is read as a string and mapped onto responseClass. The HTTP
        // status code is not checked first.
        return gson.fromJson(EntityUtils.toString(httpResponse.getEntity()), responseClass);
    }
}
