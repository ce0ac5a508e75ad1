/*
 * Holds a port's id, display name, index, meid and native display name as read from JSON; id and
 * showname are the keys for uuid and showName.
 */
package com.ralledor.col.framework.run.ont.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PortEntity  {
    @JsonProperty("id")
    private String uuid;
    @JsonProperty("showname")
    private String showName;
    private String idx;
    private String meid;
    private String nativeShowName;

    public String getUuid() {
        return uuid;
    }

    public String getShowName() {
        return showName;
    }

    public String getIdx() {
        return idx;
    }

    public String getMeid() {
        return meid;
    }

    public String getNativeShowName() {
        return nativeShowName;
    }

    @JsonProperty("id")
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @JsonProperty("showname")
    public void setShowName(String showName) {
        this.showName = showName;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public void setMeid(String meid) {
        this.meid = meid;
    }

    public void setNativeShowName(String nativeShowName) {
        this.nativeShowName = nativeShowName;
    }

}
