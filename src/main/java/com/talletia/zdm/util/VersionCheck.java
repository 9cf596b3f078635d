package com.talletia.zdm.util;

import android.content.Context;

/**
 *  check SDK and device version
 */
public class VersionCheck {

    /**
     * This value is public and not final, so it can be changed at runtime.
     */
    public static int minApiLevel = 40;

    /**
     * Checks if the device's platform code reaches minApiLevel.
     *
     * @param context Application Context
     * @return true, if supported
     */
    public static boolean isSupported(Context context) {
        return minApiLevel <= getApiLevel(context);
    }

    private static int getApiLevel(Context context) {
        // This is the DeviceSettings platform code, not the Android SDK level.
        return DeviceInfoUtil.getPlatformCode();

    }

}
