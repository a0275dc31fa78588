package com.dordenix.aether.internal;

/**
 * Hexadecimal text of binary data.
 */
public class HexConverter {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * @param bytes - The data to convert.
     * @return - Two upper case hex digits per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[i * 2] = HEX_DIGITS[v >>> 4];
            out[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(out);
    }
}
