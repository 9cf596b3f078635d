/*
 * Supplies the Bluetooth SPP transport for the OTA flow inherited from OtaActivity. It gets its
 * connector from SppConnector.getConnector(), registers itself there as the connection callback,
 * and routes connect, disconnect and packet writes through that connector. It also stores the last
 * device name and address in preferences. The mExit flag blocks connecting, sending and forwarding
 * of connection-state changes. After each successful write, onWritten may schedule the next packet
 * after a delay, depending on the stored firmware-type and ack flags.
 */
package com.talletia.zdm.module.livebuds.iir_eq;

import android.content.Context;
import android.util.Log;

import com.talletia.zdm.module.livebuds.iir_eq.bluetooth.SppConnector;
import com.talletia.zdm.module.livebuds.iir_eq.bluetooth.callback.ConnectCallback;
import com.talletia.zdm.module.livebuds.iir_eq.util.SPHelper;
import com.talletia.zdm.util.ArrayUtil;
import com.talletia.zdm.util.MyLog;

public class SppUpdateFileManager extends OtaActivity implements ConnectCallback {

    private SppConnector mSppConnector;
    private static final String TAG = "SppUpdateFileManager";
    private static final String KEY_OTA_DEVICE_NAME = "spp_ota_device_name";
    private static final String KEY_OTA_DEVICE_ADDRESS = "spp_ota_device_addr";

    public SppUpdateFileManager(Context context) {
        super(context);
    }

    @Override
    protected void initConfig() {
        super.initConfig();
        mSppConnector = SppConnector.getConnector();
        // Registering here lets the connector report state changes to onConnectionStateChanged
        // below.
        mSppConnector.addConnectCallback(this);
    }

    /**
     * The null check covers a call made before initConfig has run. Besides unregistering, this
     * also drops the link.
     */
    protected void removeConnectCallback() {
        if (mSppConnector != null) {
            mSppConnector.removeConnectCallback(this);
            mSppConnector.disconnect();
        }
    }

    @Override
    protected String loadLastDeviceName() {
        // Returns "--" when no name has been saved yet; the address loader below uses the same
        // default.
        return SPHelper.getPreference(context, KEY_OTA_DEVICE_NAME, "--").toString();
    }

    @Override
    protected void saveLastDeviceName(String name) {
        SPHelper.putPreference(context, KEY_OTA_DEVICE_NAME, name);
    }

    @Override
    protected String loadLastDeviceAddress() {
        return SPHelper.getPreference(context, KEY_OTA_DEVICE_ADDRESS, "--").toString();
    }

    @Override
    protected void saveLastDeviceAddress(String address) {
        SPHelper.putPreference(context, KEY_OTA_DEVICE_ADDRESS, address);
    }

    @Override
    protected void connect() {
        if (!mExit) {
            connectSpp();
        }
    }

    @Override
    protected void disconnect() {
        if (mSppConnector != null) {
            mSppConnector.disconnect();
        }
    }


    /**
     * Spp 连接
     */
    private void connectSpp() {
        // The firmware-type flag counts as true when unset and is passed on to the connector's
        // connect.
        boolean isOld = (boolean) SPHelper.getPreference(context, "key_firmware_type", true);
        Log.e("isOld", "" + isOld);
        // onConnecting is reported only when the connector accepts the request.
        if (!mExit && mSppConnector.connect(mDevice, isOld)) {
            onConnecting();
        }
    }

    @Override
    protected boolean sendData(byte[] data) {
        if (!mExit) {
            // On success, onWritten runs before logging; a failed write or an exit in progress
            // returns false.
            if (mSppConnector.write(data)) {
                onWritten();
                LOG(TAG, "sendData mConnector.write(data  , isResponse) send true mWritten reset to false length" + data.length + " data:  " + ArrayUtil.toHex(data));
                return true;
            } else {
                LOG(TAG, "sendData mConnector.write(data) return false failCount = " + sendMsgFailCount);
                return false;
            }

        }
        return false;
    }

    @Override
    protected void onWritten() {
        //非ack情况，写入完后加延时，再进行下一包写入

        MyLog.e("onWritten");
        super.onWritten();
        boolean isOld = (boolean) SPHelper.getPreference(context, "key_firmware_type", true);
        Log.e("onWritten", "" + isOld);
        //区分重传ack开关
        boolean isAuto = (boolean) SPHelper.getPreference(context, "key_ack_enable", false);
        // Only old firmware with ack disabled gets the paced 100 delay; otherwise no next packet
        // is scheduled here.
        if (isOld && !isAuto) {
            otaNextDelayed(100);
        }
    }

    @Override
    public void onConnectionStateChanged(boolean connected) {
        if (!mExit) {
            super.onConnectionStateChanged(connected);
        }
    }

    @Override
    protected int getMtu(int writeType) {
        // writeType 1 caps at 661 and other types at 512. For example, mMtu 300 gives 300, while
        // mMtu 0, a negative value or exactly the cap falls to the else branch and returns the
        // cap.
        if (writeType == 1) {
            if (mMtu > 661) {
                return 661;
            } else if (mMtu > 0 && mMtu < 661) {
                return mMtu;
            } else {
                return 661;
            }
        }

        if (mMtu > 512) {
            return 512;
        } else if (mMtu > 0 && mMtu < 512) {
            return mMtu;
        } else {
            return 512;
        }
    }

    @Override
    protected String getActivityName() {
        return TAG;
    }

    @Override
    protected boolean isBle() {
        // False marks this transport as SPP rather than BLE for the base class.
        return false;
    }
}
