/*
 * Reads the firmware version and OTA address. startSync starts the timeout and issues the read.
 * While it is waiting, a matching reply is parsed into a map, which is stored on the shared
 * WatchData and posted to the current watch. syncSuccess then stops the timer, and a timeout
 * reports syncFail.
 */
package com.talletia.sports.watch.operator;

import android.util.Log;

import com.talletia.sports.ble.GTDeviceDataAdapter;
import com.talletia.sports.watch.WatchData;
import com.talletia.sports.watch.WatchManager;
import com.talletia.sports.watch.source.data.VersionReplyData;

public class InfoReadOperator extends BaseOperator {
    private static final String TAG = "InfoReadOperator";

    private final WatchData mWatchData;
    private VersionReplyData mVersionReplyData = new VersionReplyData();

    public InfoReadOperator(WatchData data) {
        mWatchData = data;
    }

    public void readVersionAndOtaAddress() {//读取版本和固件OTA地址
        GTDeviceDataAdapter.getInstance().readVersionAndOtaAddress();
    }

    @Override
    public void startSync() {

        super.startSync();
        startTimeout();
        readVersionAndOtaAddress();
    }

    //数据解析函数
    @Override
    public boolean parseReply(String reply) {
        if (super.parseReply(reply)) {
            if (mVersionReplyData.checkAndParseReply(reply)) {

                // The map is kept on WatchData, so other holders of the same instance see the
                // latest values.
                mWatchData.mVersionAndAddressMap = mVersionReplyData.getMapFromReplyDataParse();
                Log.d(TAG,"parseReply: postVersionAndAddress LiveData");
                WatchManager.get().getCurWatch().postVersionAndAddress(mWatchData.mVersionAndAddressMap);
                syncSuccess();
                return true;
            }
        }
        return false;
    }
    //超时
    @Override
    protected void onTimeout() {
        super.onTimeout();
        syncFail();
    }


}
