package com.mivaria.operate.support.security;

/**
 * Hexadecimal text of bytes.
 */
public class Hex {

    public static final char[] DIGITS_LOWER = "0123456789abcdef".toCharArray();

    /**
     * Two lower-case digits per byte.
     */
    public static char[] encodeHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0, j = 0; i < data.length; i++) {
            out[j++] = DIGITS_LOWER[(data[i] & 0xF0) >>> 4];
            out[j++] = DIGITS_LOWER[data[i] & 0x0F];
        }
        return out;
    }

    public static String encodeHexString(byte[] data) {
        return new String(encodeHex(data));
    }

    public static byte[] decodeHex(String hex) {
        int len = hex.length();
        if ((len & 1) != 0) throw new IllegalArgumentException("odd number of hex digits");
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int hi = Character.digit(hex.charAt(i), 16);
            int lo = Character.digit(hex.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("illegal hex digit at " + i);
            out[i / 2] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
