/*
 * Parses a reply that lists sixteen button events as alternating key and value bytes. Each parse
 * rebuilds both lists and fills them only when the reply length matches. The reply passes when its
 * first four keys are 01 through 04. Callers then read the values, in key order, from
 * getEarpodsFunctionValueList.
 */
package com.talletia.livebudsapp.devices.cmd;

import android.util.Log;

import com.talletia.sports.ble.touchelx.data.ByteData;

import java.util.ArrayList;
import java.util.List;

public class FunctionSettingsReplyCmd extends BaseReplyCmd {

    private static final String TAG = "FunctionSettingsReplyCmd";
    private List<ByteData> mKeyList;
    private List<ByteData> mValueList;
    public static final int ITEM_SIZE = 16;

    public static final String ONE_HEX = "01";
    public static final String TWO_HEX = "02";
    public static final String THREE_HEX = "03";
    public static final String FOUR_HEX = "04";

    public FunctionSettingsReplyCmd() {
        mKeyList = new ArrayList<>();
        mValueList = new ArrayList<>();
    }

    @Override
    protected int parseReplyBytes(byte[] bytes) {
        // resetData runs first, so both lists hold sixteen fresh one-byte entries. The length
        // check then requires exactly 32 bytes: 16 keys plus 16 values.
        resetData();
        int index = 0;
        if (mKeyList.size() + mValueList.size() == bytes.length) {
            for (int i = 0; i < ITEM_SIZE; i++) {
                ByteData key = mKeyList.get(i);
                ByteData value = mValueList.get(i);
                index = key.setData(bytes, index);
                index = value.setData(bytes, index);
            }
        } else {
            // For any other length the new entries stay unfilled and the method returns 0.
            Log.w(TAG, "parseReplyBytes Error");
        }

        return index;
    }

    private void resetData() {
        mKeyList.clear();
        mValueList.clear();
        for (int i = 0; i < ITEM_SIZE; i++) {
            mKeyList.add(new ByteData(1));
            mValueList.add(new ByteData(1));
        }
    }

    @Override
    protected boolean checkReplyData(byte[] bytes) {
        Log.d(TAG,"checkReplyData: ------------------");
        // Only the first four keys are compared; the other twelve are not checked.
        return ONE_HEX.equalsIgnoreCase(mKeyList.get(0).getHexString()) &&
                TWO_HEX.equalsIgnoreCase(mKeyList.get(1).getHexString()) &&
                THREE_HEX.equalsIgnoreCase(mKeyList.get(2).getHexString()) &&
                FOUR_HEX.equalsIgnoreCase(mKeyList.get(3).getHexString());
    }
    public List<ByteData> getEarpodsFunctionValueList() {
        // The same list object is returned each time, and the next parse clears and refills it in
        // place.
        return mValueList;
    }
}
