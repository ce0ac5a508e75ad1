package com.ralledor.col.framework.interaction.inf;

import lombok.Getter;
import lombok.Setter;

/**
 * Authentication info of a communication parameter, stored as JSON.
 */
@Getter
@Setter
public class AuthInfo {
    private String userName;

    private String password;

    private String transProtocol;
}
