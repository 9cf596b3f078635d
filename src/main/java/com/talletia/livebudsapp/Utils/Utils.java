/*
 * Gathers static helpers for toasts, guarded activity launches, Bluetooth adapter and
 * bonded-device checks, network and version lookups, an input length filter that drives an error
 * tip, a cached Android ID, build flavor tests and su-based root detection. Several helpers read
 * the shared application context from LivebudsApplication.sAppContext, so that context must be set
 * before they run. Bluetooth helpers chain together: checkBluetoothFunction runs the BLE check and
 * the adapter lookup, and isCurDeviceClassicalConnected uses that adapter before asking each
 * matching bonded device, by reflection, whether it is connected. Root detection first looks for
 * an su file and only then runs "which su".
 */
package com.talletia.livebudsapp.Utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.livebudsapp.BuildConfig;
import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.home.PopSearchedDeviceDilogActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nullable;

public class Utils {
    private static String TAG = "LivebudsApp_Util";


    /**
     * Any exception from launching, such as no activity matching the intent, is logged and
     * swallowed, so callers get no signal that nothing started.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Exception e=" + e);
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for a null context; otherwise the toast is made from the application context
     * rather than the one passed in.
     */
    public static void showToast(Context context, CharSequence text) {
        if (null == context) {
            return;
        }
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }


    public static void showToast(Context context, int resid) {
        if (null == context) {
            return;
        }
        Toast.makeText(context.getApplicationContext(), resid, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only warns with a toast when the application reports BLE as not enabled; callers carry on
     * either way.
     */
    public static void checkBleEnable() {
        if (!LivebudsApplication.isBleEnable()) {
            Utils.showToast(LivebudsApplication.sAppContext, R.string.ble_not_supported);
        }
    }

    /**
     * The result can be null when the device has no Bluetooth adapter, so callers must check it.
     */
    public static BluetoothAdapter checkBluetoothFunction(Context context, @Nullable BluetoothAdapter bluetoothAdapter) {
        checkBleEnable();
        bluetoothAdapter = checkBluetoothEnable(context, bluetoothAdapter);
        return bluetoothAdapter;
    }

    /**
     * The adapter argument is never read: it is always replaced by the one from BluetoothManager,
     * and a null result also shows a toast.
     */
    public static BluetoothAdapter checkBluetoothEnable(Context context, @Nullable BluetoothAdapter bluetoothAdapter) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Utils.showToast(context, R.string.error_bluetooth_not_supported);
        }
        return bluetoothAdapter;
    }

    /**
     * True only when there is an active network and it reports itself available; a null context
     * gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (null == context) {
            return false;
        }

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        return (activeNetworkInfo != null) && (activeNetworkInfo.isAvailable());
    }

    /**
     * Returns an empty string when the package manager is missing or the app's own package is not
     * found.
     */
    public static String getCurrentVersion() {
        PackageManager manager = LivebudsApplication.sAppContext.getPackageManager();
        if (manager == null) {
            return "";
        }
        try {
            return manager.getPackageInfo(LivebudsApplication.sAppContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the launch comes from the application context,
     * not from an activity.
     */
    public static void startPopSearchDeviceDialog() {
        Intent intent = new Intent(LivebudsApplication.sAppContext, PopSearchedDeviceDilogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Utils.startActivitySafely(LivebudsApplication.sAppContext, intent);
    }

    /**
     * Caps the EditText at maxLength characters and switches the tip view and the underline view
     * between an error look and an editing look on each change.
     */
    public static void lengthFilter(Context context, final TextView faultTipTv, EditText text, View view, int maxLength) {
        final String tipTextErrorMsg = context.getString(R.string.tip_text_length_error);
        final int tipTextErrorColor = context.getColor(R.color.tip_text_error_color);
        final int tipLineErrorColor = context.getColor(R.color.tip_line_error_color);
        final int tipLineEditColor = context.getColor(R.color.tip_line_edit_color);
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength) {
            public CharSequence filter(CharSequence dest, int dstart, int dend, Spanned src, int sstart, int send) {
                // The first argument is the text being inserted; an insertion that is exactly one
                // newline is dropped by returning an empty replacement.
                if (dest.toString().contentEquals("\n")) {
                    return "";
                }
                // The base LengthFilter returns null when the insertion fits unchanged, and
                // otherwise the part that fits, which may be empty; so a non-null result means
                // input was cut at maxLength.
                CharSequence str = super.filter(dest, dstart, dend, src, sstart, send);
                if (str == null) {
                    faultTipTv.setVisibility(View.GONE);
                    view.setBackgroundColor(tipLineEditColor);
                } else {
                    faultTipTv.setVisibility(View.VISIBLE);
                    faultTipTv.setText(tipTextErrorMsg);
                    faultTipTv.setTextColor(tipTextErrorColor);
                    view.setBackgroundColor(tipLineErrorColor);
                }
                return str;
            }
        }});
    }

    /**
     * Width that shorter IDs are left-padded to with zeros.
     */
    private static final int ANDROIDID_LENGTH = 16;
    /**
     * Cached result; null means no lookup has been done yet.
     */
    @Nullable
    private static String sAndroidId;

    public static String getAndroidId(Context context) {
        if (sAndroidId != null) {
            return sAndroidId;
        }
        // Set before the lookup so that, if it throws or finds nothing, the empty string is cached
        // and later calls return it without trying again.
        sAndroidId = "";
        try {
            String originId = Settings.System.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(originId)) {
                // A 14-character ID gets head = 16 - 14 = 2 zeros in front, giving 16 characters;
                // IDs of 16 characters or more are kept as they are.
                if (originId.length() < ANDROIDID_LENGTH) {
                    StringBuilder tmp = new StringBuilder();
                    int head = ANDROIDID_LENGTH - originId.length();
                    for (int i = 0; i < head; i++) {
                        tmp.append("0");
                    }
                    originId = tmp + originId;
                }
            }
            if (!TextUtils.isEmpty(originId)) {
                sAndroidId = originId;
            }
        } catch (Exception e) {
            Logs.e(TAG, "getAndroidId error = " + e);
        }
        return sAndroidId;
    }

    /**
     * Calls the device's isConnected method by reflection through ReflectUtils.loadMethod; any
     * exception, including unboxing a null result, leaves the answer false.
     */
    public static boolean isHeadsetConnected(BluetoothDevice connectedDevice) {
        LogUtils.d("app_init", "isDeviceConnected begin");
        boolean isDeviceConnected = false;
        try {
            isDeviceConnected = (boolean) ReflectUtils.loadMethod("android.bluetooth.BluetoothDevice", connectedDevice, "isConnected", null, null);
        } catch (Exception e) {
            LogUtils.d("app_init", "isDeviceConnected, Exception");
        }
        LogUtils.d("app_init", "isDeviceConnected isDeviceConnected = " + isDeviceConnected);
        return isDeviceConnected;
    }

    public static boolean deviceRemoveBond(BluetoothDevice connectedDevice) {
        LogUtils.d("del_cls", "deviceRemoveBond begin");
        // Despite its name, this flag holds the result of the reflective removeBond call, and it
        // stays false on any exception.
        boolean isDeviceConnected = false;
        try {
            isDeviceConnected = (boolean) ReflectUtils.loadMethod("android.bluetooth.BluetoothDevice", connectedDevice, "removeBond", null, null);
        } catch (Exception e) {
            LogUtils.d("del_cls", "deviceRemoveBond, Exception");
        }
        LogUtils.d("del_cls", "deviceRemoveBond isSuccessful = " + isDeviceConnected);
        return isDeviceConnected;
    }

    /**
     * True when any bonded device whose address equals cunAddress exactly (a case-sensitive String
     * comparison) reports itself connected.
     */
    public static boolean isCurDeviceClassicalConnected(Context context, String cunAddress) {
        BluetoothAdapter bluetoothAdapter = Utils.checkBluetoothFunction(context, null);
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        Log.d(TAG, "isCurDeviceClassicalConnected: eb 66Launch get getBondedDevices = " + pairedDevices);
        if (pairedDevices != null) {
            for (BluetoothDevice devBonded : pairedDevices) {
                if (devBonded.getAddress().equals(cunAddress)) {
                    Log.d(TAG, "isCurDeviceClassicalConnected: cur device classic bluetooth has bonded! ");
                    LogUtils.d("app_init", "devBonded  = " + devBonded);
                    LogUtils.d("app_init", "getName  = " + devBonded.getName());
                    LogUtils.d("app_init", "getBondState  = " + devBonded.getBondState());
                    // A matching but disconnected device does not end the loop; the search goes on
                    // through the remaining bonded devices.
                    if (devBonded != null && isHeadsetConnected(devBonded)) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * @see com.talletia.livebudsapp.Utils.Utils#flavorZTEAbroad()
     */
    public static boolean flavorZTEInternal() {
        // Compares the build flavor case-insensitively, so "zteinternal" also matches.
        return BuildConfig.FLAVOR.equalsIgnoreCase("ZTEInternal");
    }


    /**
     * @see com.talletia.livebudsapp.Utils.Utils#flavorZTEInternal()
     */
    public static boolean flavorZTEAbroad() {
        return "ZTEAbroad".equalsIgnoreCase(BuildConfig.FLAVOR);
    }

    /**
     * Short-circuits: the "which" process is only started when no su file was found in the fixed
     * directories.
     */
    public static boolean isRoot(){
       return checkRootPathSu() || checkSuWhich();
    }


    /**
     * Only tests whether a file named su exists in each listed directory, not whether it can be
     * run; the first hit returns true.
     */
    private static boolean checkRootPathSu() {
        String[] rootPath = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/", "/su/bin/"};
        try {
            for (int i = 0; i < rootPath.length; i++) {
                String path = rootPath[i] + "su";
                if (new File(path).exists()) {
                    Log.i(TAG, "find su in : " + rootPath[i]);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean checkSuWhich() {
        ArrayList<String> result = executeCommand(new String[]{"/system/xbin/which", "su"});
        // "which" prints nothing when su is not found
        if (result != null && !result.isEmpty()) {
            Log.i(TAG, "SuWhich is exists:" + result.toString());
            return true;
        }
        return false;
    }


    /**
     * Walks each directory in the PATH environment variable and returns true on the first one that
     * holds a file named su.
     */
    private static boolean checkSuPath() {
        for (String pathDir : System.getenv("PATH").split(":")) {
            if (new File(pathDir, "su").exists()) {
                return true;
            }
        }
        return false;
    }



    /**
     * Runs the command and returns its standard output as one string per line; standard error is
     * not read.
     */
    private static ArrayList<String> executeCommand(String[] shellCmd) {
        String line = null;
        ArrayList<String> fullResponse = new ArrayList<>();
        Process localProcess = null;
        try {
            Log.i(TAG,"to shell exec which for find su :");
            localProcess = Runtime.getRuntime().exec(shellCmd);
        } catch (Exception e) {
            // Returning null instead of an empty list lets callers tell a failed launch apart from
            // a command that printed nothing.
            return null;
        }
        // Reads until end of stream; a read error keeps the lines gathered so far and still
        // returns them.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream(), Charset.defaultCharset()))) {
            while ((line = in.readLine()) != null) {
                Log.i(TAG,"–> Line received: " + line);
                fullResponse.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The process is destroyed only after its output has been fully read.
        localProcess.destroy();
        Log.i(TAG,"–> Full response was: " + fullResponse);
        return fullResponse;
    }
}
