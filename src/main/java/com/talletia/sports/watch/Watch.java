/*
 * Holds the connection state, display name and read data of one device, and exposes them as
 * LiveData for lifecycle-bound observers. Reply strings arrive through receiveReplyData, which
 * offers each one to the operators in turn. Connection events (onConnect, postEB64Connected,
 * onStatusChanged, onDisconnect, onUnbind) set the device type, address, name and the
 * connecting/connected pair. Every write to that pair goes through setStatus, which moves it onto
 * the main thread. Display names are cached per address in a static map shared by all instances
 * and filled from saved config or the Bluetooth adapter.
 */
package com.talletia.sports.watch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.Utils.GlobalConfigSpUtil;
import com.talletia.livebudsapp.Utils.LogUtils;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.sports.ble.DeviceStatusController;
import com.talletia.sports.ble.GTDeviceDataAdapter;
import com.talletia.sports.ble.SocketUtils;
import com.talletia.sports.ble.touchelx.ReplyDataParser;
import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.devices.Data.DeviceInfo;
import com.talletia.sports.utils.Utils;
import com.talletia.sports.utils.taskscheduler.TaskScheduler;
import com.talletia.sports.watch.adapter.WatchAdapter;
import com.talletia.sports.watch.operator.ConnectOperator;
import com.talletia.sports.watch.operator.DenoiseAndSettingsOperator;
import com.talletia.sports.watch.operator.FunctionSettingsOperator;
import com.talletia.sports.watch.operator.InfoReadOperator;
import com.talletia.sports.watch.operator.OtaOperator;
import com.talletia.sports.watch.operator.StatusReadOperator;
import com.talletia.zdm.application.ZdmUpdateResultUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("SpellCheckingInspection")
public class Watch extends BaseDevice {

    private static final String TAG_DEBUG = "Watch";
    /**
     * Shared with InfoReadOperator through the constructor, so whatever that operator stores in it
     * is what the battery, version and function getters below read.
     */
    private WatchData mWatchData = new WatchData();

    public String mAlias = "";
    public String mManufacturer = "";
    public String mType = "";

    /**
     * Display name shown to observers; posted from the name map on connect and cleared to "" on
     * disconnect or unbind.
     */
    private MutableLiveData<String> mNameWithState = new MutableLiveData<>("");

    private MutableLiveData<Boolean> mIsConnected = new MutableLiveData<>(false);
    private MutableLiveData<Boolean> mIsConnecting = new MutableLiveData<>(false);
    private MutableLiveData<SocketUtils.ConnectStatus> mConnectStatus = new MutableLiveData<>(SocketUtils.ConnectStatus.STATE_NONE);

    private boolean mAutoBind;

    private boolean mNeedReconnect;

    private ConnectOperator mConnectOperator;
    private DenoiseAndSettingsOperator mDenoiseAndSettingsOperator;
    private FunctionSettingsOperator mFunctionSetOperator;
    private InfoReadOperator mInfoReadOperator;
    private StatusReadOperator mStatusReadOperator;
    private OtaOperator mOtaOperator;

    private final WatchAdapter mWatchAdapter = WatchAdapter.getInstance();
    private WatchConfig mWatchConfig;

    /**
     * The operators are created once per instance; the address given here can later be replaced by
     * onConnect or postEB64Connected.
     */
    public Watch(String address) {
        mWatchConfig = new WatchConfig();
        mConnectOperator = new ConnectOperator();
        mDenoiseAndSettingsOperator = new DenoiseAndSettingsOperator();
        mFunctionSetOperator = new FunctionSettingsOperator();
        mInfoReadOperator = new InfoReadOperator(mWatchData);
        mStatusReadOperator = new StatusReadOperator();
        mOtaOperator = new OtaOperator();
        mAddress = address;
    }

    @Override
    public void receiveReplyData(String bleReplyData) {
        Logs.e("Watch", "watch bleReplyData : " + bleReplyData);
        if (TextUtils.isEmpty(bleReplyData)) {
            return;
        }

        // Short-circuit order matters: the first operator whose parseReply returns true consumes
        // the reply and later operators never see it. A reply that no branch matches is dropped
        // without effect.
        if (mFunctionSetOperator.parseReply(bleReplyData)
                || mStatusReadOperator.parseReply(bleReplyData)
                || mDenoiseAndSettingsOperator.parseReply(bleReplyData)
                || mInfoReadOperator.parseReply(bleReplyData)) {
            return;
        } else if (mConnectOperator.canParse(bleReplyData)) {
            mConnectOperator.onParse(bleReplyData);
        } else if (ReplyDataParser.isSetDialSuccess(bleReplyData)) {
            TaskScheduler.runOnUIThread(new Runnable() {
                @Override
                public void run() {

                }
            });
            return;
        }
    }

    @Nullable
    private DeviceStatusController.DeviceStatus mDeviceStatus;


    public void onStatusChanged(DeviceStatusController.DeviceStatus status) {
        mDeviceStatus = status;
        if (mDeviceStatus == null) {
            return;
        }
        // The status's bound flag drives the connected flag.
        setStatus(mDeviceStatus.isConnecting(), mDeviceStatus.isBound());

        // Off the main thread, setStatus has only queued its update, so this check reads the
        // connecting value from before that update.
        if (isConnecting()) {
            mNameWithState.postValue(sAddressNameMap.getOrDefault(mAddress, ""));
        }
    }

    /**
     * Values are compared first so observers are notified only on a real change. On the main
     * thread setValue delivers at once; calls from other threads are run again on the main thread,
     * in order, so each comparison sees the latest value. Both LiveData
     * start non-null, and equals here relies on that, so never set them to null.
     */
    private void setStatus(boolean isConnecting, boolean isConnected) {
        if (Utils.isMainThread()) {
            if (!mIsConnecting.getValue().equals(isConnecting)) {
                mIsConnecting.setValue(isConnecting);
            }
            if (!mIsConnected.getValue().equals(isConnected)) {
                mIsConnected.setValue(isConnected);
            }
        } else {
            TaskScheduler.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    setStatus(isConnecting, isConnected);
                }
            });
        }
    }

    /**
     * getValue() is unboxed here, which depends on both flags starting non-null and never being
     * set to null.
     */
    public boolean isConnecting() {
        return mIsConnecting.getValue();
    }

    public boolean isBound() {
        return mIsConnected.getValue();
    }

    /**
     * The same observer is registered on both LiveData, so it receives a Boolean from either one
     * and cannot tell which flag changed.
     */
    public void observeConnectStatus(LifecycleOwner owner, Observer<Boolean> observer) {
        mIsConnected.observe(owner, observer);
        mIsConnecting.observe(owner, observer);
    }

    public Map<String, String> getBatteryAndStatus() {
        return mWatchData.getBatteryAndStatusValue().getValue();
    }

    public void postBatteryAndStatusValue(Map<String, String> batteryAndStatusValue) {
        mWatchData.getBatteryAndStatusValue().postValue(batteryAndStatusValue);
    }

    public void postVersionAndAddress(Map<String, String> versionAndAddress) {
        mWatchData.getVersionAndAddressValue().postValue(versionAndAddress);
    }

    public void postFunctionSettingsValueList(List<ByteData> byteDataList) {
        mWatchData.getFunctionValueListLD().postValue(byteDataList);
    }

    private int mDeviceType;

    public int getWatchDeviceType() {
        return mDeviceType;
    }

    /**
     * EB64 path: sets type 4096 and upper-cases the address so it passes checkBluetoothAddress in
     * saveNameToMap. A name saved in config for that address wins over the passed name, and
     * battery data is cleared to null.
     */
    public void postEB64Connected(BluetoothDevice device, String name, Boolean connecting, Boolean connected) {
        LogUtils.d("app_init", "postEB64Connected name = " + name + ",isConnecting = " + connecting + ",isConnected == " + connected);
        mDeviceType = 4096;
        mAddress = device.getAddress().toUpperCase();
        name = GlobalConfigSpUtil.getString(mAddress, name);
        saveNameToMap(name);
        mNameWithState.postValue(name);
        setStatus(connecting, connected);
        postBatteryAndStatusValue(null);
    }

    public void observeBatteryAndStatus(LifecycleOwner owner, Observer<Map<String, String>> observer) {
        mWatchData.getBatteryAndStatusValue().observe(owner, observer);
    }

    public void observeVersionAndOtaAddress(LifecycleOwner owner, Observer<Map<String, String>> observer) {
        mWatchData.getVersionAndAddressValue().observe(owner, observer);
    }

    public LiveData<Map<String, String>> getVersionAndOtaAddressLD() {
        return mWatchData.getVersionAndAddressValue();
    }

    /**
     * Returns the WatchData field itself, so changes made by the caller alter the shared map.
     */
    public HashMap<String, String> getVersionAndOtaAddressMap() {
        return mWatchData.mVersionAndAddressMap;
    }

    /**
     * The cast succeeds only if whoever posted the battery value passed a HashMap.
     */
    @Nullable
    public HashMap<String, String> getBatteryAndStatusMap() {
        if (mWatchData.getBatteryAndStatusValue().getValue() != null) {
            return (HashMap<String, String>) mWatchData.getBatteryAndStatusValue().getValue();
        }
        return null;
    }

    public void observeFunctionValueList(LifecycleOwner owner, Observer<List<ByteData>> observer) {
        mWatchData.getFunctionValueListLD().observe(owner, observer);
    }

    /**
     * Unlike onDisconnect, this also clears alias, type, manufacturer and battery data. Neither
     * method clears mAddress; clearWatchData does that.
     */
    public void onUnbind() {
        mAlias = "";
        mType = "";
        mManufacturer = "";
        mNameWithState.postValue("");
        mConnectStatus.postValue(SocketUtils.ConnectStatus.STATE_NONE);
        mWatchData.getBatteryAndStatusValue().postValue(null);
        setStatus(false, false);
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(mAddress);
    }

    public void onDisconnect() {
        mNameWithState.postValue("");
        mConnectStatus.postValue(SocketUtils.ConnectStatus.STATE_NONE);
        setStatus(false, false);
    }

    /**
     * 判断设备是否处于断开状态（既未连接，也不在连接中）。
     */
    public boolean isDisConnected() {
        // True only when neither flag is set, whereas isNotConnected below ignores the connecting
        // flag.
        return !isBound() && !isConnecting();
    }

    public boolean isNotConnected() {
        return !isBound();
    }

    @Deprecated
    public int getMtu() {
        return 0;
    }

    /**
     * Sets type 4097 and marks the device as connecting, not yet connected. If DeviceInfo has no
     * name, the adapter's cached name for the address is used. A name saved in config still takes
     * precedence.
     */
    public void onConnect(DeviceInfo deviceInfo, boolean autoBind) {
        mDeviceType = 4097;
        mAutoBind = autoBind;
        mAddress = deviceInfo.mDeviceAddress.toUpperCase();
        mMasterAddress = deviceInfo.mMasterAddress;
        if (TextUtils.isEmpty(deviceInfo.mName) && !TextUtils.isEmpty(mAddress)) {
            deviceInfo.mName = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress).getName();
        }
        String name = GlobalConfigSpUtil.getString(mAddress, deviceInfo.mName);
        saveNameToMap(name);
        // The name is read back from the map, so it is "" if the name was empty or the address was
        // rejected by saveNameToMap.
        mNameWithState.postValue(getNameFromMap(mAddress));
        setStatus(true, false);
    }

    public void setAutoBind(boolean isAutoBind) {
        mAutoBind = isAutoBind;
    }

    public boolean canAutoBind() {
        Log.d(TAG_DEBUG, "canAutoBind " + mAutoBind);
        return mAutoBind;
    }

    public MutableLiveData<String> getNameWithState() {
        return mNameWithState;
    }

    public String getId() {
        return mAddress;
    }


    public void setName(String str) {
        saveNameToMap(str);
        mNameWithState.postValue(str);
    }

    private void saveNameToMap(String name) {
        saveNameToMap(mAddress, name);
    }

    /**
     * Stores only non-empty names for addresses that checkBluetoothAddress accepts, which requires
     * upper-case hex such as "00:11:22:AA:BB:CC"; this is why callers upper-case the address
     * first.
     */
    public void saveNameToMap(String address, String name) {
        if (!TextUtils.isEmpty(name) && BluetoothAdapter.checkBluetoothAddress(address)) {
            sAddressNameMap.put(address, name);
        }
    }

    public void saveDeviceType(int deviceType) {
        mDeviceType = deviceType;
    }

    /**
     * Only type 4097 (set by onConnect) maps to a model string; 4096 and any other type give "".
     */
    public String getModel() {
        if (4097 == mDeviceType) {
            return "ZTE LiveBuds Pro";
        }
        return "";
    }

    //<mac,name>
    private static Map<String, String> sAddressNameMap = new HashMap<>();

    private String getNameFromMap(String address) {
        return sAddressNameMap.getOrDefault(address, "");
    }


    public void startBindWatch(boolean propagate) {
        mConnectOperator.startBindWatch(mAddress, propagate);
    }

    public ConnectOperator getConnectOperator() {
        return mConnectOperator;
    }

    public DenoiseAndSettingsOperator getDenoiseAndSettingsOperator() {
        return mDenoiseAndSettingsOperator;
    }

    public FunctionSettingsOperator getFunctionSettingsOperator() {
        return mFunctionSetOperator;
    }

    public InfoReadOperator getInfoReadOperator() {
        return mInfoReadOperator;
    }

    public StatusReadOperator getStatusReadOperator() {
        return mStatusReadOperator;
    }

    public OtaOperator getOtaOperator() {
        return mOtaOperator;
    }

    public void setNeedReconnect(boolean needReconnect) {
        mNeedReconnect = needReconnect;
    }

    public boolean isNeedReconnect() {
        return mNeedReconnect;
    }

    public void readBatteryStatus() {
        GTDeviceDataAdapter.getInstance().readBatteryStatus();
    }

    public void readVersionAndOtaAddress() {
        GTDeviceDataAdapter.getInstance().readVersionAndOtaAddress();
    }

    /**
     * Uses the first argument if it is present and non-empty, otherwise this device's address. For
     * example, getNameString() and getNameString("") both look up mAddress.
     */
    public String getNameString(String... address) {
        String mac = "";
        if (address != null && address.length > 0) {
            mac = address[0];
        }
        return getNameFromMap(TextUtils.isEmpty(mac) ? mAddress : mac);
    }

    /**
     * The flag passed in is stored as the connect-by-user setting that isConfigConnectByUser reads
     * back.
     */
    public void setWatchConfig(boolean propagate) {
        mWatchConfig.setConnectByUser(propagate);
    }

    public boolean isDeviceStateNotNormal() {
        boolean isNormal = false;
        Log.d(TAG_DEBUG, "isDeviceStateNotNormal: " + isNormal);
        return isNormal;
    }

    public void resetBesOta() {
        ZdmUpdateResultUtil.setBesOta(LivebudsApplication.sAppContext, false);
    }

    public WatchConfig getWatchConfig() {
        return mWatchConfig;
    }

    public boolean isConfigConnectByUser() {
        return mWatchConfig.isConnectByUser();
    }


    /**
     * Clears the address, so isEmpty becomes true; the LiveData values and the name map are left
     * untouched.
     */
    public void clearWatchData() {
        mAddress = "";
        mAlias = "";
        mType = "";
        mManufacturer = "";
    }
}
