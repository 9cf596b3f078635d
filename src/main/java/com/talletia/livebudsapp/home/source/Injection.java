/*
 * Builds the repository chain by handing the shared database's device DAO to the local source,
 * which the repository singleton then wraps. Later calls get the objects built on the first call,
 * so only that first call's arguments matter.
 */
package com.talletia.livebudsapp.home.source;

import android.content.Context;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.home.source.db.LiveBudsDatabase;

public final class Injection {

    public static Repository getRepository(Context context) {
        LiveBudsDatabase database = LiveBudsDatabase.getInstance();
        return Repository.getInstance(LocalDeviceDataSource.getInstance(context.getApplicationContext(),
                database.deviceDataDao()));
    }

    public static Repository get() {
        return getRepository(LivebudsApplication.sAppContext);
    }
}
