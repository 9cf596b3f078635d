/*
 * Room row and Gson shape for one bound device, with the device address as primary key. JSON keys
 * and column names differ, so each field carries both mappings.
 */
package com.talletia.livebudsapp.home.source.db.Entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;
import com.talletia.sports.watch.Watch;

@Entity(tableName = "device_data")
public class DeviceData {

    /**
     * Non-null primary key. It defaults to an empty string so a blank object can still be stored,
     * and two records with equal addresses map to the same row.
     */
    @PrimaryKey
    @NonNull
    @SerializedName("device_address")
    @ColumnInfo(name = "device_id")
    public String deviceAddress = "";

    @SerializedName("master_address")
    @ColumnInfo(name = "master_address")
    public String deviceMasterAddress = "";

    @SerializedName("manufacturer")
    @ColumnInfo(name = "device_manufacturer")
    public String deviceManufacturer = "";

    @SerializedName("name")
    @ColumnInfo(name = "device_name")
    public String deviceName = "";

    @SerializedName("alias")
    @ColumnInfo(name = "device_alias")
    public String deviceAlias = "";

    @SerializedName("type")
    @ColumnInfo(name = "device_type")
    public int deviceType;

    @SerializedName("user_id")
    @ColumnInfo(name = "device_user")
    public String deviceUser = "";

    public DeviceData() {
    }

    /**
     * Copies fields from a Watch. deviceUser is not set here and stays empty, and the display name
     * is looked up using the watch's own address.
     */
    public DeviceData(Watch watch) {
        deviceAddress = watch.mAddress;
        deviceMasterAddress = watch.mMasterAddress;
        deviceName = watch.getNameString(deviceAddress);
        deviceType = watch.getWatchDeviceType();
        deviceAlias = watch.mAlias;
        deviceManufacturer = watch.mManufacturer;
    }

    @NonNull
    @Override
    public String toString() {
        return deviceName + " " + deviceAddress + " " + deviceAlias + " " + deviceType + " " + deviceManufacturer;
    }
}
