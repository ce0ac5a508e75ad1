/*
 * Checks that convertSN turns each character into a colon-joined two-digit hex code, and that
 * cutAlisaName keeps only the first 254 characters.
 */
package com.ralledor.col.framework.run.ont.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CollectUtilTest {

    @Test
    void snBecomesPaddedHexCodesAndLongAliasesAreCutTo254() {
        assertEquals("41:42:0a", CollectUtil.convertSN("AB\n"));
        assertEquals("y" + "x".repeat(253), CollectUtil.cutAlisaName("y" + "x".repeat(300)));
    }
}
