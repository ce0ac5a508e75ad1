// Stand-in for the outside platform SDK: hex digit check.
package com.huawei.baize.base.math;

public final class DigitUtils {

    private DigitUtils() {
    }

    /** True for a non-empty string made of hex digits only. */
    public static boolean isHex(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(c -> Character.digit(c, 16) >= 0 && c < 128);
    }
}
