/*
 * Saves a bound Watch through WatchManagerHelper, reads the device_data rows back with
 * GetAllBindDevicesFromDBTask on the TaskScheduler, and then removes the row. Both the writes and
 * the reads finish asynchronously, so every check polls.
 */
package com.talletia.sports;

import static org.junit.Assert.assertEquals;

import com.talletia.livebudsapp.budsdevice.WatchManagerHelper;
import com.talletia.livebudsapp.callback.BaseCallBack;
import com.talletia.livebudsapp.home.source.db.Entity.DeviceData;
import com.talletia.livebudsapp.home.source.task.GetAllBindDevicesFromDBTask;
import com.talletia.sports.utils.taskscheduler.TaskScheduler;
import com.talletia.sports.watch.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Bound buds saved, listed and removed in the Room table device_data. */
@RunWith(RobolectricTestRunner.class)
public class BoundDeviceStoreTest {
    static {
        // Set in the static initializer, so the property is in place as soon as the class loads,
        // before any test method runs.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @Test
    public void boundDeviceIsSavedListedAndRemoved() {
        Watch watch = new Watch("C0:FF:EE:30:66:01");
        watch.setName("Desk buds");
        // The callback is null, so the save is only observed by polling the table.
        WatchManagerHelper.saveBindWatchToDB(watch, null);
        await(() -> find(watch.mAddress) != null);
        assertEquals("Desk buds", find(watch.mAddress).deviceName);

        WatchManagerHelper.removeBindWatchFromDB(watch.mAddress);
        await(() -> find(watch.mAddress) == null);
    }

    /**
     * Polls up to 250 times with a 20 ms sleep, about 5 seconds in all, then asserts once more so
     * that a timeout fails with the condition's final value.
     */
    private static void await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    private static DeviceData find(String address) {
        for (DeviceData data : list()) {
            if (address.equals(data.deviceAddress)) {
                return data;
            }
        }
        return null;
    }

    private static List<DeviceData> list() {
        // The callback can run on another thread, so the result is passed through an
        // AtomicReference; null means no answer yet.
        AtomicReference<List<DeviceData>> result = new AtomicReference<>();
        TaskScheduler.execute(new GetAllBindDevicesFromDBTask(new BaseCallBack<List<DeviceData>>() {
            @Override
            public void onError(int code, String message) {
                // A read failure throws on whichever thread delivers the callback.
                throw new AssertionError(message);
            }

            @Override
            public void onSuccess(List<DeviceData> data) {
                result.set(data);
            }
        }));
        // Uses the same 250 by 20 ms limit as await; if no answer comes, the method returns null.
        for (int i = 0; i < 250 && result.get() == null; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return result.get();
    }
}
