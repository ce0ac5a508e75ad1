/*
 * Carries one Ont record in which every attribute is a String tied to a JSON key by @JsonProperty,
 * so Jackson reads and writes it under the key names given. Only uuid differs from its JSON key,
 * which is id; every other field uses its own name as the key. Through HasUuid the record exposes
 * that id to code that handles identified objects in general.
 */
package com.ralledor.col.framework.run.ont.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class Ont implements HasUuid {

    /**
     * Named uuid in Java but read from and written to the JSON key id; the field, getUuid and
     * setUuid all form this one id property.
     */
    @JsonProperty("id")
    private String uuid;

    /**
     * The key keeps its upper-case UUID suffix exactly; Jackson matches key names case-sensitively
     * by default, so devUuid in the JSON would not bind here.
     */
    @JsonProperty("devUUID")
    private String devUUID;

    @JsonProperty("manufacturer")
    private String manufacturer;

    @JsonProperty("parentPortID")
    private String parentPortID;

    @JsonProperty("ponType")
    private String ponType;

    @JsonProperty("dsrcResID")
    private String dsrcResID;

    /**
     * Numeric-looking values such as ifIndex, ontid and ranging are held as text; Jackson coerces
     * a JSON number under these keys into a String.
     */
    @JsonProperty("ifIndex")
    private String ifIndex;

    @JsonProperty("showName")
    private String showName;

    @JsonProperty("ranging")
    private String ranging ;

    @JsonProperty("onuForm")
    private String onuForm;

    @JsonProperty("nativeShowName")
    private String nativeShowName;

    @JsonProperty("showNameSource")
    private String showNameSource;


    @JsonProperty("loid")
    private String loid;

    @JsonProperty("sn")
    private String sn;

    @JsonProperty("ontid")
    private String ontid;


    @JsonProperty("hwEponDeviceRegOntMac")
    private String hwEponDeviceRegOntMac;

    @JsonProperty("ontDdmInfoExModuleType")
    private String ontDdmInfoExModuleType;


    @JsonProperty("ontDdmInfoExSubType")
    private String ontDdmInfoExSubType;

    /**
     * Kept as one String rather than a collection, so a JSON array under aliasNameList would not
     * bind to it.
     */
    @JsonProperty("aliasNameList")
    private String aliasNameList;

    @JsonProperty("password")
    private String password;

    @JsonProperty("onuType")
    private String onuType;

    @JsonProperty("softwareVersion")
    private String softwareVersion;


    /**
     * Stored as text, not as the AuthType enum; turning it into one needs parsing to an int and
     * AuthType.valueOf, which throws for a code it does not know.
     */
    @JsonProperty("authType")
    private String authType;

    /**
     * Implements HasUuid and returns the value that was read from the id key.
     */
    @Override
    public String getUuid() {
        return uuid;
    }

    public String getDevUUID() {
        return devUUID;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getParentPortID() {
        return parentPortID;
    }

    public String getPonType() {
        return ponType;
    }

    public String getDsrcResID() {
        return dsrcResID;
    }

    public String getIfIndex() {
        return ifIndex;
    }

    public String getShowName() {
        return showName;
    }

    public String getRanging() {
        return ranging;
    }

    public String getOnuForm() {
        return onuForm;
    }

    public String getNativeShowName() {
        return nativeShowName;
    }

    public String getShowNameSource() {
        return showNameSource;
    }

    public String getLoid() {
        return loid;
    }

    public String getSn() {
        return sn;
    }

    public String getOntid() {
        return ontid;
    }

    public String getHwEponDeviceRegOntMac() {
        return hwEponDeviceRegOntMac;
    }

    public String getOntDdmInfoExModuleType() {
        return ontDdmInfoExModuleType;
    }

    public String getOntDdmInfoExSubType() {
        return ontDdmInfoExSubType;
    }

    public String getAliasNameList() {
        return aliasNameList;
    }

    public String getPassword() {
        return password;
    }

    public String getOnuType() {
        return onuType;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getAuthType() {
        return authType;
    }

    @JsonProperty("id")
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @JsonProperty("devUUID")
    public void setDevUUID(String devUUID) {
        this.devUUID = devUUID;
    }

    @JsonProperty("manufacturer")
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    @JsonProperty("parentPortID")
    public void setParentPortID(String parentPortID) {
        this.parentPortID = parentPortID;
    }

    @JsonProperty("ponType")
    public void setPonType(String ponType) {
        this.ponType = ponType;
    }

    @JsonProperty("dsrcResID")
    public void setDsrcResID(String dsrcResID) {
        this.dsrcResID = dsrcResID;
    }

    @JsonProperty("ifIndex")
    public void setIfIndex(String ifIndex) {
        this.ifIndex = ifIndex;
    }

    @JsonProperty("showName")
    public void setShowName(String showName) {
        this.showName = showName;
    }

    @JsonProperty("ranging")
    public void setRanging(String ranging) {
        this.ranging = ranging;
    }

    @JsonProperty("onuForm")
    public void setOnuForm(String onuForm) {
        this.onuForm = onuForm;
    }

    @JsonProperty("nativeShowName")
    public void setNativeShowName(String nativeShowName) {
        this.nativeShowName = nativeShowName;
    }

    @JsonProperty("showNameSource")
    public void setShowNameSource(String showNameSource) {
        this.showNameSource = showNameSource;
    }

    @JsonProperty("loid")
    public void setLoid(String loid) {
        this.loid = loid;
    }

    @JsonProperty("sn")
    public void setSn(String sn) {
        this.sn = sn;
    }

    @JsonProperty("ontid")
    public void setOntid(String ontid) {
        this.ontid = ontid;
    }

    @JsonProperty("hwEponDeviceRegOntMac")
    public void setHwEponDeviceRegOntMac(String hwEponDeviceRegOntMac) {
        this.hwEponDeviceRegOntMac = hwEponDeviceRegOntMac;
    }

    @JsonProperty("ontDdmInfoExModuleType")
    public void setOntDdmInfoExModuleType(String ontDdmInfoExModuleType) {
        this.ontDdmInfoExModuleType = ontDdmInfoExModuleType;
    }

    @JsonProperty("ontDdmInfoExSubType")
    public void setOntDdmInfoExSubType(String ontDdmInfoExSubType) {
        this.ontDdmInfoExSubType = ontDdmInfoExSubType;
    }

    @JsonProperty("aliasNameList")
    public void setAliasNameList(String aliasNameList) {
        this.aliasNameList = aliasNameList;
    }

    @JsonProperty("password")
    public void setPassword(String password) {
        this.password = password;
    }

    @JsonProperty("onuType")
    public void setOnuType(String onuType) {
        this.onuType = onuType;
    }

    @JsonProperty("softwareVersion")
    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    @JsonProperty("authType")
    public void setAuthType(String authType) {
        this.authType = authType;
    }

}
