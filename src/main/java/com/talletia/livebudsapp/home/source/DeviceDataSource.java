/*
 * Contract for storing, listing and removing bound devices keyed by address; the list comes back
 * through a callback that has separate success and error paths.
 */
package com.talletia.livebudsapp.home.source;

import com.talletia.livebudsapp.home.source.db.Entity.DeviceData;

public interface DeviceDataSource {

    interface DataLoadObjectCallback <T> {

        void onDataLoaded(T object);

        void onLoadError(int errorCode, String errorMsg);
    }

    void saveDeviceData(DeviceData deviceData);

    void getBindDevices(DataLoadObjectCallback dataLoadObjectCallback);

    void removeBindDevice(String addr);

}
