/*
 * Reads battery status. startSync starts the timeout and requests it; a matching reply posts the
 * battery value and calls syncSuccess, and a timeout calls syncFail.
 */
package com.talletia.sports.watch.operator;

import com.talletia.livebudsapp.devices.cmd.StatusReplyData;
import com.talletia.sports.ble.GTDeviceDataAdapter;

public class StatusReadOperator extends BaseOperator {
    private static final String TAG = "StatusReadOperator";

    private StatusReplyData mStatusReplyData = new StatusReplyData();

    public void readBatteryStatus() {//读取电池状态
        GTDeviceDataAdapter.getInstance().readBatteryStatus();
    }

    @Override
    public void startSync() {

        super.startSync();
        startTimeout();
        readBatteryStatus();
    }


    @Override
    public boolean parseReply(String reply) {
        // The base result is ignored, so a battery reply is parsed even when no sync is waiting.
        super.parseReply(reply);
        if(mStatusReplyData.checkAndParseReply(reply)) {
            mStatusReplyData.postBatteryValue();
            syncSuccess();
            return true;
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
