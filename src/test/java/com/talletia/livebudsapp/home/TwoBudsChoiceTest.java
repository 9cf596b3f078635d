/*
 * Checks device choice in the search pop-up with two buds in range. At first only Buds One is
 * found, and the pop-up is cancelled. After the second buds power on, "Search again" leads to a
 * list showing both. OK with nothing ticked leaves the pop-up open and bonds neither; OK after
 * ticking Buds Two bonds only those buds and stores their BLE address as the bound device.
 */
package com.talletia.livebudsapp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talletia.hosts.BudsStandIn;
import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Two buds in range: the adding pop-up lists both, and OK bonds only the buds ticked there. */
@RunWith(RobolectricTestRunner.class)
public class TwoBudsChoiceTest {

    @Test
    public void okBondsTheTickedBudsAndNothingWhenNoneIsTicked() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Each buds' BLE and classic addresses differ from the other's only in the last byte,
        // which keeps the two apart in the list and in the bond checks.
        BudsStandIn first = BudsStandIn.powerOn("C0:FF:EE:30:66:01", "C0:FF:EE:40:66:01", "Buds One")
                .bindToDefaultAdapter();
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity started the adding screen because nothing is bound, and its intent is
        // passed on here.
        FragmentActivity adding = Robolectric.buildActivity(DeviceAddingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        FragmentActivity alone = HomeScreensTest.openSearchPopUp();
        HomeScreensTest.await(() -> "Buds One".contentEquals(((TextView) alone.findViewById(R.id.device_item_name)).getText()));
        // Cancel returns to the adding screen, which later shows its rescan layout.
        alone.findViewById(R.id.btn_custom_window_cancel).performClick();
        // the second buds come in range; "Search again" finds both, shown first alone, then listed
        BudsStandIn second = BudsStandIn.powerOn("C0:FF:EE:30:66:02", "C0:FF:EE:40:66:02", "Buds Two")
                .bindToDefaultAdapter();
        HomeScreensTest.await(() -> adding.findViewById(R.id.layout_rescan).isShown());
        adding.findViewById(R.id.re_scanning).performClick();
        FragmentActivity pop = HomeScreensTest.openSearchPopUp();
        ListView list = pop.findViewById(R.id.pop_window_listview);
        // Waits until the list is shown and holds both buds.
        HomeScreensTest.await(() -> list.isShown() && list.getAdapter().getCount() == 2);

        // nothing ticked: OK does nothing
        pop.findViewById(R.id.btn_custom_window_ok).performClick();
        ShadowLooper.idleMainLooper();
        // The pop-up stays open because OK with no ticked row does nothing.
        assertFalse(pop.isFinishing());
        assertEquals(BluetoothDevice.BOND_NONE, bondState(first));
        assertEquals(BluetoothDevice.BOND_NONE, bondState(second));

        // tick the second: OK bonds and binds it alone
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        // Measuring and laying out the list, 800 wide and at most 2000 tall, makes it create its
        // row views so that getChildAt can reach the radio buttons.
        list.layout(0, 0, 800, 2000);
        // Rows are matched by name because the test does not fix their order in the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Buds Two".contentEquals(((TextView) row.findViewById(R.id.device_item_name)).getText())) {
                row.findViewById(R.id.device_select_radio).performClick();
            }
        }
        pop.findViewById(R.id.btn_custom_window_ok).performClick();
        HomeScreensTest.await(pop::isFinishing);
        assertEquals(BluetoothDevice.BOND_BONDED, bondState(second));
        // The unticked first buds stay unbonded.
        assertEquals(BluetoothDevice.BOND_NONE, bondState(first));
        assertEquals(second.mAddress, SharedPreferencesManager.getString("bonded_device_addr", ""));
    }

    private static int bondState(BudsStandIn buds) {
        // Bond state is read on the classic address, mClassicAddress, not the BLE one.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(buds.mClassicAddress).getBondState();
    }
}
