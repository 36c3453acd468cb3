/*
 * Wraps the single kubeconfig entry of a registration request, read from the
 * "cms_common_kubeconfig" key and required to be non-blank on validation.
 */
package com.mirovio.ctregistration.model.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;

public class CTKubeInfo {
    @JsonProperty("cms_common_kubeconfig")
    @NotBlank(message = "cms_common_kubeconfig is mandatory")
    private String cmsCommonKubeconfig;

    public String getCmsCommonKubeconfig() {
        return cmsCommonKubeconfig;
    }

    public void setCmsCommonKubeconfig(String cmsCommonKubeconfig) {
        this.cmsCommonKubeconfig = cmsCommonKubeconfig;
    }
}
