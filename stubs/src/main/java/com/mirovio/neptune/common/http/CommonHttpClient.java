package com.mirovio.neptune.common.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.neptune.common.http.exception.RequestException;
import com.mirovio.neptune.common.http.util.HttpMethod;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the platform's shared HTTP client: real HTTP with the JDK's client, to the base address
 * in the system property {@value #BASE_URL_PROPERTY} (this machine by default).
 */
public class CommonHttpClient {

    public static final String BASE_URL_PROPERTY = "neptune.http.baseUrl";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8090";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String baseUrl;
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private CommonHttpClient(String baseUrl) {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
    }

    /** The body is null, a String or a byte[]; a non-2xx status is returned, not thrown. */
    public ResponseEntity sendHttpRequest(String path, Object body, HttpMethod method, Map<String, String> headers) {
        return sendHttpRequestReturnBytes(path, body, method, headers);
    }

    public ResponseEntity sendHttpRequestReturnBytes(String path, Object body, HttpMethod method, Map<String, String> headers) {
        byte[] content = body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body;
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + (path.startsWith("/") ? "" : "/") + path))
                .method(method.name(), content == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(content));
        if (headers != null)
            headers.forEach(request::header);
        try {
            HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            response.headers().map().forEach((name, values) -> responseHeaders.put(name, String.join(",", values)));
            return new ResponseEntity(response.statusCode(), response.body(), responseHeaders);
        } catch (IOException e) {
            throw new RequestException("request to " + path + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RequestException("request to " + path + " interrupted", e);
        }
    }

    public void validateResponse(ResponseEntity entity) {
        if (entity.getStatusCode() < 200 || entity.getStatusCode() >= 300)
            throw new RequestException("request failed with status " + entity.getStatusCode() + ": " + entity.getBody());
    }

    /** POSTs the uID and the params as one JSON object to the web service; its JSON answer is returned as a map. */
    public Map<String, String> sendWPCLRequest(String servicePath, String uID, Map<String, String> params) {
        Map<String, String> request = new HashMap<>(params);
        request.put("uID", uID);
        try {
            Map<String, String> headers = Map.of("Content-Type", "application/json");
            ResponseEntity entity = sendHttpRequest(servicePath, MAPPER.writeValueAsString(request), HttpMethod.POST, headers);
            validateResponse(entity);
            return MAPPER.readValue(entity.getBody(), new TypeReference<Map<String, String>>() { });
        } catch (IOException e) {
            throw new RequestException("web-service call to " + servicePath + " failed", e);
        }
    }

    public static class CommonHttpClientBuilder {

        public CommonHttpClient build() {
            return new CommonHttpClient(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL));
        }
    }
}
