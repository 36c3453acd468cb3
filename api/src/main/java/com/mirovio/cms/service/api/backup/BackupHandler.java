/*
 * Pushes backup settings to every cluster listed in a JSON info file on local disk, and that file
 * must exist before any public update call. analysisClusterInfo turns the file into ClusterInfo
 * entries. Each public update method loops over those clusters and hands each one to a per-cluster
 * method. That method reads the live Kubernetes object, returns early when nothing would change,
 * and otherwise sends a single JSON Patch "replace" operation. On failure it sleeps and calls
 * itself again. After the last retry it throws an IOException, which ends the caller's loop, so
 * clusters later in the list are not updated.
 */
package com.mirovio.cms.service.api.backup;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.mirovio.cms.service.api.kube.helper.ClusterInfo;
import com.mirovio.cms.service.api.kube.helper.ClusterType;
import com.mirovio.cms.service.api.kube.service.impl.KubeConfigMapService;
import com.mirovio.cms.service.api.kube.service.impl.KubeCronJobService;
import com.mirovio.cms.service.api.kube.utils.KubeClientUtil;

import io.kubernetes.client.openapi.ApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class BackupHandler {

    private static final Logger logger = Logger.getLogger(BackupHandler.class);

    /**
     * For a non-local cluster named "east" on a Unix host, the kubeconfig path built from this
     * suffix is /tmp/cms-ct-ssl/east.common-kubeconfig.
     */
    public static final String EXTERNAL_KUBECONFIG_FILENAME_SUFFIX = ".common-kubeconfig";
    public static final String EXTERNAL_CT_SSL_PATH = "/tmp" + File.separator + "cms-ct-ssl";
    public static final String CMS_CT_INFO_PATH = "/tmp" + File.separator + "cms-ct-info" + File.separator + "cms-ct-info.json";
    private static final String BACKUP_RESTORE_CONFIGMAP_NAME = "cms-common-backup-restore-configmap";
    /**
     * Used with find(), so it matches anywhere in the cronjob name; for example,
     * "cms-pg-main-fullbackup" matches.
     */
    private static final String DB_FULL_BACKUP_CRONJOB_PATTERN = "cms-pg.*-fullbackup";

    /**
     * Counts retries, not attempts: one call plus up to three recursive retries gives at most four
     * attempts and 9 seconds of sleeping.
     */
    private static final int MAX_RETRY_TIMES = 3;
    private static final int RETRY_INTERVAL = 3;

    /**
     * Throwing here stops instances even when the constructor is reached by reflection.
     */
    private BackupHandler() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Skips non-local clusters for full-backup cronjobs. An IOException from one cluster
     * propagates and leaves the remaining clusters untouched.
     */
    public static void updateCronjobsSchedule(String cronjobName, String schedule) throws IOException, InterruptedException {
        List<ClusterInfo> clusterInfos = analysisClusterInfo();
        for (ClusterInfo clusterInfo : clusterInfos) {
            // DB full backup cronjobs only exist on the local cluster
            if (Pattern.compile(DB_FULL_BACKUP_CRONJOB_PATTERN).matcher(cronjobName).find() && !clusterInfo.isLocal())
                continue;
            // Each cluster starts with a retry count of 0, so retries are never shared between
            // clusters.
            updateCronjobScheduleWithRetry(clusterInfo, cronjobName, schedule, 0);
        }
    }

    /**
     * enableStatus is compared with the string form of the cronjob's suspend flag, so only the
     * exact strings "true" and "false" behave as intended.
     */
    public static void changeCronjobsEnableStatus(String cronjobName, String enableStatus) throws IOException, InterruptedException {
        List<ClusterInfo> clusterInfos = analysisClusterInfo();
        for (ClusterInfo clusterInfo : clusterInfos) {
            // DB full backup cronjobs only exist on the local cluster
            if (Pattern.compile(DB_FULL_BACKUP_CRONJOB_PATTERN).matcher(cronjobName).find() && !clusterInfo.isLocal())
                continue;
            updateCronjobEnableStatusWithRetry(clusterInfo, cronjobName, enableStatus, 0);
        }
    }

    /**
     * Unlike the cronjob methods, this applies to every cluster, because the config map is patched
     * on each one.
     */
    public static void updateConfigMapDataWithKey(String key, String newValue) throws IOException, InterruptedException {
        List<ClusterInfo> clusterInfos = analysisClusterInfo();
        for (ClusterInfo clusterInfo : clusterInfos) {
            updateConfigMapDataWithRetry(clusterInfo, key, newValue, 0);
        }
    }

    /**
     * Expects a top-level "ct-info" array whose elements have "name" and "type". A missing array
     * or field throws a NullPointerException, and a non-array value throws a ClassCastException.
     */
    public static List<ClusterInfo> analysisClusterInfo() throws IOException {
        List<ClusterInfo> clusterInfos = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        JsonNode node = mapper.readTree(readFileToString(CMS_CT_INFO_PATH));
        ArrayNode arrayNode = (ArrayNode) node.get("ct-info");
        for (int i = 0; i < arrayNode.size(); i++) {
            JsonNode ctInfo = arrayNode.get(i);
            String ctName = ctInfo.get("name").asText();
            String ctType = ctInfo.get("type").asText();
            // Local clusters get a null kubeconfig path; every other type gets a file under
            // EXTERNAL_CT_SSL_PATH named after the cluster.
            if (ClusterType.LOCAL.getVal().equals(ctType))
                clusterInfos.add(new ClusterInfo(ctName, ctType, null));
            else {
                String kubeConfig = EXTERNAL_CT_SSL_PATH + File.separator + ctName + EXTERNAL_KUBECONFIG_FILENAME_SUFFIX;
                clusterInfos.add(new ClusterInfo(ctName, ctType, kubeConfig));
            }
        }
        return clusterInfos;
    }

    /**
     * Every exception in the try block is retried, including a NullPointerException from a null
     * schedule or a cronjob without a spec.
     */
    public static void updateCronjobScheduleWithRetry(ClusterInfo clusterInfo, String cronjobName, String schedule, int retryTimes)
            throws IOException, InterruptedException {
        try {
            ApiClient client = KubeClientUtil.getClient(clusterInfo);
            String namespace = KubeClientUtil.getNamespace();
            KubeCronJobService service = new KubeCronJobService(client);
            // Comparing first avoids sending a patch when the schedule already matches.
            if (schedule.equals(Objects.requireNonNull(service.read(cronjobName, namespace).getSpec()).getSchedule())) {
                logger.info(String.format("Cronjob schedule not change, skip to update the cronjob [%s] for cluster [%s].", cronjobName, clusterInfo.getName()));
                return;
            }
            List<String> patcherList = new ArrayList<>();
            // The schedule is inserted between quotes as is, so it must contain no characters that
            // need JSON escaping.
            patcherList.add(String.format("{\"op\": \"replace\", \"path\": \"/spec/schedule\", \"value\":\"%s\"}", schedule));
            service.patch(cronjobName, namespace, patcherList);
        } catch (Exception e) {
            // The pre-increment turns the first failure into retry 1. The fourth failure makes the
            // count 4, which exceeds MAX_RETRY_TIMES and reaches the throw.
            if (++retryTimes <= MAX_RETRY_TIMES) {
                TimeUnit.SECONDS.sleep(RETRY_INTERVAL);
                logger.warn(String.format("Start to retry the [%s] time to update the cronjob [%s] for cluster [%s].", retryTimes, cronjobName, clusterInfo.getName()));
                // Recursion depth is bounded by MAX_RETRY_TIMES. An InterruptedException from the
                // sleep is not caught here and escapes at once.
                updateCronjobScheduleWithRetry(clusterInfo, cronjobName, schedule, retryTimes);
            } else {
                String message = String.format("Already retry 3 times, still failed to update the cronjob [%s] for cluster [%s].", cronjobName, clusterInfo.getName());
                logger.error(message, e);
                throw new IOException(message, e);
            }
        }
    }

    /**
     * Reads the "backup_setting.yaml" entry of the shared config map, rewrites one numeric field
     * in that text, and patches the whole entry back.
     */
    private static void updateConfigMapDataWithRetry(ClusterInfo clusterInfo, String key, String newValue, Integer retryTimes) throws IOException, InterruptedException {
        try {
            KubeConfigMapService kubeConfigMapService = new KubeConfigMapService(KubeClientUtil.getClient(clusterInfo));
            String namespace = KubeClientUtil.getNamespace();
            String originalConfigData = Objects.requireNonNull(kubeConfigMapService.read(BACKUP_RESTORE_CONFIGMAP_NAME, namespace).getData().get("backup_setting.yaml"));
            // A null result means the key was absent or already had the value. Both cases return
            // without a patch and without a retry.
            String updatedValue = updateDataIfExists(key, newValue, originalConfigData, clusterInfo.getName());
            if (updatedValue == null)
                return;
            // updatedValue is already JSON-escaped by updateDataIfExists, so it can go directly
            // between the quotes.
            List<String> patcherList = Arrays.asList(String.format("{\"op\": \"replace\", \"path\": \"/data/backup_setting.yaml\", \"value\":\"%s\"}", updatedValue));
            kubeConfigMapService.patch(BACKUP_RESTORE_CONFIGMAP_NAME, namespace, patcherList);
        } catch (Exception e) {
            retryTimes++;
            if (retryTimes <= MAX_RETRY_TIMES) {
                TimeUnit.SECONDS.sleep(RETRY_INTERVAL);
                logger.warn(String.format("Start to retry the [%s] time to update the configMap [%s] for cluster [%s].", retryTimes, BACKUP_RESTORE_CONFIGMAP_NAME, clusterInfo.getName()));
                updateConfigMapDataWithRetry(clusterInfo, key, newValue, retryTimes);
            } else {
                String message = String.format("Already retry 3 times, still failed to update the configMap [%s] for cluster [%s].", BACKUP_RESTORE_CONFIGMAP_NAME, clusterInfo.getName());
                logger.error(message, e);
                throw new IOException(message, e);
            }
        }
    }

    /**
     * Example: enableStatus "true" with suspend true gives equal strings, so suspend is patched to
     * false. With suspend false the strings differ and the method returns. A null suspend throws
     * inside the try and is retried.
     */
    private static void updateCronjobEnableStatusWithRetry(ClusterInfo clusterInfo, String cronjobName, String enableStatus, int retryTimes) throws IOException, InterruptedException {
        try {
            ApiClient client = KubeClientUtil.getClient(clusterInfo);
            KubeCronJobService cronJobService = new KubeCronJobService(client);
            String namespace = KubeClientUtil.getNamespace();
            // suspend is the inverse of enabled, so a differing string means the status is already as requested
            if (!enableStatus.equals(Objects.requireNonNull(Objects.requireNonNull(cronJobService.read(cronjobName, namespace)
                    .getSpec())
                    .getSuspend()).toString())) {
                logger.info(String.format("Cronjob enable status not change, skip to update the cronjob [%s] for cluster [%s].", cronjobName, clusterInfo.getName()));
                return;
            }
            // The value is written unquoted as a JSON boolean. Boolean.parseBoolean yields false
            // for anything but "true" (case-insensitive), which sets suspend to true.
            List<String> patcherList = Arrays.asList(String.format("{\"op\": \"replace\", \"path\": \"/spec/suspend\", \"value\": %s}", !Boolean.parseBoolean(enableStatus)));
            cronJobService.patch(cronjobName, namespace, patcherList);
        } catch (Exception e) {
            if (++retryTimes <= MAX_RETRY_TIMES) {
                TimeUnit.SECONDS.sleep(RETRY_INTERVAL);
                logger.warn(String.format("Start to retry the [%s] time to update the cronjob [%s] enable status for cluster [%s].", retryTimes, cronjobName, clusterInfo.getName()));
                updateCronjobEnableStatusWithRetry(clusterInfo, cronjobName, enableStatus, retryTimes);
            } else {
                String message = String.format("Already retry 3 times, still failed to update the cronjob [%s] enable status for cluster [%s].", cronjobName, clusterInfo.getName());
                logger.error(message, e);
                throw new IOException(message, e);
            }
        }
    }

    /**
     * Reads the whole file with IOUtils.toString(InputStream), which decodes with the platform
     * default charset. A missing path gives a FileNotFoundException that names the path.
     */
    public static String readFileToString(String path) throws IOException {
        if (new File(path).exists()) {
            try (FileInputStream inputStream = new FileInputStream(new File(path))) {
                return IOUtils.toString(inputStream);
            }
        } else
            throw new FileNotFoundException(String.format("File [%s] not found.", path));
    }

    /**
     * Returns the full configuration text with the key's value replaced and JSON-escaped, or null
     * when there is nothing to patch.
     */
    private static String updateDataIfExists(String key, String value, String originalData, String clusterName) {
        // Example: key "retention_days" on text "retention_days: 7" matches "retention_days: 7".
        // Stripping "retention_days:" and trimming gives "7", and a new value "14" rewrites the
        // text to "retention_days: 14".
        Matcher matcher = Pattern.compile(getMatchPatternByKey(key)).matcher(originalData);
        if (!matcher.find()) {
            logger.error(String.format("Setting field [%s] can not be found in kube configMap [%s] in cluster [%s].", key, BACKUP_RESTORE_CONFIGMAP_NAME, clusterName));
            return null;
        }
        // Only the first match is examined here, but String.replace below changes every occurrence
        // of that exact matched text.
        String originalValue = matcher.group().replace(getReplacePatternByKey(key), "").trim();
        if (!originalValue.equals(value)) {
            logger.info(String.format("The value of [%s] will be updated from [%s] to [%s]", key, originalValue, value));
            // quoteAsString escapes quotes, backslashes and newlines so that the multi-line text
            // fits inside a JSON string value.
            return new String(JsonStringEncoder.getInstance().quoteAsString(originalData.replace(matcher.group(), getReplaceToPatternByKey(key, value))));
        } else {
            logger.warn(String.format("The value of setting field [%s] have no change in kube configMap [%s] in cluster [%s]. Skip it.",
                    key, BACKUP_RESTORE_CONFIGMAP_NAME, clusterName));
            return null;
        }
    }

    private static String getMatchPatternByKey(String key) {
        // The key is inserted unescaped, so regex metacharacters in it keep their regex meaning.
        // The value part matches only digits.
        return new StringBuffer().append("(").append(key).append(":)\\s*\\d*").toString();
    }

    private static String getReplacePatternByKey(String key) {
        return new StringBuffer().append(key).append(":").toString();
    }

    /**
     * Always writes exactly one space after the colon, whatever spacing the original text had.
     */
    private static String getReplaceToPatternByKey(String key, String value) {
        return new StringBuffer().append(key).append(": ").append(value).toString();
    }
}
