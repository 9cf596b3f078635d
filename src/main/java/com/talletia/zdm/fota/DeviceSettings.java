package com.talletia.zdm.fota;

import com.talletia.zdm.fota.model.FotaDevice;
import com.talletia.zdm.util.DMConstant;

/**
 * The connected buds as the FOTA client sees them (id, model, version, battery); FotaDevice
 * fills it from the app's own device data.
 */
public abstract class DeviceSettings {

    public static DeviceSettings getInstance() {
        return FotaDevice.getInstance();
    }

    public void init() {
        refreshOtaInfo();
    }

    public void refresh() {
        refreshOtaInfo();
    }

    /**
     * The value VersionCheck compares with its threshold: the buds' battery level.
     */
    public int getPlatformCode() {
        return getBatteryLevel();
    }

    public String getDeviceType() {
        return DMConstant.DEVICE_TYPE_LIVE_BUDS;
    }

    public abstract void refreshOtaInfo();

    public abstract int getBatteryLevel();

    public abstract String getVersion();

    public abstract String getDeviceId();

    public abstract String getModel();
}
