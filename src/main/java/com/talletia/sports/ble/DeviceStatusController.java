/*
 * Tracks a connection state per Bluetooth address and tells listeners and a LiveData observer when
 * that state really changes. changeBtStatus and changeConnectStatus both check the address format,
 * fetch or create that address's DeviceStatus, and let it compute its transition flags.
 * Notification happens only when that object's mStatusChanged flag is set. Listeners run on the
 * main looper and receive a snapshot copy. The LiveData receives the shared live map itself, set
 * directly on the main thread and posted from any other thread. All callers share one eager
 * singleton, so the map and the listener list are process-wide.
 */
package com.talletia.sports.ble;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.talletia.sports.utils.Utils;
import com.talletia.sports.utils.taskscheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class DeviceStatusController {

    private static final String TAG = "DeviceStatusController";
    private static final DeviceStatusController INSTANCE = new DeviceStatusController();

    /**
     * Entries are created on first lookup and never removed here, so each address keeps one
     * DeviceStatus for the life of the process.
     */
    private Map<String, DeviceStatus> mDeviceStatusMap = new ConcurrentHashMap<>();
    /**
     * Iteration in notifyStatusListener holds this list's own lock, so an add or remove that
     * arrives during delivery waits instead of breaking the loop.
     */
    private List<OnStatusChangedListener> mChangedListeners = Collections.synchronizedList(new ArrayList<OnStatusChangedListener>());
    /**
     * Holds the live map object, not a copy, so an observer reads every DeviceStatus as it is at
     * read time, which can be newer than the change that triggered the update.
     */
    private MutableLiveData<Map<String, DeviceStatus>> mStatusDeviceMapLiveData = new MutableLiveData<>();

    public static DeviceStatusController get() {
        return INSTANCE;
    }

    /**
     * synchronized so that two threads asking for the same new address cannot each create a
     * DeviceStatus and lose one of them. A get followed by a put on the concurrent map is not
     * atomic on its own.
     */
    private synchronized DeviceStatus getDeviceStatus(String address) {
        DeviceStatus status = mDeviceStatusMap.get(address);
        if (status == null) {
            status = new DeviceStatus(address);
            mDeviceStatusMap.put(address, status);
        }
        return status;
    }

    /**
     * WHAT values with no connection meaning, such as SCAN_RESULT, clear mStatusChanged in
     * resolveConnectStatus, so nothing is notified for them.
     */
    public void changeBtStatus(String address, FeedbackHandler.WHAT what) {
        // An address that fails the platform format check is logged and dropped, and no map entry
        // is created for it.
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            DeviceStatus deviceStatus = getDeviceStatus(address);
            deviceStatus.resolveConnectStatus(what);
            tryNotifyStatusChanged(deviceStatus);
        } else {
            Log.w(TAG, "address is invalid");
        }
    }

    /**
     * Same flow as changeBtStatus, but the ConnectStatus is given directly instead of being
     * derived from a WHAT event.
     */
    public void changeConnectStatus(String address, SocketUtils.ConnectStatus status) {
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            DeviceStatus deviceStatus = getDeviceStatus(address);
            deviceStatus.changeConnectStatus(status);
            tryNotifyStatusChanged(deviceStatus);
        } else {
            Log.w(TAG, "address is invalid");
        }
    }

    private void tryNotifyStatusChanged(DeviceStatus status) {
        // The flag is false when the status repeats, for example STATE_CONNECTED reported twice,
        // so listeners and LiveData only hear about real transitions.
        if (status.mStatusChanged) {
            notifyStatusListener(status);
            // setValue may only be called on the main thread. postValue hands the value to the
            // main thread, and several posts made before it runs collapse into the last one.
            if (Utils.isMainThread()) {
                mStatusDeviceMapLiveData.setValue(mDeviceStatusMap);
            } else {
                mStatusDeviceMapLiveData.postValue(mDeviceStatusMap);
            }
        }
    }
    private synchronized void notifyStatusListener(DeviceStatus status) {
        // Delivery is deferred to the main looper, so listeners get a copy taken now: the shared
        // DeviceStatus may already hold a later transition when the runnable runs.
        final DeviceStatus deviceStatus = new DeviceStatus(status);
        // Listeners always run on the main looper's thread, whatever thread reported the change.
        TaskScheduler.mainHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (mChangedListeners) {
                    for (OnStatusChangedListener listener : mChangedListeners) {
                        listener.onStatusChanged(deviceStatus);
                    }
                }
            }
        });
    }
    public MutableLiveData<Map<String, DeviceStatus>> getAllDeviceStatusLiveData() {
        return mStatusDeviceMapLiveData;
    }
    /**
     * For an address never seen this returns STATE_NONE without creating an entry. An entry
     * created only through isCanSendMsg still has a null mConnectStatus, so the result can be
     * null.
     */
    public SocketUtils.ConnectStatus getConnectStatus(String address){
        if(null != mDeviceStatusMap.get(address)){
            return mDeviceStatusMap.get(address).mConnectStatus;
        } else {
            return SocketUtils.ConnectStatus.STATE_NONE;
        }
    }
    /**
     * 监听器需及时移除，否则会内存泄漏
     * @param listener
     */
    public synchronized void addOnStatusChangedListener(OnStatusChangedListener listener) {
        mChangedListeners.add(listener);
    }

    /**
     * 监听器需及时移除，否则会内存泄漏
     * @param listener
     */
    public synchronized void removeOnStatusChangedListener(OnStatusChangedListener listener) {
        mChangedListeners.remove(listener);
    }

    /**
     * Goes through getDeviceStatus, so an unknown address gets an entry here and the result is
     * false, because mCanSendMsg starts false.
     */
    public boolean isCanSendMsg(String address){
        return getDeviceStatus(address).isCanSendMsg();
    }

    public interface OnStatusChangedListener {
        void onStatusChanged(DeviceStatus deviceStatus);
    }

    /**
     * Holds one device's current status plus one-shot transition flags. The flags describe only
     * the most recent real change, because each change clears them all before setting new ones.
     */
    public static class DeviceStatus {
        /**
         * Used only as a prefix in log lines, and stays empty unless the address is longer than
         * two characters.
         */
        private String mSubAddressTag = "";
        private String mDeviceAddress;

        //diff device status changed flag
        private boolean mChangeToDisconnected;
        private boolean mChangeToConnected;
        private boolean mChangeToServiceDiscovered;
        private boolean mChangeToBound;

        private boolean mCanSendMsg;
        private boolean mBindToUnbind;
        private boolean mStatusChanged;
        @Nullable
        public SocketUtils.ConnectStatus mConnectStatus;

        public String getDeviceAddress() {
            return mDeviceAddress;
        }

        public DeviceStatus(String deviceAddress) {
            mDeviceAddress = deviceAddress;
            if (mDeviceAddress!= null && mDeviceAddress.length() > 2) {
                mSubAddressTag = mDeviceAddress;
            }
        }

        /**
         * Copy constructor for the snapshots handed to listeners. It copies every field, so later
         * changes to the shared object don't reach a listener.
         */
        private DeviceStatus(DeviceStatus other) {
            mSubAddressTag = other.mSubAddressTag;
            mDeviceAddress = other.mDeviceAddress;
            mChangeToDisconnected = other.mChangeToDisconnected;
            mChangeToConnected = other.mChangeToConnected;
            mChangeToServiceDiscovered = other.mChangeToServiceDiscovered;
            mChangeToBound = other.mChangeToBound;
            mCanSendMsg = other.mCanSendMsg;
            mBindToUnbind = other.mBindToUnbind;
            mStatusChanged = other.mStatusChanged;
            mConnectStatus = other.mConnectStatus;
        }

        /**
         * Maps each connection event to a ConnectStatus. For example, both STATUS_INIT_FAILED and
         * STATUS_DISCONNECTED become STATE_DISCONNECT.
         */
        private void resolveConnectStatus(FeedbackHandler.WHAT what){
            switch (what) {
                case STATUS_INIT_SUCCESSFUL:
                    changeConnectStatus(SocketUtils.ConnectStatus.STATE_NONE);
                    break;
                case STATUS_INIT_FAILED:
                case STATUS_DISCONNECTED:
                    changeConnectStatus(SocketUtils.ConnectStatus.STATE_DISCONNECT);
                    break;
                case STATUS_CONNECTED:
                    changeConnectStatus(SocketUtils.ConnectStatus.STATE_CONNECTED);
                    break;
                case STATUS_CONNECTING:
                    changeConnectStatus(SocketUtils.ConnectStatus.STATE_CONNECTING);
                    break;
                case STATUS_SERVICES_DISCOVERING:
                    changeConnectStatus(SocketUtils.ConnectStatus.STATE_DISCOVERING);
                    break;
                case STATUS_SERVICES_DISCOVERED:
                    changeConnectStatus(SocketUtils.ConnectStatus.STATE_DISCOVERED);
                    break;
                case STATUS_BOUND:
                    changeConnectStatus(SocketUtils.ConnectStatus.STATE_BOUND);
                    break;
                default:
                    // Events from NEW_DATA_AVAILABLE onward leave mConnectStatus as it was and
                    // only mark the status as unchanged.
                    mStatusChanged = false;
            }
        }

        private void changeConnectStatus(SocketUtils.ConnectStatus status) {
            // A repeated status returns here with mStatusChanged false. The transition flags from
            // the previous change are left untouched.
            if (mConnectStatus != null && mConnectStatus.equals(status)) {
                mStatusChanged = false;
                Log.d(TAG, "same connect status");
                return;
            }
            Log.d(TAG, "changeConnectStatus: status = " + status.toString());
            //If the element is false, the status did not change
            mCanSendMsg = false;
            mBindToUnbind = false;

            mChangeToBound = false;
            mChangeToConnected = false;
            mChangeToDisconnected = false;
            mChangeToServiceDiscovered = false;

            // isDisConnected and isBound below still read the old mConnectStatus, because the new
            // value is only stored at the end. When the old status is null, isDisConnected is
            // false, so a first status below STATE_CONNECTING counts as a change to disconnected.
            if (!isDisConnected() && status.isLess(SocketUtils.ConnectStatus.STATE_CONNECTING)) {
                mChangeToDisconnected = true;
            } else if (status.equals(SocketUtils.ConnectStatus.STATE_CONNECTED)) {
                mChangeToConnected = true;
            } else if (status.equals(SocketUtils.ConnectStatus.STATE_DISCOVERED)) {
                mChangeToServiceDiscovered = true;
            } else if (status.equals(SocketUtils.ConnectStatus.STATE_BOUND)) {
                mChangeToBound = true;

            }

            // Set for any status ordered above STATE_DISCOVERING by isMore, whichever branch above
            // ran.
            if (status.isMore(SocketUtils.ConnectStatus.STATE_DISCOVERING))  {
                mCanSendMsg = true;
            }

            // True only when the old status was STATE_BOUND and the new one is ordered below it.
            if (isBound() && status.isLess(SocketUtils.ConnectStatus.STATE_BOUND)) {
                mBindToUnbind = true;
            }
            mStatusChanged = true;
            // Stored last so that every check above compares the old status against the new one.
            mConnectStatus = status;
            Log.d(TAG, mSubAddressTag + " " + mConnectStatus);
        }

        private boolean isDisConnected() { // 非链接
            // A null status counts as not disconnected.
            return mConnectStatus != null && mConnectStatus.isLess(SocketUtils.ConnectStatus.STATE_CONNECTING);
        }
        public boolean isBound() {
            return mConnectStatus != null && mConnectStatus.equals(SocketUtils.ConnectStatus.STATE_BOUND);
        }

        public boolean isConnecting() {
            // True for statuses from STATE_CONNECTING up to, but not including, STATE_BOUND, using
            // the order defined by ConnectStatus.
            return mConnectStatus != null && mConnectStatus.isLess(SocketUtils.ConnectStatus.STATE_BOUND) && !mConnectStatus.isLess(SocketUtils.ConnectStatus.STATE_CONNECTING);
        }
        // 绑定->非绑定
        public boolean isBindToUnbind() {
            // Logs on every call, including calls that return false.
            Log.d(TAG, "isBindToUnbind " + mBindToUnbind + mConnectStatus);
            return mBindToUnbind;
        }

        public boolean isChangeToDisconnected() {
            return mChangeToDisconnected;
        }

        public boolean isChangeToBound() {
            return mChangeToBound;
        }

        public boolean isChangeToConnected() {
            return mChangeToConnected;
        }
        public boolean isChangeToServiceDiscovered() {
            return mChangeToServiceDiscovered;
        }

        /**
         * Whether data can be sent
         */
        public boolean isCanSendMsg() {
            return mCanSendMsg;
        }
    }
}
