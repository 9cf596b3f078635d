/*
 * Base device-info type whose getInstance always hands back the LiveBuds subclass singleton. The
 * base methods return fixed defaults that the subclass overrides.
 */
package com.talletia.zdm.module;

import com.talletia.zdm.module.livebuds.LiveBudsDeviceInfoManager;

public class DeviceInfoManager {
    private static DeviceInfoManager me;

    public static synchronized DeviceInfoManager getInstance() {
        // The field is reassigned on every call, but it always holds the same subclass singleton.
        me = LiveBudsDeviceInfoManager.getInstance();
        return me;
    }

    public void init() {
    }

    public String getDeviceType() {
        return "LIVE_BUDS";
    }

    public int getBattery() {
        return 0;
    }

    public String getVersion() {
        return "";
    }

    public String initDeviceId() {
        return "";
    }

    public String initModel() {
        return "";
    }

}
