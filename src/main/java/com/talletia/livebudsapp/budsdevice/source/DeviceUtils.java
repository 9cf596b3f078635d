/*
 * Treats a device type as explicit only when it is non-null, non-empty and not the "none" marker.
 */
package com.talletia.livebudsapp.budsdevice.source;

import android.text.TextUtils;

public class DeviceUtils {
    public static final String TYPE_NOT_SPECIFIED = "none";

    public static boolean isExplicitType(String type) {
        return !TextUtils.isEmpty(type) && !TYPE_NOT_SPECIFIED.equals(type);
    }

}
