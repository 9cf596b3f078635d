/*
 * Builds a two-byte button function setting: an event ID, then a function ID, with no header or
 * length byte. Both bytes come from the constructor and can be replaced through chaining setters
 * before createCommand. For example, MUSIC_LEFT_DOUBLE_CLICK with NEXT_TRACK gives 02 then 03.
 */
package com.talletia.livebudsapp.devices.cmd;

import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.ble.touchelx.data.ByteDataList;

/**
 * 通用功能设定
 */
public class FunctionSettingsCmd extends BaseCommandData {

    private static final String TAG = "FunctionSettingsCmd";

    private final ByteData mEventID;
    private final ByteData mFunctionID;

    public FunctionSettingsCmd(String eventID, String functionID) {
        mEventID = new ByteData(1);
        mEventID.setData(eventID);
        mFunctionID = new ByteData(1);
        mFunctionID.setData(functionID);
    }

    public FunctionSettingsCmd setEventID(String eventID) {
        mEventID.setData(eventID);
        return this;
    }

    public FunctionSettingsCmd setFunctionID(String functionID) {
        mFunctionID.setData(functionID);
        return this;
    }

    @Override
    public byte[] createCommand() {
        ByteDataList list = new ByteDataList.Builder()
                .add(mEventID)
                .add(mFunctionID).build();
        return list.getArray();
    }
}
