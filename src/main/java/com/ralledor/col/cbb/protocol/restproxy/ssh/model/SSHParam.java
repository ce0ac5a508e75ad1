package com.ralledor.col.cbb.protocol.restproxy.ssh.model;

import lombok.Getter;
import lombok.Setter;

/**
 * SSHv2 access parameters of a device, with the optional switch to a super (privileged) level.
 */
@Getter
public class SSHParam {
    private final String hostIP;

    private final String userName;

    private final String paswd;

    private final int port;

    /** fingerprint of the device's host key */
    private final String neSshKeyFingerPrint;

    /** the user's private key, when the user logs in by key */
    private final String userSshKey;

    @Setter
    private int enableSuper;

    @Setter
    private int superLevel;

    @Setter
    private String superPassword;

    @Setter
    private int superOperate;

    public SSHParam(String hostIP, String userName, String paswd, int port, String neSshKeyFingerPrint,
        String userSshKey) {
        this.hostIP = hostIP;
        this.userName = userName;
        this.paswd = paswd;
        this.port = port;
        this.neSshKeyFingerPrint = neSshKeyFingerPrint;
        this.userSshKey = userSshKey;
    }
}
