package com.dradaria.reyun.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** App-level facts the ReYun SDK asks about the host app. */
public class AppUtil {

    /** Application meta-data: non-zero when the vendor's system analytics delivers for this app. */
    public static final String META_SEND_BY = "reyun_send_by";

    /**
     * Returns who delivers the app's events: 0 = the SDK itself, otherwise the vendor's system
     * analytics service. Read from the app's manifest meta-data, 0 when absent.
     */
    public static int getSendBy(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? 0 : info.metaData.getInt(META_SEND_BY, 0);
        } catch (Exception e) {
            CommonUtil.printStackTrace(e);
            return 0;
        }
    }
}
