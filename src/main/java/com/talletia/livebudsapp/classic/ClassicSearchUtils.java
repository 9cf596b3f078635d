/*
 * Runs classic Bluetooth discovery, pairing and HFP/A2DP connection for earbuds with one fixed
 * name, matched case-insensitively, as a lazily created singleton. initial must run first, because
 * mContext, mWatchManager and the adapter are set only there. Broadcasts reach
 * handleClassic_Found, and matching devices are merged into BudsDataRepository's scan map; a
 * 30-second handler message then stops discovery and posts a refresh signal. reConnectingEb64
 * posts a connecting state, pairs or connects, and arms a 12-second timeout that reports a
 * disconnect unless a show method cancels it first. Bonded devices are connected by opening
 * headset and A2DP profile proxies and invoking their connect methods through reflection.
 */
package com.talletia.livebudsapp.classic;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.LogUtils;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.Utils.Utils;
import com.talletia.livebudsapp.budsdevice.source.BudsDataRepository;
import com.talletia.livebudsapp.home.MainActivity;
import com.talletia.sports.devices.Data.DeviceInfo;
import com.talletia.sports.watch.WatchManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;

public class ClassicSearchUtils {
    /**
     * What values for mHandler; the two codes only need to differ from each other inside this
     * handler.
     */
    private static final int EVENT_CLASSIC_DISCOVERY_TIMEOUT = 333;
    private static final int EVENT_CLASSIC_CONNECTING_TIMEOUT = 335;
    /**
     * Discovery is stopped and a refresh is posted this long after the most recent start or
     * restart that armed the timer.
     */
    private static final long CLASSIC_TIMEOUT_MILLIS = 30000;
    /**
     * How long reConnectingEb64 waits before handleClassicConnectingTimeout treats the attempt as
     * a disconnect.
     */
    private static final long CLASSIC_CONNECTING_TIMEOUT_MILLIS = 12000;

    /**
     * The state an address would show in the system Bluetooth settings, as computed by
     * getStateInSettings.
     */
    public enum StateInSettings {
        /**
         * 设置页显示状态
         */
        SETTINGS_UN_KNOWN,
        SETTINGS_UN_BONDED,
        SETTINGS_BONDED,
        SETTINGS_CONNECTED;
    }

    @Nullable
    private static volatile ClassicSearchUtils sInstanceCls = null;
    private static String TAG = "ClassicSearchUtils";
    private Context mContext = null;


    private WatchManager mWatchManager;
    @Nullable
    private BluetoothAdapter mBluetoothAdapter = null;
    @Nullable
    private BluetoothDevice mConnectingDevice;
    @Nullable
    private BluetoothHeadset mHeadsetProfile;
    @Nullable
    private BluetoothA2dp mA2dpProfile;
    private static Object sLock = new Object();

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that first calls getInstance; that thread must have a Looper, and both timeouts are handled
     * on it.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_CLASSIC_DISCOVERY_TIMEOUT: {
                    handleClassicDiscoveryTimeout();
                }
                break;
                case EVENT_CLASSIC_CONNECTING_TIMEOUT: {
                    handleClassicConnectingTimeout();
                }
                break;
            }
        }
    };

    public void initial(Context context) {
        // The application context is kept so that later activity starts don't hold on to the
        // caller's activity.
        mContext = context.getApplicationContext();

        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Utils.showToast(context, R.string.error_bluetooth_not_supported);
        }

        mWatchManager = WatchManager.get();
        LogUtils.d("app_init", "mWatchManager = " + mWatchManager);

    }

    /**
     * Double-checked locking on sLock: the volatile field makes the unlocked first check sound,
     * and the locked second check prevents a duplicate instance.
     */
    public static ClassicSearchUtils getInstance() {
        if (null == sInstanceCls) {
            synchronized (sLock) {
                if (null == sInstanceCls) {
                    sInstanceCls = new ClassicSearchUtils();
                }
            }
        }
        return sInstanceCls;
    }

    /**
     * Starts a scan and arms the timeout only when none is running, so repeated calls during a
     * scan don't extend it. When the current watch is not bound, an already-connected bonded
     * earbud is also reported at once through onClassicFound, just as if discovery had found it.
     */
    public void classicDiscoveryStart() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }
        if (!mBluetoothAdapter.isDiscovering()) {
            LogUtils.d("search_cls", "classic DiscoveryStart: ================");
            mBluetoothAdapter.startDiscovery(); // 经典蓝牙搜索
            // Clearing before sending leaves at most one pending discovery timeout.
            mHandler.removeMessages(EVENT_CLASSIC_DISCOVERY_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(EVENT_CLASSIC_DISCOVERY_TIMEOUT, CLASSIC_TIMEOUT_MILLIS);
        }
        LogUtils.d("search_cls", "getCurWatch isBound ===" + mWatchManager.getCurWatch().isBound());
        // need check first connected eb64
        if (!mWatchManager.getCurWatch().isBound()) {
            final BluetoothDevice btCls = getFirstConnectedEb64();
            if (btCls != null) {
                onClassicFound(btCls, btCls.getName());
            }
        }
    }

    /**
     * Returns the first bonded device whose headset is connected and whose name equals the fixed
     * earbud name, ignoring case, or null. The only caller has already checked that the adapter is
     * non-null and enabled.
     */
    private BluetoothDevice getFirstConnectedEb64() {
        final Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        LogUtils.d("connect_cls", "getFirstConnectedEb64 bondedDevices  : " + bondedDevices);
        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                LogUtils.d("connect_cls", "device  : " + device);
                final boolean isCls = Utils.isHeadsetConnected((device));
                if (isCls && "ZTE Buds".compareToIgnoreCase(device.getName()) == 0) {
                    LogUtils.d("connect_cls", "return  : " + device);
                    return device;
                }
            }
        }
        LogUtils.d("connect_cls", "return null ");
        return null;
    }

    /**
     * Unlike classicDiscoveryStart, this re-arms the timeout even while a scan is running, giving
     * it a fresh 30-second window; it does not re-report connected bonded devices.
     */
    public void restartClassicDiscovery() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }
        LogUtils.d("search_cls", "restart classic Discovery: ================");
        if (!mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.startDiscovery(); // 经典蓝牙搜索
            mHandler.removeMessages(EVENT_CLASSIC_DISCOVERY_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(EVENT_CLASSIC_DISCOVERY_TIMEOUT, CLASSIC_TIMEOUT_MILLIS);
        } else {
            mHandler.removeMessages(EVENT_CLASSIC_DISCOVERY_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(EVENT_CLASSIC_DISCOVERY_TIMEOUT, CLASSIC_TIMEOUT_MILLIS);
        }

    }

    /**
     * Cancels a running scan but leaves any pending timeout message in place, so that timeout can
     * still fire later and post a refresh.
     */
    public void classicDiscoveryStop() {
        if (mBluetoothAdapter == null) {
            return;
        }
        if (mBluetoothAdapter.isDiscovering()) {
            LogUtils.d("search_cls", " classic DiscoveryStop..");
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Runs 30 seconds after the last arming: it stops the scan and posts true, and postValue
     * delivers that to observers on the main thread.
     */
    private void handleClassicDiscoveryTimeout() {
        LogUtils.d("search_cls", " got handleClassicDiscoveryTimeout ");
        mHandler.removeMessages(EVENT_CLASSIC_DISCOVERY_TIMEOUT);

        classicDiscoveryStop();

        BudsDataRepository.getInstance().getTimeOutToRefreshLiveData().postValue(true);

    }

    /**
     * Reached only when reConnectingEb64's 12-second timer expires before any show method removes
     * it.
     */
    private void handleClassicConnectingTimeout() {
        LogUtils.d("connect_cls", " got handleClassicConnectingTimeout ");
        showDisconnectEB64();
    }

    /**
     * Looks for an exact, case-sensitive address match among bonded devices; returns null when
     * there is no adapter, no bonded set or no match.
     */
    public BluetoothDevice isBondedDevice(String address) {
        if (mBluetoothAdapter == null) {
            return null;
        }
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        if (bondedDevices == null) {
            return null;
        }
        for (BluetoothDevice btdev : bondedDevices) {
            if (btdev.getAddress().equals(address)) {
                return btdev;
            }
        }
        return null;
    }


    /**
     * "Connecting" here only means requesting profile proxies; the profile connections themselves
     * start later, in the proxy callbacks.
     */
    private void connect(BluetoothDevice device) throws IOException {
        observeProfiles(device);
    }

    // 配对
    public void requestPairing(@Nullable BluetoothDevice device) throws IOException {
        if (device == null) {
            return;
        }

        int btstate = device.getBondState();
        LogUtils.d("search_cls", "requestPairing getBondState : " + btstate);
        switch (btstate) {
            case BluetoothDevice.BOND_NONE:
                Method createBondMethod;
                try {
                    createBondMethod = BluetoothDevice.class.getMethod("createBond");
                    createBondMethod.invoke(device);
                    LogUtils.d(TAG, " invoke .. ");
                } catch (Exception e) {
                    LogUtils.d(TAG, " Exception : invoke");
                }
                break;

            case BluetoothDevice.BOND_BONDED:

                try {
                    connect(device);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case BluetoothDevice.BOND_BONDING:
                break;
        }

    }


    /**
     * Builds a DeviceInfo and posts the address-keyed scan map only when that address is new or
     * its entry differs by DeviceInfo.equals, so an unchanged device found again does not notify
     * observers.
     */
    private void onDeviceFound(String title, BluetoothDevice device) {
        DeviceInfo newDevice = new DeviceInfo(device);
        LogUtils.d("search_cls", "on Device Found ,and the newDevice is : " + newDevice);

        // The map held by the LiveData is changed in place and the same instance is posted back;
        // the new HashMap is used only when no value has been set yet.
        HashMap<String, DeviceInfo> currentDevices = BudsDataRepository.getInstance().getmScanResultList().getValue();
        if (currentDevices == null) {
            currentDevices = new HashMap<String, DeviceInfo>();
        }
        DeviceInfo oldDevice = currentDevices.get(newDevice.mDeviceAddress);

        if (!newDevice.equals(oldDevice)) {
            currentDevices.put(newDevice.mDeviceAddress, newDevice);
            Logs.d(TAG, "postScanResult");
            BudsDataRepository.getInstance().getmScanResultList().postValue(currentDevices);
        }
    }

    /**
     * Entry point for discovery broadcasts. The name comes from EXTRA_NAME, which can be absent,
     * and onClassicFound then drops the device.
     */
    public void handleClassic_Found(Context context, Intent intent) {
        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
        String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);

        onClassicFound(btDevice, name);
    }

    /**
     * Only names equal to the fixed earbud name, ignoring letter case, pass; a match opens the
     * search dialog before the device is added to the scan results.
     */
    private void onClassicFound(BluetoothDevice btDevice, String name) {
        LogUtils.d("search_cls", "on Device Found ,and the name : " + name);
        if (btDevice == null || name == null) {
            return;
        }

        if ("ZTE Buds".compareToIgnoreCase(name) == 0 ) {
            Utils.startPopSearchDeviceDialog();
            onDeviceFound(name, btDevice);
        }
    }

    /**
     * Bond-state handler for the fixed-name earbuds. BOND_NONE reports the device as not
     * connected. BOND_BONDED reports it connected, brings MainActivity forward and starts profile
     * connection. Both paths cancel the connecting timeout through the show methods, while a
     * device still bonding changes nothing.
     */
    public void handleClassic_BOND_STATE_CHANGED(Context context, Intent intent) {
        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (btDevice == null) {
            return;
        }

        final String name = btDevice.getName();
        LogUtils.d(TAG, "get  ACTION_BOND_STATE_CHANGED ,and the name is : " + name);
        if (name == null) {
            return;
        }

        if ("ZTE Buds".compareToIgnoreCase(name) != 0) {
            LogUtils.d(TAG, "get  return  ");
            return;
        }
        int btstate = btDevice.getBondState();
        LogUtils.d("connect_cls", " ACTION_BOND_STATE_CHANGED getBondState : " + btstate);
        switch (btstate) {
            case BluetoothDevice.BOND_NONE:
                showUnConnectedEB64(btDevice, name);
                break;

            case BluetoothDevice.BOND_BONDED:
                showConnectedEB64(btDevice, name);
                try {
                    connect(btDevice);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case BluetoothDevice.BOND_BONDING:
                break;
        }

    }

    /**
     * The pending connecting timeout is removed first so it cannot later report a disconnect. Then
     * MainActivity is brought forward, and the current watch is marked connected and bound.
     */
    public void showConnectedEB64(BluetoothDevice device, String name) {
        if (mHandler.hasMessages(EVENT_CLASSIC_CONNECTING_TIMEOUT)) {
            mHandler.removeMessages(EVENT_CLASSIC_CONNECTING_TIMEOUT);
        }

        Intent intent2 = new Intent();
        // CLEAR_TOP returns to an existing MainActivity and finishes the activities above it;
        // NEW_TASK is needed because mContext is the application context.
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent2.setClass(mContext, MainActivity.class);
        Utils.startActivitySafely(mContext, intent2);

        LogUtils.d("connect_cls", "showConnectedEB64 : " + name);

        mWatchManager.getCurWatch().postEB64Connected(device, name,
                /*isConnecting*/false, /*isConnected*/true);
        mWatchManager.onSwatchBind();
    }

    /**
     * Covers a bond that was removed or failed: cancels the timeout and posts a state that is
     * neither connecting nor connected, without calling onSwatchBind.
     */
    public void showUnConnectedEB64(BluetoothDevice device, String name) {
        LogUtils.d("connect_cls", "showUnConnectedEB64 : " + name);
        if (mHandler.hasMessages(EVENT_CLASSIC_CONNECTING_TIMEOUT)) {
            mHandler.removeMessages(EVENT_CLASSIC_CONNECTING_TIMEOUT);
        }

        mWatchManager.getCurWatch().postEB64Connected(device, name,
                /*isConnecting*/false, /*isConnected*/false);
    }

    /**
     * Called by the connecting timeout or directly; the timeout is cleared in both cases.
     */
    public void showDisconnectEB64() {
        LogUtils.d("connect_cls", "showDisconnectEB64 -- ");
        if (mHandler.hasMessages(EVENT_CLASSIC_CONNECTING_TIMEOUT)) {
            mHandler.removeMessages(EVENT_CLASSIC_CONNECTING_TIMEOUT);
        }

        // only a classic-bluetooth device is disconnected here
        final long curMac = mWatchManager.getCurWatch().getWatchDeviceType();
        if (curMac == 4096) {
            mWatchManager.getCurWatch().onDisconnect();
        }

    }

    /**
     * Prefers the bonded device object for an exact address match. Otherwise it falls back to
     * getRemoteDevice, which returns an object for any well-formed address, even one never seen,
     * and throws IllegalArgumentException for a malformed one.
     */
    @Nullable
    public BluetoothDevice getBtDeviceFromAdress(String address) {
        LogUtils.d("connect_cls", "getBtDeviceFromAdress -- ");
        if (mBluetoothAdapter == null) {
            return null;
        }

        if (TextUtils.isEmpty(address)) {
            return null;
        }

        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        LogUtils.d("connect_cls", "getBtDeviceFromAdress getBondedDevices : " + bondedDevices);
        if (bondedDevices != null) {
            for (BluetoothDevice devBonded : bondedDevices) {
                if (devBonded.getAddress().equals(address)) {
                    LogUtils.d("app_init", "has found devBonded  = " + devBonded);
                    return devBonded;
                }
            }
        }
        return mBluetoothAdapter.getRemoteDevice(address);
    }

    /**
     * Posts a connecting state, then pairs or connects depending on the bond state. It then arms a
     * 12-second timeout, and unless a show method cancels it first, handleClassicConnectingTimeout
     * reports a disconnect. The timeout is armed even when no device object was obtained.
     */
    public void reConnectingEb64(String address) {
        LogUtils.d("connect_cls", "reConnectingEb64 -------------" + address);
        final BluetoothDevice devBonded = getBtDeviceFromAdress(address);
        LogUtils.d("connect_cls", "the bt devices devBonded = " + devBonded);
        if (devBonded != null) {
            try {
                mWatchManager.getCurWatch().postEB64Connected(devBonded, devBonded.getName(),
                /*isConnecting*/true, /*isConnected*/ false);
                requestPairing(devBonded);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Replaces any earlier timeout, so repeated reconnect attempts restart the 12-second
        // window instead of stacking several.
        if (mHandler.hasMessages(EVENT_CLASSIC_CONNECTING_TIMEOUT)) {
            mHandler.removeMessages(EVENT_CLASSIC_CONNECTING_TIMEOUT);
        }
        mHandler.sendEmptyMessageDelayed(EVENT_CLASSIC_CONNECTING_TIMEOUT,
                CLASSIC_CONNECTING_TIMEOUT_MILLIS);

    }

    /**
     * Scans the bonded devices for an exact address match, in this order. A match with a connected
     * headset returns SETTINGS_CONNECTED at once, and a bonded match without one gives
     * SETTINGS_BONDED. No match gives SETTINGS_UN_BONDED, and a missing adapter or empty address
     * gives SETTINGS_UN_KNOWN.
     */
    public StateInSettings getStateInSettings(String address) {
        LogUtils.d(TAG, "getStateInSettings -- " + address);
        if (mBluetoothAdapter == null || TextUtils.isEmpty(address)) {
            return StateInSettings.SETTINGS_UN_KNOWN;
        }

        Set<BluetoothDevice> getBondedDevices = mBluetoothAdapter.getBondedDevices();
        BluetoothDevice getBondDev = null;
        LogUtils.d(TAG, "getBondedDevices : " + getBondedDevices);

        if (getBondedDevices != null) {
            for (BluetoothDevice bonDev : getBondedDevices) {
                if (bonDev.getAddress().equals(address)) {
                    // is bond and check if connected
                    if (Utils.isHeadsetConnected(bonDev)) {
                        return StateInSettings.SETTINGS_CONNECTED;
                    }
                    getBondDev = bonDev;
                }
            }
        }

        if (getBondDev == null) {
            return StateInSettings.SETTINGS_UN_BONDED;
        }

        return StateInSettings.SETTINGS_BONDED;
    }

    /**
     * Removes the bond only when the matching device is currently BOND_BONDED, and returns
     * Utils.deviceRemoveBond's result. It returns false for no adapter, an empty address, no
     * bonded set, no match or any other bond state.
     */
    public boolean unpair(String address) {
        LogUtils.d("del_cls", "unpair -- " + address);
        if (mBluetoothAdapter == null || TextUtils.isEmpty(address)) {
            return false;
        }

        Set<BluetoothDevice> getBondedDevices = mBluetoothAdapter.getBondedDevices();
        BluetoothDevice getBondDev = null;
        LogUtils.d("del_cls", "getBondedDevices : " + getBondedDevices);

        if (getBondedDevices == null) {
            return false;
        }

        for (BluetoothDevice bonDev : getBondedDevices) {
            if (bonDev.getAddress().equals(address)) {
                getBondDev = bonDev;
            }
        }

        if (getBondDev != null && getBondDev.getBondState() == BluetoothDevice.BOND_BONDED) {
            final boolean sucess = Utils.deviceRemoveBond(getBondDev);
            LogUtils.d("del_cls", "Command sent REMOVE_BOND successful = " + sucess);
            return sucess;
        }
        LogUtils.d("del_cls", "not in BOND_BONDED , so return . ");

        return false;
    }

    /**
     * Stores the target device, then closes proxies left from an earlier attempt before requesting
     * fresh HEADSET and A2DP proxies. Each proxy arrives later in its own listener, which connects
     * whatever device mConnectingDevice holds at that moment, so a second call made before the
     * callbacks arrive sends both connections to the newer device.
     */
    private void observeProfiles(BluetoothDevice device) {
        mConnectingDevice = device;
        if (mConnectingDevice == null) {
            return;
        }
        if (mHeadsetProfile != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadsetProfile);
            mHeadsetProfile = null;
        }
        if (mA2dpProfile != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpProfile);
            mA2dpProfile = null;
        }
        mBluetoothAdapter.getProfileProxy(LivebudsApplication.sAppContext, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // The cast relies on this listener being registered only for the HEADSET profile;
                // the A2DP listener below likewise casts to BluetoothA2dp.
                mHeadsetProfile = (BluetoothHeadset) proxy;
                if (mHeadsetProfile != null && mConnectingDevice != null) {
                    connectHfp(mHeadsetProfile, mConnectingDevice);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {

            }
        }, BluetoothProfile.HEADSET);
        mBluetoothAdapter.getProfileProxy(LivebudsApplication.sAppContext, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                mA2dpProfile = (BluetoothA2dp) proxy;
                if (mA2dpProfile != null && mConnectingDevice != null) {
                    connectA2dp(mA2dpProfile, mConnectingDevice);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.A2DP);
    }

    /**
     * 通过反射调用BluetoothA2dp的connect方法通知A2DP连接
     */

    public static boolean connectA2dp(BluetoothA2dp a2dp, BluetoothDevice device) {
        boolean connected = false;

        try {
            Method connectMethod = BluetoothA2dp.class.getDeclaredMethod("connect", new Class[]{BluetoothDevice.class});
            connectMethod.setAccessible(true);
            connected = (Boolean) connectMethod.invoke(a2dp, device);
        } catch (Exception e) {
            Log.e(TAG, "Error : ", e);
        }

        return connected;
    }

    /**
     * 通过反射调用BluetoothHeadset的connect方法通知HFP连接
     */
    private boolean connectHfp(BluetoothHeadset headset, BluetoothDevice device) {
        boolean connected = false;

        try {
            Method connectMethod = BluetoothHeadset.class.getDeclaredMethod("connect", new Class[]{BluetoothDevice.class});
            connectMethod.setAccessible(true);
            connected = (Boolean) connectMethod.invoke(headset, device);
            return connected;
        } catch (Exception e) {
            Log.e(TAG, "Error : ", e);
        }
        return connected;
    }
}
