/*
 * Singleton view of the connected earbuds, built on DeviceSettings and fed by FotaInvocation.
 * refreshOtaInfo turns the version and OTA-address map into an OtaPair, and getVersion reads that
 * pair, so refreshOtaInfo must run first for a real version to be reported. Battery readings are
 * throttled to one query every two seconds. The device address is cached in a static field, shared
 * across the process.
 */
package com.talletia.zdm.fota.model;

import android.text.TextUtils;

import com.talletia.livebudsapp.module.FotaInvocation;
import com.talletia.zdm.fota.DeviceSettings;
import com.talletia.zdm.fota.FotaHelper;
import com.talletia.zdm.util.LogUtil;

import java.util.HashMap;

public class FotaDevice extends DeviceSettings {
    private static FotaDevice instance;
    /**
     * Null until refreshOtaInfo receives a non-empty map; while it is null, getVersion returns
     * "0.0".
     */
    private OtaPair otaPair;

    /**
     * Last computed minimum of the two ears, and 0 until the first successful reading.
     */
    private int battery;

    /**
     * Static, so the two-second throttle is shared by every caller. It starts at 0, so the first
     * call queries the device.
     */
    private static long lastBatteryTime;

    /**
     * Fetched again on every call while empty, then reused once a non-empty address is obtained.
     */
    private static String cachedAddress;

    private FotaDevice() {
        // 私有构造器，防止外部直接实例化
    }

    /**
     * 单例获取方法，使用synchronized确保线程安全
     */
    public synchronized static FotaDevice getInstance() {
        if (instance == null) {
            instance = new FotaDevice();
        }
        return instance;
    }

    @Override
    public void refreshOtaInfo() {
        HashMap<String, String> map = FotaInvocation.getVersionAndOtaAddressMap();
        LogUtil.logDebug("map: " + map);
        // A null or empty map leaves the previous otaPair unchanged.
        if (map != null && map.size() > 0) {
            // tws主外耳状态
            String twsStatus = map.get("tws_status");
            // 当前连接耳机
            String currentEar = map.get("cur_connected_master_ear");
            // 右耳OTA版本号
            String rightVersionTemp = map.get("right_version");
            // 右耳OTA地址
            String rightAddress = map.get("right_ota_address");
            // 左耳OTA版本号
            String leftVersionTemp = map.get("left_version");
            // 左耳OTA地址
            String leftAddress = map.get("left_ota_address");
            LogUtil.logDebug("rightVersionTemp: " + rightVersionTemp + ", rightAddress: " + rightAddress + ", leftVersionTemp: " + leftVersionTemp + ", leftAddress: " + leftAddress
            + "tws: "+twsStatus+", masterEar: "+currentEar);
            // OtaVersion parses the version strings, and OtaPair parses tws_status and
            // cur_connected_master_ear as integers. A missing or malformed value therefore makes
            // this method throw instead of storing a pair.
            OtaVersion right = new OtaVersion(rightAddress, rightVersionTemp);
            OtaVersion left = new OtaVersion(leftAddress, leftVersionTemp);
            otaPair = new OtaPair(right, left, twsStatus, currentEar);
        }

    }

    @Override
    public int getBatteryLevel() {

        // Queries at most once every two seconds, and only while FotaHelper reports the watch
        // connected; otherwise the cached value is returned. Math.abs also triggers a refresh if
        // the clock moved back by more than two seconds.
        if (Math.abs(System.currentTimeMillis() - lastBatteryTime) > 2000 && FotaHelper.isWatchConnected()) {
            HashMap<String, String> battery = FotaHelper.getBattery();
            if (battery != null) {
                String leftBattery = battery.get("left_battery");
                String rightBattery = battery.get("right_battery");
                LogUtil.logDebug("leftBattery: " + leftBattery + ", rightBattery: " + rightBattery);
                // Both ears must report a value, and the lower one is kept; for example, left 80
                // and right 65 gives 65. A non-numeric value makes parseInt throw.
                if (!TextUtils.isEmpty(leftBattery) && !TextUtils.isEmpty(rightBattery)) {
                    int left = Integer.parseInt(leftBattery);
                    int right = Integer.parseInt(rightBattery);
                    this.battery = Math.min(right, left);
                    LogUtil.logDebug("battery=" + this.battery);
                }
                // The timestamp advances whenever a map arrives, even if one ear's value was
                // missing. A partial reading therefore waits two seconds before the next try.
                lastBatteryTime = System.currentTimeMillis();
            }

        }

        LogUtil.logDebug("battery=" + this.battery);
        return this.battery;
    }

    @Override
    public String getVersion() {
        // Returned as is until refreshOtaInfo has built a pair.
        String version = "0.0";
        if (otaPair != null) {
            // Despite the method name, OtaPair returns the formatted version string of the chosen
            // ear.
            version = this.otaPair.getUpdateAddress();
        }
        LogUtil.logDebug("version=" + version);
        return version;
    }

    @Override
    public String getDeviceId() {
        // Removes every colon from the device address to form the id; a null address makes
        // replaceAll throw.
        String id = getDeviceAddress().replaceAll(":", "");
        LogUtil.logDebug("initDeviceId id: " + id);
        return id;
    }

    @Override
    public String getModel() {
        String model = FotaInvocation.getModel();
        LogUtil.logDebug("initModel model: " + model);
        return model;
    }

    /**
     * Also reached through FotaHelper.getDeviceAddress.
     */
    public String getDeviceAddress() {

        if (TextUtils.isEmpty(cachedAddress)) {
            String address = FotaInvocation.curDeviceAddress();
            LogUtil.logDebug("curDeviceAddress: " + address);
            cachedAddress = address;
        }

        LogUtil.logDebug("curDeviceAddress: " + cachedAddress);
        return cachedAddress;
    }

    public OtaPair getOtaPair() {
        return otaPair;
    }
}
