package com.talletia.livebudsapp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talletia.hosts.BudsStandIn;
import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.GlobalConfigSpUtil;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;
import com.talletia.livebudsapp.deviceDetail.DeviceDetailActivity;
import com.talletia.livebudsapp.touch.AdvancedHeadsetTouchActivity;
import com.talletia.livebudsapp.touch.LowHeadsetTouchActivity;
import com.talletia.sports.devices.Data.DeviceInfo;
import com.talletia.sports.watch.Watch;
import com.talletia.sports.watch.WatchManager;

import com.talletia.zdm.fota.ZdmTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** From the app's start with bound buds (stand-in): home, touch gestures, noise-cancel, game mode,
 * factory restore, the gesture guide, rename, remove and add again. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** One bound-buds scenario: the BLE singletons live for the whole JVM, so the buds are bound once. */
    @Test
    public void boundBudsHomeTouchRenameAndRemove() {
        Watch watch = bindBuds();
        BudsStandIn buds = BudsStandIn.current();
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        CurrentDeviceFragment home = (CurrentDeviceFragment) main.getSupportFragmentManager()
                .findFragmentByTag(CurrentDeviceFragment.class.getSimpleName());
        assertNotNull(home);
        await(() -> home.findPreference("preference_touch_operation").isVisible());
        // battery row: the stand-in's levels (left 80, right 70, case 60)
        await(() -> shows(home.getView(), "80") && shows(home.getView(), "70") && shows(home.getView(), "60"));

        // touch gestures: pick, saved and sent; then restore the defaults
        FragmentActivity touch = Robolectric.buildActivity(AdvancedHeadsetTouchActivity.class).setup().visible().get();
        View singleClick = touch.findViewById(R.id.headset_touch_single_click);
        // position 2 = volume up, sent as function 05 for the left single tap (key 01)
        pickGesture(singleClick, 2);
        assertEquals(2, GlobalConfigSpUtil.getInt(AdvancedHeadsetTouchActivity.SINGLE_CLICK_LEFT_EAR_KEY, -1));
        await(() -> buds.getTouchFunction(1) == 5);
        assertEquals(touch.getString(R.string.volume_increase),
                ((TextView) singleClick.findViewById(R.id.headset_touch_label_left)).getText().toString());
        // position 1 = switch mode / reject call: function 0C for the left triple tap (key 03), 09 in calls (0B)
        View tripleClick = touch.findViewById(R.id.headset_touch_triple_click);
        pickGesture(tripleClick, 1);
        await(() -> buds.getTouchFunction(3) == 0x0C && buds.getTouchFunction(0x0B) == 0x09);
        // the right double tap's volume up goes to its key 05 and, in calls, 0D
        pickGesture(touch.findViewById(R.id.headset_touch_double_click), R.id.headset_touch_label_right, 2);
        await(() -> buds.getTouchFunction(5) == 5 && buds.getTouchFunction(0x0D) == 5);
        assertEquals(touch.getString(R.string.mode_switch_reject_call),
                ((TextView) tripleClick.findViewById(R.id.headset_touch_label_left)).getText().toString());
        shadowOf(touch).clickMenuItem(R.id.action_restore);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the buds go back to the product's defaults (left single tap 06 = volume down, position 1),
        // which the screen shows now and on the next open
        await(() -> GlobalConfigSpUtil.getInt(AdvancedHeadsetTouchActivity.SINGLE_CLICK_LEFT_EAR_KEY, -1) == 1);
        assertEquals(6, buds.getTouchFunction(1));
        assertEquals(4, buds.getTouchFunction(3));
        assertEquals(touch.getString(R.string.volume_reduction),
                ((TextView) singleClick.findViewById(R.id.headset_touch_label_left)).getText().toString());
        View reopened = Robolectric.buildActivity(AdvancedHeadsetTouchActivity.class).setup().get()
                .findViewById(R.id.headset_touch_triple_click);
        assertEquals(touch.getString(R.string.wake_up_voice_assistant),
                ((TextView) reopened.findViewById(R.id.headset_touch_label_left)).getText().toString());

        // noise-cancel: the denoise button sends the last scene (traffic 02), a scene tap sends its own
        View card = home.getListView();
        card.findViewById(R.id.btn_denoise).performClick();
        await(() -> buds.getDenoiseMode() == 2);
        card.findViewById(R.id.headset_denoise_outhome).performClick();
        await(() -> buds.getDenoiseMode() == 3);
        ViewPager modes = card.findViewById(R.id.mode_view_pager);
        assertEquals(0, modes.getCurrentItem());
        // a battery report rebinds home's rows; the card keeps the buds' mode
        buds.setBattery(55, false, 70, false, 60, true);
        await(() -> shows(home.getView(), "55"));
        assertEquals(0, modes.getCurrentItem());
        // game mode switch
        SwitchPreference game = home.findPreference("preference_switch_game_mode");
        game.performClick();
        await(() -> buds.getGameMode() == 1);
        // restore factory settings: FF 02 01 00; the buds report normal mode, game off -> the screen follows
        home.onPreferenceTreeClick(home.findPreference("preference_restore"));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> modes.getCurrentItem() == 2 && !game.isChecked());
        assertTrue(buds.getWrites().contains("1001:FF020100"));
        assertEquals(0, buds.getDenoiseMode());

        // the other model's gesture guide shows its fixed table
        View low = Robolectric.buildActivity(LowHeadsetTouchActivity.class).setup().get()
                .findViewById(R.id.headset_touch_long_press);
        assertEquals(touch.getString(R.string.next_song_reject_call),
                ((TextView) low.findViewById(R.id.headset_touch_label_right)).getText().toString());

        // rename: saved and read back
        FragmentActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class).setup().get();
        ((EditText) detail.findViewById(R.id.device_name_summary)).setText("Office buds");
        shadowOf(detail).clickMenuItem(R.id.action_rename);
        assertEquals("Office buds", watch.getNameString());
        FragmentActivity again = Robolectric.buildActivity(DeviceDetailActivity.class).setup().get();
        assertEquals("Office buds",
                ((EditText) again.findViewById(R.id.device_name_summary)).getText().toString());

        // remove the device: unpaired, forgotten, back to adding
        home.onPreferenceTreeClick(home.findPreference("preference_delete"));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "".equals(SharedPreferencesManager.getString("bonded_device_addr", null)));
        Intent adding = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceAddingActivity.class.getName(), adding.getComponent().getClassName());
        assertTrue(!buds.isPairedWithPhone());

        // add the same buds again: the scan home left running times out, "Search again" lists the
        // buds, OK pairs them anew, home connects
        FragmentActivity addingScreen = Robolectric.buildActivity(DeviceAddingActivity.class, adding).setup().get();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(addingScreen.findViewById(R.id.layout_rescan).isShown());
        addingScreen.findViewById(R.id.re_scanning).performClick();
        FragmentActivity pop = openSearchPopUp();
        await(() -> ((TextView) pop.findViewById(R.id.device_item_name)).getText().length() > 0);
        pop.findViewById(R.id.btn_custom_window_ok).performClick();
        await(pop::isFinishing);
        FragmentActivity home2 = Robolectric.buildActivity(MainActivity.class, shadowOf(pop).getNextStartedActivity())
                .setup().visible().get();
        await(() -> shows(home2.findViewById(android.R.id.content), main.getString(R.string.connected)));
    }

    private static Watch bindBuds() {
        String suffix = String.format("%02X", new Random().nextInt(200));
        BudsStandIn buds = BudsStandIn.powerOn("C0:FF:EE:30:66:" + suffix, "C0:FF:EE:40:66:" + suffix,
                BudsStandIn.DEFAULT_NAME).bindToDefaultAdapter().bondClassic();
        DeviceInfo scanned = new DeviceInfo(buds.scanResult());
        scanned.mMasterAddress = buds.mClassicAddress; // as the scan parses it from the advert
        WatchManager.get().connectNewWatch(scanned, true, false);
        Watch watch = WatchManager.get().getCurWatch();
        await(() -> watch.isBound() && watch.getVersionAndOtaAddressLD().getValue() != null
                && buds.mAddress.equals(SharedPreferencesManager.getString("bonded_device_addr", "")));
        return watch;
    }

    /** Opens the search pop-up that the adding screen started. */
    static FragmentActivity openSearchPopUp() {
        AtomicReference<Intent> started = new AtomicReference<>();
        await(() -> started.updateAndGet(i -> i != null ? i : shadowOf(app()).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(PopSearchedDeviceDilogActivity.class, started.get()).setup().visible().get();
    }

    /** Opens the gesture list of a row's left ear and picks a position. */
    private static void pickGesture(View row, int position) {
        pickGesture(row, R.id.headset_touch_label_left, position);
    }

    /** Opens the gesture list of a row's ear label and picks a position. */
    private static void pickGesture(View row, int label, int position) {
        row.findViewById(label).performClick();
        RecyclerView list = shadowOf(app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_window_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, 2000);
        list.getChildAt(position).performClick();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void await(BooleanSupplier condition) {
        ZdmTestSupport.await(condition, 500);
    }
}
