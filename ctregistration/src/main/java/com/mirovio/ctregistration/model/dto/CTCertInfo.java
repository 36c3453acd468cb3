/*
 * Carries the certificate section of a registration request: PEM material, keystore and truststore
 * contents, a fingerprint and the keystore password. Each value is a string under its own JSON
 * key. Every field is @NotBlank, so validation rejects the section when any of the six values is
 * missing, empty or only whitespace.
 */
package com.mirovio.ctregistration.model.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;

public class CTCertInfo {
    @JsonProperty("client.pem")
    @NotBlank(message = "client.pem is mandatory")
    private String clientPem;

    @JsonProperty("haproxy.pem")
    @NotBlank(message = "haproxy.pem is mandatory")
    private String haproxyPem;

    /**
     * Because this is declared as a String, the JKS content can only arrive as text inside the
     * JSON.
     */
    @JsonProperty("client_auth_keystorejks")
    @NotBlank(message = "client_auth_keystorejks is mandatory")
    private String clientAuthKeystorejks;

    @JsonProperty("cms_truststorejks")
    @NotBlank(message = "cms_truststorejks is mandatory")
    private String cmsTruststorejks;

    @JsonProperty("cms_fingerprint")
    @NotBlank(message = "cms_fingerprint is mandatory")
    private String cmsFingerprint;

    @JsonProperty("keystorepass")
    @NotBlank(message = "keystorepass is mandatory")
    private String keystorepass;

    public String getClientPem() {
        return clientPem;
    }

    public void setClientPem(String clientPem) {
        this.clientPem = clientPem;
    }

    public String getHaproxyPem() {
        return haproxyPem;
    }

    public void setHaproxyPem(String haproxyPem) {
        this.haproxyPem = haproxyPem;
    }

    public String getClientAuthKeystorejks() {
        return clientAuthKeystorejks;
    }

    public void setClientAuthKeystorejks(String clientAuthKeystorejks) {
        this.clientAuthKeystorejks = clientAuthKeystorejks;
    }

    public String getCmsTruststorejks() {
        return cmsTruststorejks;
    }

    public void setCmsTruststorejks(String cmsTruststorejks) {
        this.cmsTruststorejks = cmsTruststorejks;
    }

    public String getCmsFingerprint() {
        return cmsFingerprint;
    }

    public void setCmsFingerprint(String cmsFingerprint) {
        this.cmsFingerprint = cmsFingerprint;
    }

    public String getKeystorepass() {
        return keystorepass;
    }

    public void setKeystorepass(String keystorepass) {
        this.keystorepass = keystorepass;
    }
}
