package com.ralledor.col.cbb.protocol.sshkey;

/**
 * Looks up the known SSH host key fingerprint of a device (skeleton; filled by a later issue).
 */
public final class RestSSHKey {
    private RestSSHKey() {
    }

    public static String getSSHkeyFingerPrint(String userName, String hostIp, int port) {
        return null;
    }
}
