/*
 * Holds the key names used with StorageUtil, the state and connection-type codes, and builders for
 * keys that are stored separately for each device. The fields are public, static and mostly not
 * final, so any code can reassign them.
 */
package com.talletia.zdm.util;

public class OtaConstants {
    public static String otaTag = "BES_OTA";

    /**
     * Fixed keys shared by all devices; the per-device keys are built by the methods below.
     */
    public static String deviceIdKey = "BES_OTA_DEVICE_ID";
    public static String addressKey = "BES_OTA_ADDRESS";
    public static String versionKey = "BES_OTA_VERSION";
    public static String modelKey = "BES_OTA_MODEL";
    public static String applySelectedKey = "BES_OTA_APPLY_SELECTED";
    public static String installFailedTimesKey = "KEY_INSTALL_FAILED_TIMES";
    public static String preUpdatingDeviceIdKey = "KEY_PRE_UPDATING_DEVICE_ID";
    public static String lastInstallIsFullPkgKey = "KEY_LAST_INSTALL_IS_FULL_PKG";

    // FOTA status values stored under getFotaStatusKey()
    public static final int FOTA_STATUS_VALUE_IDLE = DMConstant.FOTA_STATUS_VALUE_IDLE;
    /**
     * Copied from DMConstant so that callers of this class see the same values.
     */
    public static final int FOTA_STATUS_VALUE_UPDATE_PACKAGE_FAIL = DMConstant.FOTA_STATUS_VALUE_UPDATE_PACKAGE_FAIL;

    // Release Notes
    public static String getReleaseNotesKey() {
        // Adds the device id to the key, e.g. "KEY_RELEASENOTES" + "AABBCC". Each call runs
        // resolveDeviceId, which may query the device again and change the cached id.
        return "KEY_RELEASENOTES" + DeviceInfoUtil.resolveDeviceId();
    }

    public static String getFotaStatusKey() {
        return "FOTA_STATUS_KEY" + DeviceInfoUtil.resolveDeviceId();
    }

    public static String getPreDeviceVersionKey() {
        return "PRE_DEVICE_VERSION_KEY" + DeviceInfoUtil.resolveDeviceId();
    }

    public static String getDownloadSizeKey() {
        return "KEY_DOWNLOAD_SIZE" + DeviceInfoUtil.resolveDeviceId();
    }

    public static String getTotalSizeKey() {
        return "KEY_TOTAL_SIZE" + DeviceInfoUtil.resolveDeviceId();
    }

    // 服务器的target版本
    public static String getTargetVersionKey() {
        return "KEY_TARGET_VERSION" + DeviceInfoUtil.resolveDeviceId();
    }


    // Download / Install State
    public static int stateInit = 0x01;
    public static int stateDownloading = 0x02;
    public static int stateDownloaded = 0x03;
    public static int stateInstalling = 0x04;
    /**
     * Never assigned, so it holds the int default 0.
     */
    public static int stateIdle;

    // Network Type
    public static int connectionNone = 0x01;
    /**
     * getState() results are compared with these codes; connectionNone means no connection.
     */
    public static int connectionWifi = 0x02;
    public static int connectionMobile = 0x03;
    public static int connectionOther = 0x04;
}
