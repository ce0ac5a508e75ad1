/*
 * Null-safe emptiness checks for arrays and collections; null counts as empty, so callers need no
 * separate null test.
 */
package com.ralledor.col.framework.run.util.validate;

import java.util.Collection;

/**
 * Null-safe emptiness checks.
 */
public final class ValidateUtil {
    private ValidateUtil() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
