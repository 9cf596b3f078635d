/*
 * Reacts to system Bluetooth broadcasts about classic connections and turns them into UI or
 * watch-state updates for two headset models, which it tells apart only by their exact device
 * name. onReceive sends each action to one handler. The connect, disconnect and bond handlers each
 * take the device from the intent, drop events with no device or no name, then compare the name
 * case-insensitively against two fixed names. One model is reported through the ClassicSearchUtils
 * singleton and the other through WatchManager. Adapter power-off is reported only as a disconnect
 * of the first model.
 */
package com.talletia.livebudsapp.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.Utils.LogUtils;
import com.talletia.livebudsapp.Utils.Utils;
import com.talletia.sports.watch.WatchManager;

public class ClassicStatusReceiver extends BroadcastReceiver {

    private static final String TAG = "ClassicStatusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no action carries nothing to route, so it is dropped here; a switch on
        // a null String would throw.
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        Log.d(TAG, "tmx: onReceive: action = " + action);
        switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
            // The app's own connected action falls through to the same handler as a system ACL
            // connect. It must therefore carry the device under EXTRA_DEVICE, or the handler drops
            // it as null.
            case "com.talletia.livebudsapp.eb64connected":
                handleAclConnected(context, intent);
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                handleAclDisconnected(context, intent);
                break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                handleBondStateChange(context, intent);
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                handleStateChange(context, intent);
                break;
            default:
                LogUtils.d(TAG, "ActiveDeviceChangedHandler: unknown action " + action);
                break;
        }
    }

    private void handleStateChange(Context context, Intent intent) {
        // Defaults to ERROR, so an intent without the extra matches no case and does nothing. Only
        // STATE_OFF acts; every other adapter state is ignored.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                showDisconnect();
                break;
            default:
                break;
        }
    }

    private void showDisconnect() {
        ClassicSearchUtils.getInstance().showDisconnectEB64();
    }

    private void handleBondStateChange(Context context, Intent intent) {
        LogUtils.d(TAG, "handleBondStateChange  ---- ");
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            LogUtils.d(TAG, " device is null");
            return;
        }
        String name = device.getName();
        LogUtils.d(TAG, "and the name is : " + name);
        if (name == null) {
            return;
        }
        // The bond state is read from the device when the event is handled, not from the intent
        // extras. States other than bonded and none, such as bonding, fall out of the switch.
        int state = device.getBondState();
        LogUtils.d(TAG, "getBondState : " + state);
        switch (state) {
            case BluetoothDevice.BOND_BONDED:
                if("ZTE Buds".compareToIgnoreCase(name) == 0) {
                    ClassicSearchUtils.getInstance().showConnectedEB64(device, name);
                }
                break;
            case BluetoothDevice.BOND_NONE:
                // Losing the bond hides the first model in the search UI. For the second model,
                // the current watch is told to disconnect instead.
                if("ZTE Buds".compareToIgnoreCase(name) == 0) {
                    ClassicSearchUtils.getInstance().showUnConnectedEB64(device, name);
                } else if("ZTE LiveBuds Pro".compareToIgnoreCase(name) == 0) {
                    Log.d(TAG, "handleBondStateChange: EB66G unbind from settings !");
                    WatchManager.get().getCurWatch().onDisconnect();
                }
                break;
        }
    }

    private void handleAclConnected(Context context, Intent intent) {
        LogUtils.d(TAG, "handleAclConnected  ---- ");
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            LogUtils.d(TAG, " device is null");
            return;
        }
        String name = device.getName();
        LogUtils.d(TAG, "handleAclConnected ,and the name is : " + name);
        if (name == null) {
            return;
        }
        // compareToIgnoreCase returns 0 only for a match that differs at most in case. A name with
        // extra text, such as a suffix, matches neither branch and is ignored.
        if("ZTE Buds".compareToIgnoreCase(name) == 0) {
            ClassicSearchUtils.getInstance().showConnectedEB64(device, name);
        } else if ("ZTE LiveBuds Pro".compareToIgnoreCase(name) == 0) {
            // For the second model an ACL link alone is not enough: WatchManager is notified only
            // when Utils reports this address as classically connected.
            if(Utils.isCurDeviceClassicalConnected(LivebudsApplication.sAppContext, device.getAddress())) {
                Log.d(TAG, "handleAclConnected: HeadSetConnected --> To AclConnected");
                WatchManager.get().onAclConnected();
            }
        }
    }

    private void handleAclDisconnected(Context context, Intent intent) {
        LogUtils.d(TAG, "handleAclDisconnected  ---- ");
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            LogUtils.d(TAG, " device is null");
            return;
        }
        String name = device.getName();
        LogUtils.d(TAG, "handleAclDisconnected ,and the name is : " + name);
        if (name == null) {
            return;
        }
        if("ZTE Buds".compareToIgnoreCase(name) == 0) {
            ClassicSearchUtils.getInstance().showUnConnectedEB64(device, name);
        } else if ("ZTE LiveBuds Pro".compareToIgnoreCase(name) == 0) {
            Log.d(TAG, "handleAclDisconnected: EB66G disconnect from settins! " );
            WatchManager.get().onAclDisconnected();
        }
    }
}
