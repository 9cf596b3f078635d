/*
 * Loads every bound device through the repository from Injection.get() and turns the outcome into
 * calls on the caller's BaseCallBack. A list goes to onSuccess. A null list, or an error from the
 * load, goes to onError.
 */
package com.talletia.livebudsapp.home.source.task;

import com.talletia.livebudsapp.callback.BaseCallBack;
import com.talletia.livebudsapp.home.source.DeviceDataSource;
import com.talletia.livebudsapp.home.source.Injection;
import com.talletia.livebudsapp.home.source.db.Entity.DeviceData;

import java.util.List;

public class GetAllBindDevicesFromDBTask implements Runnable {

    /**
     * Code passed to onError when the repository delivers a null list instead of an error.
     */
    public static final int CLOUD_INTERNAL_ERROR = -1;

    private BaseCallBack<List<DeviceData>> mCallBack;


    public GetAllBindDevicesFromDBTask(BaseCallBack<List<DeviceData>> callBack) {
        mCallBack = callBack;
    }

    @Override
    public void run() {
        Injection.get()
                .getBindDevices(new DeviceDataSource.DataLoadObjectCallback<List<DeviceData>>() {

                    @Override
                    public void onDataLoaded(List<DeviceData> allDevices) {
                        // Only null is treated as an error; an empty list still reaches onSuccess.
                        if (allDevices == null) {
                            mCallBack.onError(CLOUD_INTERNAL_ERROR, "no bound devices~ ");
                        } else {
                            mCallBack.onSuccess(allDevices);
                        }
                    }

                    @Override
                    public void onLoadError(int error, String message) {
                        mCallBack.onError(error, message);
                    }
                });
    }
}
