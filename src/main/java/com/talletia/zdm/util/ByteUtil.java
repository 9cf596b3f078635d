/*
 * Static helpers for byte arrays: checksums (XOR and CRC32), conversion between bytes and hex text
 * in several layouts, slicing, prefix and equality tests, little-endian int decoding and IPv4
 * formatting. Each method works on its arguments alone and shares no state.
 */
package com.talletia.zdm.util;

import java.util.zip.CRC32;

public class ByteUtil {
    /**
     * XORs the first length bytes; length 0 gives 0, and a length above data.length throws.
     * Example: {0x12, 0x34} with length 2 gives 0x26.
     */
    public static byte xorChecksum(byte[] data, int length) {
        byte checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum ^= data[i];
        }
        return checksum;
    }

    private static int hexCharToNibble(char c) {
        // Only '0'-'9' and 'A'-'F' or 'a'-'f' map to 0-15. Any other character gives -1.
        return (byte) "0123456789ABCDEF".indexOf(Character.toUpperCase(c));
    }

    /**
     * 字节转16进制字符串，如：(0x25, 0x5A) -> ("25,5a,")
     * @param bytes
     * @return 16进制字符串，英文逗号分隔
     */
    public static String bytesToHexCsv(byte[] bytes) {
        // Each byte becomes two lowercase digits followed by a comma, so the result always ends
        // with a comma and an empty array gives "". Negative bytes print as their unsigned value,
        // so (byte)0xFF gives "ff".
        StringBuffer sbf = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sbf.append(String.format("%02x", bytes[i])).append(",");
        }
        return sbf.toString();
    }

    /**
     * 判断两个字节数组是否相等
     * @param lhs
     * @param rhs
     */
    public static boolean equalBytes(byte[] lhs, byte[] rhs)
    {
        if(lhs == null)
        {
            if(rhs == null)
            {
                return true;
            }
            return false;
        }
        else
        {
            if(rhs == null)
            {
                return false;
            }
            // Same array instance is equal without comparing elements.
            if (lhs == rhs) {
                return true;
            }
            if (lhs.length != rhs.length)
            {
                return false;
            }
            for (int i = 0; i < lhs.length; i++)
            {
                if (lhs[i] != rhs[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 16进制字符串转字节，如：("25,5a")->(0x25, 0x5A)
     * @param hexString
     * @return 字节
     */
    public static byte[] hexToBytes(String hexString) {

        // Null or blank input yields an empty array rather than an exception.
        if (hexString == null || hexString.trim().equals("")) {
            return new byte[0];
        }
        String result = hexString.replace(",", "");
        if (result == null || result.trim().equals("")) {
            return new byte[0];
        }
        // Pairs are read after commas are removed; with an odd digit count the last digit is
        // dropped, and any other non-hex character makes parseInt throw NumberFormatException.
        // Example: "25,5a" becomes "255a", then {0x25, 0x5A}.
        byte[] byteArray = new byte[result.length() / 2];
        for (int i = 0; i < result.length() / 2; i++) {
            int firstByte = Integer.parseInt(result.substring(i * 2, i * 2 + 2), 16);
            byteArray[i] = (byte) firstByte;
        }
        return byteArray;
    }

    /**
     * 获取字节数组从offset位置开始的子数组
     *
     * @param oldBytes
     * @param offset
     * @param length
     */
    public static byte[] subBytes(byte[] oldBytes, int offset, int length) {
        byte[] newBytes = new byte[length];
        // Throws if offset plus length runs past oldBytes.
        System.arraycopy(oldBytes, offset, newBytes, 0, length);
        return newBytes;
    }

    /**
     * CRC32校验算法计算结果
     *
     * @param buff
     * @param offset
     * @param size
     */
    public static long crc32(byte[] buff, int offset, int size) {
        CRC32 crc32 = new CRC32();
        crc32.update(buff, offset, size);
        return crc32.getValue();
    }

    public static String bytesToAsciiString(byte[] bytes) {
        StringBuffer bf = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is cast straight to char, which sign-extends, so bytes 0x80-0xFF become
            // chars U+FF80-U+FFFF, not Latin-1 characters.
            bf.append((char)bytes[i]);
        }
        return bf.toString();
    }
    /**
     * 判断字节数组A是否以字节数组B开头
     * 例如，byte[]{0xA, 0xB} startsWith byte[]{0xA} -> true
     *
     * @param bytesAll
     * @param bytesB
     * @return true or false
     */
    public static boolean startsWith(byte[] bytesAll, byte[] bytesB) {
        if (bytesAll == null) {
            // A null array starts only with a null prefix; a null prefix counts as a prefix of any
            // non-null array.
            return (bytesB == null);
        }
        if(bytesB == null){
            return true;
        }
        if (bytesAll.length < bytesB.length) {
            return false;
        }
        for (int i = 0; i < bytesB.length; i++) {
            if (bytesAll[i] != bytesB[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 16进制字符串转字节，且逆向排序
     *
     * @param shortString 16进制串
     */
    public static byte[] hexToBytesReversed(String shortString) {
        // Each pair of hex digits becomes one byte, stored from the end backwards, and an odd
        // trailing digit is ignored. Example: "1234" gives {0x34, 0x12}.
        byte[] result = new byte[shortString.length() / 2];
        char[] enc = shortString.toCharArray();

        for (int i = 0; i < result.length; i++) {
            int originalIndex = i * 2;
            result[result.length - i - 1] = (byte) (hexCharToNibble(enc[originalIndex]) << 4 | hexCharToNibble(enc[originalIndex + 1]));
        }
        return result;
    }

    /**
     * 字节转Integer（小端模式）
     *
     * @param bytes 小端ＩＮＴ
     */
    public static int bytesToIntLittleEndian(byte[] bytes) {
        int mask = 0xFF;
        int temp = 0;
        int result = 0;
        // Byte 0 is the lowest: {0x78, 0x56, 0x34, 0x12} gives 0x12345678. Shifting a negative
        // byte sign-extends, and each mask keeps only the eight bits for that position. At least
        // four bytes are required.
        result = bytes[0] & mask;

        temp = bytes[1] << 8;
        mask = 0xFF00;
        temp &= mask;
        result |= temp;

        temp = bytes[2] << 16;
        mask = 0xFF0000;
        temp &= mask;
        result |= temp;

        temp = bytes[3] << 24;
        mask = 0xFF000000;
        temp &= mask;
        result |= temp;

        return result;
    }

    /**
     * IPV4地址转字符串
     *
     * @param ipBytes（大端）
     * @return 例如，192.168.0.88
     */
    public static String ipv4ToString(byte[] ipBytes) {
        String ipAddress = "";
        int[] ipIntArray = new int[4];
        // Any length other than 4 gives "".
        if (ipBytes.length == 4) {
            for (int i = 0; i < ipBytes.length; i++) {
                // Masking makes each octet unsigned, so (byte)0xC0 prints as 192.
                ipIntArray[i] = ipBytes[i] & 0xff;
                ipAddress += String.valueOf(ipIntArray[i]);
                if (i < 3) {
                    ipAddress += ".";
                }
            }
        }

        return ipAddress;
    }

    /**
     * 字节数组转为16进制字符串
     *
     * @param data 字节数组
     * @return 字节数组对应的16进制字符串，无分隔符
     */
    public static String bytesToHex(byte[] data) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input returns null, not "".
        if (data == null || data.length <= 0) {
            return null;
        }

        for (int i = 0; i < data.length; i++) {
            int v = data[i] & 0xFF;
            String hexString = Integer.toHexString(v);
            if (hexString.length() < 2) {
                // Pads single-digit values, so 0x0A becomes "0a".
                stringBuilder.append(0);
            }
            stringBuilder.append(hexString);
        }

        return stringBuilder.toString();
    }
}
