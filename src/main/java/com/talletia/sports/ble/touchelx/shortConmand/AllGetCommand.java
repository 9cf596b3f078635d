package com.talletia.sports.ble.touchelx.shortConmand;

import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.ble.touchelx.data.ByteDataList;

/**
 * Get commands of the GT protocol: command byte 02 followed by the key (GTDeviceConstants.CMD_GET_*).
 */
public class AllGetCommand {

    private static final ByteData CMD_GET = new ByteData(1).setData("02");

    public static byte[] createGetCmdByKey(ByteData key) {
        return new ByteDataList.Builder().add(CMD_GET).add(key).build().getArray();
    }
}
