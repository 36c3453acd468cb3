/*
 * Tests ContentServerClient against ContentServerStub serving a JUnit temporary folder, so files
 * the client writes can be checked on disk and files put on disk can be read through the client.
 * Each test starts the server on a free port and stores its base URL in a system property before
 * building the client.
 */
package com.mirovio.cms.service.api.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirovio.cms.stubs.ContentServerStub;
import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.exception.ResourceNotFoundRequestException;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ContentServerClient against the content server stand-in, over a temporary folder. */
class ContentServerClientTest {

    @TempDir
    Path root;

    private HttpServer server;
    private ContentServerClient client;

    @BeforeEach
    void startServer() throws Exception {
        server = ContentServerStub.start(0, root);
        // The property is JVM-wide and is never cleared, so each test overwrites the previous
        // test's port.
        System.setProperty(CommonHttpClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        client = new ContentServerClient();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void readsFileAsTextAndBytesAndMissingPathIsNotFound() throws Exception {
        // The space in the folder name and the accented character check that paths and UTF-8 text
        // survive the round trip.
        Files.createDirectories(root.resolve("site docs"));
        Files.writeString(root.resolve("site docs/intro.txt"), "héllo content");

        assertEquals("héllo content", client.getFileContent("site docs/intro.txt"));
        assertEquals("héllo content", client.getFileContentWithRetry("site docs/intro.txt"));
        assertArrayEquals("héllo content".getBytes(StandardCharsets.UTF_8), client.getFileContentAsBytes("site docs/intro.txt"));
        // A missing path gets a 404, which the client is expected to raise as
        // ResourceNotFoundRequestException.
        assertThrows(ResourceNotFoundRequestException.class, () -> client.getFileContent("site docs/missing.txt"));
    }

    @Test
    void savedBase64ImageReadsBackAsSameBytes() {
        // Random bytes include values that are not valid text, so only a byte-exact Base64 round
        // trip passes.
        byte[] image = randomBytes(5000);

        client.saveBase64ImageContent("images/logo.png", Base64.getEncoder().encodeToString(image));

        assertArrayEquals(image, client.getImageFileContent("images/logo.png"));
    }

    @Test
    void uploadsArriveByteForByteAndMissingLocalFileIsNotFound() throws Exception {
        // 4,194,625 bytes is odd, so no power-of-two piece size divides it evenly, and 1,000 bytes
        // is a small case. The same source file is overwritten for each size.
        for (int size : new int[] {2 * 2 * 1024 * 1024 + 321, 1000}) {
            byte[] content = randomBytes(size);
            Path source = Files.write(root.resolve("source.bin"), content);

            client.uploadFileByFileUploader(source.toString(), "uploads/" + size + ".bin");

            assertArrayEquals(content, Files.readAllBytes(root.resolve("uploads/" + size + ".bin")));
        }
        // A local source file that does not exist must also fail with
        // ResourceNotFoundRequestException.
        assertThrows(ResourceNotFoundRequestException.class,
                () -> client.uploadFileByFileUploader(root.resolve("absent.bin").toString(), "uploads/absent.bin"));
    }

    @Test
    void nodesInfoAndWebServiceReturnTheServersAnswer() {
        assertTrue(client.getNodesInfo().contains("\"Address\":\"127.0.0.1\""));

        Map<String, String> answer = client.invokeFFmpeg("op-7", Map.of("input", "clip.mp4"));

        // ContentServerStub answers with the request body, so the map shows the uID and params
        // that the client sent.
        assertEquals(Map.of("uID", "op-7", "input", "clip.mp4"), answer);
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content the same on every run.
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
