/*
 * Reads and JSON-patches one CronJob at a time through the Kubernetes batch/v1 API, using the
 * ApiClient given at construction for both the typed read and the raw patch call. Any ApiException
 * becomes a KubeOperationException whose message names the cronjob and namespace and includes the
 * server's response body.
 */
package com.mirovio.cms.service.api.kube.service.impl;

import com.mirovio.cms.service.api.kube.exception.KubeOperationException;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.models.V1CronJob;
import io.kubernetes.client.util.PatchUtils;

import java.util.List;

public class KubeCronJobService {

    /**
     * PatchUtils.patch needs this client as well as the typed API, because it sends the call with
     * the patch format's content type.
     */
    private final ApiClient client;
    private final BatchV1Api api;

    public KubeCronJobService(ApiClient client) {
        this.client = client;
        this.api = new BatchV1Api(client);
    }

    public V1CronJob read(String name, String namespace) throws KubeOperationException {
        try {
            return api.readNamespacedCronJob(name, namespace, null);
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Failed to read cronjob [%s] in namespace [%s]: %s", name, namespace, e.getResponseBody()), e);
        }
    }

    /**
     * Sends the given JSON-patch operations together as one JSON-patch array.
     */
    public V1CronJob patch(String name, String namespace, List<String> patches) throws KubeOperationException {
        // Joins ready-made operation objects into one array. For example, a single "replace
        // /spec/schedule" operation becomes "[{...}]".
        V1Patch body = new V1Patch("[" + String.join(",", patches) + "]");
        try {
            // The call is passed as a supplier so that PatchUtils builds it, sends it as
            // JSON-patch and maps the answer to V1CronJob.
            return PatchUtils.patch(V1CronJob.class,
                    () -> api.patchNamespacedCronJobCall(name, namespace, body, null, null, null, null, null, null),
                    V1Patch.PATCH_FORMAT_JSON_PATCH, client);
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Failed to patch cronjob [%s] in namespace [%s]: %s", name, namespace, e.getResponseBody()), e);
        }
    }
}
