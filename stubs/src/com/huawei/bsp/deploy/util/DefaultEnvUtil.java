// Stand-in for the outside platform SDK: process name from system property col.process.name.
package com.huawei.bsp.deploy.util;

public final class DefaultEnvUtil {

    private DefaultEnvUtil() {
    }

    public static String getProcessName() {
        return System.getProperty("col.process.name", "colrun");
    }
}
