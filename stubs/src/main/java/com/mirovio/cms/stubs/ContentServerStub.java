package com.mirovio.cms.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the CMS content server: serves and stores files in a folder on disk, takes chunked uploads,
 * lists this machine as its one node, and answers the FileManager, ImageMagick and FFmpeg web services
 * (which drive other programs and are not rebuilt) with the uID and params they received.
 * Usage: ContentServerStub PORT FOLDER
 */
public class ContentServerStub {

    private static final Set<String> WEB_SERVICES = Set.of("/filemanager/services/FileSubsystemWebservice",
            "/imagemagick/services/ImageMagickWebService", "/ffmpeg/services/FfmpegWebservice");

    private final Path root;
    private final Map<String, Path> uploads = new ConcurrentHashMap<>();

    private ContentServerStub(Path root) {
        this.root = root;
    }

    public static HttpServer start(int port, Path root) throws IOException {
        return StubHttp.start(port, new ContentServerStub(root)::handle);
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Content server stand-in on 127.0.0.1:" + server.getAddress().getPort() + " over " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = StubHttp.query(exchange);
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("POST".equals(method) && WEB_SERVICES.contains(path)) {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            StubHttp.respond(exchange, 200, body);
        } else if ("POST".equals(method) && "/fileuploader/base64ImageUpload".equals(path)) {
            Path file = file(query.get("path"));
            Files.createDirectories(file.getParent());
            Files.write(file, Base64.getMimeDecoder().decode(body));
            StubHttp.respond(exchange, 200, new byte[0]);
        } else if ("POST".equals(method) && "/fileuploader/upload".equals(path)) {
            Path file = file(query.get("filePath"));
            Files.createDirectories(file.getParent());
            try (RandomAccessFile target = new RandomAccessFile(file.toFile(), "rw")) {
                target.setLength(Long.parseLong(exchange.getRequestHeaders().getFirst("X-File-Size")));
            }
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, file);
            exchange.getResponseHeaders().add("Location", "/fileuploader/upload?uploadId=" + uploadId);
            StubHttp.respond(exchange, 201, new byte[0]);
        } else if ("PUT".equals(method) && "/fileuploader/upload".equals(path)) {
            Path file = uploads.get(query.get("uploadId"));
            if (file == null) {
                StubHttp.respond(exchange, 404, new byte[0]);
                return;
            }
            long start = Long.parseLong(exchange.getRequestHeaders().getFirst("Content-Range").split("-")[0].trim());
            try (RandomAccessFile target = new RandomAccessFile(file.toFile(), "rw")) {
                target.seek(start);
                target.write(body);
            }
            StubHttp.respond(exchange, 200, new byte[0]);
        } else if ("GET".equals(method) && "/v1/catalog/nodes".equals(path)) {
            String node = String.format("[{\"Node\":\"%s\",\"Address\":\"127.0.0.1\"}]", InetAddress.getLocalHost().getHostName());
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            StubHttp.respond(exchange, 200, node.getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method) && Files.isRegularFile(file(path))) {
            byte[] content = Files.readAllBytes(file(path));
            StubHttp.respond(exchange, 200, "BASE64".equals(query.get("responseType")) ? Base64.getEncoder().encode(content) : content);
        } else {
            StubHttp.respond(exchange, 404, ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Path file(String contentPath) {
        return root.resolve(contentPath.replaceFirst("^/+", "")).normalize();
    }
}
