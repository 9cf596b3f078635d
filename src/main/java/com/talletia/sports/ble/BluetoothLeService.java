/*
 * Wraps one Android BLE GATT connection in a bound service: clients bind through LocalBinder, call
 * initialize with a FeedbackHandler, then scan, connect, enable notifications, read and write
 * characteristics. Results from scans, connection changes, discovery, reads, notifications and MTU
 * changes arrive on Bluetooth threads. They are forwarded as Messages whose what is a
 * FeedbackHandler.WHAT ordinal, with the device address under "bt_address" in the data bundle. The
 * single mBluetoothGatt handle is shared by callers and callbacks and guarded by
 * mBluetoothGattLock; close releases it and sets it to null. Dropped or failed connections are
 * retried up to MAX_RETRY_TIMES before a disconnect is reported.
 */
package com.talletia.sports.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.Utils.Logs;

import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {

    private final static String TAG = BluetoothLeService.class.getSimpleName();

    private BluetoothManager mBluetoothManager;     //蓝牙管理者
    private BluetoothAdapter mBluetoothAdapter;     //蓝牙适配器
    /**
     * Current GATT handle, null before connect and after close. It is assigned only under
     * mBluetoothGattLock, and it is volatile so that the unlocked reads in writeBluetoothLoop and
     * in the setCharacteristicNotification log see the latest value.
     */
    @Nullable
    private volatile BluetoothGatt mBluetoothGatt;  //通用属性（GATT）
    @Nullable
    private String mBluetoothDeviceName = null;     //蓝牙设备名称
    private String mBluetoothDeviceAddress; //蓝牙设备地址
    /**
     * Set only after startScan returns without throwing and cleared by stopBleScanner, so
     * startBleScanner can refuse a second scan on the same callback.
     */
    private boolean mScanning;
    /**
     * Guards the null checks and calls on mBluetoothGatt, so close cannot null the handle between
     * a check and its use.
     */
    private final Object mBluetoothGattLock = new Object();
    private FeedbackHandler mCallback;
    /**
     * Holds the requested size as soon as changeMTU accepts it, then the size the stack reports in
     * onMtuChanged, which may differ; it stays 0 until either runs.
     */
    private int mMTU; //传输大小

    /**
     * The parameter shadows the field, so callbacks pass their own gatt and still get an address
     * after close has cleared mBluetoothGatt. Returns an empty string when the handle or its
     * device is null.
     */
    private String getBtAddress(BluetoothGatt mBluetoothGatt) {
        String btAddress = "";
        synchronized (mBluetoothGattLock) {
            if (null != mBluetoothGatt) {
                BluetoothDevice device = mBluetoothGatt.getDevice();
                if (null != device) {
                    btAddress = device.getAddress();
                }
            }
        }
        return btAddress;
    }

    /**
     * Counts consecutive reconnect attempts after a drop or a failed status. It is reset to 0 on a
     * successful connection and when the retry budget runs out.
     */
    private int connectTimes = 0;
    /**
     * With 3, a link that keeps failing is retried three times: connectTimes goes 0→1→2→3 across
     * three reconnects. The fourth failure finds 3 >= 3, reports STATUS_DISCONNECTED and stops.
     */
    private static int MAX_RETRY_TIMES = 3;
    // 蓝牙 连接状态更新 回调方法
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                // A clean connect reports STATUS_CONNECTED and starts service discovery. A
                // disconnect or any non-success status closes the handle, then either reconnects
                // or, once the retries are used up, reports STATUS_DISCONNECTED.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt,
                                                    int status, int newState) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            // Reset here so that a later drop gets a full set of retries.
                            connectTimes = 0;
                            feedback(getBtAddress(gatt), FeedbackHandler.WHAT.STATUS_CONNECTED);
                            // Discovery goes through the field under the lock, so it is skipped if
                            // close ran in between; its result comes back in onServicesDiscovered.
                            synchronized (mBluetoothGattLock) {
                                if (mBluetoothGatt != null) {
                                    Logs.i(TAG, "start service discovery status : " + status);
                                    mBluetoothGatt.discoverServices();
                                }
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            Logs.i(TAG, "Disconnected from GATT server.");
                            if (connectTimes >= MAX_RETRY_TIMES) {
                                connectTimes = 0;
                                feedback(getBtAddress(gatt), FeedbackHandler.WHAT.STATUS_DISCONNECTED);
                                close();
                                Log.d(TAG, "onConnectionStateChange: retry times over, close");
                            }else {
                                Log.d(TAG, "onConnectionStateChange: retry connect ");
                                // Closing first nulls mBluetoothGatt, so connect skips its reuse
                                // branch and opens a fresh connectGatt handle for the same
                                // address.
                                close();
                                connectTimes++;
                                connect(getBtAddress(gatt));
                            }
                        }
                    } else {
                        // Non-success statuses take the same retry path as a clean disconnect and
                        // share one counter, so any mix of failures still stops after three
                        // retries.
                        Log.d(TAG, "onConnectionStateChange: received status = " + status);
                        if (connectTimes >= MAX_RETRY_TIMES) {
                            Log.d(TAG, "onConnectionStateChange: retry times over, close");
                            connectTimes = 0;
                            feedback(getBtAddress(gatt), FeedbackHandler.WHAT.STATUS_DISCONNECTED);
                            close();
                        } else {
                            Log.d(TAG, "onConnectionStateChange: retry connectTimes = " + connectTimes);
                            close();
                            connectTimes++;
                            connect(getBtAddress(gatt));
                        }
                    }
                }

                // Only success is forwarded, as STATUS_SERVICES_DISCOVERED; on failure a warning
                // is logged and listeners get no message.
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        feedback(getBtAddress(gatt), FeedbackHandler.WHAT.STATUS_SERVICES_DISCOVERED);
                    } else {
                        Logs.w(TAG, "onServicesDiscovered received: " + status);
                    }
                }

                // Failed reads send nothing. A successful read reaches listeners as
                // NEW_DATA_AVAILABLE with the characteristic as obj, the same message a
                // notification produces, so receivers cannot tell the two apart by what.
                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Logs.d(TAG, "onCharacteristicRead");
                        feedback(getBtAddress(gatt), FeedbackHandler.WHAT.NEW_DATA_AVAILABLE, characteristic);
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    feedback(getBtAddress(gatt), FeedbackHandler.WHAT.NEW_DATA_AVAILABLE, characteristic);
                    Logs.d(TAG, "onCharacteristicChanged");
                }

                // Stores mtu whatever the status, so after a refused change getMTU returns what
                // the stack reports, not the value changeMTU wrote.
                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    mMTU = mtu;
                    feedback(getBtAddress(gatt), status == BluetoothGatt.GATT_SUCCESS ? FeedbackHandler.WHAT.CHANGE_MTU_SUCCESSFUL : FeedbackHandler.WHAT.CHANGE_MTU_FAILED);
                    Logs.i(TAG, "Now mtu is : " + mtu);
                }
            };

    /**
     * Accepts only sizes 24 to 511: 23 or 512, for example, return false without touching mMTU or
     * the MTU-changing flag. True only means the request was queued; the outcome arrives in
     * onMtuChanged.
     */
    protected boolean changeMTU(int mtu) {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt != null && mtu > 23 && mtu < 512 && mBluetoothGatt != null) {
                mMTU = mtu;
                // Raised before requestMtu, so a waitMtuChanging call made right after this one
                // already sees it; lowered again when the request is refused, since then no
                // onMtuChanged callback will clear it.
                CmdTransmissionController.setMtuChanging(true);
                boolean requested = mBluetoothGatt.requestMtu(mtu);
                if (!requested) {
                    CmdTransmissionController.setMtuChanging(false);
                }
                return requested;
            }
        }
        return false;
    }

    /**
     * Not locked; returns whichever value changeMTU or onMtuChanged wrote last.
     */
    public int getMTU() {
        return mMTU;
    }

    public String getBluetoothDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    @Nullable
    public String getBluetoothDeviceName() {
        return mBluetoothDeviceName;
    }

    /**
     * feedback method include callback  结果
     */
    private void feedbackScanResult(FeedbackHandler.WHAT what, Message message, Object object) {
        // Reuses the caller's Message, so fields set beforehand, such as arg1 in onScanResult,
        // reach the handler. Scan messages carry no bt_address.
        message.what = what.ordinal();
        message.obj = object;
        mCallback.sendMessage(message);
    }

    private void feedbackScanResult(FeedbackHandler.WHAT what, Object object) {
        Message message = mCallback.getMessage();
        message.what = what.ordinal();
        message.obj = object;
        mCallback.sendMessage(message);
    }

    /**
     * what is sent as the enum's ordinal, so the receiving handler must map it back through
     * FeedbackHandler.WHAT in the same order. obj carries the payload, such as a characteristic.
     */
    private void feedback(String address, FeedbackHandler.WHAT what, Object object) {
        Message message = mCallback.getMessage();
        message.what = what.ordinal();
        message.obj = object;
        message.getData().putString("bt_address", address);
        mCallback.sendMessage(message);
    }

    /**
     * Status-only variant with no obj, just the event ordinal and the address, which is empty when
     * the gatt had no device.
     */
    private void feedback(String address, FeedbackHandler.WHAT what) {
        Log.d(TAG, "feedback " + what);
        Message message = mCallback.getMessage();
        message.what = what.ordinal();
        message.getData().putString("bt_address", address);
        mCallback.sendMessage(message);
    }

    /**
     * Delegates to DeviceStatusController, keyed by the current device's address; returns false
     * whenever no handle is open.
     */
    public boolean isCanSendMsg() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
                return DeviceStatusController.get().isCanSendMsg(mBluetoothGatt.getDevice().getAddress());
            }
        }
        Log.d(TAG, "can't send msg");
        return false;
    }

    /**
     * Gives in-process clients a direct reference to the running service once they are bound.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //断开连接并释放所有释放的资源
        close();
        // Unbinding closes the GATT handle, so the connection does not outlive the client
        // bindings.
        return super.onUnbind(intent);
    }

    /**
     * Assigned when the service object is constructed, so it is ready before onBind runs even
     * though it is declared below it.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize(FeedbackHandler feedback) {
        // Every feedback path dereferences mCallback, so initialize must run before connect,
        // scanning or any GATT callback. The manager is fetched once and kept; the adapter is
        // looked up again on each call.
        mCallback = feedback;
        // 对于API级别18及更高，获取蓝牙适配器，请确保Android设备支持Bluetooth Low Energy。
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Logs.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Logs.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result is reported
     * asynchronously through the BluetoothGattCallback#onConnectionStateChange callback.
     */
    public boolean connect(String address) {
        Log.d(TAG, "start connect");
        // Returns false without any message when the adapter is missing or off. Otherwise
        // STATUS_CONNECTING is reported and the outcome follows in onConnectionStateChange.
        if (mBluetoothAdapter == null || address == null) {
            Logs.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Logs.w(TAG, "local Bluetooth adapter is turned off");
            return false;
        }

        synchronized (mBluetoothGattLock) {
            // 之前连接过设备，重新连接
            if ((address.equals(mBluetoothDeviceAddress)) && (mBluetoothGatt != null)) {
                // Same address with a live handle: reconnects through it instead of opening
                // another client. If the stack refuses, false is returned and nothing is reported.
                Logs.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
                if (mBluetoothGatt.connect()) {
                    feedback(getBtAddress(mBluetoothGatt), FeedbackHandler.WHAT.STATUS_CONNECTING);
                    return true;
                }
                return false; //连接失败
            }

            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Logs.w(TAG, "Device not found.  Unable to connect.");
                return false;
            }
            Logs.d(TAG, "Trying to create a new connection.");
            // From API 23 the connection is pinned to TRANSPORT_LE; the older overload has no
            // transport argument. autoConnect false asks for a direct connection attempt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBluetoothGatt = device.connectGatt(this, false, mGattCallback,
                        BluetoothDevice.TRANSPORT_LE);
            }  else {
                mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            }
            // Address and name are recorded only on this new-handle path; getName may return null.
            mBluetoothDeviceAddress = address;
            mBluetoothDeviceName = device.getName();
            feedback(getBtAddress(mBluetoothGatt), FeedbackHandler.WHAT.STATUS_CONNECTING);
        }

        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect(boolean isDeviceChange) {
        // isDeviceChange is only logged. STATUS_DISCONNECTED is sent before the link is torn down,
        // and close then drops the handle, so a later connect to the same address opens a new one.
        Log.d(TAG, "start disconnect");
        synchronized (mBluetoothGattLock) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logs.w(TAG, "BluetoothAdapter not initialized");
                return;
            }
            Log.d(TAG, "disconnect for new device " + isDeviceChange);
            feedback(getBtAddress(mBluetoothGatt), FeedbackHandler.WHAT.STATUS_DISCONNECTED);

            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                close();
            }
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        // Repeated calls return early once the handle is null. Later calls that need
        // mBluetoothGatt then do nothing until connect creates a new handle.
        synchronized (mBluetoothGattLock) {
            Log.d(TAG, "mBluetoothGatt closed!");
            if (mBluetoothGatt == null) {
                return;
            }
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     */
    public void readCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        // Looks the characteristic up among the discovered services, so it does nothing when the
        // service is not found, for example before discovery has finished. The value arrives in
        // onCharacteristicRead.
        synchronized (mBluetoothGattLock) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logs.w(TAG, "BluetoothAdapter not initialized");
                return;
            }
            BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
                mBluetoothGatt.readCharacteristic(characteristic);
            }
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logs.w(TAG, "BluetoothAdapter not initialized");
                return;
            }
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * 启用或禁用给定特征的通知。
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        // Only toggles local delivery to onCharacteristicChanged; no descriptor is written here,
        // so the remote side is not told to send notifications.
        synchronized (mBluetoothGattLock) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logs.w(TAG, "BluetoothAdapter not initialized");
                return;
            }
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
    }

    /**
     * Looks up the service, stores value in the characteristic and logs it, then retries
     * writeCharacteristic for up to about a second. Returns true only if the stack accepted an
     * attempt, which does not mean the remote confirmed it.
     */
    public boolean write(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        BluetoothGattService s = getSupportedGattServiceBySpare(serviceUuid);
        boolean result = false;
        if (s != null) {
            BluetoothGattCharacteristic characteristic = s.getCharacteristic(characteristicUuid);
            EndianUtil.isLE();
            // The value is stored on the shared characteristic object before the write is queued,
            // and the stack sends the stored bytes.
            characteristic.setValue(value);
            print(characteristic);
            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    // The lock is held for the whole retry loop, so close and the other locked
                    // calls on other threads wait until it ends.
                    result = writeBluetoothLoop(()->{ return mBluetoothGatt.writeCharacteristic(characteristic); });
                } else {
                    Logs.e("LivebudsApp","write : mBluetoothGatt is null");
                }
                Logs.e("LivebudsApp","mBluetoothGatt.writeCharacteristic " + result);
            }
        }
        return result;
    }

    /**
     * 打印debug字节
     * @param characteristic
     */
    private void print (final BluetoothGattCharacteristic characteristic) {
        // Logs the bytes as space-separated hex pairs: {0x01, 0xA0}, for example, becomes "01 A0
        // ". A null or empty value logs nothing.
        UUID uuid = characteristic.getUuid();
        byte[] values = characteristic.getValue();
        if ( values!= null && values.length > 0) {
            StringBuilder sb = new StringBuilder(values.length);
            for (byte byteChar : values) {
                sb.append(String.format("%02X ", byteChar));
            }
            Logs.e(TAG,  String.format("Send to watch : %s -> %s", uuid, sb.toString()));
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
            return mBluetoothGatt.getServices();
        }
    }

    @Nullable
    private BluetoothGattService getSupportedGattServiceBySpare(UUID serviceUuid) {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                Logs.d("LivebudsApp", "getGattService mBluetoothGatt is null");
                return null;
            }
            return mBluetoothGatt.getService(serviceUuid);
        }
    }

    /**
     * 设置特征通知并写入所有描述符
     */
    public boolean setCharacteristicNotification(UUID serviceUUID,
                                                 UUID characteristicUUID,
                                                 boolean isEnable) {

        // Enables local notification, then writes ENABLE_NOTIFICATION_VALUE into every descriptor
        // of the characteristic, each through writeBluetoothLoop. Returns true once all
        // descriptors have been attempted, even if some writes failed. Returns false when the
        // service, characteristic or handle is missing, the local toggle fails, or there are no
        // descriptors.
        BluetoothGattService s = getSupportedGattServiceBySpare(serviceUUID);
        if (s != null) {
            BluetoothGattCharacteristic characteristic = s.getCharacteristic(characteristicUUID);
            synchronized (mBluetoothGattLock) {
                if ((characteristic != null) && (mBluetoothGatt != null)) {
                    boolean flag = mBluetoothGatt.setCharacteristicNotification(characteristic, isEnable);
                    Log.d(TAG, "characteristicUUID " + characteristicUUID + " isEnableNotification " + flag);
                    if (flag) {
                        List<BluetoothGattDescriptor> list = characteristic.getDescriptors();
                        if (list != null && list.size() > 0) {
                            for (BluetoothGattDescriptor descriptor : list) {
                                // Each descriptor gets its own retry loop because the stack
                                // refuses a GATT write issued while another is still pending.
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                boolean writeDescriptor = writeBluetoothLoop(()->{return mBluetoothGatt.writeDescriptor(descriptor);});
                                Log.d(TAG, "writeDescriptor " + writeDescriptor);
                            }
                            return true;
                        }
                    }
                }
            }
            // Reached on each failure path after the service was found, including a missing
            // characteristic or an empty descriptor list; mBluetoothGatt is read here without the
            // lock.
            Logs.d("LivebudsApp", "setCharacteristicNotification service is null " + (s == null) + " mBluetoothGatt is null : "+ (mBluetoothGatt == null));
        }
        return false;
    }

    /**
     * Lets writeBluetoothLoop retry any GATT call that reports acceptance as a boolean.
     */
    private interface WriteRunnable {
        boolean run();
    }

    // 最多重试50次，每次间隔20ms
    private boolean writeBluetoothLoop(WriteRunnable runnable) {
        // Up to 50 attempts with a 20 ms sleep after each refusal, so a stack that keeps refusing
        // blocks the calling thread for about 1000 ms before false is returned.
        int loopTimes = 50;
        while(loopTimes-- > 0 && this.mBluetoothGatt != null) {
            if (runnable.run()) {
                return true;
            }
            SystemClock.sleep(20);
        }
        return false;
    }

    /**
     * Like the UUID variant, but takes the characteristic directly and writes each descriptor once
     * without retry. Returns true whenever the adapter and handle exist, whatever the toggle and
     * write results.
     */
    public boolean setCharacteristicNotificationToBliutooth2(
            BluetoothGattCharacteristic characteristic,
            boolean enabled) {

        synchronized(mBluetoothGattLock) {
            if (mBluetoothAdapter != null && mBluetoothGatt != null) {
                boolean flag = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
                if (flag) {
                    List<BluetoothGattDescriptor> list = characteristic.getDescriptors();
                    if (list != null && list.size() > 0) {
                        for (BluetoothGattDescriptor dp : list) {
                            dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            mBluetoothGatt.writeDescriptor(dp);
                        }
                    }
                }
                return true;
            } else {
                Logs.w(TAG, "BluetoothAdapter not initialized");
                return false;
            }
        }
    }

    /**
     * Each scan callback is forwarded to the handler as a message without a device address.
     */
    private final ScanCallback mScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if(result.getScanRecord() != null) {
                        Logs.d("dyx", "scan result = " + result.toString() + "scan record byteData = " + Util.bytesToHexString(result.getScanRecord().getBytes()));
                    }
                    // callbackType — 启动扫描时设置的回调类型。
                    Message message = mCallback.getMessage();
                    // arg1 carries the callback type chosen in the ScanSettings passed to
                    // startBleScanner.
                    message.arg1 = callbackType;
                    feedbackScanResult(FeedbackHandler.WHAT.SCAN_RESULT, message, result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    // Batched results, delivered when ScanSettings sets a report delay, go out as
                    // the whole List in obj.
                    feedbackScanResult(FeedbackHandler.WHAT.SCAN_RESULT_LIST, results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // The error code is autoboxed into obj. mScanning stays true, so
                    // stopBleScanner must run before startBleScanner will accept a new scan.
                    feedbackScanResult(FeedbackHandler.WHAT.SCAN_FAILED, errorCode);
                    Logs.i(TAG, "onScanFailed.");
                }
            };

    /**
     * Returns false while a scan is marked active, when the adapter or its scanner is missing, or
     * when startScan throws.
     */
    public boolean startBleScanner(List<ScanFilter> filters, ScanSettings settings) {
        Logs.d("dyx", "BluetoothLeService startBleScanner --------");
        if (mScanning) {
            Logs.d(TAG, "is mScanning");
            return false;
        }

        if (mBluetoothAdapter == null) {
            Logs.w(TAG, "startBleScanner BluetoothAdapter not initialized");
            return false;
        }

        BluetoothLeScanner bleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (bleScanner == null) {
            Log.e(TAG, "startBleScanner bleScanner is null ");
            return false;
        }
        try {
            Logs.d("dyx", "start scan **********");
            bleScanner.startScan(filters, settings, mScanCallback);
            mScanning = true;
        } catch (Exception e) {
            Log.e(TAG,  "startBleScanner Error ", e);
            return false;
        }

        return true;
    }

    public boolean stopBleScanner() {
        // Cleared first, so the method returns false on every path; the result cannot show whether
        // stopScan ran.
        mScanning = false;
        if (mBluetoothAdapter == null) {
            Logs.w(TAG, "stopBleScanner BluetoothAdapter not initialized");
            return mScanning;
        }

        BluetoothLeScanner bleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (bleScanner != null) {
            bleScanner.stopScan(mScanCallback);
        } else {
            Log.e(TAG, "stopBleScanner bleScanner is null ");
        }
        return mScanning;
    }
}
