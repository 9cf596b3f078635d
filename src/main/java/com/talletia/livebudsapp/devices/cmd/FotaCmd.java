/*
 * Builds the four-byte firmware update command: an FF header, a length of 02, the 0E OTA flag,
 * then the target mode byte. The mode comes from the constructor, for example OTA_MODE_RIGHT,
 * OTA_MODE_LEFT or OTA_MODE_BOTH from CmdDefineConst.
 */
package com.talletia.livebudsapp.devices.cmd;

import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.ble.touchelx.data.ByteDataList;

public class FotaCmd extends  BaseCommandData{

    private static final String TAG = "FotaCmd";
    private static final ByteData HEADER = new ByteData(1).setData("FF");
    /**
     * The length of 02 counts the flag byte and the mode byte.
     */
    private static final ByteData DATA_LENGTH = new ByteData(1).setData("02");
    private static final ByteData OTA_FLAG = new ByteData(1).setData("0E");

    private final ByteData mOtaMode;

    public FotaCmd(String otaMode) {
        mOtaMode = new ByteData(1);
        mOtaMode.setData(otaMode);
    }

    @Override
    public byte[] createCommand() {
        ByteDataList list = new ByteDataList.Builder()
                .add(HEADER)
                .add(DATA_LENGTH)
                .add(OTA_FLAG)
                .add(mOtaMode).build();

        return list.getArray();
    }
}
