/*
 * Replacement for the phone maker's UI kit (outside code): the "display motion effect" switch,
 * read here from the system animator duration scale (0 = animations off).
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.provider.Settings;

public class Util {
    public static boolean getDispalyMotionEffect(Context context) {
        return Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }
}
