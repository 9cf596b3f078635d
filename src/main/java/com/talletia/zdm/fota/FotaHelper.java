/*
 * Static facade over FotaInvocation and the FotaDevice singleton that forwards connection,
 * battery, area and sync calls without adding logic. The device address comes from FotaDevice, so
 * it shares that class's cached address.
 */
package com.talletia.zdm.fota;

import com.talletia.livebudsapp.module.FotaInvocation;
import com.talletia.zdm.fota.model.FotaDevice;

import java.util.HashMap;

public class FotaHelper {

    public static boolean canSendCommand() {
        return FotaInvocation.canSendCmd();
    }

    public static boolean isWatchConnected() {
        return FotaInvocation.isConnectedWatch();
    }

    public static String getDeviceAddress() {
        return FotaDevice.getInstance().getDeviceAddress();
    }

    public static HashMap<String, String> getBattery() {
        return FotaInvocation.getBattery();
    }

    /**
     * Returns a constant rather than querying the device; getProductVersion does the same.
     */
    public static String getProductName() {
        return "XX";
    }

    public static String getProductVersion() {
        return "XX";
    }

    public static int getFotaArea() {
        return FotaInvocation.getFotaArea();
    }

    public static void syncDeviceData() {
        FotaInvocation.syncDeviceData();
    }
}
