/*
 * Builds a four-byte global setting command: an FF header, a length of 02, the setting byte given
 * to the constructor, then a fixed 00 byte taken from DEFAULT_BYTE.
 */
package com.talletia.livebudsapp.devices.cmd;

import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.ble.touchelx.data.ByteDataList;

public class GlobalSettingsCmd extends BaseCommandData {

    private static final String TAG = "SettingsCmd";
    private static final ByteData HEADER = new ByteData(1).setData("FF");
    /**
     * The length of 02 counts the setting byte and the trailing default byte.
     */
    private static final ByteData DATA_LENGTH = new ByteData(1).setData("02");
    private final ByteData globalSettingByte;
    private final ByteData mDefaultByte = new ByteData(1).setData(CmdDefineConst.DEFAULT_BYTE);

    public GlobalSettingsCmd(String globalSetting) {
        globalSettingByte = new ByteData(1);
        globalSettingByte.setData(globalSetting);
    }

    @Override
    public byte[] createCommand() {
        ByteDataList list = new ByteDataList.Builder()
                .add(HEADER)
                .add(DATA_LENGTH)
                .add(globalSettingByte)
                .add(mDefaultByte)
                .build();

        return list.getArray();
    }
}
