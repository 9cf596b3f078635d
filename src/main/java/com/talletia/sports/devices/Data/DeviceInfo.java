/*
 * Holds the display and connection details of one device, built from a BluetoothDevice, a scan
 * result, a stored DeviceData row, a Watch or a bare address. Each constructor fills only the
 * fields its source provides and leaves the rest at their defaults. Two instances are equal when
 * they share a device address, and the hash follows the same address, so hashed sets and maps
 * treat them as one device.
 */
package com.talletia.sports.devices.Data;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.home.source.db.Entity.DeviceData;
import com.talletia.sports.watch.Watch;

import java.io.Serializable;
import java.util.Map;

public class DeviceInfo implements Serializable {
    public int mIconId;
    public int mClassicalBleConnectStatus = 0;
    public String mName = "";
    public String mMasterAddress = "";
    public String mDeviceAddress = "";

    public String mBoxBattery = "";
    public int mBoxBatteryStatus;
    public String mLeftBattery = "";
    public int mLeftBatteryStatus;
    public String mRightBattery = "";
    public int mRightBatteryStatus;

    public boolean mSelected = false;
    /**
     * Defaults to 0x1001; only the BluetoothDevice constructor sets 0x1000, and toString picks its
     * label from this value.
     */
    public int mDeviceType = 0x1001;
    public BluetoothDevice mBtDevice = null;
    public String mCompanyFlag = "";

    public DeviceInfo(BluetoothDevice aBTDevice) {
        this.mName = aBTDevice.getName();
        this.mDeviceAddress = aBTDevice.getAddress();
        this.mDeviceType = 0x1000;
        this.mBtDevice = aBTDevice;
        // The device's name and address may be null, so both are replaced by empty strings; this
        // keeps equals and hashCode able to call methods on the address.
        if (this.mName == null) {
            this.mName = "";
        }
        if (this.mDeviceAddress == null) {
            this.mDeviceAddress = "";
        }
    }

    /**
     * Unlike the BluetoothDevice constructor, this one keeps the default device type 0x1001 and
     * does not store the device object.
     */
    public DeviceInfo(ScanResult result) {
        this.mName = result.getDevice().getName();
        this.mDeviceAddress = result.getDevice().getAddress();
        if (this.mName == null) {
            this.mName = "";
        }
        if (this.mDeviceAddress == null) {
            this.mDeviceAddress = "";
        }
    }

    /**
     * Copies the stored address, master address, name and type as they are, with no null
     * replacement.
     */
    public DeviceInfo(DeviceData device) {
        this.mDeviceAddress = device.deviceAddress;
        this.mMasterAddress = device.deviceMasterAddress;
        this.mName = device.deviceName;
        this.mDeviceType = device.deviceType;
    }

    /**
     * Takes the connection flags and the battery map from the watch; the separate box, left and
     * right battery strings stay empty.
     */
    public DeviceInfo(Watch watch) {
        this.mName = watch.getNameString();
        this.mDeviceType = watch.getWatchDeviceType();
        this.mDeviceAddress = watch.mAddress;
        this.mIsConnecting = watch.isConnecting();
        this.mIsConnected = watch.isBound();
        this.mBatteryAndStatus = watch.getBatteryAndStatus();
    }

    public DeviceInfo(String macAddr) {
        this.mDeviceAddress = macAddr;
    }

    public boolean mIsConnecting;

    public boolean mIsConnected;

    public Map<String, String> mBatteryAndStatus;

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj != null && obj instanceof DeviceInfo) {
            DeviceInfo o = (DeviceInfo) obj;
            // True for the same instance (Object equality) or for matching addresses, regardless
            // of name, type or connection state.
            return super.equals(o) || mDeviceAddress.equals(o.mDeviceAddress);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return mDeviceAddress.hashCode();
    }

    public boolean isDisconnected() {
        // A device counts as disconnected only when it is neither connected nor connecting.
        return !mIsConnected && !mIsConnecting;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DeviceInfo(");
        sb.append(mName);
        // Type 0x1000 gets one label, and every other type gets the other.
        if (mDeviceType == 0x1000) {
            sb.append(":").append(" EB64G ");
        } else {
            sb.append(":").append(" EB66G ");
        }
        if (mDeviceAddress != null) {
            sb.append(":").append(mDeviceAddress);
        }
        sb.append(')');
        return sb.toString();
    }

}
