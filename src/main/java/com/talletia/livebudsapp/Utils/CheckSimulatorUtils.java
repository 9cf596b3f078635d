/*
 * Decides whether the app is running on an emulator by OR-ing five separate probes: the Bluetooth
 * adapter, the light sensor, build property strings, CPU info text and the presence of known pipe
 * files. Each probe returns true when it finds a sign of emulation. isSimulator short-circuits at
 * the first true, so the later probes, including the one that spawns a cat process, run only when
 * every earlier probe finds nothing. LivebudsApplication.sAppContext must be set before
 * isSimulator runs, because the light sensor probe reads it.
 */
package com.talletia.livebudsapp.Utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.talletia.livebudsapp.LivebudsApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class CheckSimulatorUtils {

    private static final String TAG = CheckSimulatorUtils.class.getSimpleName();

    public static boolean isSimulator() {
        // The order puts the in-process checks first, so readCpuInfo's external process only
        // starts when all of them return false. The Boolean from notHasLightSensorManager is
        // unboxed here.
        boolean isSimulator = notHasBlueTooth() || notHasLightSensorManager(LivebudsApplication.sAppContext) ||
                isFeatures() || checkIsNotRealPhone() || checkPipes();
        Log.d(TAG,"isSimulator = " + isSimulator);
        return  isSimulator;
    }


    public static boolean notHasBlueTooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return true;
        } else {

            // An adapter that exists but reports an empty or null name is treated the same as
            // having no adapter.
            String blueToothName = bluetoothAdapter.getName();
            if (TextUtils.isEmpty(blueToothName)){
                Log.d(TAG,"notHasBlueTooth = true");
                return true;
            }
            return false;
        }
    }

    public static Boolean notHasLightSensorManager(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor gives null when the device has no light sensor of this type.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (null == sensor) {
            Log.d(TAG,"notHasLightSensorManager = true");
            return true;
        }
        return false;
    }

    /**
     * check build features if contains generic,vbox,test-keys or known emulator names
     * */
    public static boolean isFeatures() {
        // Every test is a plain substring or prefix match. FINGERPRINT is matched case-sensitively
        // for the "generic" prefix but lower-cased for "vbox" and "test-keys". BRAND and DEVICE
        // must both start with "generic" for that clause to count.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     *
     * read cpu info file from /proc , and check cpu info if contain intel or amd
     * */
    public static boolean checkIsNotRealPhone() {
        String cpuInfo = readCpuInfo();
        // readCpuInfo already lower-cases its text, so only lowercase literals can match; a line
        // such as "GenuineIntel" becomes "genuineintel" and matches "intel". When reading fails,
        // the text is "" and this returns false.
        if ((cpuInfo.contains("intel") || cpuInfo.contains("amd"))) {
            Log.d(TAG, "checkIsNotRealPhone = true");
            return true;
        }
        return false;
    }

    /**
     * read cpu info from cat /proc/cpuinfo
     */
    public static String readCpuInfo() {
        String result = "";
        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            StringBuilder sb = new StringBuilder();
            String readLine = "";
            BufferedReader responseReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), "utf-8"));
            while ((readLine = responseReader.readLine()) != null) {
                // Lines are appended without a separator, so the end of one line runs into the
                // start of the next; the substring checks do not depend on line breaks.
                sb.append(readLine);
            }
            responseReader.close();
            // Lower-casing here is what lets checkIsNotRealPhone compare against lowercase names.
            result = sb.toString().toLowerCase();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * check pipes
     * */
    private static String[] known_pipes = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe"
    };

    /**
     * Check known pipes
     *
     * @return false -> no known pipes found
     */
    public static boolean checkPipes() {
        // Returns at the first path that exists; the order of known_pipes only changes which path
        // is found first.
        for (int i = 0; i < known_pipes.length; i++) {
            String pipes = known_pipes[i];
            File qemu_socket = new File(pipes);
            if (qemu_socket.exists()) {
                // Logs is used here rather than Log, so this line carries the version and method
                // prefix that Logs adds.
                Logs.d("Result:", "Find pipes!");
                return true;
            }
        }
        Logs.i("Result:", "Not Find pipes!");
        return false;
    }
}
