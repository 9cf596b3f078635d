/*
 * Static helpers that pass device queries and commands through to FotaInvocation and take the
 * watch id from the LiveBuds device-info singleton. The class keeps no state of its own. The last
 * three getters and printLog return or do the same thing whatever the device state.
 */
package com.talletia.zdm.module;

import com.talletia.livebudsapp.module.FotaInvocation;
import com.talletia.zdm.module.livebuds.LiveBudsDeviceInfoManager;

import java.util.HashMap;

public class AppInvocation {
    /**
     * Area codes 1 to 6 that callers can compare against the int returned by getFotaArea.
     */
    public static final int FOTA_AREA_ASIC = 1;
    public static final int FOTA_AREA_AMERICA = 2;
    public static final int FOTA_AREA_EU = 3;
    public static final int FOTA_AREA_CH = 4;
    public static final int FOTA_AREA_RU = 5;
    public static final int FOTA_AREA_IN = 6;

    public static void printLog(String tag, String log) {

    }

    public static boolean canSendCmd() {
        return FotaInvocation.canSendCmd();
    }

    public static boolean isConnectedWatch() {
        return FotaInvocation.isConnectedWatch();
    }

    /**
     * Uses the address that LiveBudsDeviceInfoManager caches on its first non-empty lookup, so
     * this id does not change afterwards.
     */
    public static String getWatchId() {
        return LiveBudsDeviceInfoManager.getInstance().curDeviceAddress();
    }

    public static HashMap<String, String> getBattery() {
        return FotaInvocation.getBattery();
    }

    public static int getFotaArea() {
        return FotaInvocation.getFotaArea();
    }

    public static void sendBothToOtaMode() {
        FotaInvocation.sendBothToOtaMode();
    }

    public static String getResFlag() {
        return "XX";
    }

    public static String getRunMode() {
        return "XX";
    }

    public static boolean isLiveBudsLive() {
        return true;
    }
}
