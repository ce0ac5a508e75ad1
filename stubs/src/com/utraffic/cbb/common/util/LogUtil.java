// Stand-in for the outside platform SDK: shared platform logger.
package com.utraffic.cbb.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger("platform");

    private LogUtil() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
