/*
 * Jackson mapping of one stored CT entry: null fields are left out when it is written and unknown
 * keys are skipped when it is read. Because of this, an entry holding only a name and type, like
 * the local one, reads and writes back unchanged.
 */
package com.mirovio.ctregistration.model.po;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mirovio.ctregistration.model.dto.CTBaseInfo;
import com.mirovio.ctregistration.model.dto.CTRedisInfo;

/**
 * One CT as stored in cms-ct-info.json; BackupHandler reads its name and type.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CtInfoItem {
    @JsonProperty("name")
    private String name;

    @JsonProperty("type")
    private String type;

    @JsonProperty("display_name")
    private String displayName;

    @JsonProperty("host")
    private String host;

    @JsonProperty("cluster_vip")
    private String clusterVip;

    @JsonProperty("cluster_port")
    private String clusterPort;

    @JsonProperty("redis_info")
    private CTRedisInfo redisInfo;

    /**
     * Jackson needs this constructor to create instances when it reads the stored file.
     */
    public CtInfoItem() {
    }

    /**
     * Takes the name from the base info's cluster name and copies the other base fields, while the
     * type comes from the caller, for example "external" from registration.
     */
    public CtInfoItem(String type, CTBaseInfo baseInfo, CTRedisInfo redisInfo) {
        this.name = baseInfo.getClusterName();
        this.type = type;
        this.displayName = baseInfo.getDisplayName();
        this.host = baseInfo.getHost();
        this.clusterVip = baseInfo.getClusterVip();
        this.clusterPort = baseInfo.getClusterPort();
        this.redisInfo = redisInfo;
    }

    public String getName() {
        return name;
    }
}
