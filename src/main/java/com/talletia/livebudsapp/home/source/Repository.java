/*
 * Single entry point for bound-device records, forwarding each call unchanged to the
 * DeviceDataSource captured when the singleton was first created.
 */
package com.talletia.livebudsapp.home.source;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.home.source.db.Entity.DeviceData;

public class Repository {
    @Nullable
    private static volatile Repository sInstance = null;
    private DeviceDataSource mLocalDeviceDataSource;

    /**
     * Later calls return the existing instance and discard their argument, so the source cannot be
     * swapped after the first call.
     */
    public static Repository getInstance(DeviceDataSource localDeviceDataSource) {

        if (sInstance == null) {
            synchronized (Repository.class) {
                if (sInstance == null) {
                    sInstance = new Repository(localDeviceDataSource);
                }
            }
        }
        return sInstance;
    }

    private Repository(DeviceDataSource localDeviceDataSource) {
        mLocalDeviceDataSource = localDeviceDataSource;
    }

    public void saveDeviceData(DeviceData deviceData) {
        mLocalDeviceDataSource.saveDeviceData(deviceData);
    }

    /**
     * The thread the callback runs on depends on the source; with the local source it runs
     * synchronously inside this call.
     */
    public void getBindDevices(DeviceDataSource.DataLoadObjectCallback dataLoadObjectCallback) {
        mLocalDeviceDataSource.getBindDevices(dataLoadObjectCallback);
    }

    public void removeBindDevice(String addr) {
        mLocalDeviceDataSource.removeBindDevice(addr);
    }
}
