/*
 * LiveBuds implementation of DeviceInfoManager that reads versions, OTA addresses, battery levels,
 * model and address from FotaInvocation. init must run before getVersion can report a real value.
 * Until then it reports "0.0". getBattery throttles queries through the static lastGetBattery and
 * returns the last stored level in between. curDeviceAddress caches the address in a static field
 * that nothing here clears.
 */
package com.talletia.zdm.module.livebuds;

import android.text.TextUtils;

import com.talletia.livebudsapp.module.FotaInvocation;
import com.talletia.zdm.module.AppInvocation;
import com.talletia.zdm.module.DeviceInfoManager;
import com.talletia.zdm.util.LogUtil;

import java.util.HashMap;

public class LiveBudsDeviceInfoManager extends DeviceInfoManager {
    public static final String TWS_STATUS = "tws_status";
    public static final String RIGHT_OTA_ADDRESS = "right_ota_address";
    public static final String CONNECT_MASTER_EAR = "cur_connected_master_ear";
    public static final String RIGHT_VERSION = "right_version";
    public static final String LEFT_OTA_ADDRESS = "left_ota_address";
    public static final String LEFT_VERSION = "left_version";
    public static final String LEFT_BATTERY = "left_battery";
    public static final String RIGHT_BATTERY = "right_battery";
    private static LiveBudsDeviceInfoManager me;
    /**
     * Starts at 0, so the first getBattery call always passes the time check.
     */
    private static long lastGetBattery;
    private int battery;
    private HeadsetsInfo headsetsInfo;
    /**
     * Once a non-empty address is stored, later calls return it even if the connected device
     * changes.
     */
    private static String currentAddress;

    /**
     * The lazy creation is synchronized so concurrent first calls share one instance.
     */
    public static synchronized LiveBudsDeviceInfoManager getInstance() {
        if (me == null) {
            me = new LiveBudsDeviceInfoManager();
        }
        return me;
    }

    private LiveBudsDeviceInfoManager() {
    }

    @Override
    public void init() {
        String rightAddress = "";
        String leftAddress = "";
        String rightVersionTemp = "";
        String leftVersionTemp = "";
        String tws = "";
        String masterEar = "";
        // If the map is null or empty, headsetsInfo keeps its earlier value, which is null before
        // the first successful init.
        HashMap<String, String> tempMap1 = FotaInvocation.getVersionAndOtaAddressMap();
        LogUtil.logDebug("map: " + tempMap1);
        if (tempMap1 != null && tempMap1.size() > 0) {
            tws = tempMap1.get(TWS_STATUS);
            masterEar = tempMap1.get(CONNECT_MASTER_EAR);
            rightVersionTemp = tempMap1.get(RIGHT_VERSION);
            rightAddress = tempMap1.get(RIGHT_OTA_ADDRESS);
            leftVersionTemp = tempMap1.get(LEFT_VERSION);
            leftAddress = tempMap1.get(LEFT_OTA_ADDRESS);
            LogUtil.logDebug("rightVersionTemp: " + rightVersionTemp + ", rightAddress: " + rightAddress + ", leftVersionTemp: " + leftVersionTemp + ", leftAddress: " + leftAddress +
                    "tws: " + tws + ", masterEar: " + masterEar);
            // A missing version key gives a null string here, which the Headset constructor cannot
            // reformat.
            Headset right = new Headset(rightAddress, rightVersionTemp);
            Headset left = new Headset(leftAddress, leftVersionTemp);
            headsetsInfo = new HeadsetsInfo(right, left, tws);
        }
    }

    @Override
    public int getBattery() {
        // Query the headsets at most once every 2 seconds while connected
        if (Math.abs(System.currentTimeMillis() - lastGetBattery) > 2000 && AppInvocation.isConnectedWatch()) {
            HashMap<String, String> tempMap = AppInvocation.getBattery();
            if (tempMap != null) {
                String leftBatteryTemp = tempMap.get(LEFT_BATTERY);
                String rightBatteryTemp = tempMap.get(RIGHT_BATTERY);
                int leftBattery = 0;
                int rightBattery = 0;
                LogUtil.logDebug("leftBattery: " + leftBatteryTemp + ", rightBattery: " + rightBatteryTemp);
                // Both levels must be present. Otherwise battery keeps its previous value, though
                // the timestamp below still advances.
                if (!TextUtils.isEmpty(leftBatteryTemp) && !TextUtils.isEmpty(rightBatteryTemp)) {
                    leftBattery = Integer.parseInt(leftBatteryTemp);
                    rightBattery = Integer.parseInt(rightBatteryTemp);
                    // Reports the weaker ear. For example, left 80 and right 35 give 35.
                    battery = Math.min(rightBattery, leftBattery);
                    LogUtil.logDebug("battery=" + battery);
                }
                // Set only when the map is non-null, so a null map is retried on the next call
                // without waiting.
                lastGetBattery = System.currentTimeMillis();
            }
        }
        LogUtil.logDebug("battery=" + battery);
        return battery;
    }

    @Override
    public String getVersion() {
        // "0.0" is returned until init has built headsetsInfo.
        String version = "0.0";
        if (headsetsInfo != null) {
            version = headsetsInfo.getVersion();
        }
        LogUtil.logDebug("version=" + version);
        return version;
    }

    @Override
    public String initDeviceId() {
        String id = curDeviceAddress();
        // Removes every colon from the cached address to form the id.
        id = id.replaceAll(":", "");
        LogUtil.logDebug("initDeviceId id: " + id);
        return id;
    }

    @Override
    public String initModel() {
        String model = FotaInvocation.getModel();
        LogUtil.logDebug("initModel model: " + model);
        return model;
    }

    public String curDeviceAddress() {
        // Queries FotaInvocation only while the cached value is null or empty.
        if (TextUtils.isEmpty(currentAddress)) {
            currentAddress = FotaInvocation.curDeviceAddress();
            LogUtil.logDebug("curDeviceAddress: " + currentAddress);
        }
        LogUtil.logDebug("curDeviceAddress: " + currentAddress);
        return currentAddress;
    }

    public HeadsetsInfo getHeadsetsInfo() {
        return headsetsInfo;
    }

}
