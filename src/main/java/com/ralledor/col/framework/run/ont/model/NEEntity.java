/*
 * Holds a network element's id, display name and IP address, bound by Jackson to the JSON keys id,
 * showname and ip_addr.
 */
package com.ralledor.col.framework.run.ont.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NEEntity {

    @JsonProperty("id")
    private String uuid;
    @JsonProperty("showname")
    private String showName;
    @JsonProperty("ip_addr")
    private String ipAddr;

    /**
     * The ip_addr accessor names match the JSON key the field is bound to.
     */
    public String getIp_addr() {
        return ipAddr;
    }

    public void setIp_addr(String ip_addr) {
        this.ipAddr = ip_addr;
    }

    public String getUuid() {
        return uuid;
    }

    @JsonProperty("id")
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getShowName() {
        return showName;
    }

    @JsonProperty("showname")
    public void setShowName(String showName) {
        this.showName = showName;
    }

}
