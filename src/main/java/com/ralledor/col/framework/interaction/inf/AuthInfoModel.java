package com.ralledor.col.framework.interaction.inf;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * Authentication info as delivered by the access point service (the paramInfo JSON).
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthInfoModel {
    private String userName;

    private String password;

    private String port;
}
