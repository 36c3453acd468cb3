package com.mirovio.cms.service.api.kube.helper;

/**
 * A Kubernetes cluster the CMS works on: the local one, or a registered (external) CT.
 */
public class ClusterInfo {

    private final String name;
    private final String type;
    /**
     * Path of the cluster's kubeconfig file; null for the local cluster.
     */
    private final String kubeConfig;

    /**
     * kubeConfig is null for the local cluster and a file path for an external one.
     */
    public ClusterInfo(String name, String type, String kubeConfig) {
        this.name = name;
        this.type = type;
        this.kubeConfig = kubeConfig;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getKubeConfig() {
        return kubeConfig;
    }

    /**
     * A null or unknown type gives false, so the cluster is treated as external.
     */
    public boolean isLocal() {
        return ClusterType.LOCAL.getVal().equals(type);
    }
}
