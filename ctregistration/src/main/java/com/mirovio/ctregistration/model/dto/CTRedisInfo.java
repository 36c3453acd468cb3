/*
 * Redis connection details of a CT, bound from the JSON keys host, port and password, with a
 * constraint message for each missing value.
 */
package com.mirovio.ctregistration.model.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class CTRedisInfo {
    @JsonProperty("host")
    @NotBlank(message = "redis host is mandatory")
    private String host;

    /**
     * Port is text and is only checked for null, so an empty string passes, whereas host and
     * password must be non-blank.
     */
    @JsonProperty("port")
    @NotNull(message = "redis port is mandatory")
    private String port;

    @JsonProperty("password")
    @NotBlank(message = "redis password is mandatory")
    private String password;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
