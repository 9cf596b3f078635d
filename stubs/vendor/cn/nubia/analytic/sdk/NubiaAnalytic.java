package cn.nubia.analytic.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import cn.nubia.trafficcontrol.interfaces.WhiteSheetCallback;

/**
 * Replacement of the vendor's system analytics client (outside code). initialize asks the
 * device's traffic control whether the app may send: here the app may when it holds the
 * INTERNET permission. The answer goes to the callback.
 */
public class NubiaAnalytic {

    private NubiaAnalytic() {
    }

    public static void initialize(Context context, String appKey, String keyName, String channel,
                                  WhiteSheetCallback callback, boolean systemUid) {
        boolean allow = context != null
                && context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
        if (callback != null) {
            callback.onResult(allow, allow ? "traffic allowed for " + keyName + " " + appKey
                    : "no INTERNET permission");
        }
    }
}
