/*
 * Runs the first-device flow end to end, with BLE buds from BudsStandIn powered on and nothing
 * bound. MainActivity starts DeviceAddingActivity, and its scan starts the search pop-up. Each
 * started intent is read from the application's shadow and fed to the next Robolectric activity,
 * and HomeScreensTest.await polls for the asynchronous steps. After OK, the test checks the bonded
 * address preference, the classic bond state, the saved Room row, and that home opens with
 * CurrentDeviceFragment.
 */
package com.talletia.livebudsapp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talletia.hosts.BudsStandIn;
import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;
import com.talletia.livebudsapp.home.source.db.Entity.DeviceData;
import com.talletia.livebudsapp.home.source.task.GetAllBindDevicesFromDBTask;
import com.talletia.livebudsapp.callback.BaseCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Add a device from the app's start: the scan finds the buds, the pop-up shows them, OK pairs and binds, home opens. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddingTest {

    @Test
    public void scannedBudsArePairedBoundSavedAndHomeOpens() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so that the start flow is not held at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        BudsStandIn buds = BudsStandIn.powerOn().bindToDefaultAdapter();
        // the app's start with nothing bound opens device adding, which scans
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent adding = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceAddingActivity.class.getName(), adding.getComponent().getClassName());
        Robolectric.buildActivity(DeviceAddingActivity.class, adding).setup();

        AtomicReference<Intent> started = new AtomicReference<>();
        // getNextStartedActivity removes the intent from the queue, so updateAndGet keeps the
        // first non-null intent instead of losing it on a later polling round.
        HomeScreensTest.await(() -> started.updateAndGet(i -> i != null ? i : shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(PopSearchedDeviceDilogActivity.class.getName(), started.get().getComponent().getClassName());
        FragmentActivity pop = Robolectric.buildActivity(PopSearchedDeviceDilogActivity.class, started.get())
                .setup().get();
        HomeScreensTest.await(() -> BudsStandIn.DEFAULT_NAME.contentEquals(
                ((TextView) pop.findViewById(R.id.device_item_name)).getText()));

        pop.findViewById(R.id.btn_custom_window_ok).performClick();
        HomeScreensTest.await(pop::isFinishing);
        // The preference holds the BLE address mAddress, while bonding is checked on the classic
        // address mClassicAddress.
        assertEquals(buds.mAddress, SharedPreferencesManager.getString("bonded_device_addr", ""));
        assertEquals(BluetoothDevice.BOND_BONDED,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(buds.mClassicAddress).getBondState());
        // the bound buds are saved in Room (read off the main thread, as the app reads them)
        AtomicReference<List<DeviceData>> saved = new AtomicReference<>();
        // Polled because the save happens asynchronously; each round starts a new reader thread.
        HomeScreensTest.await(() -> !readSavedDevices(saved).isEmpty());
        assertEquals(buds.mAddress, saved.get().get(0).deviceAddress);
        assertEquals(buds.mClassicAddress, saved.get().get(0).deviceMasterAddress);

        Intent home = shadowOf(pop).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(CurrentDeviceFragment.class.getSimpleName()));
        // the phone has Bluetooth LE: no toast says otherwise
        assertFalse(ShadowToast.showedToast(app.getString(R.string.ble_not_supported)));
    }

    /**
     * Runs the task on its own thread and joins it, so whatever onSuccess stored is visible on
     * return. onError leaves result unchanged, so a failed read returns whatever value result held
     * before.
     */
    private static List<DeviceData> readSavedDevices(AtomicReference<List<DeviceData>> result) {
        Thread reader = new Thread(new GetAllBindDevicesFromDBTask(new BaseCallBack<List<DeviceData>>() {
            @Override
            public void onSuccess(List<DeviceData> data) {
                result.set(data);
            }

            @Override
            public void onError(int code, String message) {
            }
        }));
        reader.start();
        try {
            reader.join();
        } catch (InterruptedException e) {
            // Turns an interrupted wait into a test failure.
            throw new AssertionError(e);
        }
        return result.get();
    }
}
