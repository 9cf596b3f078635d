/*
 * Reads and writes the earbuds' function settings. startSync starts the timeout and requests the
 * settings. Replies are parsed only while that timeout is pending, and a match posts the value
 * list to the current watch and calls syncSuccess. Setting writes go through writeFunction and
 * global setting changes through write; neither starts a timeout.
 */
package com.talletia.sports.watch.operator;

import android.util.Log;

import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.devices.cmd.FunctionSettingsCmd;
import com.talletia.livebudsapp.devices.cmd.FunctionSettingsReplyCmd;
import com.talletia.livebudsapp.devices.cmd.GlobalSettingsCmd;
import com.talletia.sports.ble.GTDeviceDataAdapter;
import com.talletia.sports.watch.WatchManager;

public class FunctionSettingsOperator extends BaseOperator {
    private static final String TAG = "FunctionSettingsOperator";


    private FunctionSettingsReplyCmd mReplyCmdData = new FunctionSettingsReplyCmd();

    public void setFunctionSettingsControl(String key, String value) {//设置功能设置控制
        GTDeviceDataAdapter.getInstance().writeFunction(new FunctionSettingsCmd(key, value).createCommand());
    }

    public void setSettingsChange(String value) {//设置变化 控制
        Logs.d(TAG, "set settingsChange cmd ----");
        GTDeviceDataAdapter.getInstance().write(new GlobalSettingsCmd(value).createCommand());
    }





    @Override
    public void startSync() {//异步同步数据
        super.startSync();
        startTimeout();
        //获取功能设置
        GTDeviceDataAdapter.getInstance().readFunctionSettings();
    }

    //数据解析函数
    @Override
    public boolean parseReply(String reply) {

        Log.d(TAG, "is parseReply");
        Log.d(TAG, "dev mReplyCmdData " + mReplyCmdData);

        // Unlike the denoise operator, this one does not parse a reply that arrives after success,
        // timeout or cancel.
        if (super.parseReply(reply)) {
            if (mReplyCmdData.checkAndParseReply(reply)) {

                WatchManager.get().getCurWatch().postFunctionSettingsValueList(mReplyCmdData.getEarpodsFunctionValueList());
                syncSuccess();
                return true;
            }
        }

        return false;
    }
    //超时
    @Override
    protected void onTimeout() {
        // The base call clears the timer, and syncFail then tells the listener about the failure.
        super.onTimeout();
        syncFail();
    }

}
