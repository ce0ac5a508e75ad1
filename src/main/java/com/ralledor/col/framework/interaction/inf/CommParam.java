package com.ralledor.col.framework.interaction.inf;

import com.ralledor.col.framework.modelsupt.inf.model.ProtocolType;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Communication parameters of a collected object: its identity and one parameter object per
 * protocol, in the order they were added.
 */
@Getter
@Setter
public class CommParam {
    private String uuid;

    private String productName;

    private String productVersion;

    private String vendorName;

    private String manageIp;

    private String type;

    private Map<ProtocolType, Object> protocolMap = new LinkedHashMap<>();

    public void addProtElement(ProtocolType type, Object param) {
        protocolMap.put(type, param);
    }

    public void clearProtocolMap() {
        protocolMap.clear();
    }
}
