/*
 * Holds constants for device types, error and install status codes, FOTA download states, OTA
 * progress steps and preference key names. Several key methods append
 * DeviceInfoUtil.resolveDeviceId() to a fixed prefix, so each device's values are stored under its
 * own key.
 */
package com.talletia.zdm.util;

public class DMConstant {

    public static final String DEVICE_TYPE_WATCH = "WATCH";
    public static final String DEVICE_TYPE_LIVE_BUDS = "LIVE_BUDS";
    public static final String DEVICE_TYPE_WATCH_SDK = "WATCH_SDK";
    /**
     * These int device codes are a separate set from the string device types above; no mapping
     * between them is defined here.
     */
    public static final int WATCH = 0;
    public static final int UTE = 1;
    public static final int Headphones = 2;

    //bluetooth disconnect =1; zip error =2; live bud fail =3; exit ota =4;
    public static int ERROR_BLUETOOTH_DISCONNECT=1;
    public static int ERROR_ZIP_ERR=2;
    public static int ERROR_LIVE_BUD_FAIL=3;
    public static int ERROR_LIVE_BUD_EXIT_OTA=4;

    //1.当电量、wifi、安装状态满足条件时，若安装失败，将该标志位置 2
    //2.当电量、wifi、安装状态满足条件时，若安装状态为 拒绝升级、安装中断、 样包失效，将该标志位置 2
    //3.当进入工厂模式，将该位置 0。
    public static int STATUS_IDLE =0;
    public static int STATUS_INSTALLING =1;
    public static int STATUS_FAILED =2;
    public static int STATUS_BLUETOOTH_DISCONNECT =3;
    public static int STATUS_INSTALL_FINISHED=4;

    /**
     * 升级下载状态 等待下发升级包
     * 当版本检测成功且查询到新包时，将该标志位置1；
     * 当用户在设置里点击开始升级，但是升级时电量不足50%时，将该标志位置1；
     * 当用户在设置里点击开始下载，但是设备处于4g网络时，将该标志位置1；
     */
    public static final int FOTA_STATUS_VALUE_WAIT_DOWNLOAD = 1;
    /**
     * 升级下载状态 正在下载升级包
     * 当用户在设置里点击下载或升级，且满足条件时，将此标志位置2；
     */
    public static final int FOTA_STATUS_VALUE_START_DOWNLOAD = 2;
    /**
     * 升级下载状态 等待安装升级包
     * 当第2项会导致此标志位置3；
     * 当检测到升级版本的安装时，恢复为默认
     */
    public static final int FOTA_STATUS_VALUE_WAIT_INSTALL = 3;
    /**
     * 升级下载状态 准备安装升级包
     * 恢复默认并将定时取消
     * 当第3项会导致此标志位置4；
     */
    public static final int FOTA_STATUS_VALUE_START_INSTALL = 4;

    /**
     * 升级下载状态 安装升级包完成
     * 标志位置5
     */
    public static final int  FOTA_STATUS_VALUE_INSTALL_COMPLETE = 5;

    /**
     * 升级下载状态 更新包（update.zip）解压失败
     * 标志位置6
     */
    public static final int  FOTA_STATUS_VALUE_UPDATE_PACKAGE_FAIL = 6;

    /**
     * 升级下载状态默认值
     */
    public static final int FOTA_STATUS_VALUE_IDLE = 0;
    /**
     * Private, so it is reachable only through the FOTA_STATUS_KEY() method below. Java allows a
     * field and a method to share this name.
     */
    private static final String FOTA_STATUS_KEY = "FOTA_STATUS_KEY";
    /**
     * Unlike the method-built keys below, these keys carry no device id suffix, so one value is
     * shared whatever device is current.
     */
    public static String KEY_LAST_INSTALL_IS_FULL_PKG = "KEY_LAST_INSTALL_IS_FULL_PKG"; //记录上次刷机是否全量
    public static String KEY_INSTALL_FAILED_TIMES = "KEY_INSTALL_FAILED_TIMES"; //记录当前手表刷机失败的次数

    public static String KEY_PRE_UPDATING_DEVICE_ID ="KEY_PRE_UPDATING_DEVICE_ID"; //保存正在升级的deviceId,前对比，为了判断更换手表还是刷机了
    //升级的进度
    public static final int OTA_STATUS_NONE = -1;
    //开始连接
    public static final int OTA_STATUS_START_CONNECT = 0;
    //传输配置
    public static final int OTA_STATUS_START_TRANS_CONFIG = 1;
    //2传输中
    public static final int OTA_STATUS_START_TRANS_ING = 2;
    //重试
    public static final int OTA_STATUS_CONNECT_RETRY = 3;

    /**
     * The id is resolved on every call and appended without a separator, e.g. id "A1" gives
     * "PRE_DEVICE_VERSION_KEYA1"; a different resolved id reads a different stored value.
     */
    public static String PRE_DEVICE_VERSION_KEY() {
        return "PRE_DEVICE_VERSION_KEY" + DeviceInfoUtil.resolveDeviceId();
    }

    public static String FOTA_STATUS_KEY() {
        return FOTA_STATUS_KEY + DeviceInfoUtil.resolveDeviceId();
    }

    public static String KEY_DOWNLOAD_SIZE() {
        return "KEY_DOWNLOAD_SIZE" + DeviceInfoUtil.resolveDeviceId();
    }

    public static String KEY_TOTAL_SIZE() {
        return "KEY_TOTAL_SIZE" + DeviceInfoUtil.resolveDeviceId();
    }

    public static String KEY_RELEASENOTES() {
        return "KEY_RELEASENOTES" + DeviceInfoUtil.resolveDeviceId();
    }

    public static String KEY_TARGET_VERSION() {
        return "KEY_TARGET_VERSION" + DeviceInfoUtil.resolveDeviceId();
    }

    /**
     * These keys are plain fixed strings with no device suffix.
     */
    public static String BES_OTA = "BES_OTA";
    public static String BES_OTA_APPLY_SELECTED = "BES_OTA_APPLY_SELECTED";
    public static String BES_OTA_ADDRESS = "BES_OTA_ADDRESS";
    public static String BES_OTA_MODEL = "BES_OTA_MODEL";
    public static String BES_OTA_VERSION = "BES_OTA_VERSION";
    public static String BES_OTA_DEVICE_ID = "BES_OTA_DEVICE_ID";

}
