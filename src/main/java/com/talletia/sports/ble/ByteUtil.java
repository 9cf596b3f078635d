package com.talletia.sports.ble;

public class ByteUtil {

    /** 4 bytes, little-endian like every other multi-byte field of the protocol. */
    public static byte[] int2Bytes(int value) {
        return Util.intToMinByteArray(value);
    }
}
