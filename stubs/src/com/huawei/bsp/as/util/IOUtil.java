// Stand-in for the outside platform SDK: quiet close.
package com.huawei.bsp.as.util;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtil {

    private IOUtil() {
    }

    public static void closeIgnoringException(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // ignored on purpose
        }
    }
}
