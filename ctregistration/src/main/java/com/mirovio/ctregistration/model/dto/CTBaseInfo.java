/*
 * Holds the base section of a cluster registration request. It maps snake_case JSON keys onto
 * fields and declares the Bean Validation rules that apply when the enclosing request is
 * validated.
 */
package com.mirovio.ctregistration.model.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class CTBaseInfo {
    @JsonProperty("cluster_name")
    @NotBlank(message = "cluster name is mandatory")
    @Pattern(regexp = "^[\\S]+$", message = "cluster name cann't contain any blank character")
    private String clusterName;

    @JsonProperty("host")
    @NotBlank(message = "host is mandatory")
    @Pattern(regexp = "^[\\S]+$", message = "host cann't contain any blank character")
    private String host;

    /**
     * The VIP and the display name only have to be non-blank, and spaces inside them are not
     * rejected.
     */
    @JsonProperty("cluster_vip")
    @NotBlank(message = "cluster vip is mandatory")
    private String clusterVip;

    @JsonProperty("cluster_port")
    @NotNull(message = "cluster port is mandatory")
    private String clusterPort;

    @JsonProperty("display_name")
    @NotBlank(message = "display name is mandatory")
    private String displayName;

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getClusterVip() {
        return clusterVip;
    }

    public void setClusterVip(String clusterVip) {
        this.clusterVip = clusterVip;
    }

    public String getClusterPort() {
        return clusterPort;
    }

    public void setClusterPort(String clusterPort) {
        this.clusterPort = clusterPort;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
