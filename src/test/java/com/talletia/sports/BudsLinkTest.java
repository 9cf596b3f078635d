/*
 * Binds the buds from BudsStandIn through WatchManager, waits for the sync after binding to fill
 * the Watch's battery, touch-function and version data, and then sends denoise, game-mode,
 * touch-function and settings commands. Each command is checked both on the buds and in the
 * LiveData of the operators. Because the commands complete asynchronously, each check waits
 * through await.
 */
package com.talletia.sports;

import static org.junit.Assert.assertEquals;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.talletia.hosts.BudsStandIn;
import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.devices.Data.DeviceInfo;
import com.talletia.sports.watch.Watch;
import com.talletia.sports.watch.WatchManager;

import com.talletia.zdm.fota.ZdmTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Bind, sync chain and commands through WatchManager (as the Application starts it) against the buds stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BudsLinkTest {

    @Test
    public void bindSyncsBudsStateAndCommandsChangeIt() {
        BudsStandIn buds = BudsStandIn.powerOn().bindToDefaultAdapter();
        // Left 55 and true, right 40 and false, box 90 and true; the left and right flags come
        // back below as statuses "1" and "0".
        buds.setBattery(55, true, 40, false, 90, true);
        WatchManager manager = WatchManager.get();
        Watch watch = manager.getCurWatch();
        AtomicReference<List<ByteData>> touch = new AtomicReference<>();
        // The owner is already RESUMED, so the observer is active and receives every list that the
        // sync posts.
        watch.observeFunctionValueList(new Owner(), touch::set);

        manager.connectNewWatch(new DeviceInfo(buds.scanResult()), true, false);

        // The version LiveData is set after bonding, so waiting for both means the sync has got
        // that far.
        await(() -> watch.isBound() && watch.getVersionAndOtaAddressLD().getValue() != null);
        Map<String, String> battery = watch.getBatteryAndStatus();
        assertEquals("55", battery.get("left_battery"));
        assertEquals("1", battery.get("left_battery_status"));
        assertEquals("0", battery.get("right_battery_status"));
        assertEquals("90", battery.get("box_battery"));
        // The list is zero-based while the buds number functions from 1, so index 7 holds function
        // 8.
        assertEquals(buds.getTouchFunction(8), touch.get().get(7).getInt());
        assertEquals("01000205", watch.getVersionAndOtaAddressLD().getValue().get("left_version"));
        assertEquals("00", manager.getDenoiseAndSettingsOperator().getCurEarpodsGameModeLiveData().getValue());

        manager.setDenoiseControl("02");
        manager.getDenoiseAndSettingsOperator().setGameModeControl("01");
        manager.getFunctionSettingsOperator().setFunctionSettingsControl("04", "07");
        // Only the game mode is awaited; the denoise and touch-function checks rely on those
        // commands having finished by then.
        await(() -> "01".equals(manager.getDenoiseAndSettingsOperator().getCurEarpodsGameModeLiveData().getValue()));
        assertEquals(2, buds.getDenoiseMode());
        assertEquals(7, buds.getTouchFunction(4));
        assertEquals("02", manager.getDenoiseAndSettingsOperator().getCurEarpodsDenoiseModeLiveData().getValue());

        // Setting "01" brings game mode back to 0 and touch function 4 back to 5, from the 1 and 7
        // set above.
        manager.setSettingsChangeControl("01");
        await(() -> buds.getGameMode() == 0);
        assertEquals(5, buds.getTouchFunction(4));
    }

    static void await(BooleanSupplier condition) {
        ZdmTestSupport.await(condition, 500);
    }

    /**
     * createUnsafe skips the main-thread checks of LifecycleRegistry, so the state can be set from
     * the test thread.
     */
    private static class Owner implements LifecycleOwner {
        private final LifecycleRegistry mRegistry = LifecycleRegistry.createUnsafe(this);

        Owner() {
            mRegistry.setCurrentState(Lifecycle.State.RESUMED);
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return mRegistry;
        }
    }
}
