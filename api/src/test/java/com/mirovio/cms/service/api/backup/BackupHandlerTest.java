/*
 * Tests BackupHandler's cron-job and ConfigMap updates across two clusters, each a
 * KubeApiServerStub server seeded from the same JSON file. Before each test, a kubeconfig aimed at
 * each server's port is written: one to the KUBECONFIG path and one as ct1 in BackupHandler's
 * external-CT folder. cms-ct-info.json is then written to list both clusters, and the tests read
 * the results back per cluster through KubeCronJobService and KubeConfigMapService.
 */
package com.mirovio.cms.service.api.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirovio.cms.service.api.kube.helper.ClusterInfo;
import com.mirovio.cms.service.api.kube.service.impl.KubeConfigMapService;
import com.mirovio.cms.service.api.kube.service.impl.KubeCronJobService;
import com.mirovio.cms.service.api.kube.utils.KubeClientUtil;
import com.mirovio.cms.stubs.KubeApiServerStub;
import com.sun.net.httpserver.HttpServer;

import io.kubernetes.client.openapi.models.V1CronJobSpec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * BackupHandler against two Kubernetes API server stand-ins: the local cluster (reached through KUBECONFIG,
 * set by surefire) and an external one registered in cms-ct-info.json.
 */
class BackupHandlerTest {

    /**
     * This path and the kubeconfig template are resolved against the working directory, so they
     * hold only when tests run from a folder beside stubs.
     */
    private static final Path SEED = Paths.get("../stubs/kube-seed.json");
    private static final String FULL_BACKUP = "cms-pgsql-fullbackup";
    private static final String OTHER_BACKUP = "cms-content-backup";

    private HttpServer local;
    private HttpServer external;

    @BeforeEach
    void startClusters() throws Exception {
        // Port 0 lets the system pick a free port, and writeKubeconfig then puts the bound port
        // into each kubeconfig.
        local = KubeApiServerStub.start(0, SEED);
        external = KubeApiServerStub.start(0, SEED);
        // Overwrites the file named by KUBECONFIG, which Config.defaultClient reads for the local
        // cluster.
        writeKubeconfig(Paths.get(System.getenv("KUBECONFIG")), local);
        writeKubeconfig(Paths.get(BackupHandler.EXTERNAL_CT_SSL_PATH, "ct1" + BackupHandler.EXTERNAL_KUBECONFIG_FILENAME_SUFFIX), external);
        Path ctInfo = Paths.get(BackupHandler.CMS_CT_INFO_PATH);
        Files.createDirectories(ctInfo.getParent());
        // The tests take index 0 as the local cluster and index 1 as ct1, so they depend on this
        // order being kept.
        Files.writeString(ctInfo, "{\"ct-info\":[{\"name\":\"local\",\"type\":\"local\"},{\"name\":\"ct1\",\"type\":\"external\"}]}");
    }

    @AfterEach
    void stopClusters() {
        local.stop(0);
        external.stop(0);
    }

    @Test
    void scheduleChangesOnEveryClusterButFullBackupOnLocalOnly() throws Exception {
        BackupHandler.updateCronjobsSchedule(OTHER_BACKUP, "30 3 * * *");
        BackupHandler.updateCronjobsSchedule(FULL_BACKUP, "45 4 * * *");

        ClusterInfo[] clusters = clusters();
        assertEquals("30 3 * * *", cronJob(clusters[0], OTHER_BACKUP).getSchedule());
        assertEquals("30 3 * * *", cronJob(clusters[1], OTHER_BACKUP).getSchedule());
        assertEquals("45 4 * * *", cronJob(clusters[0], FULL_BACKUP).getSchedule());
        // The full-backup job is expected to change only on the local cluster, while the external
        // one keeps its seeded schedule.
        assertEquals("0 1 * * *", cronJob(clusters[1], FULL_BACKUP).getSchedule());
    }

    @Test
    void disablingAndEnablingFlipsSuspend() throws Exception {
        // "false" is expected to become suspend true, and "true" to become suspend false, on both
        // clusters.
        BackupHandler.changeCronjobsEnableStatus(OTHER_BACKUP, "false");
        for (ClusterInfo cluster : clusters())
            assertEquals(true, cronJob(cluster, OTHER_BACKUP).getSuspend());

        BackupHandler.changeCronjobsEnableStatus(OTHER_BACKUP, "true");
        for (ClusterInfo cluster : clusters())
            assertEquals(false, cronJob(cluster, OTHER_BACKUP).getSuspend());
    }

    @Test
    void backupSettingKeyIsRewrittenAndUnknownKeyLeavesYaml() throws Exception {
        BackupHandler.updateConfigMapDataWithKey("incremental_backup_interval", "30");
        // This key is absent from the YAML, and the exact expected text below shows that the call
        // added nothing.
        BackupHandler.updateConfigMapDataWithKey("no_such_setting", "5");

        // Because the comparison is an exact string, it also fixes key order and the trailing
        // newline.
        for (ClusterInfo cluster : clusters())
            assertEquals("full_backup_keep_count: 7\nincremental_backup_interval: 30\nmax_backup_size: 100\n", backupSetting(cluster));
    }

    private static ClusterInfo[] clusters() throws Exception {
        List<ClusterInfo> clusters = BackupHandler.analysisClusterInfo();
        assertEquals(2, clusters.size());
        return clusters.toArray(new ClusterInfo[0]);
    }

    private static V1CronJobSpec cronJob(ClusterInfo cluster, String name) throws Exception {
        // Outside a pod, KubeClientUtil finds no service-account file, so the namespace is
        // "default".
        return new KubeCronJobService(KubeClientUtil.getClient(cluster)).read(name, KubeClientUtil.getNamespace()).getSpec();
    }

    private static String backupSetting(ClusterInfo cluster) throws Exception {
        return new KubeConfigMapService(KubeClientUtil.getClient(cluster))
                .read("cms-common-backup-restore-configmap", KubeClientUtil.getNamespace()).getData().get("backup_setting.yaml");
    }

    private static void writeKubeconfig(Path path, HttpServer server) throws Exception {
        Files.createDirectories(path.getParent());
        // The template names port 18080. Replacing that text with the bound port, for example
        // 51234, points the config at this test's server.
        Files.writeString(path, Files.readString(Paths.get("../stubs/kubeconfig")).replace("18080", String.valueOf(server.getAddress().getPort())));
    }
}
