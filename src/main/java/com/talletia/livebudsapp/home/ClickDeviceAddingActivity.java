/*
 * Guides the user through finding an unbound headset of one of two types, chosen by the
 * "bt-device-type" extra. The type picks the action bar title, the idle and scanning images, the
 * product detail screen and the search method. Type 4096 runs classic Bluetooth discovery, with a
 * broadcast receiver registered from onStart to onStop. Type 4097 checks location services and
 * starts a BLE scan through SearchDeviceViewModel, whose results arrive as a map of DeviceInfo.
 * Each qualifying device opens the shared search dialog. onStop halts scanning, and onDestroy
 * dismisses the location prompt.
 */
package com.talletia.livebudsapp.home;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.LogUtils;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.Utils.Utils;
import com.talletia.livebudsapp.classic.ClassicSearchReceiver;
import com.talletia.livebudsapp.classic.ClassicSearchUtils;
import com.talletia.livebudsapp.home.viewmodel.SearchDeviceViewModel;
import com.talletia.livebudsapp.productDetail.AdvancedHeadsetDetailActivity;
import com.talletia.livebudsapp.productDetail.LowHeadsetDetailActivity;
import com.talletia.mifavor.widget.AlertDialog;
import com.talletia.mifavor.widget.ButtonZTE;
import com.talletia.mifavor.widget.FragmentActivityZTE;
import com.talletia.sports.devices.Data.DeviceInfo;

import java.util.HashMap;
import java.util.function.BiConsumer;

/**
 * search unbound device.
 */

public class ClickDeviceAddingActivity extends FragmentActivityZTE {
    private static final String TAG = "ClickDeviceAddingActivity";

    private ConstraintLayout mScanningProgressContainer;
    private ConstraintLayout mScannerDeviceContainer;
    private TextView mProductDetailView;
    private ImageView mConnectStatusIv;

    private ButtonZTE mScanDeviceBtn;

    private SearchDeviceViewModel mSearchDeviceViewModel;
    @Nullable
    private AlertDialog mAlertDialog = null;

    @Nullable
    AlertDialog mPopAlertDialog = null;
    /**
     * Non-null only between registerReceiverCls and unregisterReceiverCls, which lets the
     * unregister step skip when nothing is registered.
     */
    @Nullable
    private BroadcastReceiver mClassicSearchReceiver = null;
    // 4096: EB64G, 4097: EB66G
    int mDeviceType;

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // A missing extra falls back to 4096, so the activity then behaves as the classic-search
        // type.
        mDeviceType = getIntent().getIntExtra("bt-device-type", 4096);
        Logs.d(TAG, "the click btType = " + mDeviceType);
        // The view model must exist before initData observes it, and setContentView must come
        // before setActionBar and initView, whose lookups need the inflated layout.
        initViewModel();
        setContentView(R.layout.activity_click_device_adding);
        setActionBar();
        initView();
        initData();
        if (getWindow() != null) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void initData() {
        observeBleScannerData();
    }

    private void observeBleScannerData() {
        mSearchDeviceViewModel.observeBleScannerData(this, new Observer<HashMap<String, DeviceInfo>>() {
            @Override
            public void onChanged(HashMap<String, DeviceInfo> bleDeviceInfoMap) {
                if (bleDeviceInfoMap != null) {
                    // Iterates a copy so later changes to the posted map cannot disturb the loop.
                    // The suppression covers Map.forEach, which needs API 24.
                    @SuppressLint({"NewApi", "LocalSuppress"}) HashMap<String, DeviceInfo> copiedMap = new HashMap<>(bleDeviceInfoMap);
                    if (!copiedMap.isEmpty()) {
                        copiedMap.forEach(new BiConsumer<String, DeviceInfo>() {
                            @Override
                            public void accept(String s, DeviceInfo deviceInfo) {
                                Logs.d(TAG, "ble search get device! name = " + deviceInfo.mName +
                                        " device address = " + deviceInfo.mDeviceAddress);

                                // A status of 1 means the device's classic link is connected. Any
                                // other status shows the dialog. With status 1, the dialog shows
                                // only when this phone holds the classic connection to
                                // mMasterAddress; otherwise the device is skipped. One map update
                                // can open the dialog once per qualifying device.
                                if (deviceInfo.mClassicalBleConnectStatus != 1) {
                                    Log.d(TAG, "accept: curDeviceClassical Not Connected !");//classical has not connected
                                    Utils.startPopSearchDeviceDialog();
                                } else {
                                    if (Utils.isCurDeviceClassicalConnected(ClickDeviceAddingActivity.this, deviceInfo.mMasterAddress)) {//classical has connected by curdevice
                                        Log.d(TAG, "accept: curDevice classical bluetooth connected by cur phone!");
                                        Utils.startPopSearchDeviceDialog();
                                    }
                                }

                            }
                        });
                    }
                }

            }
        });


    }


    private void initViewModel() {
        // NewInstanceFactory builds the view model with its no-argument constructor. Scoping it to
        // this activity keeps one instance across configuration changes.
        mSearchDeviceViewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(SearchDeviceViewModel.class);
    }

    private void initView() {
        mConnectStatusIv = (ImageView) findViewById(R.id.connection_status_iv);
        Drawable searchDeviceDrawable;
        // Any type other than 4096 gets the 4097 image here. The click handlers below act only on
        // exactly 4096 or 4097.
        if (mDeviceType == 4096) {
            searchDeviceDrawable = getDrawable(R.drawable.scan_device_normal_eb64g);
        } else {
            searchDeviceDrawable = getDrawable(R.drawable.scan_device_normal_eb66g);
        }
        mConnectStatusIv.setImageDrawable(searchDeviceDrawable);
        mScanningProgressContainer = (ConstraintLayout) findViewById(R.id.scanning_progress_container);
        mScannerDeviceContainer = (ConstraintLayout) findViewById(R.id.scanner_device_container);
        mProductDetailView = (TextView) findViewById(R.id.product_detail_view);
        mProductDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDeviceType == 4096) {
                    Intent intent = new Intent(ClickDeviceAddingActivity.this, LowHeadsetDetailActivity.class);
                    intent.putExtra("bt-device-type", 4096);
                    Logs.d(TAG, "onClick ... ZTE_EB64 ");
                    Utils.startActivitySafely(ClickDeviceAddingActivity.this, intent);
                } else if (mDeviceType == 4097) {
                    Intent intent = new Intent(ClickDeviceAddingActivity.this, AdvancedHeadsetDetailActivity.class);
                    intent.putExtra("bt-device-type", 4097);
                    Logs.d(TAG, "onClick ... ZTE_EB66 ");
                    Utils.startActivitySafely(ClickDeviceAddingActivity.this, intent);
                }

            }
        });
        mScanDeviceBtn = (ButtonZTE) findViewById(R.id.scanner_device_btn);
        mScanDeviceBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // For 4097 the location prompt may appear, but the BLE scan starts either way. The
                // scanning view is shown for every type, including values that start no search.
                if (mDeviceType == 4096) {
                    ClassicSearchUtils.getInstance().classicDiscoveryStart();

                } else if (mDeviceType == 4097) {
                    checkGPSOpen();
                    startBleScanner();
                }
                showScannerProcess();
            }
        });
    }

    /**
     * Hides the scan button area and shows progress with the type's scanning image. Nothing in
     * this class switches the views back.
     */
    private void showScannerProcess() {
        mScanningProgressContainer.setVisibility(View.VISIBLE);
        mScannerDeviceContainer.setVisibility(View.GONE);
        Drawable searchDeviceDrawable;
        if (mDeviceType == 4096) {
            searchDeviceDrawable = getDrawable(R.drawable.scan_device_scanning_eb64g);
        } else {
            searchDeviceDrawable = getDrawable(R.drawable.scan_device_scanning_eb66g);
        }
        mConnectStatusIv.setImageDrawable(searchDeviceDrawable);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void checkGPSOpen() {
        Logs.d(TAG, "checkGPSOpen **********");
        // Below API 23 no location check is made and no prompt appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!com.talletia.sports.utils.Utils.isGPSOpen(this)) {
                // The dialog is built only when none exists. A repeated check re-shows the
                // existing dialog only if it is not already showing.
                if (mAlertDialog == null) {
                    ClickDeviceAddingActivity activity = this;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.gps_open_for_search_devices_title))
                            .setMessage(getResources().getString(R.string.gps_open_for_search_devices_message))
                            .setPositiveButton(getResources().getString(R.string.settings), (dialog, which) -> {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Opens system location settings with request code 2005.
                                activity.startActivityForResult(intent, 2005);
                            }).setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {
                        com.talletia.sports.utils.Utils.showToast(activity, activity.getResources().getString(R.string.bind_device_need_open_gps));
                        // Cancel explains by toast that binding needs location, then dismisses and
                        // nulls the dialog.
                        activity.dismissDialog();
                    });
                    mAlertDialog = builder.create();
                    mAlertDialog.setCanceledOnTouchOutside(false);
                }
                if (!mAlertDialog.isShowing()) {
                    mAlertDialog.show();
                }
            }
        }
    }

    private void startBleScanner() {
        mSearchDeviceViewModel.startBleScanner();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow set in setActionBar simply finishes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setActionBar() {
        // Uses the platform ActionBar, not a support one, and does nothing if the theme provides
        // none.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.arrow_back);
            actionBar.setBackgroundDrawable(null);
            if (mDeviceType == 4096) {
                actionBar.setTitle(getResources().getString(R.string.EB64G));
            } else {
                actionBar.setTitle(getResources().getString(R.string.EB66G));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The classic receiver is needed only for the 4096 search, so it is registered only for
        // that type.
        if (mDeviceType == 4096) {
            registerReceiverCls();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logs.d(TAG, "onStop() ========");
        // The BLE stop runs for every type, even when no scan was started.
        mSearchDeviceViewModel.stopBleScanner();
        // Mirrors onStart: classic discovery is stopped and its receiver removed only for the 4096
        // type.
        if (mDeviceType == 4096) {
            ClassicSearchUtils.getInstance().classicDiscoveryStop();
            unregisterReceiverCls();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Prevents the location prompt from outliving the activity window.
        dismissDialog();
    }

    public void dismissDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    // register a receiver for classical bluetooth search results.
    private void registerReceiverCls() {
        IntentFilter intentFilter = new IntentFilter();
        // Bond-state changes and found devices are the two broadcasts ClassicSearchReceiver gets
        // while discovery runs.
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mClassicSearchReceiver = new ClassicSearchReceiver();
        registerReceiver(mClassicSearchReceiver, intentFilter);
        LogUtils.d("search_cls", "ClickDeviceAddingActivity registerReceiver = ");
    }

    private void unregisterReceiverCls() {
        // The null check makes this harmless when nothing was registered. Nulling the field
        // afterwards prevents a second unregister, which would throw.
        if (mClassicSearchReceiver != null) {
            unregisterReceiver(mClassicSearchReceiver);
            LogUtils.d("search_cls", "ClickDeviceAddingActivity unregisterReceiver = ");
            mClassicSearchReceiver = null;
        }
    }
}
