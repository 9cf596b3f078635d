/*
 * Keeps one reusable current watch connected, bound and synced, and tracks which watches are bound
 * to the account. Bound devices come from preferences and an asynchronous database task into a
 * LiveData map. A saved, connectable watch is then connected through GTDeviceDataAdapter under a
 * resettable timeout. Status updates from DeviceStatusController drive the next steps: extend the
 * timeout on link-up, bind after service discovery, then persist and sync once bound.
 * mWatchAddressInSp, mBindWatchMap and mBgConnectTryTimes are shared by these paths. init() must
 * run to register the status and reply listeners, and onDestroy() removes them.
 */
package com.talletia.sports.watch;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.Utils.LogUtils;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;
import com.talletia.livebudsapp.budsdevice.WatchManagerHelper;
import com.talletia.livebudsapp.callback.BaseCallBack;
import com.talletia.livebudsapp.home.PopWindowActivity;
import com.talletia.livebudsapp.home.source.db.Entity.DeviceData;
import com.talletia.livebudsapp.home.source.task.GetAllBindDevicesFromDBTask;
import com.talletia.livebudsapp.statistic.ReyunUtils;
import com.talletia.sports.ble.AbstractGTDataObserver;
import com.talletia.sports.ble.DeviceStatusController;
import com.talletia.sports.ble.GTDeviceDataAdapter;
import com.talletia.sports.ble.SocketUtils;
import com.talletia.sports.devices.Data.DeviceInfo;
import com.talletia.sports.utils.TimeoutUtils;
import com.talletia.sports.utils.Utils;
import com.talletia.sports.utils.taskscheduler.TaskScheduler;
import com.talletia.sports.watch.adapter.WatchAdapter;
import com.talletia.sports.watch.operator.DenoiseAndSettingsOperator;
import com.talletia.sports.watch.operator.FunctionSettingsOperator;
import com.talletia.sports.watch.operator.InfoReadOperator;
import com.talletia.sports.watch.operator.OtaOperator;
import com.talletia.sports.watch.operator.StatusReadOperator;
import com.talletia.sports.watch.sync.WatchDataSyncController;
import com.talletia.zdm.zdmforapp.MainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton reached through get(); every connection, bind and unbind path works on
 * the single mCurWatch instance.
 */
public class WatchManager {
    private static final String TAG_DEBUG = "WatchManager";
    /**
     * Extra timeout rounds granted to a background connect. With 2 rounds and a 5 s window,
     * connectByAppBackground waits through 3 windows (about 15 s) before onTimeout gives up.
     */
    private static final int BG_CONNECT_TRY_TIMES = 2;
    /**
     * Window re-armed once the link reports connected, to leave time for service discovery before
     * the attempt is treated as failed.
     */
    private static final int SERVICE_DISCOVER_DELAY_TIME_MS = 10 * 1000;
    /**
     * Length of each connect-attempt window, and of each background retry round.
     */
    private static final int CONNECT_DELAY_TIME_MS = 5 * 1000;

    /**
     * Set on every foreground or background transition and cleared by checkWatchState once it
     * shows the popup, so the popup appears at most once per transition.
     */
    private boolean mShouldCheckWatchState;
    /**
     * Volatile so the double-checked locking in get() never publishes a partly built instance.
     */
    private static volatile WatchManager sWatchManager;
    /**
     * In-memory copy of the "bonded_device_addr" preference. When empty, connectWatch with
     * needReconnect returns at once, and canReconnectWatch fails because the current address
     * cannot match it.
     */
    private String mWatchAddressInSp = "";
    /**
     * Reused for every device: switching watches goes through onConnect and onUnbind on this
     * object instead of replacing it.
     */
    private final Watch mCurWatch = new Watch("");
    private final WatchAdapter mWatchAdapter;
    /**
     * Bound devices keyed by address. The same HashMap is mostly mutated in place and then
     * re-posted, so observers may receive the identical map instance again.
     */
    private MutableLiveData<Map<String, DeviceInfo>> mBindWatchMap;
    /**
     * Created lazily by the first connectWatch. isWaitingReply() doubles as the "connect attempt
     * in progress" signal used by isAutoReconnecting and the status listener.
     */
    private TimeoutUtils.Timeout mConnectionTimeout;
    private TimeoutUtils.Timeout.TimeoutCallback mConnectionTimeoutCallback;
    /**
     * Remaining background retry rounds. Cancel, give-up, foreground and setNeedReconnect(false)
     * reset it to 0.
     */
    private int mBgConnectTryTimes = 0;
    @Nullable
    private DeviceStatusController.OnStatusChangedListener mConnectionStatusObserver;
    @Nullable
    private AbstractGTDataObserver mReplyDataObserver;
    private GTDeviceDataAdapter mGTDeviceDataAdapter;
    /**
     * Receives every status update addressed to the current watch, including those whose
     * mConnectStatus is null.
     */
    private MutableLiveData<DeviceStatusController.DeviceStatus> mCurWatchDeviceStatus;

    /**
     * Loading starts here, reading preferences and scheduling the database task. Listeners are
     * only registered later by init(), so status updates arriving before then are not observed.
     */
    private WatchManager() {
        mBindWatchMap = new MutableLiveData<>(new HashMap<>());
        mCurWatchDeviceStatus = new MutableLiveData<>();
        mGTDeviceDataAdapter = GTDeviceDataAdapter.getInstance();
        mWatchAdapter = WatchAdapter.getInstance();
        loadBindWatchData();
    }

    public String getWatchId() {
        return mCurWatch.getId();
    }

    /**
     * Reports the adapter's maximum buffer count as the usable BLE packet size.
     */
    public int getBleMtu() {
        return mGTDeviceDataAdapter.getMaxBufferCount();
    }

    public boolean isLongPkgMode() {
        return mGTDeviceDataAdapter.isLongPkgMode();
    }

    public LiveData<String> observeWatchName() {
        return mCurWatch.getNameWithState();
    }

    public boolean isWatchConnected() {
        return mCurWatch.isBound();
    }

    /**
     * A bound watch is synced. An idle unbound watch gets a reconnect attempt instead, which stops
     * early if no address is saved. While a connect is already in progress nothing happens.
     */
    public void syncDeviceHeathData(boolean singleSync) {
        if (mCurWatch.isBound()) {
            WatchDataSyncController.getInstance().syncWatchData(singleSync);
        } else if (!mCurWatch.isConnecting()) {
            connectWatch(mCurWatch.canAutoBind(), true);
            Logs.d(TAG_DEBUG, "sync device data curWatch not connected");
        }
    }

    public void onBluetoothOn() {
        if (mCurWatch != null) {
            connectWatch(mCurWatch.canAutoBind(), true);
        }
    }

    /**
     * Reports the disconnect for the current id through DeviceStatusController instead of changing
     * mCurWatch directly.
     */
    public void onBluetoothOff() {
        // 蓝牙关闭后重置状态。
        DeviceStatusController.get().changeConnectStatus(get().getWatchId(), SocketUtils.ConnectStatus.STATE_DISCONNECT);
    }

    /**
     * False before the first connectWatch has created the timeout, and false after it has been
     * cancelled or has run out.
     */
    public boolean isAutoReconnecting() {
        return mConnectionTimeout != null ? mConnectionTimeout.isWaitingReply() : false;
    }

    // 只清掉 mWatchAddressInSp，mBindWatchMap 保留。
    public void setLastConnectWatchToNull() {
        mWatchAddressInSp = "";
    }

    /**
     * Turning reconnect off also drops any remaining background rounds, so a pending onTimeout
     * goes straight to the give-up branch.
     */
    public void setNeedReconnect(boolean needReconnect) {
        if (!needReconnect) {
            mBgConnectTryTimes = 0;
        }
        mCurWatch.setNeedReconnect(needReconnect);
    }

    public DenoiseAndSettingsOperator getDenoiseAndSettingsOperator() {
        return mCurWatch.getDenoiseAndSettingsOperator();
    }

    public FunctionSettingsOperator getFunctionSettingsOperator() {
        return mCurWatch.getFunctionSettingsOperator();
    }

    public InfoReadOperator getInfoReadOperator() {
        return mCurWatch.getInfoReadOperator();
    }

    public StatusReadOperator getStatusReadOperator() {
        return mCurWatch.getStatusReadOperator();
    }

    public OtaOperator getOtaOperator() {
        return mCurWatch.getOtaOperator();
    }

    /**
     * Stops the attempt and disconnects but keeps the watch data: unlike onBindFail,
     * mCurWatch.onUnbind() is not called.
     */
    public void onBindTimeout() {
        Log.d(TAG_DEBUG, "watch onBindTimeout");
        setNeedReconnect(false);
        cancelConnectionTimeout();
        disconnectCurWatch(false);
    }

    /**
     * Same teardown as onBindTimeout, plus mCurWatch.onUnbind(), so the failed watch's bound state
     * is reset.
     */
    public void onBindFail() {
        Log.d(TAG_DEBUG, "watch onBindFail");
        setNeedReconnect(false);
        cancelConnectionTimeout();
        disconnectCurWatch(false);
        mCurWatch.onUnbind();
    }

    /**
     * With forceUnbind true, onUnbindWatch disconnects, clears the saved address and removes the
     * current address from the bound map. Later reconnects then stop at the empty-address check.
     */
    public void onAuthenticationFail() {
        Log.d(TAG_DEBUG, "watch onAuthenticationFail");
        setNeedReconnect(false);
        cancelConnectionTimeout();
        onUnbindWatch(false, mCurWatch.mAddress, true);
        mCurWatch.onUnbind();
    }

    /**
     * Handled exactly like an authentication failure: the current watch is force-unbound and
     * dropped from the bound map.
     */
    public void onBindByOther() {
        Log.d(TAG_DEBUG, "watch onBindByOther");
        setNeedReconnect(false);
        cancelConnectionTimeout();
        onUnbindWatch(false, mCurWatch.mAddress, true);
        mCurWatch.onUnbind();
    }

    /**
     * Same forced unbind as the other authentication outcomes.
     */
    public void onAuthenticationNoDeviceBind() {
        Log.d(TAG_DEBUG, "watch onAuthenticationNoDeviceBind");
        setNeedReconnect(false);
        cancelConnectionTimeout();
        onUnbindWatch(false, mCurWatch.mAddress, true);
        mCurWatch.onUnbind();
    }

    public void setWatchConfig(boolean canAutoBind) {
        mCurWatch.setWatchConfig(canAutoBind);
    }

    public WatchConfig getWatchConfig() {
        return mCurWatch.getWatchConfig();
    }

    /**
     * Matches on device address against the current id. A null status or a status for any other
     * device returns false, so the listener ignores it.
     */
    public boolean isCurWatch(DeviceStatusController.DeviceStatus status) {
        return status != null && TextUtils.equals(status.getDeviceAddress(), getWatchId());
    }

    /**
     * A classic (ACL) link coming up triggers the BLE connect, subject to the saved-address and
     * canConnectWatch checks.
     */
    public void onAclConnected() {
        Log.d(TAG_DEBUG, "onAclConnected");
        connectWatch(mCurWatch.canAutoBind(), true);
    }

    /**
     * Retries and the timeout are cancelled first, so a pending timeout cannot later run the
     * give-up path against a watch already disconnected.
     */
    public void onAclDisconnected() {
        Log.d(TAG_DEBUG, "onAclDisconnected");
        cancelReconnectWatch();
        disconnectCurWatch(false);
    }

    public Watch getCurWatch() {
        return mCurWatch;
    }

    /**
     * The first call runs the constructor, which also starts loading bound devices.
     */
    public static WatchManager get() {
        if (sWatchManager == null) {
            synchronized (WatchManager.class) {
                if (sWatchManager == null) {
                    sWatchManager = new WatchManager();
                }
            }
        }
        return sWatchManager;
    }

    /**
     * Reloads the saved address and the bound devices for the new account. The database callback
     * may start a connect.
     */
    private void onUserLoginedIn(String accountId) {
        loadBindWatchData();
        Logs.d(TAG_DEBUG, "User Login in");
    }

    /**
     * For a valid address, drops the classic HID link or pairing first. It then empties the
     * in-memory bound state and disconnects BLE. The preference keys are not rewritten here.
     */
    private void onUserLoginedOut(String accountId) {
        Logs.d(TAG_DEBUG,"User Login Out");
        String bindAddr = mCurWatch.mAddress;
        if (BluetoothAdapter.checkBluetoothAddress(bindAddr)) {
            Utils.disconnectHidOrUnPair(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bindAddr));
        }
        resetBindWatchData();
        mCurWatch.clearWatchData();
        disconnectCurWatch(false);
    }

    /**
     * 初始化。
     * 注册回复数据和连接状态的监听。
     */
    public void init() {
        // The observer objects are built once and kept in fields, so onDestroy can remove the same
        // instances.
        observeReplyDataForever();
        observeConnectionStatusForever();
    }

    /**
     * Preferences are read before the database task runs, because its callback compares each row's
     * address with mWatchAddressInSp to pick the watch to connect.
     */
    public void loadBindWatchData() {
        mWatchAddressInSp = SharedPreferencesManager.getString("bonded_device_addr", "");
        loadAllBindDevices();
    }

    /**
     * Swaps in a fresh map with postValue. Until the main thread dispatches it, getValue() still
     * returns the previous map.
     */
    private void resetBindWatchData() {
        mWatchAddressInSp = "";
        mBindWatchMap.postValue(new HashMap<>());
    }

    private void observeConnectionStatusForever() {
        if (mConnectionStatusObserver == null) {
            mConnectionStatusObserver = new DeviceStatusController.OnStatusChangedListener() {
                @Override
                public void onStatusChanged(DeviceStatusController.DeviceStatus status) {
                    // Only the current watch's statuses are handled. The status is forwarded to
                    // mCurWatch before the transition checks, so the watch's own state is current
                    // when the branches below read it.
                    if (mCurWatch != null && isCurWatch(status)) {
                        if (status.mConnectStatus != null) {
                            mCurWatch.onStatusChanged(status);
                            // Passing timeout=false means a bind in progress is stopped too, not
                            // left running as it is on a plain timeout.
                            if (status.isChangeToDisconnected()) {
                                onConnectionTimeoutOrToDisconnected(false);
                            } else if (status.isChangeToConnected()) {
                                // Only an attempt with a running timer is extended. A link-up
                                // without a pending connect timer leaves timing untouched.
                                if (mConnectionTimeout != null && mConnectionTimeout.isWaitingReply()) {
                                        // 连接中的状态延长 10s。
                                        mConnectionTimeout.startTimeout(SERVICE_DISCOVER_DELAY_TIME_MS);
                                }
                            } else if (status.isChangeToServiceDiscovered()) {
                                // The connect timer no longer applies once services are found.
                                // Binding goes ahead for an address already in the bound map, or
                                // for a connect the user started. Anything else is handled as a
                                // disconnect.
                                cancelConnectionTimeout();
                                if (isCurWatchBind(mCurWatch.mAddress) || mCurWatch.isConfigConnectByUser()) {
                                    bindWatch(true, mCurWatch.isConfigConnectByUser());
                                } else {
                                    // 发现的设备并没有绑定。
                                    onConnectionTimeoutOrToDisconnected(false);
                                }
                            } else if (status.isChangeToBound()) {
                                // Once bound: check the MTU, persist the binding through
                                // onSwatchBind, start a full sync, and finally clear retries and
                                // the timer.
                                GTDeviceDataAdapter.getInstance().checkBleMtu();
                                setWatchConfig(false);
                                onSwatchBind();
                                syncDeviceHeathData(true);
                                cancelReconnectWatch();
                            }
                            // Checked separately from the branches above, so an unbind transition
                            // cancels syncs even when another branch also ran.
                            if (status.isBindToUnbind()) {
                                onWatchChangeToUnbind();
                            }
                        }
                        // Posted from the listener thread with postValue, so observers see it on
                        // the main thread.
                        mCurWatchDeviceStatus.postValue(status);
                    }
                }
            };
        }
        DeviceStatusController.get().addOnStatusChangedListener(mConnectionStatusObserver);
    }

    public LiveData<DeviceStatusController.DeviceStatus> getCurWatchDeviceStatus() {
        return mCurWatchDeviceStatus;
    }

    /**
     * An invalid Bluetooth address, or a map that is not yet set, counts as not bound.
     */
    private boolean isCurWatchBind(String addr) {
        if (BluetoothAdapter.checkBluetoothAddress(addr)) {
            Map<String, DeviceInfo> map = mBindWatchMap.getValue();
            return map != null ? map.containsKey(addr) : false;
        }
        return false;
    }

    /**
     * Grants BG_CONNECT_TRY_TIMES extra timeout rounds, then connects. An attempt already in
     * progress is left alone.
     */
    public void connectByAppBackground() {
        if (mCurWatch != null && !mCurWatch.isConnecting()) {
            mBgConnectTryTimes = BG_CONNECT_TRY_TIMES;
            connectWatch(mCurWatch.canAutoBind(), true);
        }
    }

    /**
     * Gates: a reconnect needs a saved address, and canConnectWatch must pass. The timeout and its
     * callback are built once and reused across attempts. The timer is started after the connect
     * request.
     */
    private void connectWatch(boolean autoBind, boolean needReconnect) {
        if (needReconnect && TextUtils.isEmpty(mWatchAddressInSp)) {
            Log.d(TAG_DEBUG, "address sp empty" + TextUtils.isEmpty(mWatchAddressInSp));
            return;
        }
        Logs.d("dyx", "connectWatch **********");
        if (!canConnectWatch()) {
            return;
        }
        if (mConnectionTimeoutCallback == null) {
            mConnectionTimeoutCallback = new TimeoutUtils.Timeout.TimeoutCallback() {
                @Override
                public void onTimeout() {
                    Logs.d(TAG_DEBUG, "connectWatch -> onTimeout mBgConnectTryTimes = " + mBgConnectTryTimes);
                    // Counts rounds down. With 2 left, the window restarts and 1 remains; then 0
                    // remains; the next expiry gives up with timeout=true.
                    if (mBgConnectTryTimes > 0) {
                        if (mConnectionTimeout != null) {
                            mConnectionTimeout.startTimeout(CONNECT_DELAY_TIME_MS);
                        }
                        mBgConnectTryTimes--;
                    } else {
                        onConnectionTimeoutOrToDisconnected(true);
                    }
                }
            };
        }
        Log.d(TAG_DEBUG, "connectWatch: mBgConnectTryTimes = " + mBgConnectTryTimes);
        if (mConnectionTimeout == null) {
            mConnectionTimeout = TimeoutUtils.createTimeout(mConnectionTimeoutCallback, CONNECT_DELAY_TIME_MS);
        }
        connectInner(autoBind, needReconnect);
        mConnectionTimeout.startTimeout(CONNECT_DELAY_TIME_MS);
    }

    private void cancelConnectionTimeout() {
        Log.d(TAG_DEBUG, "cancelConnectionTimeout");
        if (mConnectionTimeout != null) {
            mConnectionTimeout.removeTimeout();
        }
    }

    /**
     * Resets retries. A timeout during binding leaves the bind to finish. Otherwise the bind is
     * stopped, then the BLE side is disconnected when reconnecting is allowed and the classic link
     * to mMasterAddress is still up; in every other case retries and the timer are cancelled.
     */
    private void onConnectionTimeoutOrToDisconnected(boolean timeout) {
        Log.d(TAG_DEBUG, "onConnectionTimeoutOrToDisconnected isTimeout = " + timeout);
        mBgConnectTryTimes = 0;
        if (timeout && mCurWatch.getConnectOperator().isBinding()) {
            Log.d(TAG_DEBUG, "connect timeout reason : waiting bind");
        } else {
            mCurWatch.getConnectOperator().stopBind();
            if (canReconnectWatch() && mConnectionTimeout != null && com.talletia.livebudsapp.Utils.Utils.isCurDeviceClassicalConnected(LivebudsApplication.sAppContext, mCurWatch.mMasterAddress)) {
                Log.d("Watchmanager", "disconnect for connect new device");
                disconnectCurWatch(false);
            } else {
                Log.d("Watchmanager", "cancelReconnectWatch ----");
                cancelReconnectWatch();
            }
        }
    }

    /**
     * All four conditions must hold. For example, an already bound watch or an empty address makes
     * connectWatch a no-op.
     */
    private boolean canConnectWatch() {
        return Utils.isBluetoothOn()
                && isDeviceTypeNeedConnect()
                && !mCurWatch.isBound()
                && !TextUtils.isEmpty(mCurWatch.mAddress);
    }

    // 设备类型为 0x1000 时不需要连接。
    private boolean isDeviceTypeNeedConnect() {
        // Compares against the same device-type value that loadAllBindDevices checks before
        // auto-connecting.
        return mCurWatch.getWatchDeviceType() != 0x1000;
    }

    /**
     * Zeroes the retries before cancelling, so no further retry rounds remain.
     */
    private void cancelReconnectWatch() {
        Log.d(TAG_DEBUG, "cancelReconnectWatch");
        mBgConnectTryTimes = 0;
        cancelConnectionTimeout();
    }

    // 先需满足可以连接的条件，再看是否需要重连。
    private boolean canReconnectWatch() {
        // Each condition is logged on its own before the combined check, to show which one blocked
        // a reconnect.
        Logs.d(TAG_DEBUG,"mBgConnectTryTimes = " + mBgConnectTryTimes);
        if (!mCurWatch.isNeedReconnect()) {
            Log.d(TAG_DEBUG, "mCurWatch.isNeedReconnect()");
        }
        if (mCurWatch.isBound()) {
            Log.d(TAG_DEBUG, "mCurWatch.isConnected");
        }
        if (TextUtils.isEmpty(mCurWatch.mAddress)) {
            Log.d(TAG_DEBUG, "TextUtils.isEmpty(mCurWatch.mAddress)");
        }
        if (!TextUtils.equals(mCurWatch.mAddress, mWatchAddressInSp)) {
            Log.d(TAG_DEBUG, "TextUtils.equals(mCurWatch.mAddress, mWatchAddressInSp)");
        }
        if (!mBindWatchMap.getValue().containsKey(mCurWatch.mAddress)) {
            Log.d(TAG_DEBUG, "mBindWatchMap containsKey mCurWatch");
        }
        return canConnectWatch()
                // 需要重连。
                && mCurWatch.isNeedReconnect()
                // 最后连接上的设备还存在。
                && TextUtils.equals(mCurWatch.mAddress, mWatchAddressInSp)
                && mBindWatchMap.getValue().containsKey(mCurWatch.mAddress);
    }

    private void onWatchChangeToUnbind() {
        // 设备状态走到解绑后，作废之前所有同步任务。
        Log.d(TAG_DEBUG, "watch change to unbind");
        // Passes true to cancelSync, the same call disconnectCurWatch makes before every
        // disconnect.
        WatchDataSyncController.getInstance().cancelSync(true);
    }

    private void observeReplyDataForever() {
        if (mReplyDataObserver == null) {
            mReplyDataObserver = new AbstractGTDataObserver() {
                @Override
                public void onChanged(String replyData) {
                    // Replies are re-posted to the main handler, so the Watch and then the
                    // WatchAdapter each get every reply string in arrival order on the main
                    // thread.
                    TaskScheduler.mainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCurWatch != null) {
                                mCurWatch.receiveReplyData(replyData);
                            }
                            if (mWatchAdapter != null) {
                                mWatchAdapter.receiveReplyData(replyData);
                            }
                        }
                    });
                }
            };
        }
        mGTDeviceDataAdapter.addGtDataObserver(mReplyDataObserver);
    }

    /**
     * Only the two listeners are removed. Any pending connection timeout is not cancelled here.
     */
    public void onDestroy() {
        if (mConnectionStatusObserver != null) {
            DeviceStatusController.get().removeOnStatusChangedListener(mConnectionStatusObserver);
        }
        if (mReplyDataObserver != null) {
            mGTDeviceDataAdapter.removeGtDataObserver(mReplyDataObserver);
        }
    }

    /**
     * Runs as a scheduled task. The map held by mBindWatchMap is cleared and refilled in place,
     * and onSuccess posts it back.
     */
    private void loadAllBindDevices() {
        Logs.d(TAG_DEBUG, "enter LoadAllBindDevices()");
        TaskScheduler.execute(new GetAllBindDevicesFromDBTask(new BaseCallBack<List<DeviceData>>() {
            @Override
            public void onSuccess(List<DeviceData> deviceDataList) {
                Map<String, DeviceInfo> map = mBindWatchMap.getValue();
                // Cleared in place, so anyone holding the map sees it empty before it is refilled
                // and re-posted.
                map.clear();
                if (deviceDataList != null) {
                    deviceDataList.forEach((deviceData) -> {
                        Logs.d(TAG_DEBUG,"GET DEVICEINFO FROM DATABASE!");

                        DeviceInfo deviceInfo = new DeviceInfo(deviceData);
                        /**
                         * 保存 绑定的设备 地址 和 名字 到 Watch 的名字缓存表中。
                         */
                        mCurWatch.saveNameToMap(deviceInfo.mDeviceAddress, deviceInfo.mName);
                        if (deviceData.deviceAddress.equals(mWatchAddressInSp)) {
                            mCurWatch.saveDeviceType(deviceInfo.mDeviceType);
                            mCurWatch.mMasterAddress = deviceInfo.mMasterAddress;
                            LogUtils.d("app_init", "loadAllBindDevices getWatchDeviceType : " + mCurWatch.getWatchDeviceType());
                        }

                        // Auto-connects the saved watch unless its type is 0x1000.
                        // needReconnect=false lets connectWatch skip the saved-address check, and
                        // autoBind plus canReconnect are enabled first.
                        if (deviceData.deviceAddress.equals(mWatchAddressInSp) &&
                                mCurWatch.getWatchDeviceType() != 0x1000) {
                            WatchConfig config = getWatchConfig();
                            config.setAutoBind(true);
                            config.setCanReconnect(true);
                            connectNewWatch(deviceInfo, true, false);
                        }
                        Logs.d(TAG_DEBUG,"devicedata load from db " + deviceData);
                        // The entry is added after any connect starts, so isCurWatchBind can miss
                        // this address until the loop reaches it.
                        map.put(deviceData.deviceAddress, deviceInfo);
                    });
                }
                mBindWatchMap.postValue(map);
            }

            @Override
            public void onError(int errorCode, String message) {
                // On failure the map is emptied in place and re-posted. If no map is set, null is
                // posted.
                Logs.e(TAG_DEBUG,"errorCode "+errorCode+" errorMessage "+message);
                @Nullable Map<String, DeviceInfo> map = mBindWatchMap.getValue();
                if (map != null) {
                    map.clear();
                }
                mBindWatchMap.postValue(map);
            }
        }));
    }

    public LiveData<Map<String, DeviceStatusController.DeviceStatus>> getAllDeviceStatusLD() {
        return DeviceStatusController.get().getAllDeviceStatusLiveData();
    }

    /**
     * The three preference keys are rewritten only when the bound address changes. Rebinding the
     * same watch skips them but still saves to the database, and adds a map entry only if the
     * address is missing.
     */
    public void onSwatchBind() {
        Logs.d(TAG_DEBUG, "enter onSwatchBind()");
        if (!mWatchAddressInSp.equals(mCurWatch.mAddress)) {
            mWatchAddressInSp = mCurWatch.mAddress;
            LogUtils.d("connect_cls", "onSwatchBind  putString BONDED_DEVICE_ADDR " + mWatchAddressInSp);
            SharedPreferencesManager.putString("bonded_device_addr", mWatchAddressInSp);
            SharedPreferencesManager.putString("bonded_addr_eb66_classic", mCurWatch.mMasterAddress);
            SharedPreferencesManager.putString("bonded_device_type", Integer.toString(mCurWatch.getWatchDeviceType()));
        }
        final Map<String, DeviceInfo> bindingDeviceMap = mBindWatchMap.getValue();
        WatchManagerHelper.saveBindWatchToDB(mCurWatch, bindingDeviceMap);
        if (bindingDeviceMap.get(mCurWatch.mAddress) == null) {
            bindingDeviceMap.put(mCurWatch.mAddress, new DeviceInfo(mCurWatch));
            mBindWatchMap.postValue(bindingDeviceMap);
        }
    }

    /**
     * Exposes the mutable LiveData itself, so callers can post values into the shared map.
     */
    public MutableLiveData<Map<String, DeviceInfo>> getBindWatchMap() {
        return mBindWatchMap;
    }

    /**
     * Reads the in-memory copy. The unbind paths clear this copy without writing the preference
     * key here.
     */
    public boolean noBindWatchInSp() {
        return TextUtils.isEmpty(mWatchAddressInSp);
    }

    /**
     * An empty address is ignored. A forced unbind tears down the current watch whatever addr is.
     * A non-forced one acts only when addr is the current id. In both cases addr is then removed
     * from the bound map.
     */
    public void onUnbindWatch(boolean isUserAction, String addr, boolean forceUnbind) {
        Log.d(TAG_DEBUG, "onUnbindWatch");
        if (TextUtils.isEmpty(addr)) {
            Log.d(TAG_DEBUG, "onUnbindWatch address is null");
            return;
        }
        if (forceUnbind) {
            disconnectCurWatch(false);
            mWatchAddressInSp = "";
            mCurWatch.onUnbind();
        } else {
            if (TextUtils.equals(addr, mCurWatch.getId())) {
                mCurWatch.clearWatchData();
                mCurWatch.getConnectOperator().unbindWatch(isUserAction);
                DeviceStatusController.get().changeConnectStatus(addr, SocketUtils.ConnectStatus.STATE_NONE);
                // 当前连接的设备清掉了，要清空 sp 中保存的地址。
                mWatchAddressInSp = "";
                mCurWatch.onUnbind();
            }
        }
        // Mutates the shared map and re-posts the same instance, even when addr was not the
        // current watch.
        mBindWatchMap.getValue().remove(addr);
        mBindWatchMap.postValue(mBindWatchMap.getValue());

    }

    /**
     * Without reconnect, the connect timer is cancelled before binding, so a bind can outlast it.
     */
    public void bindWatch(boolean needReconnect, boolean byUser) {
        mCurWatch.setNeedReconnect(needReconnect);
        if (!needReconnect) {
            cancelConnectionTimeout();
        }
        mCurWatch.startBindWatch(byUser);
    }

    /**
     * Resets retries and arms the popup check. With the classic link to mMasterAddress up, an
     * unbound watch is connected and a bound one gets an incremental sync. Otherwise the status is
     * set to STATE_NONE.
     */
    public void appForeground() {
        mShouldCheckWatchState = true;
        mBgConnectTryTimes = 0;
        String topActivity = LivebudsApplication.getTopActivity();
        Log.d(TAG_DEBUG, "appForeground: curWatch.isBound = " + mCurWatch.isBound());
        if (com.talletia.livebudsapp.Utils.Utils.isCurDeviceClassicalConnected(LivebudsApplication.sAppContext, mCurWatch.mMasterAddress)) {
            Log.d(TAG_DEBUG, "appForeground: classic bluetoooth is CONNECTED!");
            if (!mCurWatch.isBound()) {
                connectWatch(mCurWatch.canAutoBind(), true);
            } else {
                syncDeviceHeathData(false);
            }
        } else {
            Log.d(TAG_DEBUG, "appForeground: classic bluetoooth is DISCONNECTED!");
            DeviceStatusController.get().changeConnectStatus(mCurWatch.mAddress, SocketUtils.ConnectStatus.STATE_NONE);
        }

        if (topActivity != null) {
            ReyunUtils.getInstance().trackSessionStart(topActivity);
        }
    }

    public void syncDeviceData() {
        syncDeviceHeathData(true);
    }

    /**
     * Shows the popup at most once per arming, and only when the device state is abnormal and
     * MainActivity is not on top. FLAG_ACTIVITY_NEW_TASK is needed because it starts from the
     * application context.
     */
    public void checkWatchState() {
        Log.d(TAG_DEBUG, "into checkWatchState(): mShouldCheckWatchstate = " + mShouldCheckWatchState);
        if (mShouldCheckWatchState) {
            if (mCurWatch.isDeviceStateNotNormal()) {
                mShouldCheckWatchState = false;
                if (!TextUtils.equals(LivebudsApplication.getTopActivity(), MainActivity.class.getName())) {
                    LivebudsApplication.sAppContext.startActivity(new Intent(LivebudsApplication.sAppContext, PopWindowActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }
    }

    /**
     * Arms the watch-state check for the next checkWatchState call and ends the tracked session.
     */
    public void appBackground() {
        mShouldCheckWatchState = true;
        String topActivity = LivebudsApplication.getTopActivity();
        if (topActivity != null) {
            ReyunUtils.getInstance().trackSessionEnd(topActivity);
        }
    }

    public void disconnectCurWatch(boolean isForceUnbind) {
        Logs.e(TAG_DEBUG,"start disconnect");
        // 断开前作废之前所有同步任务。
        onWatchChangeToUnbind();
        mCurWatch.onDisconnect();
        GTDeviceDataAdapter.getInstance().disconnect(isForceUnbind);
    }

    /**
     * Lifecycle-aware observation: updates stop reaching the observer once the owner is destroyed.
     */
    public void observeAllBindWatches(LifecycleOwner owner, Observer<Map<String, DeviceInfo>> observer) {
        mBindWatchMap.observe(owner, observer);
    }

    /**
     * onConnect loads the new device into mCurWatch before connectWatch reads its address and
     * type.
     */
    public void connectNewWatch(DeviceInfo info, boolean autoBind, boolean needReconnect) {
        mCurWatch.onConnect(info, autoBind);
        connectWatch(autoBind, needReconnect);
    }

    /**
     * Goes through the same gates as any reconnect, so it does nothing when no address is saved or
     * the watch is already bound.
     */
    public void reconnectCurWatch() {
        connectWatch(true, true);
    }

    /**
     * The auto-bind and reconnect flags are set on the watch before the connect request, so status
     * callbacks triggered by it see them.
     */
    private void connectInner(boolean autoBind, boolean needReconnect) {
        Log.d(TAG_DEBUG, "connect watch autoBind " + autoBind + " needReconnect " + needReconnect);
        mCurWatch.setAutoBind(autoBind);
        mCurWatch.setNeedReconnect(needReconnect);
        Logs.d(TAG_DEBUG,"CONNECT_BLE_ADDRESS = " + mCurWatch.mAddress);
        connectDirect(mCurWatch.mAddress);
    }

    /**
     * Public entry that connects without arming the timeout or checking canConnectWatch. Only the
     * empty-address case is refused.
     */
    public void connectDirect(String address) {
        if (!TextUtils.isEmpty(address)) {
            GTDeviceDataAdapter.getInstance().connect(address);
        } else {
            Log.d(TAG_DEBUG, "connect curWatch mAddress is null");
        }

    }


    /**
     * When the watch is not bound, shows the not-connected toast and logs; the control code is not
     * sent.
     */
    public void setDenoiseControl(String controlCode) {
        if (mCurWatch.isBound()) {
            mCurWatch.getDenoiseAndSettingsOperator().setDenoiseControl(controlCode);
        } else {
            Utils.showBleNotConnectedToast();
            Logs.e(TAG_DEBUG, "set denoise control current device not bind");
        }
    }

    /**
     * Same gating as setDenoiseControl: a toast and a log when unbound.
     */
    public void setSettingsChangeControl(String controlCode) {
        if (mCurWatch.isBound()) {
            mCurWatch.getFunctionSettingsOperator().setSettingsChange(controlCode);
        } else {
            Utils.showBleNotConnectedToast();
            Logs.e(TAG_DEBUG, "set Settings change control current device not bind");
        }
    }

    /**
     * Unlike the settings commands, an unbound watch only produces a log, with no toast.
     */
    public void sendOtaControl(String controlCode) {
        if (mCurWatch.isBound()) {
            mCurWatch.getOtaOperator().sendOTAControl(controlCode);
        } else {
            Logs.e(TAG_DEBUG, "set OTA control current device not bind");
        }
    }

    /**
     * Reads battery status only while bound; otherwise it just logs.
     */
    public void readBatteryStatus() {
        if (mCurWatch.isBound()) {
            mCurWatch.readBatteryStatus();
        } else {
            Logs.e(TAG_DEBUG, "read batteryStatus current device not bind");
        }
    }

    /**
     * Reads version and OTA address only while bound. The unbound case reuses the battery-status
     * log text.
     */
    public void readVersionAndOtaAddress() {
        if (mCurWatch.isBound()) {
            mCurWatch.readVersionAndOtaAddress();
        } else {
            Logs.e(TAG_DEBUG, "read batteryStatus current device not bind");
        }
    }

    public static abstract class BaseDataObserver<T> implements Observer<T> {

        @CallSuper
        @Override
        public void onChanged(@Nullable final T data) {
            Log.d(TAG_DEBUG, "onChanged " + data);
        }
    }

}
