/*
 * Shows the current earbuds as a preference screen that switches between three layouts (not
 * connected, connecting video, connected detail) according to the watch's connection state and
 * device type. setUIstate() turns the current Watch into mUiState and mDeviceType, and
 * fragmentRefresh() then reads only those two fields, so the two are always called in that order.
 * LiveData observers registered in onCreate feed denoise and game mode values, touch gesture
 * settings, update results and connection changes into the screen and into stored settings. Each
 * time a bound, not-connecting watch is reported, a timed BLE OTA scan runs; if it ends with
 * exactly one device found, an OTA popup activity opens. Preference clicks lead to touch settings,
 * device detail, factory restore, firmware update or device removal, and each is gated on
 * connection and command-channel state.
 */
package com.talletia.livebudsapp.home;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.GlobalConfigSpUtil;
import com.talletia.livebudsapp.Utils.LogUtils;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;
import com.talletia.livebudsapp.Utils.ThreadUtils;
import com.talletia.livebudsapp.budsdevice.WatchManagerHelper;
import com.talletia.livebudsapp.budsdevice.source.BudsDataRepository;
import com.talletia.livebudsapp.classic.ClassicSearchUtils;
import com.talletia.livebudsapp.classic.ClassicStatusReceiver;
import com.talletia.livebudsapp.deviceDetail.DeviceDetailActivity;
import com.talletia.livebudsapp.home.viewmodel.MainViewModel;
import com.talletia.livebudsapp.home.viewmodel.SearchDeviceViewModel;
import com.talletia.livebudsapp.module.FotaInvocation;
import com.talletia.livebudsapp.statistic.ReyunUtils;
import com.talletia.livebudsapp.touch.AdvancedHeadsetTouchActivity;
import com.talletia.livebudsapp.touch.HeadsetTouchConst;
import com.talletia.livebudsapp.touch.LowHeadsetTouchActivity;
import com.talletia.livebudsapp.widget.LayoutPreference;
import com.talletia.livebudsapp.widget.VideoPreference;
import com.talletia.livebudsapp.widget.preference.BatteryItemPreference;
import com.talletia.livebudsapp.widget.preference.HeadsetDetailPreference;
import com.talletia.livebudsapp.widget.preference.UpdatePreference;
import com.talletia.mifavor.androidx.preference.PreferenceZTE;
import com.talletia.mifavor.widget.AlertDialog;
import com.talletia.sports.ble.CmdTransmissionController;
import com.talletia.sports.ble.DeviceStatusController;
import com.talletia.sports.ble.SocketUtils;
import com.talletia.sports.ble.Util;
import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.devices.Data.DeviceInfo;
import com.talletia.sports.utils.TimeoutUtils;
import com.talletia.sports.utils.Utils;
import com.talletia.sports.watch.Watch;
import com.talletia.sports.watch.WatchManager;
import com.talletia.zdm.application.ZdmUpdateResultUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment itself is registered as a View.OnClickListener, but its onClick body is empty;
 * actual clicks arrive through onPreferenceTreeClick and the listener set on the battery
 * preference.
 */
public class CurrentDeviceFragment extends PreferenceFragmentCompat
        implements View.OnClickListener{

    private static final String TAG = "CurrentDeviceFragment";
    private static final String KEY_BATTERY_INFO = "battery_info_preference";
    private static final String KEY_PREF_DETAIL_LOW = "pref_detail_low";
    private static final String KEY_PLAY_VIDEO_CONNECTING = "backgourd_play_video";
    private static final String KEY_PREF_DETAIL_HIGH = "pref_detail_high";
    private static final String KEY_PREF_GAME_MODE = "preference_switch_game_mode";
    private static final String KEY_PREF_TOUCH_OPERATION =
            "preference_touch_operation";
    private static final String KEY_PREF_DELETE = "preference_delete";
    private static final String KEY_PREF_UPDATE = "preference_update";
    private static final String KEY_PREF_RESTOR = "preference_restore";
    private static final String KEY_PREF_DEVICE_DETAIL =
            "preference_device_detail";
    /**
     * Length of the OTA BLE scan started on connection (10 000 ms). When it fires, the scanner is
     * stopped and the result map is checked.
     */
    private static final int SCAN_OTA_BLE_TIMEOUT = 10 * 1000;
    /**
     * Time the reconnect button waits (15 000 ms) before setting the watch status back to
     * STATE_NONE if the watch is still not connected.
     */
    private static final int RECONNECT_TIME_OUT = 15 * 1000;

    /**
     * Created in onAttach; binds watch name, battery, connection and version LiveData to the
     * battery and update preferences.
     */
    MainViewModel mMainViewModel;
    @Nullable
    BatteryItemPreference mBatteyInfoPreference;
    /**
     * Layout used both for the not-connected picture and for the connected view of device type
     * 4096.
     */
    private LayoutPreference mDetailLow;
    /**
     * Detail layout shown only when a device type other than 4096 is connected; receives the
     * denoise mode string.
     */
    private HeadsetDetailPreference mDetailHigh;
    @Nullable
    SwitchPreference mGamePreference;
    @Nullable
    PreferenceZTE mTouchOperationPreference;
    @Nullable
    PreferenceZTE mDeviceDetailPreference;
    @Nullable
    PreferenceZTE mDeletePreference;
    @Nullable
    PreferenceZTE mRestorePreference;
    @Nullable
    UpdatePreference mUpdatePreference;
    @Nullable
    private AlertDialog mDeleteAlertDialog;
    @Nullable
    private AlertDialog mRestoreAlertDialog;
    @Nullable
    private AlertDialog mMandatoryUpdateDialog;
    /**
     * Tip text under the low layout. It is visible in the bonded state and hidden for a connected
     * type-4096 device.
     */
    private TextView mSummaryUnconnect;
    private ImageView mLowBackground;
    private WatchManager mWatchManager;
    /**
     * Starts as UI_BONDED. Only setUIstate writes it, and it is left unchanged when the watch
     * reports none of the three checked states.
     */
    private UIState mUiState = UIState.UI_BONDED;
    /**
     * Set by setUIstate to 4096 or 4097; any watch type other than 4096 is stored as 4097.
     */
    private int mDeviceType;
    private VideoPreference mVideoPreference;
    /**
     * True from the start of an OTA scan until its timeout fires. While true, the scan is not
     * restarted and the update preference shows the busy toast.
     */
    boolean mIsScanningOta = false;

    /**
     * Gesture option labels loaded from string arrays in initClickList. A saved touch setting is
     * the index of a label in the matching list.
     */
    private List<String> mSingleClickList = new ArrayList<>();
    private List<String> mDoubleClickList = new ArrayList<>();
    private List<String> mTripleClickList = new ArrayList<>();
    private List<String> mLongPressList = new ArrayList<>();
    /**
     * Written on a background thread by the unpair call in onBtnDelClick and read on the main
     * thread in handleDeleteResult after the posted hand-off.
     */
    boolean mDelsuccessful = true;
    /**
     * Created lazily on the first qualifying connect event and then restarted on later ones, so
     * one Timeout object is reused for every OTA scan.
     */
    private @Nullable TimeoutUtils.Timeout mConnectionTimeout;
    private @Nullable TimeoutUtils.Timeout.TimeoutCallback mConnectionTimeoutCallback;
    private SearchDeviceViewModel mSearchDeviceViewModel;

    /**
     * Registered in onCreate and unregistered in onDestroy. It is set back to null after
     * unregistering so that a second unregister call does nothing.
     */
    @Nullable
    private BroadcastReceiver mClassicReceiver = null;

    /**
     * Screen states, chosen by setUIstate from the watch's connection flags and rendered by
     * fragmentRefresh.
     */
    private enum UIState {
        UI_BONDED, UI_CONNECTING, UI_CONNECTED
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.d("app_init","CurrentDeviceFragment onStart() ------");
        // The connecting video is only shown in UI_CONNECTING, so playback resumes only in that
        // state, mirroring onStop.
        if (mUiState == UIState.UI_CONNECTING) {
            if (mVideoPreference != null) {
                mVideoPreference.onViewVisible();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logs.d(TAG, "CurrentDeviceFragment onStop() ------");
        // Stops any OTA scan when the fragment leaves the screen. The pending scan timeout is not
        // cancelled, so it still fires later, clears mIsScanningOta and checks the result map.
        mSearchDeviceViewModel.stopBleScanner();
        if (mUiState == UIState.UI_CONNECTING) {
            if (mVideoPreference != null) {
                mVideoPreference.onViewInvisible();
            }
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logs.d(TAG, "CurrentDeviceFragment onAttach() ------");
        // The view models must exist before onCreate, because initData registers observers through
        // both of them.
        initViewModel();
    }

    /**
     * Both view models are scoped to this fragment. NewInstanceFactory builds them with their
     * no-argument constructors, and the same instances are returned while the fragment lives.
     */
    private void initViewModel() {
        mMainViewModel =
                new ViewModelProvider(
                        this, new ViewModelProvider.NewInstanceFactory()).
                        get(MainViewModel.class);
        mSearchDeviceViewModel =
                new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).
                        get(SearchDeviceViewModel.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // super.onCreate of PreferenceFragmentCompat calls onCreatePreferences, so the preference
        // fields are already set when initData runs below.
        super.onCreate(savedInstanceState);
        LogUtils.d("app_init","CurrentDeviceFragment onCreate() ------");
        // Must come before initData, because the observers registered there read
        // mWatchManager.getCurWatch().
        mWatchManager = WatchManager.get();
        // The receiver is registered on the host activity, which is available here because
        // onAttach has already run.
        registerReceiverCls();
        initClickList();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d("app_init", "CurrentDeviceFragment onResume() ------" + mWatchManager.getCurWatch().getWatchDeviceType());
        final Watch curWatch = mWatchManager.getCurWatch();
        Log.d(TAG, "onResume: setUIstate() --->");
        // Recomputes the state from the current watch on each resume, so the screen matches the
        // connection state even if it changed while the fragment was paused.
        setUIstate(curWatch);
        fragmentRefresh();

    }

    /**
     * Registers every LiveData observer with this fragment as lifecycle owner, so callbacks stop
     * at onDestroy without explicit removal.
     */
    private void initData() {
        observeDeviceConnectStatus();
        observeNoiseStatus();
        observeFunctionValueList();
        observeFotaResult();
        observeNewFotaPackage();
        observeOtaScannerData();
        // The MainViewModel bindings are skipped entirely when the battery preference is missing
        // from the XML; that also skips the update preference's version binding.
        if (mMainViewModel != null && mBatteyInfoPreference != null) {
            mMainViewModel.observeWatchName(mBatteyInfoPreference, this);
            mMainViewModel.observeBatteryAndStatus(mBatteyInfoPreference, this);
            mMainViewModel.observeDeviceConnectStatus(mBatteyInfoPreference, this);
            mMainViewModel.observeVersionAndOtaAddress(mUpdatePreference, this);
        }
    }

    private void observeOtaScannerData() {
        mSearchDeviceViewModel.observeOtaScannerData(this, new Observer<HashMap<String, DeviceInfo>>() {
            @Override
            public void onChanged(@Nullable HashMap<String, DeviceInfo> stringDeviceInfoHashMap) {

            }
        });
    }

    private void observeNoiseStatus() {
        // Both observers take plain strings from the current watch's settings operator: the
        // denoise mode goes to the detail layout, and the game mode goes to setGameStatus.
        mWatchManager.getDenoiseAndSettingsOperator().getCurEarpodsDenoiseModeLiveData().observe(this,
                new WatchManager.BaseDataObserver<String>() {
                    @Override
                    public void onChanged(@Nullable String s) {
                        super.onChanged(s);
                        setNoiseStatus(s);
                    }
                });
        mWatchManager.getDenoiseAndSettingsOperator().getCurEarpodsGameModeLiveData().observe(this,
                new WatchManager.BaseDataObserver<String>() {
                    @Override
                    public void onChanged(@Nullable String s) {
                        super.onChanged(s);
                        setGameStatus(s);
                    }
                });
    }

    /**
     * 监听显示出来
     */
    private void setNoiseStatus(String status) {
        LogUtils.d(TAG, "setNoiseStatus = " + status);
        if (mDetailHigh != null) {
            mDetailHigh.setDenoiseMode(status);
        }
    }

    /**
     * 游戏模式开关状态更新
     */
    private void setGameStatus(String status) {
        LogUtils.d(TAG, "setGameStatus = " + status);
        // Null or empty status leaves the switch as it is.
        if (TextUtils.isEmpty(status)) {
            return;
        }
        switch (status) {
            // "00" and "01" are the same values that onGameModePreferenceChangeListener sends to
            // the device, so the switch mirrors what the device reports. setChecked does not call
            // the change listener, so updating it here sends no command back.
            case "00":
                if (mGamePreference != null) {
                    mGamePreference.setChecked(false);
                }
                break;
            case "01":
                if (mGamePreference != null) {
                    mGamePreference.setChecked(true);
                }
                // Each time the device reports game mode on, this records the same statistics
                // event as a user turning it on.
                ReyunUtils.getInstance().pushData("game_mode_open_times",
                        new Pair<>("frequency", "click"));
                break;
            // Any other value is ignored and the switch keeps its previous state.
            default:
                break;
        }

    }

    /**
     * Needs attached resources, which is why onCreate calls it rather than a constructor. The
     * lists stay as empty ArrayLists until this runs.
     */
    private void initClickList() {
        final Resources resources = getResources();
        mSingleClickList = Utils.loadStringArray(resources, R.array.single_click_popup_window_value);
        mDoubleClickList = Utils.loadStringArray(resources, R.array.double_click_popup_window_value);
        mTripleClickList = Utils.loadStringArray(resources, R.array.triple_click_popup_window_value);
        mLongPressList = Utils.loadStringArray(resources, R.array.long_press_popup_window_value);
    }

    @Nullable
    private Integer getFunctionResId(@NonNull byte[] array) {
        final String key = Util.bytesToHexString(array);
        return HeadsetTouchConst.FUNCTION_TYPE.get(key);
    }


    /**
     * Translates the device's eight gesture assignments into indexes of the popup option lists and
     * saves them in GlobalConfigSpUtil for the touch settings screens.
     */
    public void observeFunctionValueList() {
        mWatchManager.getCurWatch().observeFunctionValueList(this,
                new WatchManager.BaseDataObserver<List<ByteData>>() {
                    @Override
                    public void onChanged(@Nullable List<ByteData> list) {
                        Log.d(TAG, "observeFunctionValueList onChanged "+list);
                        super.onChanged(list);
                        if (list == null) {
                            return;
                        }
                        // The order is fixed by position: 0 to 2 are left single, double and
                        // triple click; 3 to 5 are the same for the right ear; 6 and 7 are left
                        // and right long press. Lists shorter than 8 are ignored completely, and
                        // entries after index 7 are never read.
                        if (list.size() >= 8) {
                            byte[] array = list.get(0).getByteArray();
                            Integer resId = getFunctionResId(array);
                            if (resId != null) {
                                // Example: if entry 0 maps to a string resource whose text is the
                                // third item in mSingleClickList, index 2 is stored under
                                // "single_click_left_ear". If the text is not in the list, indexOf
                                // returns -1 and the old value is kept.
                                int index = mSingleClickList.indexOf(getResources()
                                        .getString(resId));
                                Logs.d(TAG, "single_click_left_ear: " + " index = " + index);
                                if (index != -1) {
                                    GlobalConfigSpUtil.putInt("single_click_left_ear", index);
                                }
                            }
                            // Each following block repeats the same lookup with its own list and
                            // key. Single, double and triple use the click lists, and both long
                            // presses use mLongPressList.
                            array = list.get(1).getByteArray();
                            resId = getFunctionResId(array);
                            if (resId != null) {
                                int index = mDoubleClickList.indexOf(getResources()
                                        .getString(resId));
                                Logs.d(TAG, "double_click_left_ear: " + " index = " + index);
                                if (index != -1) {
                                    GlobalConfigSpUtil.putInt("double_click_left_ear", index);
                                }
                            }
                            array = list.get(2).getByteArray();
                            resId = getFunctionResId(array);
                            if (resId != null) {
                                int index = mTripleClickList.indexOf(getResources()
                                        .getString(resId));
                                Logs.d(TAG, "triple_click_left_ear: " + " index = " + index);
                                if (index != -1) {
                                    GlobalConfigSpUtil.putInt("triple_click_left_ear", index);
                                }

                            }
                            array = list.get(3).getByteArray();
                            resId = getFunctionResId(array);
                            if (resId != null) {
                                int index = mSingleClickList.indexOf(getResources()
                                        .getString(resId));
                                Logs.d(TAG, "single_click_right_ear: " + " index = " + index);
                                if (index != -1) {
                                    GlobalConfigSpUtil.putInt("single_click_right_ear", index);
                                }
                            }
                            array = list.get(4).getByteArray();
                            resId = getFunctionResId(array);
                            if (resId != null) {
                                int index = mDoubleClickList.indexOf(getResources()
                                        .getString(resId));
                                Logs.d(TAG, "double_click_right_ear: " + " index = " + index);
                                if (index != -1) {
                                    GlobalConfigSpUtil.putInt("double_click_right_ear", index);
                                }
                            }
                            array = list.get(5).getByteArray();
                            resId = getFunctionResId(array);
                            if (resId != null) {
                                int index = mTripleClickList.indexOf(getResources()
                                        .getString(resId));
                                Logs.d(TAG, "triple_click_right_ear: " + " index = " + index);
                                if (index != -1) {
                                    GlobalConfigSpUtil.putInt("triple_click_right_ear", index);
                                }
                            }
                            array = list.get(6).getByteArray();
                            resId = getFunctionResId(array);
                            if (resId != null) {
                                int index = mLongPressList.indexOf(getResources()
                                        .getString(resId));
                                Logs.d(TAG, "long_press_left_ear: " + " index = " + index);
                                if (index != -1) {
                                    GlobalConfigSpUtil.putInt("long_press_left_ear", index);
                                }
                            }
                            array = list.get(7).getByteArray();
                            resId = getFunctionResId(array);
                            if (resId != null) {
                                int index = mLongPressList.indexOf(getResources()
                                        .getString(resId));
                                Logs.d(TAG, "long_press_right_ear: " + " index = " + index);
                                if (index != -1) {
                                    GlobalConfigSpUtil.putInt("long_press_right_ear", index);
                                }
                            }
                        }
                    }
                }
        );
    }


    /**
     * Drives the three-state layout and also starts the post-connection OTA scan. It captures the
     * Watch returned at registration time, so every later callback inspects that same object.
     */
    public void observeDeviceConnectStatus() {
        final Watch watch = mWatchManager.getCurWatch();
        watch.observeConnectStatus(this,
                new WatchManager.BaseDataObserver<Boolean>() {
                    @Override
                    public void onChanged(@Nullable Boolean aBoolean) {

                        super.onChanged(aBoolean);
                        LogUtils.d("app_init", "CurrentDeviceFragment onChanged getWatchDeviceType = " + watch.getWatchDeviceType());
                        LogUtils.d("app_init", "CurrentDeviceFragment watch.isDisConnected() = " + watch.isDisConnected());
                        LogUtils.d("app_init", "CurrentDeviceFragment watch.isConnecting() = " + watch.isConnecting());
                        LogUtils.d("app_init", "CurrentDeviceFragment watch.isBound() = " + watch.isBound());

                        Log.d(TAG, "device ConnectStatus onChange: setUIstate() --->");

                        // An OTA scan is only considered when the watch is bound and not
                        // connecting. Otherwise the callback just recomputes and redraws the UI
                        // below.
                        if (watch.isBound() && !watch.isConnecting()) {
                            Log.d(TAG, "ConnectStatus onChanged: curWatch is bound!");

                            // The callback is built once and kept in a field, so the reused
                            // Timeout always runs the same logic.
                            if (mConnectionTimeoutCallback == null) {
                                mConnectionTimeoutCallback = new TimeoutUtils.Timeout.TimeoutCallback() {
                                    @Override
                                    public void onTimeout() {
                                        // Runs SCAN_OTA_BLE_TIMEOUT after the scan started. It
                                        // ends the scan window first, so the update click is no
                                        // longer blocked, and then checks what was found.
                                        Log.d(TAG, "search ota onTimeout()--->");
                                        mIsScanningOta = false;
                                        mSearchDeviceViewModel.stopBleScanner();
                                        HashMap<String, DeviceInfo> map = (HashMap<String, DeviceInfo>) BudsDataRepository.getInstance().getScanOtaResultMap().getValue();
                                        if (map != null) {
                                            Log.d(TAG, "onTimeout(): map.size = " + map.size());
                                            // The popup opens only when the scan found exactly one
                                            // device. Zero or several results show nothing, and
                                            // startOtaPopWindow further requires that result to be
                                            // keyed by the current watch address.
                                            if (map.size() == 1) {
                                                startOtaPopWindow(map);
                                            }
                                        }
                                    }
                                };
                            }

                            // Repeated connect events during a running scan neither restart the
                            // timer nor start a second scanner.
                            if (!mIsScanningOta) {
                                mIsScanningOta = true;
                                if (mConnectionTimeout == null) {
                                    mConnectionTimeout = TimeoutUtils.createTimeout(mConnectionTimeoutCallback, SCAN_OTA_BLE_TIMEOUT);
                                }
                                // The timer is restarted even when the scanner is skipped below,
                                // so mIsScanningOta is still cleared after 10 s.
                                mConnectionTimeout.startTimeout(SCAN_OTA_BLE_TIMEOUT);
                                // No OTA scan is started while a firmware transfer is running.
                                if (!CmdTransmissionController.isFotaRunning()) {
                                    Log.d(TAG, "START OTA SCAN!");
                                    mSearchDeviceViewModel.startOtaScanner();

                                }

                            }

                        }
                        // UI state is recomputed on every connection change, including the ones
                        // that also start a scan.
                        setUIstate(watch);
                        fragmentRefresh();
                    }
                });
    }

    /**
     * Picks the left and right OTA addresses and versions for the popup from the stored per-device
     * values and the scanned address. The right-side address ends up in the local variable
     * address, which is sent as OTA_ADDRESS_RIGHT.
     */
    public void startOtaPopWindow(HashMap<String, DeviceInfo> map) {
        if (map == null) {
            return;
        }
        // The scan result must be keyed by the current watch address; otherwise nothing is shown.
        final DeviceInfo deviceInfo = map.get(mWatchManager.getCurWatch().mAddress);
        if (deviceInfo == null) {
            return;
        }
        Log.d(TAG, "startOtaPopWindow() from scan otaDevice--->");
        final String normal = mWatchManager.getCurWatch().mAddress;
        // "00:00:00:00:00:00" and "00000000" are the defaults returned when nothing is stored for
        // this device. The branches below compare against them to tell which sides are known.
        String leftAdd = SharedPreferencesManager.getString(normal + "-left_ota_address",
                "00:00:00:00:00:00");
        String rightAdd = SharedPreferencesManager.getString(normal + "-right_ota_address",
                "00:00:00:00:00:00");
        String otaLeftOne = SharedPreferencesManager.getString(normal + "-left_version", "00000000");
        String otaRightTwo = SharedPreferencesManager.getString(normal + "-right_version", "00000000");
        String model = mWatchManager.getCurWatch().getModel();
        String address = deviceInfo.mDeviceAddress;
        Log.d(TAG, "scan ota device address = " + address);

        // Only the right address is stored: if the scan found another device, it becomes the left
        // side with the stored left version and the right fields are cleared. If the scan matches
        // the stored right address, both stored addresses and raw versions pass through unchanged.
        if (!"00:00:00:00:00:00".equals(rightAdd)) {
            if ("00:00:00:00:00:00".equals(leftAdd)) {
                Log.d(TAG, "startOtaPopWindow: leftAddress = null, right != null");
                if (!rightAdd.equals(address)) {
                    rightAdd = "";
                    // A known version is shown as "v" followed by Util.hexString2Integer of the
                    // stored string; the default "00000000" becomes an empty string.
                    otaLeftOne = !"00000000".equals(otaLeftOne) ? "v" + Util.hexString2Integer(otaLeftOne) : "";
                    otaRightTwo = "";
                    leftAdd = address;
                }
                address = rightAdd;
            } else {
                Log.d(TAG, "startOtaPopWindow: leftAddress != null, right != null");
                if (!leftAdd.equals(address)) {
                    if (rightAdd.equals(address)) {
                        leftAdd = "";
                        if (!"00000000".equals(otaRightTwo)) {
                            Log.d(TAG, "startOtaPopWindow: otaVersionRight = " + otaRightTwo);
                            otaRightTwo = "v" + Util.hexString2Integer(otaRightTwo);
                        } else {
                            otaRightTwo = "";
                        }
                        otaLeftOne = "";
                    } else {
                        address = rightAdd;
                    }
                } else {
                    // Example: stored left L and right R, scan finds L. The extras become left L,
                    // right "", left version formatted, right version "".
                    rightAdd = "";
                    if (!"00000000".equals(otaLeftOne)) {
                        Log.d(TAG, "startOtaPopWindow: otaVersionLeft = " + otaLeftOne);
                        otaLeftOne = "v" + Util.hexString2Integer(otaLeftOne);
                    } else {
                        otaLeftOne = "";
                    }
                    otaRightTwo = "";
                    leftAdd = address;
                    address = rightAdd;
                }
            }
        } else if (!"00:00:00:00:00:00".equals(leftAdd)) {
            Log.d(TAG, "startOtaPopWindow: leftAddress != null, right == null");
            if (!leftAdd.equals(address)) {
                leftAdd = "";
                otaLeftOne = "";
                if (!"00000000".equals(otaRightTwo)) {
                    otaRightTwo = "v" + Util.hexString2Integer(otaRightTwo);
                } else {
                    otaRightTwo = "";
                }
            } else {
                address = rightAdd;
            }
        } else {
            // Neither side is stored, so both extras carry the unset default address and the
            // versions stay as their raw stored strings.
            Log.d(TAG, "startOtaPopWindow: leftAddress == null, right == null ");
            address = rightAdd;
        }

        Log.d(TAG, "startOtaTip: addrNormal = " + normal + " addrL = " + leftAdd + " addrR = "
                + address + " verL = " + otaLeftOne + " verR = " + otaRightTwo + " otaModel = " + model);

        // The popup is skipped when no top activity is known or when the update activity is
        // already in front.
        if (LivebudsApplication.getTopActivity() != null
                && !TextUtils.equals(LivebudsApplication.getTopActivity(),
                com.talletia.zdm.zdmforapp.MainActivity.class.getName())) {
            // The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required to
            // start an activity from it.
            Intent intent = new Intent(LivebudsApplication.sAppContext, PopWindowActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putBoolean("BES_OTA_SEARCHED", true);
            bundle.putString("BLE_ADDRESS", normal);
            bundle.putString("OTA_ADDRESS_LEFT", leftAdd);
            bundle.putString("OTA_ADDRESS_RIGHT", address);
            bundle.putString("OTA_VERSION_LEFT", otaLeftOne);
            bundle.putString("OTA_VERSION_RIGHT", otaRightTwo);
            bundle.putString("OTA_MODEL", model);
            intent.putExtras(bundle);
            LivebudsApplication.sAppContext.startActivity(intent);
        }
    }

    /**
     * Records statistics for finished updates: 1 is counted as success and 2 as failure. Other
     * values record nothing.
     */
    public void observeFotaResult() {
        ZdmUpdateResultUtil.getFotaResult().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer endResult) {
                if (endResult.intValue() == 1) {
                    ReyunUtils.getInstance().pushData("fota_upgrade_event",
                            new Pair<>("fota_upgrade_status", "success"));
                } else if (endResult.intValue() == 2) {
                    ReyunUtils.getInstance().pushData("fota_upgrade_event",
                            new Pair<>("fota_upgrade_status", "fail"));
                }

            }
        });
    }

    public void observeNewFotaPackage() {
        // 监听 ZDM 是否有新版本可升级
        ZdmUpdateResultUtil.hasNewFotaPackage().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {
                Log.d(TAG, "hasNewFotaPackage onChanged ! hasNewFotaPackage = " + aBoolean
                        + "isMamdatoryUpdate = " + ZdmUpdateResultUtil.isMandatoryUpdate(getActivity()));
                if (WatchManager.get().getCurWatch().isBound() && aBoolean
                        && ZdmUpdateResultUtil.isMandatoryUpdate(getActivity()))
                    showMandatoryUpdateDialog();
            }
        });
    }


    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        // findPreference returns null for keys that are not in the XML, which is why most
        // preference fields are @Nullable and checked before use.
        addPreferencesFromResource(R.xml.device_current_preference);
        mBatteyInfoPreference = (BatteryItemPreference) findPreference(KEY_BATTERY_INFO);
        //被锁（unconnected） 布局
        mDetailLow = (LayoutPreference) findPreference(KEY_PREF_DETAIL_LOW);
        // The background image and tip text are inner views of the layout preference and are
        // looked up through it.
        mLowBackground = (ImageView) mDetailLow.findViewById(R.id.image_background);
        mSummaryUnconnect = (TextView) mDetailLow.findViewById(R.id.unconnect_tips);
        //连接中（searching） 布局
        mVideoPreference = (VideoPreference) findPreference(KEY_PLAY_VIDEO_CONNECTING);
        //连接（connected） 布局
        mDetailHigh = (HeadsetDetailPreference) findPreference(KEY_PREF_DETAIL_HIGH);
        mGamePreference = (SwitchPreference) findPreference(KEY_PREF_GAME_MODE);

        mTouchOperationPreference = (PreferenceZTE) findPreference(KEY_PREF_TOUCH_OPERATION);
        mDeviceDetailPreference = (PreferenceZTE) findPreference(KEY_PREF_DEVICE_DETAIL);
        mUpdatePreference = (UpdatePreference) findPreference(KEY_PREF_UPDATE);
        mRestorePreference = (PreferenceZTE) findPreference(KEY_PREF_RESTOR);
        mDeletePreference = (PreferenceZTE) findPreference(KEY_PREF_DELETE);
        // The abroad flavor never shows the update entry.
        if (com.talletia.livebudsapp.Utils.Utils.flavorZTEAbroad()) {
            mUpdatePreference.setVisible(false);
        }

        if (mBatteyInfoPreference != null) {
            // The battery preference forwards clicks from its inner views; only the reconnect
            // button's id triggers a reconnect.
            mBatteyInfoPreference.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.reconnect_btn) {
                        onBtnReconnectClick();
                    }
                }
            });
        }
        if (mGamePreference != null) {
            mGamePreference.setOnPreferenceChangeListener(onGameModePreferenceChangeListener);
        }
        // Only the internal flavor shows the new-package indicator on the update preference; its
        // observer comes from the preference itself.
        if (mUpdatePreference != null && com.talletia.livebudsapp.Utils.Utils.flavorZTEInternal()) {
            ZdmUpdateResultUtil.hasNewFotaPackage().observe(this, mUpdatePreference.getUpdateIconVisibleObserver());
        }
    }


    /**
     * Sends game mode "01" or "00" to the device when the user flips the switch. Returning true
     * lets the switch keep the new value; any other key returns false and the change is rejected.
     */
    private Preference.OnPreferenceChangeListener onGameModePreferenceChangeListener
            = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(@Nullable Preference preference, @Nullable Object o) {
            final String key = preference.getKey();
            Logs.d(TAG, "onPreferenceChange key = " + key);
            if (KEY_PREF_GAME_MODE.equals(key)) {
                if ((boolean) o) {
                    WatchManager.get().getCurWatch().getDenoiseAndSettingsOperator().setGameModeControl("01");
                    // Uses the same statistics event that setGameStatus records when the device
                    // reports game mode on.
                    ReyunUtils.getInstance().pushData("game_mode_open_times",
                            new Pair<>("frequency", "click"));
                } else {
                    WatchManager.get().getCurWatch().getDenoiseAndSettingsOperator().setGameModeControl("00");
                }

                return true;
            }
            return false;
        }
    };


    @Override
    public boolean onPreferenceTreeClick(@Nullable Preference preference) {
        // Without a host activity none of the click targets can open a screen or a dialog, so the
        // click is left unhandled.
        if (null == preference || null == getActivity()) {
            return false;
        }
        if (preference == mTouchOperationPreference) {

            final Watch watch = mWatchManager.getCurWatch();
            // A disconnected watch shows a toast instead of the touch screen. The click is still
            // reported as handled so the base class does nothing more.
            if (null != watch && watch.isNotConnected()) {
                Utils.showBleNotConnectedToast();
                return true;
            }
            // The command channel must be free before opening touch settings. Device type 4096
            // gets the low screen and every other type gets the advanced screen.
            if (null != watch && CmdTransmissionController.canSendCmd()) {
                if (watch.getWatchDeviceType() == 4096) {
                    startActivity(LowHeadsetTouchActivity.class);
                } else {
                    startActivity(AdvancedHeadsetTouchActivity.class);

                }
            } else {
                Utils.showWatchBusyToast();
            }
            return true;
        }
        if (preference == mDeviceDetailPreference) {
            startActivity(DeviceDetailActivity.class);
            return true;
        }

        if (preference == mRestorePreference) {
            // Restore is checked for a connection here and again when the dialog's restore button
            // is pressed, because the link can drop while the dialog is open.
            if (mWatchManager.getCurWatch() != null && mWatchManager.getCurWatch().isNotConnected()) {
                Utils.showBleNotConnectedToast();
            } else {
                showRestoreDialog();
            }
            return true;
        }

        if (preference == mDeletePreference) {
            showDeleteDialog();
            return true;
        }


        if (preference == mUpdatePreference) {
            // Any missing FOTA data (version/OTA address map, battery, model or device address) is
            // treated the same as not being connected.
            if (mWatchManager.getCurWatch().isNotConnected()
                || ((FotaInvocation.getVersionAndOtaAddressMap() == null || FotaInvocation.getVersionAndOtaAddressMap().size() <= 0)
                || FotaInvocation.getBattery() == null || FotaInvocation.getBattery().size() <= 0 || TextUtils.isEmpty(FotaInvocation.getModel()) || TextUtils.isEmpty(FotaInvocation.curDeviceAddress()))) {
                Utils.showBleNotConnectedToast();
                return true;
            } else if (mIsScanningOta || !CmdTransmissionController.canSendCmd()) {
                Utils.showWatchBusyToast();
                return true;
            } else {
                ReyunUtils.getInstance().pushData("fota_upgrade_event",
                        new Pair<>("frequency", "click"));
                startUpdateActivity();
                return true;
            }
        }
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * The dialog is built once and cached. dismissDeleteDialog clears the field, so the next call
     * builds a new one, and the isShowing check prevents showing it twice.
     */
    private void showDeleteDialog() {
        if (mDeleteAlertDialog == null) {
            mDeleteAlertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.delete_describe))
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismissDeleteDialog();
                        }
                    })
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onBtnDelClick();
                        }
                    })
                    .create();
        }
        if (!mDeleteAlertDialog.isShowing()) {
            mDeleteAlertDialog.show();
        }
    }

    private void showRestoreDialog() {
        if (mRestoreAlertDialog == null) {
            mRestoreAlertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.tips))
                    .setMessage(getString(R.string.restore_describe))
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismissRestoreDialog();
                        }
                    })
                    .setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The connection is rechecked at the moment of confirmation, not only
                            // when the dialog opened.
                            if (mWatchManager.getCurWatch() != null && mWatchManager.getCurWatch().isNotConnected()) {
                                Utils.showBleNotConnectedToast();
                            } else {
                                // Asks the device to reset its settings and then syncs its data.
                                // The local flag marking touch gestures as configured is cleared
                                // as well.
                                WatchManager.get().setSettingsChangeControl("01");
                                WatchManager.get().syncDeviceData();
                                Utils.showToast(getActivity(), R.string.restore_success);
                                GlobalConfigSpUtil.putBoolean("is_set_headset_touch_operation", false);
                                ReyunUtils.getInstance().pushData("restore_factory_times",
                                        new Pair<>("frequency", "click"));
                            }
                        }
                    })
                    .create();
        }
        if (!mRestoreAlertDialog.isShowing()) {
            mRestoreAlertDialog.show();
        }
    }

    private void showMandatoryUpdateDialog() {
        if (mMandatoryUpdateDialog == null) {
            // The message includes the new version, size and HTML description read when the dialog
            // is built. A cached dialog keeps that text until it is dismissed and the field is
            // cleared.
            mMandatoryUpdateDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.Device_firmware_update))
                    .setMessage(getString(R.string.fota_update_detial_description,
                            ZdmUpdateResultUtil.getNewVersion(getActivity()),
                            ZdmUpdateResultUtil.getTotalSize(getActivity()),
                            Html.fromHtml(ZdmUpdateResultUtil.getNewVersionDescription(getActivity()), Html.FROM_HTML_MODE_LEGACY)))
                    .setNegativeButton(R.string.talk_later_tips, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismissMandatoryUpdateDialog();
                        }
                    })
                    .setPositiveButton(R.string.upgrade_immediately_tips, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startUpdateActivity();
                        }
                    })
                    .create();
        }
        if (!mMandatoryUpdateDialog.isShowing()) {
            mMandatoryUpdateDialog.show();
        }
    }

    private void restoreHeadsetTouchConfig() {
        int defaultIndex = mSingleClickList.indexOf(getResources().getString(R.string.volume_reduction));
        int defaultIndex2 = mSingleClickList.indexOf(getResources().getString(R.string.volume_increase));
        int defaultIndex3 = mDoubleClickList.indexOf(getResources().getString(R.string.play_pause_answer_end));
        int defaultIndex4 = mDoubleClickList.indexOf(getResources().getString(R.string.play_pause_answer_end));
        int defaultIndex5 = mTripleClickList.indexOf(getResources().getString(R.string.wake_up_voice_assistant));
        int defaultIndex6 = mTripleClickList.indexOf(getResources().getString(R.string.game_mode));
        int defaultIndex7 = mLongPressList.indexOf(getResources().getString(R.string.mode_switch_reject_call));
        int defaultIndex8 = mLongPressList.indexOf(getResources().getString(R.string.mode_switch_reject_call));
        GlobalConfigSpUtil.putInt("single_click_left_ear", defaultIndex);
        GlobalConfigSpUtil.putInt("single_click_right_ear", defaultIndex2);
        GlobalConfigSpUtil.putInt("double_click_left_ear", defaultIndex3);
        GlobalConfigSpUtil.putInt("double_click_right_ear", defaultIndex4);
        GlobalConfigSpUtil.putInt("triple_click_left_ear", defaultIndex5);
        GlobalConfigSpUtil.putInt("triple_click_right_ear", defaultIndex6);
        GlobalConfigSpUtil.putInt("long_press_left_ear", defaultIndex7);
        GlobalConfigSpUtil.putInt("long_press_right_ear", defaultIndex8);
        GlobalConfigSpUtil.putBoolean("is_set_headset_touch_operation", false);
    }

    /**
     * Dismisses the dialog and drops the reference, so the next show call rebuilds it with the
     * current activity.
     */
    public void dismissDeleteDialog() {
        if (mDeleteAlertDialog != null) {
            mDeleteAlertDialog.dismiss();
            mDeleteAlertDialog = null;
        }
    }

    public void dismissRestoreDialog() {
        if (mRestoreAlertDialog != null) {
            mRestoreAlertDialog.dismiss();
            mRestoreAlertDialog = null;
        }
    }

    public void dismissMandatoryUpdateDialog() {
        if (mMandatoryUpdateDialog != null) {
            mMandatoryUpdateDialog.dismiss();
            mMandatoryUpdateDialog = null;
        }
    }


    /**
     * All three dialogs are dismissed here so none stays on the activity window after the view is
     * gone, and their fields are cleared for a rebuild.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissRestoreDialog();
        dismissDeleteDialog();
        dismissMandatoryUpdateDialog();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "CurrentDeviceFragment onDestroy() ------");
        // Unregisters through the same activity the receiver was registered on in onCreate, before
        // super.onDestroy.
        unregisterReceiverCls();
        super.onDestroy();
    }


    private void startUpdateActivity() {
        if (getActivity() == null) {
            return;
        }
        // Blocks only when the command channel is busy and no FOTA transfer is running. If a
        // transfer is running, the update activity still opens.
        if (!CmdTransmissionController.canSendCmd() && !CmdTransmissionController.isFotaRunning()) {
            Utils.showToast(getActivity(), R.string.fota_is_transporting_data);
            return;
        }
        Intent intent = new Intent(getActivity(), com.talletia.zdm.zdmforapp.MainActivity.class);
        // setPackage keeps the intent inside this application's own package.
        intent.setPackage(getActivity().getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void startActivity(Class<?> cls) {
        startActivity(new Intent(getActivity(), cls));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logs.d(TAG, "onViewCreated()");
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logs.d(TAG, "CurrentDeviceFragment.onActivityResult()--->");

    }


    /**
     * The first check that matches wins: disconnected gives UI_BONDED, connecting gives
     * UI_CONNECTING, bound gives UI_CONNECTED. If none matches, the previous mUiState is kept.
     */
    private void setUIstate(@NonNull Watch watch) {
        if (watch.getWatchDeviceType() == 4096) {
            mDeviceType = 4096;
        } else {
            mDeviceType = 4097;
        }

        if (watch.isDisConnected()) {
            //bonded
            mUiState = UIState.UI_BONDED;
        } else if (watch.isConnecting()) {
            //connecting
            mUiState = UIState.UI_CONNECTING;
        } else if (watch.isBound()) {
            //connected
            mUiState = UIState.UI_CONNECTED;
        }
        LogUtils.d("app_init", "setUIstate = " + mUiState + ", DeviceType = " + mDeviceType);
    }

    /**
     * Renders mUiState and mDeviceType as set by the last setUIstate call, so it must run after
     * setUIstate.
     */
    public void fragmentRefresh() {
        LogUtils.d("app_init", "fragment Refresh mUiState = " + mUiState);

        if (mUiState == UIState.UI_BONDED) {
            // Type 4096 uses the eb64 drawable and every other type uses the eb66 drawable.
            if (mDeviceType == 4096) {
                mLowBackground.setImageDrawable(getContext().getDrawable(R.drawable.unconnect_eb64));
            } else {
                mLowBackground.setImageDrawable(getContext().getDrawable(R.drawable.unconnect_eb66));
            }
            mDetailLow.setVisible(true);
            mSummaryUnconnect.setVisibility(View.VISIBLE);
            // The video is paused before it is hidden so that it does not keep playing while
            // invisible.
            mVideoPreference.onViewInvisible();
            mVideoPreference.setVisible(false);
            mDetailHigh.setVisible(false);
            showUnconnectedView();

        } else if (mUiState == UIState.UI_CONNECTING) {
            mDetailLow.setVisible(false);
            mDetailHigh.setVisible(false);
            showUnconnectedView();
            if (mVideoPreference != null) {
                // Type 4096 plays the eb64 search video and every other type the eb66 one; the
                // video restarts on each refresh in this state.
                mVideoPreference.setVideo(mDeviceType == 4096 ?
                        R.raw.search_eb64 : R.raw.search_eb66, 0);
                mVideoPreference.onViewVisible();
                mVideoPreference.setVisible(true);
            }

        } else if (mUiState == UIState.UI_CONNECTED) {
            mVideoPreference.onViewInvisible();
            mVideoPreference.setVisible(false);
            // A connected type-4096 device reuses the low layout with its connected picture and
            // without the not-connected tip. Other types use the detail layout instead.
            if (mDeviceType == 4096) {
                mDetailLow.setVisible(true);
                if (mLowBackground != null) {
                    mLowBackground.setImageDrawable(getContext().getDrawable(R.drawable.connected_eb64));
                }
                mSummaryUnconnect.setVisibility(View.GONE);
                mDetailHigh.setVisible(false);
            } else {
                mDetailLow.setVisible(false);
                mDetailHigh.setVisible(true);
            }
            showConnectedView();
        }
    }

    /**
     * Hides every device action (game mode, touch operation, device detail, update, restore) while
     * the device is not connected.
     */
    private void showUnconnectedView() {
        // gameMode
        if (mGamePreference != null) {
            mGamePreference.setVisible(false);
        }
        // headset touch operation
        if (mTouchOperationPreference != null) {
            mTouchOperationPreference.setVisible(false);
        }
        // device manual
        if (mDeviceDetailPreference != null) {
            mDeviceDetailPreference.setVisible(false);
        }
        // update
        if (mUpdatePreference != null) {
            mUpdatePreference.setVisible(false);
        }
        // restore factory setting
        if (mRestorePreference != null) {
            mRestorePreference.setVisible(false);

        }
    }

    /**
     * Touch operation and device detail are shown for every connected device. Game mode, update
     * and restore are shown only for types other than 4096, and update only in the internal
     * flavor.
     */
    private void showConnectedView() {
        if (mDeviceType == 4096) {
            // gameMode
            if (mGamePreference != null) {
                mGamePreference.setVisible(false);
            }
            // update
            if (mUpdatePreference != null) {
                mUpdatePreference.setVisible(false);
            }
            // restore factory setting
            if (mRestorePreference != null) {
                mRestorePreference.setVisible(false);
            }
        } else {
            // gameMode
            if (mGamePreference != null) {
                mGamePreference.setVisible(true);
            }
            if (mUpdatePreference != null && com.talletia.livebudsapp.Utils.Utils.flavorZTEInternal()) {
                mUpdatePreference.setVisible(true);

            }
            // restore factory setting
            if (mRestorePreference != null) {
                mRestorePreference.setVisible(true);
            }
        }
        // headset touch operation
        if (mTouchOperationPreference != null) {
            mTouchOperationPreference.setVisible(true);
        }
        // device manual
        if (mDeviceDetailPreference != null) {
            mDeviceDetailPreference.setVisible(true);
        }

    }

    /**
     * earbuds dis-connected button is click
     */
    private void onBtnReconnectClick() {
        LogUtils.d("connect_cls", "onBtnReconnectClick == ");
        // Type 4096 always gets a classic reconnect using the watch id, without checking its
        // current state.
        if (4096 == mWatchManager.getCurWatch().getWatchDeviceType()) {
            String address = mWatchManager.getCurWatch().getId();
            ClassicSearchUtils.getInstance().reConnectingEb64(address);
        }

        if (4097 == mWatchManager.getCurWatch().getWatchDeviceType()) {
            // 仅在断开时重连
            if (mWatchManager.getCurWatch().isDisConnected()) {


                // If the classic link to the master address is already up, only the BLE connection
                // is re-established. Otherwise pairing with that device is requested first, and a
                // failed pairing request is only printed.
                if (com.talletia.livebudsapp.Utils.Utils.isCurDeviceClassicalConnected(getActivity(), mWatchManager.getCurWatch().mMasterAddress)) {
                    Log.d(TAG, "onBtnReconnectClick: classical connected, reconnect ble");
                    mWatchManager.reconnectCurWatch();
                } else {
                    BluetoothDevice device = ClassicSearchUtils.getInstance().getBtDeviceFromAdress(mWatchManager.getCurWatch().mMasterAddress);
                    try {
                        ClassicSearchUtils.getInstance().requestPairing(device);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }


                // Fallback timer: if the watch is still not connected after RECONNECT_TIME_OUT,
                // its status is set back to STATE_NONE.
                TimeoutUtils.Timeout connectionTimeout = TimeoutUtils.createTimeout(new TimeoutUtils.Timeout.TimeoutCallback() {
                    @Override
                    public void onTimeout() {
                        if (mWatchManager.getCurWatch().isNotConnected()) {
                            DeviceStatusController.get().changeConnectStatus(mWatchManager.getCurWatch().mAddress, SocketUtils.ConnectStatus.STATE_NONE);
                        }
                    }
                }, RECONNECT_TIME_OUT);
                connectionTimeout.startTimeout(RECONNECT_TIME_OUT);
                // Marks the watch address as connecting right away, before the timer decides
                // whether to revert it.
                DeviceStatusController.get().changeConnectStatus(mWatchManager.getCurWatch().mAddress, SocketUtils.ConnectStatus.STATE_CONNECTING);
            }
        }
    }

    /**
     * Listens for adapter state, bond state, ACL connect and disconnect, plus the app's own eb64
     * connected action. RECEIVER_NOT_EXPORTED stops other apps from sending broadcasts to this
     * receiver.
     */
    private void registerReceiverCls() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);


        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction("com.talletia.livebudsapp.eb64connected");
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        mClassicReceiver = new ClassicStatusReceiver();
        ContextCompat.registerReceiver(getActivity(), mClassicReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        LogUtils.d(TAG, "registerReceiver = ");

    }

    private void unregisterReceiverCls() {
        if (mClassicReceiver != null) {
            getActivity().unregisterReceiver(mClassicReceiver);
            LogUtils.d(TAG, "unregisterReceiver = ");
            mClassicReceiver = null;
        }
    }

    /**
     * delete click
     */
    private void onBtnDelClick() {
        // Does nothing if there is no current watch or its address is empty.
        LogUtils.d("del_cls", "onBtnDelClick == ");
        if (mWatchManager.getCurWatch() != null && !TextUtils.isEmpty(mWatchManager.getCurWatch().mAddress)) {

            // For type 4097 the "02" settings change is sent first, while the watch is still the
            // current, bound one.
            if (4097 == mWatchManager.getCurWatch().getWatchDeviceType()) {
                WatchManager.get().getCurWatch().getFunctionSettingsOperator().setSettingsChange("02");
            }
            // The binding is removed from the database before the unpair result is known, so a
            // failed unpair still leaves it removed.
            WatchManagerHelper.removeBindWatchFromDB(mWatchManager.getCurWatch().mAddress);

            // Unpairing runs on a background thread. Type 4097 unpairs the master address and
            // other types unpair their own address, and the result is stored in mDelsuccessful.
            ThreadUtils.postOnBackgroundThread(() -> {
                mDelsuccessful = true;
                if (4097 == mWatchManager.getCurWatch().getWatchDeviceType()) {
                    mDelsuccessful = ClassicSearchUtils.getInstance().unpair(mWatchManager.getCurWatch().mMasterAddress);
                } else {
                    mDelsuccessful = ClassicSearchUtils.getInstance().unpair(mWatchManager.getCurWatch().mAddress);
                }

                // The result is handled back on the main thread because it shows a toast or starts
                // an activity.
                ThreadUtils.postOnMainThread(() -> {
                    handleDeleteResult();
                });
            });

        }
    }

    private void showDeviceAddingActivity() {
        LogUtils.d("app_init", "showDeviceAddingActivity ");
        Intent intent = new Intent();
        // NEW_TASK is added before the launch through startActivitySafely.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getActivity(), DeviceAddingActivity.class);
        com.talletia.livebudsapp.Utils.Utils.startActivitySafely(getActivity(), intent);
    }

    private void handleDeleteResult() {
        Log.d(TAG, "handleDeleteResult : " + mDelsuccessful);
        final Activity activity = getActivity();
        if (activity == null) {
            // The fragment is no longer attached
            return;
        }
        // On failure only a toast appears; the database entry removed earlier stays removed.
        if (!mDelsuccessful) {
            com.talletia.livebudsapp.Utils.Utils.showToast(activity.getApplicationContext(), R.string.delete_failed);
        } else {
            // The removed device is no longer the bound one: clear the saved address (MainActivity
            // and DeviceAddingActivity read it) and WatchManager's copy of it.
            SharedPreferencesManager.putString("bonded_device_addr", "");
            // Unbinds the current watch in WatchManager and then opens the device-adding screen.
            mWatchManager.onUnbindWatch(true, mWatchManager.getCurWatch().mAddress, true);
            showDeviceAddingActivity();
        }
    }

}
