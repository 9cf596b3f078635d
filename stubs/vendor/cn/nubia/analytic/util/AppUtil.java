/*
 * Static methods return device-profile values read from Build, Locale, TimeZone, the context's
 * resources and the Wi-Fi, connectivity and network-interface services; the MAC, IP, CPU and
 * network-subtype reads fall back to "unknown", the access type falls back to "none", and getOs
 * always gives "Android".
 */
package cn.nubia.analytic.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Replacement of the vendor analytics SDK's device-profile helper (outside code): reads each
 * value from the platform; "unknown" when it cannot be read.
 */
public class AppUtil {
    private static final String UNKNOWN = "unknown";

    public static String getMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            return info == null || info.getMacAddress() == null ? UNKNOWN : info.getMacAddress();
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    public static String getDeviceManutime() {
        return String.valueOf(Build.TIME);
    }

    public static String getOs() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getCountry(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getCountry();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /** The first non-loopback IPv4 address of the device. */
    public static String getIp(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no interface readable
        }
        return UNKNOWN;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** "wifi", "mobile", another type name in lower case, or "none". */
    public static String getAccessType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getTypeName().toLowerCase(Locale.ROOT);
    }

    public static String getSubAccessType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info == null || info.getSubtypeName() == null ? UNKNOWN : info.getSubtypeName();
    }

    public static String getCpu() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : UNKNOWN;
    }

    public static String getDeviceBoard() {
        return Build.BOARD;
    }

    /** {width, height} in pixels. */
    public static int[] getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static String getUiVersion() {
        return Build.DISPLAY;
    }

    public static String getRomVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    public static String getDeviceInternal() {
        return Build.DEVICE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
