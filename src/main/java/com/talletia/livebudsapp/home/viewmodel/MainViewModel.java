/*
 * Feeds the home preview's battery item and OTA preference from the current Watch. Each observe
 * method registers a lifecycle-bound observer on WatchManager or the current Watch. That observer
 * rewrites the passed view whenever the data changes. Connection changes select one of three
 * private view builders. Battery maps show or hide the three battery bars, and version maps become
 * a one-line version summary. The class also holds an optional PermissionsChecker, which
 * initPermissionCheckData must create before permission results are forwarded to it.
 */
package com.talletia.livebudsapp.home.viewmodel;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.preference.Preference;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.permission.PermissionsChecker;
import com.talletia.livebudsapp.widget.preference.BatteryItemPreference;
import com.talletia.sports.ble.GTDeviceDataAdapter;
import com.talletia.sports.ble.Util;
import com.talletia.sports.watch.Watch;
import com.talletia.sports.watch.WatchManager;

import java.util.Map;

public class MainViewModel extends ViewModel {

    private static final String TAG = "MainViewModel";
    /**
     * Version treated as empty. When one side reports it, the other side's version is shown
     * instead.
     */
    private static final String VERSION_DEFAULT = "0000";
    /**
     * Prefix put before the chosen version; for example, "0102" is shown as "v0102".
     */
    private static final String VERSION_PREFIX = "v";

    private MutableLiveData<String> mDeviceBattery = new MutableLiveData<>();
    /**
     * Null until initPermissionCheckData runs, and onRequestPermissionsResult ignores results
     * until then.
     */
    @Nullable
    private PermissionsChecker mPermissionsChecker;

    private final GTDeviceDataAdapter mGTDeviceDataAdapter;
    private final WatchManager mWatchManager;

    /**
     * WatchManager.get() and GTDeviceDataAdapter.getInstance() are fetched once here; the battery
     * LiveData starts with a null value.
     */
    public MainViewModel() {
        mPermissionsChecker = null;
        mWatchManager = WatchManager.get();
        mGTDeviceDataAdapter = GTDeviceDataAdapter.getInstance();
        mDeviceBattery.setValue(null);
    }

    /**
     * method，check permission for BLE and so on.
     */
    public void initPermissionCheckData(Lifecycle owner, String... permissions) {
        // Each call replaces any earlier checker with one tied to the given lifecycle and
        // permission list.
        mPermissionsChecker = new PermissionsChecker(owner, permissions);
    }


    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (mPermissionsChecker != null) {
            mPermissionsChecker.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }


    //预览界面获取设备名称
    public void observeWatchName(BatteryItemPreference curBatteryItem, LifecycleOwner owner){
        WatchManager.get().observeWatchName().observe(owner, watchName -> {
            // Empty or null names are skipped, so the item keeps the last name it showed; the
            // observer stops with the owner's lifecycle.
            if(!TextUtils.isEmpty(watchName) && curBatteryItem != null){
                curBatteryItem.setText(R.id.device_name, watchName);
            }
        });
    }

    //预览界面获取设备连接状态
    public void observeDeviceConnectStatus(BatteryItemPreference curBatteryItem, LifecycleOwner owner){
        // The current watch is captured once, so later status changes are read from this watch
        // even if WatchManager switches to another.
        Watch watch = mWatchManager.getCurWatch();
        watch.observeConnectStatus(owner, new WatchManager.BaseDataObserver<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean isConnected) {
                super.onChanged(isConnected);
                if (curBatteryItem == null) {
                    return;
                }
                // The checks run in this order. If the watch is none of disconnected, connecting
                // or bound, the view is left as it was.
                if (watch.isDisConnected()) {
                    showReconnectView(curBatteryItem, watch.getWatchDeviceType());
                } else if (watch.isConnecting()) {
                    showConnectingView(curBatteryItem, watch.getWatchDeviceType());
                } else if (watch.isBound()) {
                    showConnectedView(curBatteryItem, watch.getWatchDeviceType());
                }
            }
        });
    }

    //预览界面获取设备电池电量和状态
    public void observeBatteryAndStatus(BatteryItemPreference curBatteryItem, LifecycleOwner owner){
        Watch currentWatch = mWatchManager.getCurWatch();
        currentWatch.observeBatteryAndStatus(owner, new WatchManager.BaseDataObserver<Map<String, String>>() {
            @Override
            public void onChanged(@Nullable Map<String, String> map) {
                super.onChanged(map);
                Log.d(TAG, "observeBatteryAndStatus onChanged *****");
                if (curBatteryItem == null) {
                    return;
                }
                // Bars are shown only when a map arrived and the watch that is current at this
                // moment is bound. Otherwise all three bars are hidden; for example, a map
                // received after unbinding still hides them.
                if (map != null && mWatchManager.getCurWatch().isBound()) {
                    // Values are looked up by the keys box_battery, right_battery and
                    // left_battery; a missing key passes null to the setter.
                    curBatteryItem.setBoxBatteryValue(map.get("box_battery"));
                    curBatteryItem.setRightBatteryValue(map.get("right_battery"));
                    curBatteryItem.setLeftBatteryValue(map.get("left_battery"));

                    curBatteryItem.setVisibility(R.id.box_battery_progress, View.VISIBLE);
                    curBatteryItem.setVisibility(R.id.right_earpods_battery_progress, View.VISIBLE);
                    curBatteryItem.setVisibility(R.id.left_earpods_battery_progress, View.VISIBLE);
                } else {
                    Log.d("dev0819", "observeBatteryAndStatus map is null and hide battery");
                    curBatteryItem.setVisibility(R.id.box_battery_progress, View.GONE);
                    curBatteryItem.setVisibility(R.id.right_earpods_battery_progress, View.GONE);
                    curBatteryItem.setVisibility(R.id.left_earpods_battery_progress, View.GONE);
                }
            }
        });

    }

    //预览界面获取设备版本号
    public void observeVersionAndOtaAddress(@Nullable Preference ota, LifecycleOwner owner){
        mWatchManager.getCurWatch().observeVersionAndOtaAddress(owner, new WatchManager.BaseDataObserver<Map<String, String>>() {
            @Override
            public void onChanged(@Nullable Map<String, String> map) {
                super.onChanged(map);
                Log.d(TAG, "observeVersionAndOtaAddress onChanged ********");
                if (ota == null) {
                    return;
                }
                // Only reached for a non-null ota. A null map leaves the summary untouched,
                // because setSummary is called only inside the map branch.
                String summary = VERSION_DEFAULT;
                if (map != null) {
                    String rightVersion = Util.hexString2Integer(map.get("right_version"));
                    String leftVersion = Util.hexString2Integer(map.get("left_version"));
                    //版本号为空时不显示
                    if (TextUtils.isEmpty(rightVersion) || TextUtils.isEmpty(leftVersion)) {
                        return;
                    }
                    Log.d(TAG, "onChanged: right_version = "+rightVersion+" left_version = "+leftVersion);
                    //一样的版本信息
                    if (leftVersion.equals(rightVersion)) {
                        Log.d(TAG, "onChanged: right == left");
                        summary = VERSION_PREFIX + rightVersion;
                    } else if (leftVersion.compareTo(rightVersion) > 0) {
                        summary =
                                VERSION_DEFAULT.equals(rightVersion) ? VERSION_PREFIX + leftVersion : VERSION_PREFIX + rightVersion;
                    } else if (leftVersion.compareTo(rightVersion) < 0) {
                        summary =
                                VERSION_DEFAULT.equals(leftVersion) ? VERSION_PREFIX + rightVersion : VERSION_PREFIX + leftVersion;
                    }
                    ota.setSummary(summary);
                }
            }
        });
    }

    /**
     * Shows the reconnect button and the not-connected status. For any type other than 4096 it
     * also hides the three battery bars; type 4096 leaves them as they are.
     */
    private void showReconnectView(BatteryItemPreference BatteryItemView, int watchDeviceType) {

        if (watchDeviceType == 4096) {
            BatteryItemView.setVisibility(R.id.reconnect_btn, View.VISIBLE);
            BatteryItemView.setText(R.id.reconnect_btn,
                    LivebudsApplication.sAppContext.getResources().getString(R.string.reconnect));
            BatteryItemView.setText(R.id.device_status,
                    LivebudsApplication.sAppContext.getResources().getString(R.string.not_connected));
        } else {
            BatteryItemView.setVisibility(R.id.box_battery_progress, View.GONE);
            BatteryItemView.setVisibility(R.id.right_earpods_battery_progress, View.GONE);
            BatteryItemView.setVisibility(R.id.left_earpods_battery_progress, View.GONE);

            BatteryItemView.setVisibility(R.id.reconnect_btn, View.VISIBLE);
            BatteryItemView.setText(R.id.reconnect_btn,
                    LivebudsApplication.sAppContext.getResources().getString(R.string.reconnect));
            BatteryItemView.setText(R.id.device_status,
                    LivebudsApplication.sAppContext.getResources().getString(R.string.not_connected));
        }


    }

    /**
     * Same layout as the reconnect view, except that the button shows the connecting text; the
     * status still reads not connected.
     */
    private void showConnectingView(BatteryItemPreference BatteryItemView,int watchDeviceType) {
        if (watchDeviceType == 4096) {
            BatteryItemView.setVisibility(R.id.reconnect_btn, View.VISIBLE);
            BatteryItemView.setText(R.id.reconnect_btn,
                    LivebudsApplication.sAppContext.getResources().getString(R.string.connecting));
            BatteryItemView.setText(R.id.device_status,
                    LivebudsApplication.sAppContext.getResources().getString(R.string.not_connected));
        } else {
            BatteryItemView.setVisibility(R.id.box_battery_progress, View.GONE);
            BatteryItemView.setVisibility(R.id.right_earpods_battery_progress, View.GONE);
            BatteryItemView.setVisibility(R.id.left_earpods_battery_progress, View.GONE);

            BatteryItemView.setVisibility(R.id.reconnect_btn, View.VISIBLE);
            BatteryItemView.setText(R.id.reconnect_btn,
                    LivebudsApplication.sAppContext.getResources().getString(R.string.connecting));
            BatteryItemView.setText(R.id.device_status,
                    LivebudsApplication.sAppContext.getResources().getString(R.string.not_connected));
        }

    }

    /**
     * Both branches do the same thing: hide and clear the button and show the connected status.
     * The battery bars are left to the battery observer.
     */
    private void showConnectedView(BatteryItemPreference BatteryItemView, int watchDeviceType) {
        if (watchDeviceType == 4096) {
            BatteryItemView.setVisibility(R.id.reconnect_btn, View.GONE);
            BatteryItemView.setText(R.id.reconnect_btn, "");
            BatteryItemView.setText(R.id.device_status,
                    LivebudsApplication.sAppContext.getResources().getString(R.string.connected));
        } else {
            BatteryItemView.setVisibility(R.id.reconnect_btn, View.GONE);
            BatteryItemView.setText(R.id.reconnect_btn, "");
            BatteryItemView.setText(R.id.device_status,
                    LivebudsApplication.sAppContext.getResources().getString(R.string.connected));
        }

    }
}
