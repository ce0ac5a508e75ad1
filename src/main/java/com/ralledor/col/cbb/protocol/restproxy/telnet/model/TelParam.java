package com.ralledor.col.cbb.protocol.restproxy.telnet.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Telnet access parameters of a device, with the optional switch to a super (privileged) level.
 */
@Getter
@Setter
public class TelParam {
    private String hostIP;

    private int port = 23;

    private String userName;

    private String paswd;

    private int enableSuper;

    private int superLevel;

    private String superPassword;

    private int superOperate;
}
