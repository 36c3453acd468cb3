/*
 * Runs the registration app on a random port, posts /register requests through TestRestTemplate,
 * and checks the outcome the way the backup side sees it: through
 * BackupHandler.analysisClusterInfo and the files written. Before each test, cms-ct-info.json is
 * reset to hold only the local cluster.
 */
package com.mirovio.ctregistration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirovio.cms.service.api.backup.BackupHandler;
import com.mirovio.cms.service.api.kube.helper.ClusterInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CtRegistrationApplicationTest {

    /**
     * Minimal kubeconfig text, which the test compares byte for byte with the file the service
     * writes.
     */
    private static final String KUBECONFIG = "apiVersion: v1\nkind: Config\nclusters: []\n";

    @Autowired
    private TestRestTemplate rest;

    @BeforeEach
    void layDownLocalCluster() throws Exception {
        Path ctInfo = Paths.get(BackupHandler.CMS_CT_INFO_PATH);
        Files.createDirectories(ctInfo.getParent());
        Files.writeString(ctInfo, "{\"ct-info\":[{\"name\":\"local\",\"type\":\"local\"}]}");
    }

    @Test
    void registeredCtIsListedBesideLocalAndReplacedOnSecondRegistration() throws Exception {
        assertEquals(200, register(request("ct-east", "east-a.cms.test")).getStatusCodeValue());

        List<ClusterInfo> clusters = BackupHandler.analysisClusterInfo();
        assertEquals(2, clusters.size());
        // The local entry stays first and the newly registered CT is appended after it.
        assertTrue(clusters.get(0).isLocal());
        assertEquals("ct-east", clusters.get(1).getName());
        assertEquals("external", clusters.get(1).getType());
        // getKubeConfig gives the path of the file the service wrote from cms_common_kubeconfig.
        assertEquals(KUBECONFIG, Files.readString(Paths.get(clusters.get(1).getKubeConfig())));
        // Each cert_info key becomes a file named after the cluster name, a dot and the key.
        assertEquals("client cert", Files.readString(Paths.get(BackupHandler.EXTERNAL_CT_SSL_PATH, "ct-east.client.pem")));

        // This registers the same cluster name with a new host: the count must stay 2 and only the
        // new host may remain in the stored file.
        assertEquals(200, register(request("ct-east", "east-b.cms.test")).getStatusCodeValue());

        assertEquals(2, BackupHandler.analysisClusterInfo().size());
        String stored = BackupHandler.readFileToString(BackupHandler.CMS_CT_INFO_PATH);
        assertTrue(stored.contains("east-b.cms.test"));
        assertFalse(stored.contains("east-a.cms.test"));
    }

    @Test
    void emptyClusterNameIsRefusedWithItsMessage() {
        // An empty cluster name fails validation, and the 400 body carries the constraint's
        // message.
        ResponseEntity<String> response = register(request("", "east-a.cms.test"));

        assertEquals(400, response.getStatusCodeValue());
        assertTrue(response.getBody().contains("cluster name is mandatory"));
    }

    private ResponseEntity<String> register(Map<String, Object> body) {
        return rest.postForEntity("/register", body, String.class);
    }

    private static Map<String, Object> request(String clusterName, String host) {
        Map<String, Object> baseInfo = Map.of("cluster_name", clusterName, "host", host,
                "cluster_vip", "vip.cms.test", "cluster_port", "443", "display_name", "East CT");
        // Only the content of client.pem is checked, and the other values are arbitrary test text.
        Map<String, Object> certInfo = Map.of("client.pem", "client cert", "haproxy.pem", "haproxy cert",
                "client_auth_keystorejks", "a2V5c3RvcmU=", "cms_truststorejks", "dHN8o6PeeM3cTY==",
                "cms_fingerprint", "AB:CD", "keystorepass", "changeit");
        // The keys follow the JSON property names of the request objects, for example base_info
        // and kube_info.
        return Map.of("base_info", baseInfo, "cert_info", certInfo,
                "redis_info", Map.of("host", "redis.cms.test", "port", "6379", "password", "secret"),
                "kube_info", Map.of("cms_common_kubeconfig", KUBECONFIG));
    }
}
