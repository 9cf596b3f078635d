/*
 * Reads and writes the earbuds' noise reduction and game mode settings. startSync starts the
 * timeout and asks GTDeviceDataAdapter for both settings. A matching reply is parsed into
 * DenoiseReplyCmd, both values are posted to LiveData, and syncSuccess ends the wait. A timeout
 * reports syncFail instead. The two setters write commands directly and start no timeout.
 */
package com.talletia.sports.watch.operator;

import androidx.lifecycle.MutableLiveData;

import com.talletia.livebudsapp.devices.cmd.DenoiseCmd;
import com.talletia.livebudsapp.devices.cmd.DenoiseReplyCmd;
import com.talletia.sports.ble.GTDeviceDataAdapter;

public class DenoiseAndSettingsOperator extends BaseOperator {
    private static final String TAG = "DenoiseAndSettingsOperator";

    /**
     * Holds an empty string until the first parsed reply.
     */
    private MutableLiveData<String> curEarpodsDenoiseModeLiveData = new MutableLiveData<>("");
    private MutableLiveData<String> curEarpodsGameModeLiveData = new MutableLiveData<>("");

    private DenoiseReplyCmd mReplyCmdData = new DenoiseReplyCmd();

    //构造方法
    public DenoiseAndSettingsOperator( ) {
    }

    //设置降噪
    public void setDenoiseControl(String denoiseControl) {
        GTDeviceDataAdapter.getInstance().write(new DenoiseCmd("0C", denoiseControl).createCommand());
    }


    //设置游戏模式
    public void setGameModeControl(String gameModeControl) {
        GTDeviceDataAdapter.getInstance().write(new DenoiseCmd("0D", gameModeControl).createCommand());
    }


    @Override
    public void startSync() {
        super.startSync();
        startTimeout();
        //降噪和游戏模式
        GTDeviceDataAdapter.getInstance().readDenoiseGameModeSettings();
    }

    //数据解析函数
    @Override
    public boolean parseReply(String reply) {
        // The waiting check's result is ignored, so a matching reply is parsed even when no sync
        // is pending. The call still restarts a pending timeout.
        super.parseReply(reply);
        if (mReplyCmdData.checkAndParseReply(reply)) {
            String curEarpodsDenoiseMode = mReplyCmdData.getcurEarposDenoiseMode();
            String curEarpodsGameMode = mReplyCmdData.getcurEarposGameMode();
            // postValue lets this run off the main thread; observers receive the value on the main
            // thread.
            curEarpodsDenoiseModeLiveData.postValue(curEarpodsDenoiseMode);
            curEarpodsGameModeLiveData.postValue(curEarpodsGameMode);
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

    public MutableLiveData<String> getCurEarpodsDenoiseModeLiveData() {
        return curEarpodsDenoiseModeLiveData;
    }

    public MutableLiveData<String> getCurEarpodsGameModeLiveData() {
        return curEarpodsGameModeLiveData;
    }
}
