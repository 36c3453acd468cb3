package com.mirovio.neptune.common.http;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Stand-in for the platform HTTP library's response: status, body and headers. */
public class ResponseEntity {

    private final int statusCode;
    private final byte[] bytes;
    private final Map<String, String> responseHeaders;

    public ResponseEntity(int statusCode, byte[] bytes, Map<String, String> responseHeaders) {
        this.statusCode = statusCode;
        this.bytes = bytes;
        this.responseHeaders = responseHeaders;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }
}
