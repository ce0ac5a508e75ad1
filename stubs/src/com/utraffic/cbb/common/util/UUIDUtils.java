// Stand-in for the outside platform SDK: random UUID strings.
package com.utraffic.cbb.common.util;

import java.util.UUID;

public final class UUIDUtils {

    private UUIDUtils() {
    }

    public static String createUuid() {
        return UUID.randomUUID().toString();
    }
}
