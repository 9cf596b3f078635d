/*
 * Sends a command string to the BLE device through the shared GTDeviceDataAdapter instance. If the
 * adapter reports the string as a long-package command and is not yet in long-package mode, it
 * first asks for the mode change and writes only from that callback. Otherwise it writes at once.
 */
package com.talletia.sports.watch.source;

import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.sports.ble.GTDeviceDataAdapter;

public class StateDeviceDataSource {

    private final GTDeviceDataAdapter mGtDeviceDataAdapter;

    public StateDeviceDataSource() {
        mGtDeviceDataAdapter = GTDeviceDataAdapter.getInstance();
    }

    public boolean sendMessageToBLEDevice(String msg) {
        if (mGtDeviceDataAdapter.isLongPkgCommand(msg) && !mGtDeviceDataAdapter.isLongPkgMode()) {
            mGtDeviceDataAdapter.changeToLongPkgMode(success -> {
                if (success) {
                    boolean isSuccess = mGtDeviceDataAdapter.write(msg);
                    Logs.i("LivebudsApp", "send msg " + msg + (isSuccess ? " successful" : " failed"));
                } else {
                    Logs.e("LivebudsApp", "msg not send, not in long pkg mode");
                }
            });
        } else {
            boolean isSuccess = mGtDeviceDataAdapter.write(msg);
            Logs.i("LivebudsApp", "send msg " + msg + (isSuccess ? " successful" : " failed"));
        }
        // True comes back on every path, even before a deferred write has run, so the write
        // outcome shows up only in the log.
        return true;
    }
}
