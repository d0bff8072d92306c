/*
 * Converts packed BCD bytes to an int, reading two digits from each byte with the high nibble
 * first.
 */
package com.newland.device.util;

/**
 * 字节工具。
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /**
     * 读取 BCD 编码的数，每字节两位，高半字节在前。
     *
     * @param bcd    BCD 字节
     * @param digits 位数
     */
    public static int toInt(byte[] bcd, int digits) {
        int value = 0;
        for (int i = 0; i < digits; i++) {
            // Even positions take the high nibble, so {0x12, 0x34} with 4 digits reads 1, 2, 3, 4
            // and returns 1234.
            int shift = i % 2 == 0 ? 4 : 0;
            value = value * 10 + ((bcd[i / 2] >> shift) & 0x0F);
        }
        return value;
    }
}
