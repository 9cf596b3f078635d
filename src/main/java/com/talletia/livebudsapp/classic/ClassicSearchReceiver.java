package com.talletia.livebudsapp.classic;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talletia.livebudsapp.Utils.LogUtils;

/**
 * Receives the classic Bluetooth discovery results and bond changes while a device is being added,
 * and hands them to ClassicSearchUtils.
 */
public class ClassicSearchReceiver extends BroadcastReceiver {
    private static final String TAG = "ClassicSearchReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.d(TAG, "onReceive " + action);
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            ClassicSearchUtils.getInstance().handleClassic_Found(context, intent);
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            ClassicSearchUtils.getInstance().handleClassic_BOND_STATE_CHANGED(context, intent);
        }
    }
}
