/*
 * Reports whether this device stores multi-byte values little-endian.
 */
package com.talletia.sports.ble;

import java.nio.ByteOrder;

public class EndianUtil {

    public static boolean isLE() {
        return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }
}
