package com.talletia.sports.ble.touchelx;

import com.talletia.sports.ble.Util;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Parsers of GT protocol replies (upper-case hex without separators): the MTU reply to 02F0, the
 * clock-face set ack of 0312 and the device info reply to 0201.
 */
public class ReplyDataParser {

    public static final String KEY_MTU_TX = "mtu_tx_mtu";
    public static final String KEY_DEVICE_INFO = "device_info";

    /** 02 F0 followed by the TX MTU (2 bytes, little-endian). */
    public static boolean isGetBtMTUCmd(String reply) {
        return reply != null && reply.startsWith(GTDeviceConstants.CMD_GET_BT_MTU) && reply.length() >= 8;
    }

    public static Map<String, Object> parseBtMTU(String reply) {
        Map<String, Object> map = new HashMap<>();
        if (isGetBtMTUCmd(reply)) {
            byte[] bytes = Util.getHexBytes(reply);
            map.put(KEY_MTU_TX, Util.byteToInt(bytes[3], bytes[2]));
        }
        return map;
    }

    /** 03 12 00: the clock face was set. */
    public static boolean isSetDialSuccess(String reply) {
        return reply != null && reply.startsWith(GTDeviceConstants.CMD_SET_CLOCK_FACE + "00");
    }

    /** 02 01 followed by the device info text (UTF-8); empty map for another reply. */
    public static HashMap<String, String> parseDeviceInfo(String reply) {
        HashMap<String, String> map = new HashMap<>();
        if (reply != null && reply.startsWith(GTDeviceConstants.CMD_GET_DEVICE_INFO)) {
            byte[] payload = Util.getHexBytes(reply.substring(4));
            map.put(KEY_DEVICE_INFO, new String(payload, StandardCharsets.UTF_8).trim());
        }
        return map;
    }
}
