package com.ralledor.col.framework.interaction.inf;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Communication parameter of an access object as delivered by the access point service.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommParamModel {
    private String id;

    private String systemId;

    /** JSON text of an AuthInfoModel */
    private String paramInfo;

    private String protocol;

    private String hostName;
}
