/*
 * Works out the device version, id and model from one of three sources, checked in a fixed order:
 * a BES OTA device found by search, a stored BES OTA record in StorageUtil, or DeviceSettings.
 * Results are cached in static fields that each resolve call overwrites. init must run first,
 * since it stores the Context that the storage lookups and FotaUpdater calls use, and it
 * initialises DeviceSettings before anything reads from it.
 */
package com.talletia.zdm.util;

import android.content.Context;
import android.text.TextUtils;

import com.talletia.zdm.application.service.BesOTA;
import com.talletia.zdm.fota.DeviceSettings;
import com.talletia.zdm.fota.FotaHelper;
import com.talletia.zdm.fota.FotaUpdater;

/**
 * Used to get device information.
 */
public class DeviceInfoUtil {
    /**
     * Time of the last DeviceSettings id query, used to throttle queries to one per 500 ms.
     */
    private static long lastDeviceIdQueryTime = 0L;

    private static Context context;
    private static String version;
    private static String model;
    private static String deviceId ;
    private static int platformCode;

    public static void init(Context c){
        LogUtil.logDebug("DeviceInfoUtil init");
        context = c;

        // DeviceSettings must be initialised before the platform code and the other values are
        // read from it.
        DeviceSettings.getInstance().init();
        platformCode = getPlatformCode();

        //if network on, get ota version,model and id
        int type = FotaUpdater.create(c).getState();
        // Without a connection the cached fields keep their earlier values, which are null on a
        // first start.
        if(type != OtaConstants.connectionNone){
            version = resolveVersion();
            deviceId = getDefaultDeviceId();
            model = getDefaultModel();
        }

        LogUtil.logDebug("version="+version+",model="+model+",id="+deviceId);

    }

    public static int getPlatformCode(){
        return DeviceSettings.getInstance().getPlatformCode();
    }

    /**
     * get device version
     *
     * @return version
     */
    public static String getVersion() {
        // Overwrites the cached version with the resolved one and adds "_SDCARD" for SD-card
        // builds, e.g. "V12" becomes "V12_SDCARD".
        version = resolveVersion();
        if(isSdCardVersion())
            version = version + "_SDCARD";
        LogUtil.logDebug("getVersion version: "+version);
        return version;
    }

    /**
     * isPreUpdatingDeviceIdChanged
     *
     * @param context
     * @return true if device id changed
     */
    public static boolean isPreUpdatingDeviceIdChanged(Context context) {
        String preUpdatingDeviceId = StorageUtil.getString(context, OtaConstants.preUpdatingDeviceIdKey, null);
        // Refreshes the static deviceId that the comparison below reads.
        DeviceInfoUtil.resolveDeviceId();
        LogUtil.logDebug("preUpdatingDeviceId=" + preUpdatingDeviceId + ", id=" + deviceId);

        // A missing stored id (no package offered yet) is no other device.
        return preUpdatingDeviceId != null && !deviceId.equals(preUpdatingDeviceId);
    }

    public static String resolveVersion(){
        String ver;
        // Source order: a searched BES OTA device, then the stored BES OTA version (empty when
        // none is stored), then DeviceSettings.
        if (BesOTA.isBesOtaSearched()) {
            ver = pickOtaVersion();
        } else if (BesOTA.isIsBesOta()) {
            ver = StorageUtil.getString(context, OtaConstants.versionKey, "");
            LogUtil.logDebug("is BesOTA, version: " + ver);
        } else {
            ver = DeviceSettings.getInstance().getVersion();
        }

        return ver;
    }

    /**
     * get device id
     *
     * @return id
     */
    public static String resolveDeviceId() {
        if (BesOTA.isBesOtaSearched() && !TextUtils.isEmpty(BesOTA.getBleAddr())) {
            // Colons are stripped from the BLE address, so "AA:BB:CC" becomes "AABBCC".
            deviceId = BesOTA.getBleAddr().replaceAll(":", "");
            LogUtil.logDebug("isBesOtaSearched, id: "+deviceId);
        } else if (BesOTA.isIsBesOta()) {
            deviceId = StorageUtil.getString(context, OtaConstants.deviceIdKey, "");
            LogUtil.logDebug("is BesOTA, id: "+deviceId);
        } else {
            int type = FotaUpdater.create(context).getState();
            // Queries DeviceSettings only when there is a connection, the watch is connected and
            // more than 500 ms have passed since the last query; otherwise the cached id is kept.
            if(type != OtaConstants.connectionNone && Math.abs(System.currentTimeMillis()- lastDeviceIdQueryTime) > 500 && FotaHelper.isWatchConnected()){
                deviceId = getDefaultDeviceId();
                lastDeviceIdQueryTime = System.currentTimeMillis();
            }

            // When no id was ever cached, the device address without colons is used instead.
            if(null == deviceId) {
                deviceId = FotaHelper.getDeviceAddress().replaceAll(":", "");
            }

            LogUtil.logDebug("getDeviceId id: "+deviceId);
        }

        return deviceId;
    }

    private static String getDefaultDeviceId() {
        return DeviceSettings.getInstance().getDeviceId();
    }

    public static String getDefaultModel() {
        return DeviceSettings.getInstance().getModel();
    }

    /**
     * get device model
     *
     * @return model
     */
    public static String resolveModel() {
        if (BesOTA.isBesOtaSearched()) {
            model = BesOTA.getOtaModel();
            LogUtil.logDebug("isBesOtaSearched, model: "+model);
        } else if (BesOTA.isIsBesOta()) {
            model = StorageUtil.getString(context, OtaConstants.modelKey, "");
            LogUtil.logDebug("is BesOTA, model: "+model);
        } else {
			int type = FotaUpdater.create(context).getState();
			// With no connection the model keeps its cached value.
			if(type != OtaConstants.connectionNone)	{
				model = getDefaultModel();
			}
            LogUtil.logDebug("getModel model: "+model);
        }
        return model;
    }

    /**
     * returns vendor
     *
     * @return vendor
     */
    public static String getVendor() {
        // Vendor is chosen by the app package name; any package containing "nubia" gives "NUBIA",
        // and all others, or a missing context, give "ZTE".
        if(context != null && context.getPackageName().contains("nubia")){
            return "NUBIA";
        }

        return "ZTE";
    }

    /**
     * 判断是否是sdcard升级版本
     */
    public static boolean isSdCardVersion() {
        String flag = FotaHelper.getProductName();
        // The SD-card build is flagged by the product name being exactly "1".
        if("1".equals(flag)) {
            return true;
        }

        return false;
    }

    /**
     * returns flag
     *
     * @return flag (默认为0)
     */
    public static byte getFlag() {
        String flagStr = FotaHelper.getProductVersion();
        if(flagStr != null){
            // A non-numeric string makes parseInt throw; only the low eight bits are kept, so
            // "300" gives 44.
            int flagInt = Integer.parseInt(flagStr);
            LogUtil.logDebug("flag="+flagStr+"flag int="+flagInt);
            return (byte)(flagInt & 0xFF);
        }

        return 0;
    }

    /**
     * returns status
     */
    public static int getStatus() {
        return FotaHelper.getFotaArea();
    }

    /**
     * Drops the first character of each version and parses the rest as a number; an empty version
     * counts as 0. It returns the side with the lower nonzero number, the left one on a tie.
     * Example: left "V12", right "V15" gives "V12". If left is 0 the right string is returned
     * unchanged, even when it is empty.
     */
    private static String pickOtaVersion() {
        int leftVersion = 0;
        int rightVersion = 0;
        if (!TextUtils.isEmpty(BesOTA.getOtaVersionLeft())) {
            leftVersion = Integer.parseInt(BesOTA.getOtaVersionLeft().substring(1));
        }

        if (!TextUtils.isEmpty(BesOTA.getOtaVersionRight())) {
            rightVersion = Integer.parseInt(BesOTA.getOtaVersionRight().substring(1));
        }

        LogUtil.logDebug("getVersionByOtaSearched, leftVersion: "
                + leftVersion + ", rightVersion: " + rightVersion);

        if (leftVersion == 0) {
            return BesOTA.getOtaVersionRight();
        } else if (rightVersion == 0) {
            return BesOTA.getOtaVersionLeft();
        } else {
            if (leftVersion <= rightVersion) {
                return BesOTA.getOtaVersionLeft();
            } else {
                return BesOTA.getOtaVersionRight();
            }
        }
    }
}
