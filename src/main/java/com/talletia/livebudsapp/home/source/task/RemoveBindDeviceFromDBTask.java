/*
 * When run, deletes the bound device with the given address through the repository that
 * Injection.getRepository returns for the application context.
 */
package com.talletia.livebudsapp.home.source.task;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.home.source.Injection;

public class RemoveBindDeviceFromDBTask implements Runnable {

    private String mAddress;

    public RemoveBindDeviceFromDBTask(String address) {
        mAddress = address;
    }

    @Override
    public void run() {
        Injection.getRepository(LivebudsApplication.sAppContext).removeBindDevice(mAddress);
    }
}
