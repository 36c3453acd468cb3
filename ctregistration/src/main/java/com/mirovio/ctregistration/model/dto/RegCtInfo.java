/*
 * Represents the whole registration request passed to ICtRegistrationService.registerCluster,
 * grouping four sections under their JSON keys. @Valid on each field makes validation descend into
 * that section's own constraints.
 */
package com.mirovio.ctregistration.model.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.Valid;

public class RegCtInfo {
    @JsonProperty("base_info")
    @Valid
    private CTBaseInfo ctBaseInfo;

    @JsonProperty("cert_info")
    @Valid
    private CTCertInfo ctCertInfo;

    @Valid
    @JsonProperty("redis_info")
    private CTRedisInfo ctRedisInfo;

    @JsonProperty("kube_info")
    @Valid
    private CTKubeInfo ctKubeInfo;

    public CTBaseInfo getCtBaseInfo() {
        return ctBaseInfo;
    }

    public void setCtBaseInfo(CTBaseInfo ctBaseInfo) {
        this.ctBaseInfo = ctBaseInfo;
    }

    public CTCertInfo getCtCertInfo() {
        return ctCertInfo;
    }

    public void setCtCertInfo(CTCertInfo ctCertInfo) {
        this.ctCertInfo = ctCertInfo;
    }

    public CTRedisInfo getCtRedisInfo() {
        return ctRedisInfo;
    }

    public void setCtRedisInfo(CTRedisInfo ctRedisInfo) {
        this.ctRedisInfo = ctRedisInfo;
    }

    public CTKubeInfo getCtKubeInfo() {
        return ctKubeInfo;
    }

    public void setCtKubeInfo(CTKubeInfo ctKubeInfo) {
        this.ctKubeInfo = ctKubeInfo;
    }
}
