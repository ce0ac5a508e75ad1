/*
 * Gives each authentication mode a fixed integer code, 1 to 9 with INVALID as -1, and resolves a
 * code back to its mode.
 */
package com.ralledor.col.framework.run.ont.model;

public enum AuthType {
    SN(1),
    SN_PASSWORD(2),
    ALWAYS_ON(3),
    ONCE_ON(4),
    LOID_ALWAYS_ON(5),
    LOID_ONCE_ON(6),
    LOID_CHECKCODE_ALWAYS_ON(7),
    LOID_CHECKCODE_ONCE_ON(8),
    SN_OR_PASSWORD(9),
    INVALID(-1);

    private int index;

    AuthType(int index) {
        this.index = index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    /**
     * Checks constants in declaration order, so valueOf(5) returns LOID_ALWAYS_ON and valueOf(-1)
     * returns INVALID; any other unmatched code, such as 0, throws instead of falling back to
     * INVALID.
     */
    public static AuthType valueOf(int index) throws IllegalArgumentException {
        AuthType[] values = AuthType.values();
        for (AuthType value : values) {
            if (value.getIndex() == index) {
                return value;
            }
        }
        throw new IllegalArgumentException("No such enum define of AuthType: " + index);
    }

    public int getIndex() {
        return index;
    }
}
