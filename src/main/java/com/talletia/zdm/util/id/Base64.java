package com.talletia.zdm.util.id;

/**
 * Plain Base64 (RFC 4648, no line breaks) over the JDK codec. Decoding skips whitespace, so
 * wrapped text from a server still decodes.
 */
public final class Base64 {
    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return decode(new String(data));
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data.replaceAll("\\s", ""));
    }
}
