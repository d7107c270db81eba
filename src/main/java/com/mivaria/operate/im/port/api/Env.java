/*
 * Selects the IM server environment; each constant carries the integer code kept in settings, and
 * value and valueOf convert between the two.
 */
package com.mivaria.operate.im.port.api;

public enum Env {
    ONLINE(0), OT(1), TEST(2), DEVELOP(3);
    private final int value;

    Env(int value) {
        this.value = value;
    }

    /**
     * Unlike the built-in valueOf(String), maps 1 to OT, 2 to TEST and 3 to DEVELOP, and every
     * other int, including 0 and negatives, to ONLINE.
     */
    public static Env valueOf(int value) {
        switch (value) {
            case 1:
                return OT;
            case 2:
                return TEST;
            case 3:
                return DEVELOP;
            case 0:
            default:
                return ONLINE;
        }
    }

    public int value() {
        return value;
    }
}
