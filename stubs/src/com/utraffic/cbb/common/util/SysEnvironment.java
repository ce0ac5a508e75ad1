// Stand-in for the outside platform SDK: etc/var folders from system properties col.etc.path and col.var.path.
package com.utraffic.cbb.common.util;

public final class SysEnvironment {

    private SysEnvironment() {
    }

    public static String getEtcPath() {
        return System.getProperty("col.etc.path", "etc");
    }

    public static String getVarPath() {
        return System.getProperty("col.var.path", "var");
    }
}
