/*
 * Computes a 64-bit checksum of a byte array from a 256-entry table built once in the static
 * block. It starts from -1 and folds in one byte per step, so empty input returns -1.
 */
package com.samsung.android.gallery.support.cache;

public class Crc {
    private static final long[] CRC_TABLE = new long[256];

    static {
        for (int i = 0; i < 256; i++) {
            long part = i;
            for (int j = 0; j < 8; j++) {
                part = (part >> 1) ^ (((((int) part) & 1) != 0) ? -7661587058870466123L : 0);
            }
            CRC_TABLE[i] = part;
        }
    }

    public static long getCrc64Long(byte[] data) {
        long crc = -1;
        for (byte b : data) {
            crc = (crc >> 8) ^ CRC_TABLE[(((int) crc) ^ b) & 255];
        }
        return crc;
    }
}
