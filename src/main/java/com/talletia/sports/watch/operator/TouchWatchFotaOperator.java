/*
 * Keeps the WatchData it is given and an empty list for pending ByteData commands; sending and
 * timeouts come from BaseOperator.
 */
package com.talletia.sports.watch.operator;

import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.watch.WatchData;

import java.util.ArrayList;
import java.util.List;

public class TouchWatchFotaOperator extends BaseOperator {
    private static final String TAG_DEBUG = "WatchFotaOperator";

    private final WatchData mWatchData;
    private List<ByteData> mPendingCmdList = new ArrayList<>();

    public TouchWatchFotaOperator(WatchData data) {
        mWatchData = data;
    }

}
