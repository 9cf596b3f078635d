/*
 * Static gate that tells callers whether a BLE command may be sent now, and lets senders wait out
 * an MTU change in flight. canSendCmd is false while a watch data sync runs; the file-transfer
 * check returns false, so it never blocks. The MTU flag is volatile because BluetoothLeService
 * sets it on one thread while waitMtuChanging polls it on another.
 */
package com.talletia.sports.ble;

import android.os.SystemClock;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.sports.watch.sync.WatchDataSyncController;
import com.talletia.zdm.application.ZdmUpdateResultUtil;

public class CmdTransmissionController {
    private static final int DELAY_MS = 10 * 1000;
    private static final int INTERVAL_MS = 50;
    private volatile static boolean sMtuChanging = false;
    private static final String TAG_DEBUG = "CmdTransmissionController";

    public static boolean canSendCmd() {
        return !isWatchDataSyncing()
                && !isFileTransfering();
    }

    private static boolean isWatchDataSyncing() {
        if (WatchDataSyncController.getInstance().isSyncing()) {
            Logs.d(TAG_DEBUG, "isWatchDataSyncing");
            return true;
        }
        return false;
    }

    /**
     * 是否FOTA或DFU正在运行, 有可能手表正在重启, 后台不要发蓝牙命令
     */
    public static boolean isFotaRunning() {
        // Reads the update-installing state through the application context; canSendCmd does not
        // consult it.
        boolean result = false;
        if (ZdmUpdateResultUtil.isUpdateInstalling(LivebudsApplication.sAppContext)) {
            result = true;
            Logs.d(TAG_DEBUG, "fota is running");
        }
        return result;
    }

    public static void setMtuChanging(boolean mtuChanging) {
        sMtuChanging = mtuChanging;
    }

    /**
     * Polls every 50 ms while the flag is set. times counts elapsed milliseconds, so after 200
     * polls (10,000 ms) it returns even if the flag is still raised.
     */
    public static void waitMtuChanging() {
        if (sMtuChanging) {
            int times = 0;
            while (sMtuChanging) {
                if (times >= DELAY_MS) {
                    return;
                }
                SystemClock.sleep(INTERVAL_MS);
                times += INTERVAL_MS;
            }
        }
    }

    /**
     * 是否在传输文件，直接返回false
     */
    public static boolean isFileTransfering(){
        return false;
    }
}
