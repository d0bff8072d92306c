/*
 * Renders bytes as uppercase hex, two characters per byte, for log output.
 */
package com.newland.device.util;

/**
 * 十六进制工具。
 */
public final class HexUtil {

    private HexUtil() {
    }

    /**
     * @return 每字节两位大写十六进制，null 时为 "null"
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF keeps a negative byte to two digits, so (byte) 0xAA prints AA
            // rather than FFFFFFAA.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
