/*
 * Maps each cluster kind to the lowercase string that a cluster's type field holds and is compared
 * with.
 */
package com.mirovio.cms.service.api.kube.helper;

public enum ClusterType {
    LOCAL("local"),
    EXTERNAL("external");

    private final String val;

    ClusterType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
