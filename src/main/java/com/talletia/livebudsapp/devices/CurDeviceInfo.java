/*
 * Holds the identity, display name, address and type of the currently connected device as a
 * serializable value. Equality and hashing go by the address string, so two records for the same
 * address match even when their id, name or type differ.
 */
package com.talletia.livebudsapp.devices;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * 保存当前连接上的设备信息
 */
public class CurDeviceInfo implements Serializable {
    /**
     * 具体是那个设备
     */
    public int id;

    /**
     * 具体显示设备的名称
     */
    public String deviceName;

    /**
     * 设备的mac地址
     */
    public String mAddress = "";

    /**
     * 设备类型
     */
    public int mDeviceType;

    public CurDeviceInfo() {
        if (mAddress == null) {
            mAddress = "";
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CurDeviceInfo)) {
            return false;
        }
        CurDeviceInfo info = (CurDeviceInfo) obj;
        // Two objects are equal when they are the same instance or have equal address strings.
        // hashCode below hashes the same field, so objects that are equal also hash alike.
        return super.equals(info) || mAddress.equals(info.mAddress);
    }

    @Override
    public int hashCode() {
        return mAddress.hashCode();
    }

    @Override
    public String toString() {
        return "CurDeviceInfo [" + "id=" + id + ", deviceName=" + deviceName + ", mAddress=" + mAddress
                + ", mDeviceType=" + mDeviceType + "" + "]";
    }
}
