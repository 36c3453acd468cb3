package com.mirovio.cms.service.api.kube.utils;

import com.mirovio.cms.service.api.kube.helper.ClusterInfo;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class KubeClientUtil {

    /**
     * The same namespace is used for every cluster, local or external.
     */
    private static final String DEFAULT_NAMESPACE = "default";

    private KubeClientUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The local cluster's default client (KUBECONFIG, ~/.kube/config, in-cluster), or for an external
     * cluster a client built from its kubeconfig file.
     */
    public static ApiClient getClient(ClusterInfo clusterInfo) throws IOException {
        // For an external cluster, the kubeconfig file at the derived path has to exist.
        return clusterInfo.isLocal() ? Config.defaultClient() : Config.fromConfig(clusterInfo.getKubeConfig());
    }

    /**
     * The namespace the service runs in, read from the pod's service account; "default" where there is none.
     */
    public static String getNamespace() throws IOException {
        Path path = Paths.get(Config.SERVICEACCOUNT_NAMESPACE_PATH);
        // trim() removes the trailing newline from the file.
        return Files.exists(path) ? Files.readString(path).trim() : DEFAULT_NAMESPACE;
    }
}
