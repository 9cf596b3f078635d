/*
 * Builds a five-byte denoise command: an FF header, a length of 03, then the function, level and
 * mode bytes in that order. The function and mode come from the constructor and can be replaced
 * through the int setters. The level stays 00 until setDenoiseLevel is called, and each setter
 * returns this so calls can be chained.
 */
package com.talletia.livebudsapp.devices.cmd;

import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.ble.touchelx.data.ByteDataList;

/**
 * 降噪
 */
public class DenoiseCmd extends BaseCommandData {

    private static final String TAG = "CmdDenoise";
    private static final ByteData HEADER = new ByteData(1).setData("FF");
    /**
     * The length counts the three bytes that follow the header and the length byte.
     */
    private static final ByteData DATA_LENGTH = new ByteData(1).setData("03");
    private final ByteData mDenoiseLevel = new ByteData(1).setData(CmdDefineConst.DEFAULT_BYTE);

    private final ByteData mDenoiseFunction;
    private final ByteData mDenoiseMode;

    public DenoiseCmd(String denoiseFunction, String denoiseMode) {
        mDenoiseFunction = new ByteData(1);
        mDenoiseFunction.setData(denoiseFunction);
        mDenoiseMode = new ByteData(1);
        mDenoiseMode.setData(denoiseMode);
    }

    public DenoiseCmd setDenoiseMode(int mode) {
        mDenoiseMode.setData(mode);
        return this;
    }

    public DenoiseCmd setDenoiseLevel(int denoiseLevel) {
        mDenoiseLevel.setData(denoiseLevel);
        return this;
    }

    public DenoiseCmd setDenoiseFunction(int denoiseFunction) {
        mDenoiseFunction.setData(denoiseFunction);
        return this;
    }

    @Override
    public byte[] createCommand() {
        // The add order is the byte order of the command. For example, new DenoiseCmd("0C", "03")
        // gives the header, the length, 0C, then 00 for the default level, then 03.
        ByteDataList list = new ByteDataList.Builder()
                .add(HEADER)
                .add(DATA_LENGTH)
                .add(mDenoiseFunction)
                .add(mDenoiseLevel)
                .add(mDenoiseMode).build();

        return list.getArray();
    }
}
