/*
 * Runs a dialog-style screen that lists earbud devices found by a BLE scan, lets the user pick
 * one, and drives pairing and connection until the device is bound, then opens MainActivity and
 * closes. Scan results arrive through a SearchDeviceViewModel observer and fill a DeviceAdapter,
 * switching between a single-device view and a list. The OK button starts either the BLE path
 * (startConnection, then connectBleDevice) or the classic path (a pairing request or a self-sent
 * ACTION_EB64_CONNECTED broadcast). BondStateChangeReceiver and the WatchManager status observers
 * then react to bond, ACL and socket changes, and all of them share the selection held in
 * mCurrentDeviceInfo.
 */
package com.talletia.livebudsapp.home;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.LogUtils;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.Utils.Utils;
import com.talletia.livebudsapp.budsdevice.source.BudsDataRepository;
import com.talletia.livebudsapp.classic.ClassicSearchUtils;
import com.talletia.livebudsapp.devices.adapter.BaseViewHolder;
import com.talletia.livebudsapp.devices.adapter.DeviceAdapter;
import com.talletia.livebudsapp.home.viewmodel.SearchDeviceViewModel;
import com.talletia.mifavor.widget.FragmentActivityZTE;
import com.talletia.mifavor.widget.ProgressBarZTE;
import com.talletia.sports.ble.DeviceStatusController;
import com.talletia.sports.ble.SocketUtils;
import com.talletia.sports.devices.Data.DeviceInfo;
import com.talletia.sports.watch.WatchManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class PopSearchedDeviceDilogActivity extends FragmentActivityZTE {
    private static final String TAG = PopSearchedDeviceDilogActivity.class.getSimpleName();

    private ProgressBarZTE mConnectingProgress;

    private SearchDeviceViewModel mSearchDeviceViewModel;
    /**
     * The device the OK button acts on: it is set by an adapter item click or by the single-device
     * view, and cleared when the list appears unless that device is ticked.
     */
    @Nullable
    DeviceInfo mCurrentDeviceInfo;

    @Nullable
    private TextView mBtnOk;
    @Nullable
    private ListView mListView;
    @Nullable
    private ImageView mDeviceItemIcon;
    @Nullable
    FrameLayout mOneDeviceContainer;
    @Nullable
    private TextView mWindowTitle;
    @Nullable
    private TextView mDeviceItemName;
    @Nullable
    private DeviceAdapter mDeviceAdapter;
    /**
     * Stays false until startConnection runs, so a STATE_BOUND status reported before the user
     * picks a device does not close the dialog.
     */
    private boolean mStartConnection;
    private DeviceInfo mDeviceInfo;
    /**
     * Classic device resolved from the selected device's master address in startConnection;
     * isPairingDevice matches bond broadcasts against it.
     */
    @Nullable
    private BluetoothDevice mRemoteDevice;
    private WatchManager mWatchManager;
    private BondStateChangeReceiver mReceiver;
    /**
     * Set once any scan result has been added to the adapter; the OK button's 4097 branch does
     * nothing until then.
     */
    private boolean isBleBroadcastInfoGet = false;
    /**
     * Sent by sendConnectedBroadcast when the chosen classic device is already connected, so it
     * reaches handleAclConnected the same way a real ACL connection does.
     */
    public static final String ACTION_EB64_CONNECTED = "com.talletia.livebudsapp.eb64connected";


    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void  onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked on every release except API 26 (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The view model must exist before initData, whose observers call into it; setContentView
        // must come before initView because the findViewById calls need the inflated layout.
        initViewModel();
        initData();
        setSystemUI();
        setContentView(R.layout.activity_searched_device_pop_window);
        initView();
    }

    private void initViewModel() {
        // NewInstanceFactory builds SearchDeviceViewModel through its no-argument constructor,
        // scoped to this activity.
        mSearchDeviceViewModel = new ViewModelProvider(this, new ViewModelProvider
                .NewInstanceFactory()).get(SearchDeviceViewModel.class);
    }

    private void initData() {
        mWatchManager = WatchManager.get();
        // These observers are registered before initView creates the adapter; LiveData delivers
        // values only once the activity is started, and the callbacks still guard against a null
        // adapter.
        observeBleScannerData();
        observeSocketStateData();
        // The receiver stays registered from here until onDestroy unregisters it.
        registerBondReceiver();
        mStartConnection = false;
    }
    private void initView() {
        mOneDeviceContainer = findViewById(R.id.one_device_container);
        mDeviceAdapter = new DeviceAdapter(new BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClicked(View view, DeviceInfo info) {
                Logs.d(TAG, "onItemClicked");
                // Only records the choice; the connection starts when OK is pressed.
                mCurrentDeviceInfo = info;
            }
        });
        mDeviceItemName = findViewById(R.id.device_item_name);
        mDeviceItemIcon = findViewById(R.id.device_item_icon);
        mWindowTitle = findViewById(R.id.custom_window_title);
        mWindowTitle.setText(getResources().getString(R.string.search_dialog_pop_window_title));
        mConnectingProgress = findViewById(R.id.connecting_progress_bar);
        TextView mBtnCancel = findViewById(R.id.btn_custom_window_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells other observers of the repository that the user abandoned the connection,
                // then closes the dialog.
                BudsDataRepository.getInstance().getIsUserCancelConnectingLiveData().postValue(true);
                finish();
            }
        });
        mBtnOk = findViewById(R.id.btn_custom_window_ok);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is chosen yet, for example when the list shows two devices and none was
                // tapped, so the click is ignored.
                if (mCurrentDeviceInfo == null) {
                    Log.d(TAG, "mBtnOk:onClick() CurrentDeviceInfo == null");
                    return;
                }
                // Type 4097 takes the BLE path, and only after a scan result has arrived; type
                // 4096 takes the classic path; any other type leaves the button without effect.
                if (isBleBroadcastInfoGet && (mCurrentDeviceInfo.mDeviceType == 4097)) {
                    showConnecting(true);
                    // Stopping the scan keeps later results from reaching the observer, which
                    // would otherwise switch the layout back to the list or single-device view.
                    mSearchDeviceViewModel.stopBleScanner();
                    startConnection(mCurrentDeviceInfo);
                } else if (mCurrentDeviceInfo.mDeviceType == 4096) {
                    showConnecting(true);
                    mSearchDeviceViewModel.stopBleScanner();
                    LogUtils.d("search_cls", "onClick HEADSET_EB64G : ");
                    try {
                        // An already connected device gets no pairing request, and the self-sent
                        // broadcast takes it straight to handleAclConnected; otherwise pairing is
                        // requested and a later ACL_CONNECTED broadcast finishes the flow.
                        if (Utils.isCurDeviceClassicalConnected(PopSearchedDeviceDilogActivity.this,
                                mCurrentDeviceInfo.mBtDevice.getAddress())) {
                            sendConnectedBroadcast(PopSearchedDeviceDilogActivity.this,
                                    mCurrentDeviceInfo.mBtDevice);
                        } else {
                            ClassicSearchUtils.getInstance().requestPairing(mCurrentDeviceInfo.mBtDevice);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mListView = findViewById(R.id.pop_window_listview);
        mListView.setDivider(null);
        mListView.setAdapter(mDeviceAdapter);
    }

    /**
     * BLE path: records the device and posts its battery readings to the current watch. It then
     * connects over BLE at once if the classic link to the master address is up; otherwise it
     * requests classic pairing first, and the receiver's BONDING to BONDED branch calls
     * connectBleDevice. The dialog closes when the current watch status turns STATE_BOUND.
     */
    private void startConnection(DeviceInfo info) {
        Logs.d(TAG, "Start Connection -------");
        mDeviceInfo = info;
        WatchManager.get().setWatchConfig(true);
        // Arms the STATE_BOUND check in observeSocketStateData.
        mStartConnection = true;
        // The three status values are turned into strings; the battery values are passed as they
        // are.
        Map<String, String> pairParamsMap = new HashMap<>();
        pairParamsMap.put("box_battery_status", String.valueOf(info.mBoxBatteryStatus));
        pairParamsMap.put("right_battery_status", String.valueOf(info.mRightBatteryStatus));
        pairParamsMap.put("left_battery_status", String.valueOf(info.mLeftBatteryStatus));
        pairParamsMap.put("box_battery", info.mBoxBattery);
        pairParamsMap.put("right_battery", info.mRightBattery);
        pairParamsMap.put("left_battery", info.mLeftBattery);
        // 接口设计可换种方式，将pairParamsMap 保存在curWatch中
        mWatchManager.getCurWatch().postBatteryAndStatusValue(pairParamsMap);
        Logs.d(TAG, "DEVICE ADDRESS =" + info.mDeviceAddress);
        Logs.d(TAG, "MASTER MAC ADDRESS =" + info.mMasterAddress);
        // With an empty master address, mRemoteDevice keeps any earlier value, which may be null.
        if (!TextUtils.isEmpty(info.mMasterAddress)) {
            mRemoteDevice = ClassicSearchUtils.getInstance().getBtDeviceFromAdress(info.mMasterAddress);
        }
        if (Utils.isCurDeviceClassicalConnected(this, info.mMasterAddress)) {
            Logs.d(TAG, "classical Bluetooth is connected!");
            mSearchDeviceViewModel.connectBleDevice(info, false);
        } else {
            Logs.d(TAG, "try to createBound classical bluetooth!");
            try {
                Logs.d(TAG, "CREATE BOUND FOR CLASSICAL BLUETOOTH!");
                ClassicSearchUtils.getInstance().requestPairing(mRemoteDevice);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void observeBleScannerData() {
        mSearchDeviceViewModel.observeBleScannerData(this, new Observer<HashMap<String, DeviceInfo>>() {
            @Override
            public void onChanged(HashMap<String, DeviceInfo> scannerInfo) {
                if (null == scannerInfo) {
                    return;
                }
                // Iterates over a copy, so changes to the posted map during the loop do not reach
                // it.
                HashMap<String, DeviceInfo> cloneScannerInfo = new HashMap<>(scannerInfo);
                if (cloneScannerInfo.isEmpty()) {
                    return;
                }
                cloneScannerInfo.forEach(new BiConsumer<String, DeviceInfo>() {
                    @Override
                    public void accept(String name, DeviceInfo deviceInfo) {
                        Logs.d(TAG, "device Name = = " + deviceInfo.mName
                                + " device ADDRESS = = " + deviceInfo.mDeviceAddress);
                        Logs.d(TAG, "searched device classical status = " + deviceInfo.mClassicalBleConnectStatus);
                        if (null == mDeviceAdapter) {
                            return;
                        }
                        mDeviceAdapter.addNewDevice(deviceInfo);
                        Log.d(TAG, "accept: deviceAdapter count " + mDeviceAdapter.getCount());
                        isBleBroadcastInfoGet = true;
                        // Example: with one device in the adapter it is shown alone and becomes
                        // the selection; once the count exceeds 1 the list is shown and the user
                        // must tap a row.
                        if (mDeviceAdapter.getCount() > 1) {
                            showMorethanOneDeviceView();
                        } else {
                            showOneDeviceView(deviceInfo);
                        }
                    }
                });
            }
        });
    }

    private void observeSocketStateData() {
        WatchManager.get().getAllDeviceStatusLD()
                .observe(this, new Observer<Map<String, DeviceStatusController.DeviceStatus>>() {
                    @Override
                    public void onChanged(Map<String, DeviceStatusController.DeviceStatus> deviceStatus) {
                        // Statuses of every known device are handed to the adapter so its rows can
                        // reflect them.
                        if (mDeviceAdapter != null) {
                            mDeviceAdapter.onStatusChanged(deviceStatus, false);
                        }
                    }
                });
        WatchManager.get().getCurWatchDeviceStatus()
                .observe(this, new Observer<DeviceStatusController.DeviceStatus>() {
                    @Override
                    public void onChanged(DeviceStatusController.DeviceStatus curWatchDeviceStatus) {
                        if (null == curWatchDeviceStatus) {
                            return;
                        }
                        // A STATE_BOUND status counts as success only after startConnection has
                        // run: the list is cleared, MainActivity is brought up and the dialog
                        // closes.
                        if (mStartConnection
                                && (curWatchDeviceStatus.mConnectStatus == SocketUtils.ConnectStatus.STATE_BOUND)) {
                            Logs.d(TAG, "Current device status changed, status = " + curWatchDeviceStatus.mConnectStatus);
                            reset();
                            startMainActivity();
                            finish();
                        }
                    }
                });
    }

    public void registerBondReceiver() {
        // One receiver handles bond changes, ACL connections and the app's own
        // ACTION_EB64_CONNECTED broadcast.
        IntentFilter bluetoothStateFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bluetoothStateFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothStateFilter.addAction(ACTION_EB64_CONNECTED);
        mReceiver = new BondStateChangeReceiver();
        // Because the receiver is not exported, it gets system broadcasts and the app's own
        // broadcasts, but none from other apps.
        ContextCompat.registerReceiver(this, mReceiver, bluetoothStateFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Decides the pairing outcome: bond transitions of the chosen device decide whether to close,
     * report a cancel or connect over BLE, and the two connected actions end the classic path.
     */
    public class BondStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras, and bond changes of devices other than the selected one, give
            // Integer.MIN_VALUE. The ACL and ACTION_EB64_CONNECTED
            // intents therefore match none of the bond branches below.
            int newState = isPairingDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))
                    ? intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE)
                    : Integer.MIN_VALUE;
            // preState is read even when newState was forced to Integer.MIN_VALUE; no branch below
            // matches that newState, so such intents only reach the action check.
            int preState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);
            Logs.d(TAG, "bondStateChangeReceiver receive, bondState = " + newState + ", preBondState = " + preState);
            if (BluetoothDevice.BOND_NONE == preState && BluetoothDevice.BOND_BONDING == newState) {
                Logs.d(TAG, "BOND_NONE to BOND_BONDING.");
            } else if (BluetoothDevice.BOND_BONDING == preState && BluetoothDevice.BOND_NONE == newState) {
                Logs.d(TAG, "BOND_BONDING to BOND_NONE.");
                BudsDataRepository.getInstance().getIsUserCancelConnectingLiveData().postValue(true);
                finish();
            } else if (BluetoothDevice.BOND_BONDED == preState && BluetoothDevice.BOND_NONE == newState) {
                Logs.d(TAG, "BOND_BONDED to BOND_NONE.");
                finish();
            } else if (BluetoothDevice.BOND_BONDING == preState && BluetoothDevice.BOND_BONDED == newState) {
                Logs.d(TAG, "BOND_BONDING to BOND_BONDED.");
                if (null != mSearchDeviceViewModel && null != mCurrentDeviceInfo) {
                    mSearchDeviceViewModel.connectBleDevice(mCurrentDeviceInfo, false);
                }
            }

            String action = intent.getAction();
            // Both actions end in handleAclConnected, whatever bond state the intent carried.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                    || ACTION_EB64_CONNECTED.equals(action)) {
                handleAclConnected(context, intent);
            }
        }
    }

    /**
     * True when the broadcast device's address equals the resolved master device (BLE path) or the
     * selected device's own classic device (classic path); a null device matches neither.
     */
    private boolean isPairingDevice(@Nullable BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        String address = device.getAddress();
        return (mRemoteDevice != null && address.equals(mRemoteDevice.getAddress()))
                || (mCurrentDeviceInfo != null && mCurrentDeviceInfo.mBtDevice != null
                && address.equals(mCurrentDeviceInfo.mBtDevice.getAddress()));
    }

    private void startMainActivity() {
        // CLEAR_TOP reuses a MainActivity already in the task and removes the activities above it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Utils.startActivitySafely(this, intent);
    }

    private void showOneDeviceView(DeviceInfo info) {
        mCurrentDeviceInfo = info;
        showDeviceName(mCurrentDeviceInfo);
        showDeviceIcon(mCurrentDeviceInfo);
    }

    /**
     * Switches to list mode by hiding the single-device container and showing the list.
     */
    private void showMorethanOneDeviceView() {
        // The list shows as chosen only a ticked device; the one-device view's choice goes.
        if (mCurrentDeviceInfo != null && !mCurrentDeviceInfo.mSelected) {
            mCurrentDeviceInfo = null;
        }
        if (mOneDeviceContainer != null) {
            mOneDeviceContainer.setVisibility(View.GONE);
        }
        if (mListView != null) {
            mListView.setVisibility(View.VISIBLE);
        }
    }

    private void showDeviceName(@Nullable DeviceInfo info) {
        if (mDeviceItemName == null || info == null || info.mName == null) {
            return;
        }
        mDeviceItemName.setText(info.mName);
    }

    private void showDeviceIcon(@Nullable DeviceInfo info) {
        if (info == null || mDeviceItemIcon == null) {
            return;
        }
        // Type 4096 gets one large icon, and every other type gets the other.
        if (info.mDeviceType == 4096) {
            mDeviceItemIcon.setImageDrawable(getDrawable(R.drawable.device_item_large_eb64g));
        } else {
            mDeviceItemIcon.setImageDrawable(getDrawable(R.drawable.device_item_large_eb66g));
        }
    }

    /**
     * Puts the dialog in connecting mode: the OK button is dimmed to 30% opacity, the title is
     * switched, the chosen device is shown alone with the progress bar, and the list is hidden.
     */
    private void showConnecting(boolean isConnecting) {
        if (mBtnOk != null) {
            mBtnOk.setAlpha(0.3f);
        }
        if (mWindowTitle != null) {
            mWindowTitle.setText(isConnecting
                    ? getResources().getText(R.string.connecting_device)
                    : getResources().getText(R.string.search_dialog_pop_window_title));
        }
        showDeviceName(mCurrentDeviceInfo);
        showDeviceIcon(mCurrentDeviceInfo);
        if (mOneDeviceContainer != null) {
            mOneDeviceContainer.setVisibility(View.VISIBLE);
        }
        if (mConnectingProgress != null) {
            mConnectingProgress.setVisibility(View.VISIBLE);
        }
        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * Empties the device list before the screen closes after a successful bind.
     */
    private void reset() {
        if (null != mDeviceAdapter) {
            mDeviceAdapter.clear();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The scan stops whenever the dialog leaves the foreground.
        mSearchDeviceViewModel.stopBleScanner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBondReceiver, which runs from onCreate.
        unregisterReceiver(mReceiver);
    }

    private void setSystemUI() {
        Window window = getWindow();
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the window spans the screen width and is
        // as tall as its content.
        window.setLayout(-1, -2);
    }

    /**
     * Finishes the classic path. The broadcast device's name must equal the fixed name in any
     * letter case; only then is the connection posted to the current watch, the bind recorded,
     * MainActivity opened and the dialog closed. A null device, a null name or any other name
     * leaves the dialog open.
     */
    private void handleAclConnected(Context context, Intent intent) {
        Logs.d(TAG, "handle AclConnected = ");
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            Logs.d(TAG, "device is null .. ");
            return;
        }
        String deviceName = device.getName();
        Logs.d(TAG, "name is : " + deviceName);
        if (deviceName == null) {
            return;
        }

        if ("ZTE Buds".compareToIgnoreCase(deviceName) == 0) {
            mWatchManager.getCurWatch().postEB64Connected(device, deviceName, false, true);
            mWatchManager.onSwatchBind();
            startMainActivity();
            finish();
        }
    }

    /**
     * The device travels in EXTRA_DEVICE, as in system ACL broadcasts, so handleAclConnected reads
     * both the same way; no bond state is attached, so the bond branches do not fire.
     */
    private void sendConnectedBroadcast(Context context, BluetoothDevice device) {
        Logs.d(TAG, "sendConnectedBroadcast ACTION_EB64_CONNECTED.. ");
        Intent intent = new Intent(ACTION_EB64_CONNECTED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        context.sendBroadcast(intent);
    }
}
