/*
 * Runs a device search screen that does a BLE scan through SearchDeviceViewModel and classic
 * Bluetooth discovery through ClassicSearchUtils at the same time, while two image buttons open
 * ClickDeviceAddingActivity for a chosen device type. Both searches start in onStart and stop in
 * onStop, and the classic broadcast receiver is registered and unregistered in the same pair, so
 * searching runs only while the screen is visible. LiveData from the search view model drives the
 * screen: found devices can raise a search-device popup, and a timeout or a user cancel swaps the
 * progress layout for a rescan layout. The rescan button swaps the layouts back and restarts both
 * searches. Back and up navigation move the task to the background instead of finishing when no
 * bonded device address is stored.
 */
package com.talletia.livebudsapp.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.LogUtils;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;
import com.talletia.livebudsapp.Utils.Utils;
import com.talletia.livebudsapp.classic.ClassicSearchReceiver;
import com.talletia.livebudsapp.classic.ClassicSearchUtils;
import com.talletia.livebudsapp.home.viewmodel.MainViewModel;
import com.talletia.livebudsapp.home.viewmodel.SearchDeviceViewModel;
import com.talletia.mifavor.widget.AlertDialog;
import com.talletia.mifavor.widget.FragmentActivityZTE;
import com.talletia.mifavor.widget.TextViewZTE;
import com.talletia.sports.devices.Data.DeviceInfo;

import java.util.HashMap;
import java.util.function.BiConsumer;

public class DeviceAddingActivity extends FragmentActivityZTE {
    private static final String TAG = "DeviceAddingActivity";

    private TextViewZTE mRsearchBtn;
    private ImageView mSearch66ImageBtn;
    private ImageView mSearch64ImageBtn;

    private MainViewModel mMainViewModel;
    private SearchDeviceViewModel mSearchDeviceViewModel;
    /**
     * Location prompt built lazily by checkGPSOpen and reused while non-null; dismissDialog nulls
     * it, so the next check builds a fresh one.
     */
    @Nullable
    private AlertDialog mAlertDialog = null;

    /*import classic bluetooth*/
    @Nullable
    private BroadcastReceiver mClassicSearchReceiver = null;

    /** searching progressbar */
    private View mProgressBar;

    /**
     * Rescan layout, always toggled opposite to mProgressBar: timeOutRefresh shows it and
     * onBtnRescanClick hides it.
     */
    private View mlayoutRescan;

    /**
     * Permissions handed to MainViewModel by initPermissionCheck together with the lifecycle; how
     * and when they are requested is decided there.
     */
    private static String[] sAllPermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked on every API level except 26 (O), where the orientation is left
        // unset.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // View models must exist first, because initPermissionCheck and initData both dereference
        // them; initView comes after setContentView because it looks up views in that layout.
        initViewModel();
        initPermissionCheck();

        setContentView(R.layout.activity_device_adding);
        initData();
        initView();

        LogUtils.d(TAG, "onCreate =======");
        if (null != getWindow()) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        ActionBar actionBar = getActionBar();
        LogUtils.d(TAG, "actionBar = " + actionBar);

        if (actionBar != null) {
            actionBar.setTitle(R.string.adding_devices);
            //取消actionBar底部黑线
            actionBar.setBackgroundDrawable(null);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Starting state is "scanning": progress shown, rescan hidden, matching the scans that
        // onStart launches.
        mProgressBar = findViewById(R.id.layout_scan);
        mProgressBar.setVisibility(View.VISIBLE);

        mlayoutRescan = findViewById(R.id.layout_rescan);
        mlayoutRescan.setVisibility(View.GONE);
    }

    private void initPermissionCheck() {
        mMainViewModel.initPermissionCheckData(getLifecycle(), sAllPermissions);
    }

    public void showStatement(View view) {
    }

    private void initView() {
        mSearch66ImageBtn = findViewById(R.id.bind_device_bt66);
        mSearch66ImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceAddingActivity.this,
                        ClickDeviceAddingActivity.class);
                // ClickDeviceAddingActivity receives the type under "bt-device-type"; this button
                // passes 4097 and the one below passes 4096.
                intent.putExtra("bt-device-type", 4097);
                LogUtils.d(TAG, "onClick ... ZTE_EB66 ");
                Utils.startActivitySafely(DeviceAddingActivity.this, intent);
            }
        });

        mSearch64ImageBtn = findViewById(R.id.bind_device_bt64);
        mSearch64ImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceAddingActivity.this,
                        ClickDeviceAddingActivity.class);
                intent.putExtra("bt-device-type", 4096);
                LogUtils.d(TAG, "onClick ... ZTE_EB64 ");
                Utils.startActivitySafely(DeviceAddingActivity.this, intent);
            }
        });

        mRsearchBtn = findViewById(R.id.re_scanning);
        mRsearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(TAG, "onClick ... Rsearch ");
                // Layouts are swapped back to the scanning state first; the BLE scanner is then
                // stopped before being started so a running scan is reset rather than doubled, and
                // classic discovery is restarted alongside it.
                onBtnRescanClick();
                mSearchDeviceViewModel.stopBleScanner();
                mSearchDeviceViewModel.startBleScanner();
                ClassicSearchUtils.getInstance().restartClassicDiscovery();
            }
        });
    }

    private void initData() {
        observeBleScannerData();
        observeTimeOutRefreshLiveData();
        observeIsUserCancelConneting();
    }

    private void observeBleScannerData() {
        mSearchDeviceViewModel.observeBleScannerData(this, new Observer<HashMap<String, DeviceInfo>>() {
            @Override
            public void onChanged(HashMap<String, DeviceInfo> stringDeviceInfoHashMap) {
                // Null updates are ignored, and the map is copied so the loop walks a snapshot
                // instead of the map held by the LiveData.
                if (stringDeviceInfoHashMap != null) {
                    HashMap<String, DeviceInfo> deviceInfoHashMap = new HashMap<>(stringDeviceInfoHashMap);
                    if (deviceInfoHashMap.isEmpty()) {
                        return;
                    }

                    deviceInfoHashMap.forEach(new BiConsumer<String, DeviceInfo>() {
                        @Override
                        public void accept(String s, DeviceInfo deviceInfo) {
                            Logs.d(TAG, "ble search get device! name = "+
                                    deviceInfo.mName +
                                    " device address = " +
                                    deviceInfo.mDeviceAddress);
                            // The popup is raised when the status is anything but 1, or when it is
                            // 1 and Utils.isCurDeviceClassicalConnected matches mMasterAddress to
                            // this phone; a status of 1 without that match does nothing. It can be
                            // raised once per entry in the map.
                            if (deviceInfo.mClassicalBleConnectStatus != 1) {
                                Log.d(TAG, "accept: curDeviceClassical Not Connected !");
                                Utils.startPopSearchDeviceDialog();
                            } else {
                                if (Utils.isCurDeviceClassicalConnected(DeviceAddingActivity.this,
                                        deviceInfo.mMasterAddress)) {
                                    Log.d(TAG, "accept: curDevice classical bluetooth connected by cur phone!");
                                    Utils.startPopSearchDeviceDialog();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void observeTimeOutRefreshLiveData() {
        mSearchDeviceViewModel.observeTimeOutToRefreshData(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isTimeOut) {
                // 超时
                Log.d(TAG, "TimeOutLiveData onChanged: isTimeOut = " + isTimeOut);
                // The Boolean may be null, so only an explicit true counts; on a timeout the BLE
                // scan is stopped and then the rescan layout is shown.
                if (isTimeOut != null && isTimeOut) {
                    mSearchDeviceViewModel.stopBleScanner();
                    timeOutRefresh();
                }
            }
        });
    }

    private void observeIsUserCancelConneting() {
        mSearchDeviceViewModel.observeIsUserCancelConnecting(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isUserCancel) {
                // 取消配对的监听逻辑
                Log.d(TAG, "isUserCancelConnecting Livedata onChanged: isUserCancel = " + isUserCancel);
                // A user cancel only shows the rescan layout; unlike the timeout path it does not
                // stop the BLE scanner here.
                if (isUserCancel != null && isUserCancel) {
                    // 显示超时界面即可
                    timeOutRefresh();
                }
            }
        });
    }

    private void initViewModel() {
        // NewInstanceFactory builds each view model with its no-argument constructor; the provider
        // is scoped to this activity, so the same instances come back after a configuration
        // change.
        mMainViewModel = new ViewModelProvider(this,
                new ViewModelProvider.NewInstanceFactory()).get(MainViewModel.class);
        mSearchDeviceViewModel = new ViewModelProvider(this,
                new ViewModelProvider.NewInstanceFactory()).get(SearchDeviceViewModel.class);
    }

    @Override
    protected void onResume() {
        Logs.d(TAG, "onResume() **************");
        super.onResume();
        // Checked on every resume, so coming back from the location settings screen re-evaluates
        // whether location is on.
        checkGPSOpen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logs.d(TAG, "onPause() **************");
    }

    private void checkGPSOpen() {
        Logs.d(TAG, "checkGPSOpen **********");
        // Prompts only on API 23 and above while location is off; touching outside the dialog does
        // not cancel it, and the settings button opens the location settings with request code
        // 2005.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !com.talletia.sports.utils.Utils.isGPSOpen(this)) {
            if (mAlertDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.gps_open_for_search_devices_title))
                        .setMessage(getResources().getString(R.string.gps_open_for_search_devices_message))
                        .setPositiveButton(getResources().getString(R.string.settings), (dialog, which) -> {
                            startActivityForResult(
                                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                    2005);
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {
                            com.talletia.sports.utils.Utils.showToast(this,
                                    getResources().getString(R.string.bind_device_need_open_gps));
                            // Cancel shows a toast and drops the dialog, so the next onResume
                            // builds and shows it again if location is still off.
                            dismissDialog();
                        });
                mAlertDialog = builder.create();
                mAlertDialog.setCanceledOnTouchOutside(false);
            }
            // Prevents a second show() when onResume runs while the dialog is already on screen.
            if (!mAlertDialog.isShowing()) {
                mAlertDialog.show();
            }
        }
    }

    private void startBleScanner() {
        mSearchDeviceViewModel.startBleScanner();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered before classic discovery starts so ACTION_FOUND broadcasts
        // for the earliest results are received.
        registerReceiverCls();
        startBleScanner();
        ClassicSearchUtils.getInstance().classicDiscoveryStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logs.d(TAG, "onStop ========");
        // Mirrors onStart in reverse: both searches stop first, then the receiver is unregistered.
        mSearchDeviceViewModel.stopBleScanner();
        ClassicSearchUtils.getInstance().classicDiscoveryStop();
        unregisterReceiverCls();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open location prompt so it is not left attached to a destroyed activity
        // window.
        dismissDialog();
    }

    @Override
    public void onBackPressed() {
        LogUtils.d(TAG, "onBackPressed ----- ");
        // With no bonded device stored, back moves the whole task behind others and keeps this
        // activity alive instead of finishing it.
        if (isNoCurDevice()) {
            LogUtils.d(TAG, "No Device , and go finish.. ");
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    private boolean isNoCurDevice() {
        // TextUtils.isEmpty treats both null and "" as no device, so either result makes this
        // return true.
        String curDeviceAddr = SharedPreferencesManager.getString("bonded_device_addr");
        LogUtils.d(TAG, "isNoCurDevice SharedPreferencesManager BONDED_DEVICE_ADDR : "
                + curDeviceAddr);
        if (TextUtils.isEmpty(curDeviceAddr)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about_app_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                LogUtils.d(TAG, "onOptionsItemSelected ...home ");
                // The up arrow follows the same rule as onBackPressed; when a bonded device exists
                // it finishes this screen.
                if (isNoCurDevice()) {
                    LogUtils.d(TAG, "No Device , and go finish2.. ");
                    moveTaskToBack(true);
                } else {
                    finish();
                }
                return true;
            case R.id.about_app:
                Intent intent = new Intent();
                intent.setClass(this, AboutActivity.class);
                Utils.startActivitySafely(this, intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: request");
        // After any permission result the BLE scanner is stopped and restarted before the result
        // goes to MainViewModel, so the scan starts again under whatever permissions are now held.
        mSearchDeviceViewModel.stopBleScanner();
        mSearchDeviceViewModel.startBleScanner();
        mMainViewModel.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    public void dismissDialog() {
        // Nulling the field makes repeated calls harmless and makes checkGPSOpen build a new
        // dialog next time.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * classic 注册广播
     */
    private void registerReceiverCls() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // A new receiver is created on every onStart; it handles bond state changes and found
        // devices from classic discovery.
        mClassicSearchReceiver = new ClassicSearchReceiver();
        registerReceiver(mClassicSearchReceiver, filter);
        LogUtils.d(TAG, "DeviceAddingActivity registerReceiver = ");
    }

    /**
     * classic 反注册广播
     */
    private void unregisterReceiverCls() {
        // The null check lets onStop run even when no receiver is registered, and nulling
        // afterwards keeps register and unregister paired.
        if (mClassicSearchReceiver != null) {
            unregisterReceiver(mClassicSearchReceiver);
            LogUtils.d(TAG, "DeviceAddingActivity unregisterReceiver = ");
            mClassicSearchReceiver = null;
        }
    }

    /**
     * Called by both the timeout observer and the user-cancel observer to swap the scanning view
     * for the rescan view.
     */
    public void timeOutRefresh() {
        //显示重扫
        LogUtils.d(TAG, "DeviceAddingActivity timeOutRefresh ----");
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mlayoutRescan != null) {
            mlayoutRescan.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exact reverse of timeOutRefresh, run before the scans are restarted.
     */
    private void onBtnRescanClick() {
        LogUtils.d(TAG, "onBtnRescanClick = ");
        if (mlayoutRescan != null) {
            mlayoutRescan.setVisibility(View.GONE);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }
}
