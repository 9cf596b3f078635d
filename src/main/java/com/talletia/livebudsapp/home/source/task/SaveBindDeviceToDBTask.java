/*
 * Saves a Watch as a bound device: when run, it builds a DeviceData from the Watch and hands it to
 * the repository from Injection.get().
 */
package com.talletia.livebudsapp.home.source.task;

import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.home.source.Injection;
import com.talletia.livebudsapp.home.source.Repository;
import com.talletia.livebudsapp.home.source.db.Entity.DeviceData;
import com.talletia.sports.watch.Watch;

public class SaveBindDeviceToDBTask implements Runnable {

    private static final String TAG = "SaveBindDeviceToDBTask";
    private Watch mDeviceInfo;

    public SaveBindDeviceToDBTask(Watch deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    @Override
    public void run() {
        Repository repository = Injection.get();
        Logs.d(TAG,"" +
                "deviceInfo address = "+mDeviceInfo.getNameString());
        // The DeviceData is built at run time, so it reflects the Watch's state then, not at
        // construction.
        repository.saveDeviceData(new DeviceData(mDeviceInfo));

    }
}
