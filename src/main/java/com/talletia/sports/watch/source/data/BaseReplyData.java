/*
 * Parses the common prefix of a reply: a 3-byte and a 4-byte header, a one-byte length, then that
 * many bytes into mADVdata. The fields are read in order, each setData call returning the offset
 * for the next. Subclasses call this first and continue from the returned offset.
 */
package com.talletia.sports.watch.source.data;

import android.util.Log;

import androidx.annotation.CallSuper;

import com.talletia.sports.ble.Util;
import com.talletia.sports.ble.touchelx.data.ByteData;

public abstract class BaseReplyData {
    private static final String TAG = "TimeDataReplyData";
    public ByteData mHeader1 = new ByteData(3);
    public ByteData mHeader2 = new ByteData(4);
    public ByteData mADVLength = new ByteData(1);
    public ByteData mADVdata;

    @CallSuper
    public void parseReplyData(String replyData) {
        // Converts the hex text to bytes and parses them; the resulting offset is dropped here.
        byte[] data = Util.getHexBytes(replyData);
        parseReplyBytesData(data);
    }

    @CallSuper
    public int parseReplyBytesData(byte[] data) {
        // Only logs on a short packet; parsing goes on regardless
        if (data.length <= 0 || data.length < 38 + 7) {
            Log.d(TAG, "no ble scan data or data length not match!");
        }
        int offset = 0;
        offset = mHeader1.setData(data, offset);
        offset = mHeader2.setData(data, offset);
        offset = mADVLength.setData(data, offset);
        // The length byte sizes mADVdata, so everything after it shifts: a value of 5 puts the
        // next field at offset 3 + 4 + 1 + 5 = 13.
        int advDataLength = mADVLength.getInt();
        mADVdata = new ByteData(advDataLength);
        offset = mADVdata.setData(data, offset);
        return offset;
    }
}
