/*
 * Wraps a bound BluetoothLeService so callers can connect, scan, read, write, toggle notifications
 * and change the MTU without holding the service themselves. initialization() binds the service
 * asynchronously, and the service field is set only when onServiceConnected runs. At that point
 * the service is initialized with the shared FeedbackHandler, which then gets a
 * STATUS_INIT_SUCCESSFUL or STATUS_INIT_FAILED message. Until then, and after cleanup() or a
 * service disconnect, calls are not forwarded, and results come back as false, null or -1.
 */
package com.talletia.sports.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.ExpandableListView;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.Utils.Logs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * ble蓝牙设备管理
 */
public class BleDeviceManager {
    private static final String TAG = BleDeviceManager.class.getSimpleName();


    /**
     * Returned by getMTU() while no service is bound, so callers can tell an unknown MTU from a
     * real one.
     */
    private static final int MTU_NOT_GET = -1;

    //蓝牙服务
    @Nullable
    private BluetoothLeService mBluetoothLeService;

    private Context mContext;
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Logs.d("BleDebug","onServiceConnected ------------");
            // The binder comes from a local bind, so its LocalBinder gives direct access to the
            // service instance.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The service is handed the same FeedbackHandler this class reports to, so both send
            // messages to one handler.
            if (!mBluetoothLeService.initialize(mCallback)) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                feedback(FeedbackHandler.WHAT.STATUS_INIT_FAILED);
            } else {
                Log.e(TAG, "status_init_successful");
                feedback(FeedbackHandler.WHAT.STATUS_INIT_SUCCESSFUL);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this only when the service is lost unexpectedly; clearing the field
            // stops forwarding until a rebind.
            mBluetoothLeService = null;
        }
    };


    private FeedbackHandler mCallback;

    /**
     * Messages carry the WHAT constant's ordinal as msg.what, so the receiver must decode it with
     * the same enum order; reordering WHAT changes the numbers sent.
     */
    private void feedback(FeedbackHandler.WHAT what) {

        Message msg = mCallback.getMessage();
        msg.what = what.ordinal();
        mCallback.sendMessage(msg);
    }

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    private ExpandableListView mGattServicesList;
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    public BleDeviceManager(Context context, FeedbackHandler callBack) {
        mContext = context;
        mCallback = callBack;
    }

    /**
     * init
     */
    public void initialization() {
        Logs.d("BleDebug","init bluetoothService -------");
        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 蓝牙连接
     */
    public boolean connect(String btAddr) {
        boolean result = false;
        if (mBluetoothLeService != null) {
            // The address is upper-cased before use, so aa:bb:cc:dd:ee:ff is passed as
            // AA:BB:CC:DD:EE:FF; a null address throws here once the service is bound.
            result = mBluetoothLeService.connect(btAddr.toUpperCase());
            Log.d(TAG, "Connect request result=" + result);
        }
        return result;
    }

    /**
     * 蓝牙断开
     */
    public void disconnect(boolean isActive) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect(isActive);
        }
    }

    public void readCharacteristic(UUID serviceUuid, UUID mRealCharacteristicId) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.readCharacteristic(serviceUuid, mRealCharacteristicId);
        }
    }

    /**
     * 设置notify
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic
                                                      characteristic, boolean enabled) {
        final int charaProp = characteristic.getProperties();
        // Only characteristics with the notify or indicate property are remembered and forwarded;
        // any other is ignored without feedback.
        if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0) {
            // The argument is stored as mNotifyCharacteristic, which is then used.
            mNotifyCharacteristic = characteristic;
            if (mNotifyCharacteristic != null && mBluetoothLeService != null) {
                mBluetoothLeService.setCharacteristicNotification(
                        mNotifyCharacteristic, enabled);
            }
        }
    }

    public boolean setCharacteristicNotification(UUID serviceUuid, UUID characteristicUuid, boolean enabled) {
        boolean result = false;
        if (mBluetoothLeService != null) {
            result = mBluetoothLeService.setCharacteristicNotification(serviceUuid, characteristicUuid, enabled);
        }
        return result;
    }

    public static void cleanup(BleDeviceManager mManager) {
        // Tear down the service binding
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound, for
            // example on a second cleanup, so the error is logged rather than propagated.
            mManager.mContext.unbindService(mManager.mServiceConnection);
        } catch (Exception e) {
            Log.e("LivebudsApp", "Error : ", e);
        }

        // Unbinding does not trigger onServiceDisconnected, so the field is cleared here to stop
        // later calls reaching the unbound service.
        mManager.mBluetoothLeService = null;
    }

    public interface InitCallBack {
        void onFinish(int mtu);
    }

    public boolean write(UUID serviceId, UUID uuid, byte[] data) {
        boolean result = false;
        if (mBluetoothLeService != null) {
            // A write is attempted only when the service reports it can send; otherwise false is
            // returned and the data is dropped, so callers must retry themselves.
            if (mBluetoothLeService.isCanSendMsg()) {
                result = mBluetoothLeService.write(
                        serviceId, uuid, data);
            }
        }
        return result;
    }

    protected boolean changeMTU(int mtu) {
        boolean result = false;
        if (mBluetoothLeService != null) {

            result = mBluetoothLeService.changeMTU(mtu);
        }

        return result;
    }

    public int getMTU() {
        if (mBluetoothLeService != null) {
            return mBluetoothLeService.getMTU();
        }
        return MTU_NOT_GET;
    }


    @Nullable
    public String getBtAddress() {

        String btAddr = null;
        if (mBluetoothLeService != null) {
            // Returns null either when no service is bound or when the service itself returns
            // null.
            btAddr = mBluetoothLeService.getBluetoothDeviceAddress();
        }
        return btAddr;
    }

    @Nullable
    public String getBtName() {

        String btName = null;
        if (mBluetoothLeService != null) {
            btName = mBluetoothLeService.getBluetoothDeviceName();
        }
        return btName;
    }

    public void startBleScanner(List<ScanFilter> filters, ScanSettings scanSettings) {

        // Without a bound service the scan request is only logged, so a scan started before
        // onServiceConnected never runs.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.startBleScanner(filters, scanSettings);
        } else {
            Logs.e("LivebudsApp", "no BluetoothLeService");
        }
    }

    public void stopBleScanner() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.stopBleScanner();
        } else {
            Logs.e("LivebudsApp", "no BluetoothLeService");
        }
    }
}
