/*
 * Parses the earbuds' denoise status reply. It has a header byte and a length byte, then a denoise
 * key/value pair and a game-mode key/value pair, one byte each. A reply passes only with header FB
 * and keys 0C and 0D. The getters then return the two values as hex strings.
 */
package com.talletia.livebudsapp.devices.cmd;

import android.util.Log;

import com.talletia.sports.ble.touchelx.data.ByteData;

public class DenoiseReplyCmd extends BaseReplyCmd {

    private static final String TAG = "DenoiseReplyCmd";
    public static final String HEADER_HEX = "FB";
    public static final String DENOISE_KEY_HEX = "0C";
    public static final String GAME_MODE_KEY_HEX = "0D";

    private ByteData mHeader;
    private ByteData mLength;
    private ByteData mDenoiseKey;
    private ByteData mDenoiseValue;
    private ByteData mGameModeKey;
    private ByteData mGameModeValue;


    public DenoiseReplyCmd() {
        mHeader = new ByteData(1);
        mLength = new ByteData(1);
        mDenoiseKey = new ByteData(1);
        mDenoiseValue = new ByteData(1);
        mGameModeKey = new ByteData(1);
        mGameModeValue = new ByteData(1);
    }

    @Override
    protected int parseReplyBytes(byte[] bytes) {
        int index = 0;
        index = mHeader.setData(bytes, index);
        index = mLength.setData(bytes, index);
        // The four payload bytes are read only when the length byte plus the index after the first
        // two fields equals the array length. With the index at 2, a six-byte reply needs a length
        // of 04. On a mismatch this call only logs a warning and does not fill the key/value
        // fields.
        if (mLength.getInt() + index == bytes.length) {
            index = mDenoiseKey.setData(bytes, index);
            index = mDenoiseValue.setData(bytes, index);
            index = mGameModeKey.setData(bytes, index);
            index = mGameModeValue.setData(bytes, index);
        } else {
            Log.w(TAG, "parseReplyBytes Error");
        }
        return index;
    }

    @Override
    protected boolean checkReplyData(byte[] bytes) {
        // The check reads the parsed fields, not the bytes argument.
        return
                HEADER_HEX.equalsIgnoreCase(mHeader.getHexString()) &&
                        DENOISE_KEY_HEX.equalsIgnoreCase(mDenoiseKey.getHexString()) &&
                        GAME_MODE_KEY_HEX.equalsIgnoreCase(mGameModeKey.getHexString());
    }

    /**
     * The returned value is meaningful only after checkAndParseReply has returned true for a
     * reply.
     */
    public String getcurEarposDenoiseMode() {
        Log.d(TAG,"getcurEarposDenoiseMode: mDenoiseValue.getHexString() = "
                +mDenoiseValue.getHexString());
        return mDenoiseValue.getHexString();
    }
    public String getcurEarposGameMode() {
        Log.d(TAG,"getcurEarposGameMode: mGameModeValue.getHexString() = "
                +mGameModeValue.getHexString());
        return mGameModeValue.getHexString();
    }
}
