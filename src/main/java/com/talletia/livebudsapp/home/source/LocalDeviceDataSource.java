/*
 * Serves device records straight from the Room DAO on the calling thread, as the local
 * implementation of DeviceDataSource. The instance is built once, and the DAO passed on that first
 * call is the one every later call uses.
 */
package com.talletia.livebudsapp.home.source;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talletia.livebudsapp.home.source.db.Entity.DeviceData;
import com.talletia.livebudsapp.home.source.db.LiveBudsDatabase;
import com.talletia.livebudsapp.home.source.db.dao.DeviceDao;

public class LocalDeviceDataSource implements DeviceDataSource{
    private static final String TAG = "LocalDatasource";

    private final  LiveBudsDatabase mLiveBudsDatabase;
    private DeviceDao mDeviceDao;
    @Nullable
    private static volatile LocalDeviceDataSource sInstance = null;

    private LocalDeviceDataSource(@NonNull Context context, DeviceDao deviceDataDao) {
        mDeviceDao = deviceDataDao;
        mLiveBudsDatabase = LiveBudsDatabase.getInstance();
    }

    /**
     * Double-checked locking on the volatile field; once the instance exists, the arguments of
     * later calls are ignored.
     */
    public static LocalDeviceDataSource getInstance(@NonNull Context context, DeviceDao deviceDataDao) {
        if (sInstance == null) {
            synchronized (LocalDeviceDataSource.class) {
                if (sInstance == null) {
                    sInstance = new LocalDeviceDataSource(context, deviceDataDao);
                }
            }
        }
        return sInstance;
    }

    @Override
    public void saveDeviceData(DeviceData deviceData) {
        mDeviceDao.saveDeviceData(deviceData);
    }

    @Override
    public void getBindDevices(DataLoadObjectCallback dataLoadObjectCallback) {
        // The query runs synchronously, so the callback fires before this method returns;
        // onLoadError is not called on this path.
        dataLoadObjectCallback.onDataLoaded(mDeviceDao.getAllboundDevices());
    }

    @Override
    public void removeBindDevice(String addr) {
        // An unknown address yields null, and the removal is then skipped.
        DeviceData deviceData = mDeviceDao.getDeviceByAddress(addr);
        if (deviceData != null) {
            mDeviceDao.removeBindDevice(deviceData);
        }
    }

}
