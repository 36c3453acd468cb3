/*
 * Reads and JSON-patches one ConfigMap at a time through the Kubernetes CoreV1 API, with both
 * calls going through the ApiClient given at construction. Every ApiException is rethrown as
 * KubeOperationException, and the message carries the names plus the API server's response body,
 * so a caller can see why the server refused the call.
 */
package com.mirovio.cms.service.api.kube.service.impl;

import com.mirovio.cms.service.api.kube.exception.KubeOperationException;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.util.PatchUtils;

import java.util.List;

public class KubeConfigMapService {

    /**
     * Kept beside api because PatchUtils.patch takes the client itself to send the call with the
     * JSON-patch content type.
     */
    private final ApiClient client;
    private final CoreV1Api api;

    public KubeConfigMapService(ApiClient client) {
        this.client = client;
        this.api = new CoreV1Api(client);
    }

    public V1ConfigMap read(String name, String namespace) throws KubeOperationException {
        try {
            return api.readNamespacedConfigMap(name, namespace, null);
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Failed to read configmap [%s] in namespace [%s]: %s", name, namespace, e.getResponseBody()), e);
        }
    }

    /**
     * Sends the given JSON-patch operations together as one JSON-patch array.
     */
    public V1ConfigMap patch(String name, String namespace, List<String> patches) throws KubeOperationException {
        // Each list element must already be one complete JSON-patch operation object. Two
        // operations give "[op1,op2]", and an empty list gives "[]".
        V1Patch body = new V1Patch("[" + String.join(",", patches) + "]");
        try {
            return PatchUtils.patch(V1ConfigMap.class,
                    () -> api.patchNamespacedConfigMapCall(name, namespace, body, null, null, null, null, null, null),
                    V1Patch.PATCH_FORMAT_JSON_PATCH, client);
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Failed to patch configmap [%s] in namespace [%s]: %s", name, namespace, e.getResponseBody()), e);
        }
    }
}
