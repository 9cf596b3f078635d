package com.talletia.sports.ble;

import java.util.Locale;

/**
 * Hex and byte-order helpers of the buds protocol. Hex strings are upper-case without separators;
 * multi-byte integers go on air little-endian.
 */
public class Util {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** "0A1b" -> {0x0A, 0x1B}; spaces are skipped, an odd trailing digit is dropped. */
    public static byte[] getHexBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String clean = hex.replace(" ", "");
        byte[] bytes = new byte[clean.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(clean.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /** Returns a new array in reverse order; the input is left as it is. */
    public static byte[] reverseBytesEndian(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[bytes.length - 1 - i];
        }
        return out;
    }

    /** count bytes from src[from]; positions past the end of src read as 0. */
    public static byte[] subArray(byte[] src, int from, int count) {
        byte[] out = new byte[Math.max(count, 0)];
        for (int i = 0; i < out.length; i++) {
            int index = from + i;
            if (src != null && index >= 0 && index < src.length) {
                out[i] = src[index];
            }
        }
        return out;
    }

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    public static int byteToInt(byte high, byte low) {
        return (byteToInt(high) << 8) | byteToInt(low);
    }

    public static int byteToInt(byte b2, byte b1, byte b0) {
        return (byteToInt(b2) << 16) | byteToInt(b1, b0);
    }

    public static int byteToInt(byte b3, byte b2, byte b1, byte b0) {
        return (byteToInt(b3) << 24) | byteToInt(b2, b1, b0);
    }

    /** 4 bytes, little-endian. */
    public static byte[] intToMinByteArray(int value) {
        return littleEndian(value, 4);
    }

    /** 4 bytes, little-endian (the low 32 bits). */
    public static byte[] intToMinByteArray(long value) {
        return littleEndian(value, 4);
    }

    public static byte[] intToMin3ByteArray(int value) {
        return littleEndian(value, 3);
    }

    public static byte[] intToMin2Bytes(int value) {
        return littleEndian(value, 2);
    }

    public static byte[] intToMin1Bytes(int value) {
        return littleEndian(value, 1);
    }

    private static byte[] littleEndian(long value, int size) {
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) {
            out[i] = (byte) (value >> (8 * i));
        }
        return out;
    }

    /** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) over the first len bytes. */
    public static int getCrc16CcittFalseShortResult(byte[] content, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (content[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) & 0xFFFF) ^ 0x1021 : (crc << 1) & 0xFFFF;
            }
        }
        return crc & 0xFFFF;
    }

    /** Big-endian hex to int, or -1 when the text is not hex. */
    public static int hexString2Decimal(String hex) {
        try {
            return (int) Long.parseLong(hex.trim(), 16);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Version bytes as one integer, each byte's decimal value in turn (the form the update screen
     * reads after its "v"): "01000205" -> "1025", "00000000" -> "0000"; "" for null/empty/bad text.
     */
    public static String hexString2Integer(String hex) {
        if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            int value = hexString2Decimal(hex.substring(i, i + 2));
            if (value < 0) {
                return "";
            }
            builder.append(value);
        }
        return builder.toString();
    }

    /** 8 hex digits, most significant first. */
    public static String fourByteIntToHexString(long value) {
        return String.format(Locale.ROOT, "%08X", value & 0xFFFFFFFFL);
    }

    public static String oneByteIntToHexString(int value) {
        return String.format(Locale.ROOT, "%02X", value & 0xFF);
    }
}
