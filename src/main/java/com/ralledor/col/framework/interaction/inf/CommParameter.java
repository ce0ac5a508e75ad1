package com.ralledor.col.framework.interaction.inf;

import lombok.Getter;
import lombok.Setter;

/**
 * Communication parameter of an access object (HTTPS entry of a CommParam protocol map).
 */
@Getter
@Setter
public class CommParameter {
    private String commParamId;

    private String objectId;

    /** JSON text of an AuthInfo */
    private String commParams;

    private int port;

    private String protocol;

    private String hostName;
}
