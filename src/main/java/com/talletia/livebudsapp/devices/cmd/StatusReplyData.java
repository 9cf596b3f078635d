package com.talletia.livebudsapp.devices.cmd;

import com.talletia.sports.ble.BatteryStatusController;
import com.talletia.sports.ble.Util;
import com.talletia.sports.ble.touchelx.data.ByteData;

/**
 * Battery reply of characteristic 0x0008: exactly three bytes, left ear, right ear, case. In each
 * byte bit 7 is the charging flag and bits 6..0 the level (0..100).
 */
public class StatusReplyData extends BaseReplyCmd {

    private static final String TAG = "StatusReplyData";
    private static final int REPLY_LENGTH = 3;
    private static final int MAX_LEVEL = 100;
    private static final int LEVEL_MASK = 0x7F;

    private final ByteData mLeftBattery = new ByteData(1);
    private final ByteData mRightBattery = new ByteData(1);
    private final ByteData mBoxBattery = new ByteData(1);

    @Override
    protected int parseReplyBytes(byte[] bytes) {
        int index = 0;
        index = mLeftBattery.setData(bytes, index);
        index = mRightBattery.setData(bytes, index);
        index = mBoxBattery.setData(bytes, index);
        return index;
    }

    @Override
    protected boolean checkReplyData(byte[] bytes) {
        // Every reply passes here before the other parsers, so only a 3-byte frame with three
        // valid levels is taken as battery (the 6-byte denoise frame and longer records are not).
        return bytes.length == REPLY_LENGTH
                && (mLeftBattery.getInt() & LEVEL_MASK) <= MAX_LEVEL
                && (mRightBattery.getInt() & LEVEL_MASK) <= MAX_LEVEL
                && (mBoxBattery.getInt() & LEVEL_MASK) <= MAX_LEVEL;
    }

    /** Posts the six-key battery map to the current watch; call after checkAndParseReply returned true. */
    public void postBatteryValue() {
        BatteryStatusController.readBatteryFromCharacteristic(Util.bytesToHexString(new byte[]{
                mLeftBattery.getByteArray()[0], mRightBattery.getByteArray()[0], mBoxBattery.getByteArray()[0]}));
    }
}
