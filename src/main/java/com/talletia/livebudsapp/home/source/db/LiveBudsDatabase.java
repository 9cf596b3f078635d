/*
 * Room database holding only the device_data table, exposed as a lazily built process-wide
 * singleton whose DAO is the way into that table.
 */
package com.talletia.livebudsapp.home.source.db;

import androidx.annotation.Nullable;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.home.source.db.Entity.DeviceData;
import com.talletia.livebudsapp.home.source.db.dao.DeviceDao;

@Database(entities = {DeviceData.class}, version = 1, exportSchema = false)
public abstract class LiveBudsDatabase extends RoomDatabase {
    private static final String DB_NAME = "livebuds.db";

    @Nullable
    private static volatile LiveBudsDatabase INSTANCE = null;

    // Built on the first call with the application context, so LivebudsApplication.sAppContext
    // must already be set. The volatile field keeps the double-checked locking correct.
    public static LiveBudsDatabase getInstance() {
        if (INSTANCE == null) {
            synchronized (LiveBudsDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(LivebudsApplication.sAppContext, LiveBudsDatabase.class, DB_NAME).build();
                }
            }
        }
        return INSTANCE;
    }

    public abstract DeviceDao deviceDataDao();
}
