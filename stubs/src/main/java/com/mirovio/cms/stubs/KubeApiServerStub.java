package com.mirovio.cms.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Kubernetes API server: holds the objects of a seed file (a JSON array), answers GET of a
 * namespaced cronjob or configmap, and applies the "replace" operations of a JSON-patch PATCH to it.
 * Usage: KubeApiServerStub PORT SEED_FILE
 */
public class KubeApiServerStub {

    private static final Pattern OBJECT_PATH = Pattern.compile("^/apis?/(?:batch/)?v1/namespaces/([^/]+)/(cronjobs|configmaps)/([^/]+)$");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, ObjectNode> objects = new ConcurrentHashMap<>();

    private KubeApiServerStub(Path seed) throws IOException {
        for (JsonNode object : MAPPER.readTree(seed.toFile())) {
            JsonNode metadata = object.get("metadata");
            objects.put(key(object.get("kind").asText().toLowerCase() + "s", metadata.get("namespace").asText(), metadata.get("name").asText()),
                    (ObjectNode) object);
        }
    }

    public static HttpServer start(int port, Path seed) throws IOException {
        return StubHttp.start(port, new KubeApiServerStub(seed)::handle);
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Kubernetes API server stand-in on 127.0.0.1:" + server.getAddress().getPort() + " seeded from " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = OBJECT_PATH.matcher(exchange.getRequestURI().getPath());
        ObjectNode object = matcher.matches() ? objects.get(key(matcher.group(2), matcher.group(1), matcher.group(3))) : null;
        if (object == null) {
            StubHttp.respond(exchange, 404, "{\"kind\":\"Status\",\"status\":\"Failure\",\"reason\":\"NotFound\",\"code\":404}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Any method other than PATCH, DELETE included, only returns the stored object, unlike
        // Kubernetes; the body is always read as a JSON-patch array whatever its Content-Type,
        // while Kubernetes also takes merge and strategic-merge patches.
        if ("PATCH".equals(exchange.getRequestMethod())) {
            for (JsonNode operation : MAPPER.readTree(exchange.getRequestBody())) {
                // Operations other than replace are skipped silently, unlike Kubernetes, which
                // applies or rejects them.
                if ("replace".equals(operation.path("op").asText()))
                    replace(object, operation.get("path").asText(), operation.get("value"));
            }
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        StubHttp.respond(exchange, 200, MAPPER.writeValueAsBytes(object));
    }

    private static void replace(ObjectNode object, String pointer, JsonNode value) {
        String[] segments = pointer.substring(1).split("/");
        ObjectNode parent = object;
        for (int i = 0; i < segments.length - 1; i++)
            parent = (ObjectNode) parent.get(unescape(segments[i]));
        parent.set(unescape(segments[segments.length - 1]), value);
    }

    private static String unescape(String segment) {
        return segment.replace("~1", "/").replace("~0", "~");
    }

    private static String key(String plural, String namespace, String name) {
        return plural + "/" + namespace + "/" + name;
    }
}
