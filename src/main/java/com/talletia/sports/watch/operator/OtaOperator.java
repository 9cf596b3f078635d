/*
 * Sends firmware update control values to the device as FotaCmd commands, with no reply parsing or
 * timeout of its own.
 */
package com.talletia.sports.watch.operator;

import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.devices.cmd.FotaCmd;
import com.talletia.sports.ble.GTDeviceDataAdapter;

public class OtaOperator extends BaseOperator {
    private static final String TAG = "OtaOperator";

    public void sendOTAControl(String control) {
        Logs.d(TAG,"sendOTAControl *********");
        GTDeviceDataAdapter.getInstance().write(new FotaCmd(control).createCommand());
    }

}
