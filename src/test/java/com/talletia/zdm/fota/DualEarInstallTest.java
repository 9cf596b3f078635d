package com.talletia.zdm.fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.talletia.hosts.BudsStandIn;
import com.talletia.hosts.DmServerStandIn;
import com.talletia.hosts.FotaPackageHost;
import com.talletia.livebudsapp.home.PopWindowActivity;
import com.talletia.sports.watch.Watch;
import com.talletia.zdm.zdmforapp.DialogActivity;
import com.talletia.zdm.zdmforapp.MainActivity;
import com.talletia.zdm.zdmforapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Install from the update screen: the downloaded package goes to both ears over BLE. An ear that
 * drops its link mid-transfer stays in OTA mode; the app opened again finds it (home's OTA scan),
 * its "update failed" pop-up leads to "Continue install", and both ears end on the new version.
 */
@RunWith(RobolectricTestRunner.class)
public class DualEarInstallTest {
    @Test
    public void anInstallCutOnOneEarResumesFromHomesPopUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BudsStandIn buds = ZdmTestSupport.newBuds();
        Watch watch = ZdmTestSupport.connectBuds(buds);
        DmServerStandIn server = ZdmTestSupport.startDmServer(app);
        FotaPackageHost host = ZdmTestSupport.publishPackage(server, 2000);
        // The left ear (updated second) goes out of range; it stays in OTA mode.
        MainActivity activity = installCutOn(app, buds, "left").get();
        assertTrue(buds.getInstalledImage("right").length > 0 && buds.isInOtaMode(true)
                && buds.getOtaImage("left").length >= 1000);
        activity.finish();

        // The app is opened again: home's scan of OTA mode finds the left ear and opens the pop-up.
        Intent found = homesOtaPopUp(app);
        assertEquals(BudsStandIn.OTA_ADDRESS_LEFT, found.getStringExtra("OTA_ADDRESS_LEFT"));
        assertEquals("", found.getStringExtra("OTA_ADDRESS_RIGHT"));
        MainActivity resumed = acceptPopUp(found);
        Button button = resumed.findViewById(R.id.progressButton);
        assertEquals(resumed.getString(R.string.continueinstall), button.getText().toString());
        button.performClick();
        awaitInstalled(resumed, buds, watch, "v1235", "01020305");
        // Both ears are out of OTA mode: the app opened again offers no update of them.
        assertNull(homesOtaPopUp(app));
        // Each step's status form (user start, downloaded, installing, installed) reached the report server.
        ZdmTestSupport.await(() -> Stream.of(114, 115, 119, 120).allMatch(type -> host.getReports().stream()
                .anyMatch(form -> form.startsWith("type=" + type + "&"))), 250);
        // The next check reports the install's result to the DM server first.
        ZdmTestSupport.startUiFumo(app);
        ZdmTestSupport.await(() -> server.reports.size() == 1, 500);
        assertEquals("200", server.reports.get(0).get("Data"));
        assertEquals("./FUMO/FirmwareUpdate/DownloadAndUpdate", server.reports.get(0).get("LocURI"));
        ZdmTestSupport.stopDmServer(server);
    }

    /**
     * The update started from the update screen; the ear goes out of range halfway through its
     * image, and the user is told the link was lost (DialogActivity type 3).
     */
    static ActivityController<MainActivity> installCutOn(Application app, BudsStandIn buds, String ear) {
        ActivityController<MainActivity> screen = ZdmTestSupport.updateScreen(null);
        buds.cutOtaLinkAt(ear, 1000);
        assertEquals(3, dialogOfUpdate(app, screen.get()).getIntExtra("type", -1));
        return screen;
    }

    /** "Update" tapped once the screen offers it; the dialog (DialogActivity) the install ends in. */
    static Intent dialogOfUpdate(Application app, MainActivity activity) {
        Button update = activity.findViewById(R.id.progressButton);
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices()
                && activity.getString(R.string.update).equals(update.getText().toString()), 1500);
        update.performClick();
        Intent[] dialog = new Intent[1];
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices()
                && (dialog[0] != null || (dialog[0] = nextStarted(app, DialogActivity.class)) != null), 3000);
        return dialog[0];
    }

    /** The app opened again: the pop-up that home's scan of OTA mode opens, or null. */
    static Intent homesOtaPopUp(Application app) {
        Robolectric.buildActivity(com.talletia.livebudsapp.home.MainActivity.class).setup().visible();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        return nextStarted(app, PopWindowActivity.class);
    }

    /** OK on that pop-up opens the update screen. */
    static MainActivity acceptPopUp(Intent found) {
        PopWindowActivity popUp = Robolectric.buildActivity(PopWindowActivity.class, found).setup().get();
        popUp.findViewById(com.talletia.livebudsapp.R.id.btn_custom_window_ok).performClick();
        return ZdmTestSupport.openUpdateScreen(shadowOf(popUp).getNextStartedActivity());
    }

    /** The next activity the app started from its context that is of this class, or null. */
    static Intent nextStarted(Application app, Class<?> activity) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !activity.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** Both ears got their image of the package, the buds report its version, the screen its complete view. */
    private static void awaitInstalled(MainActivity activity, BudsStandIn buds, Watch watch, String version,
            String reported) {
        Button button = activity.findViewById(R.id.progressButton);
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices()
                && activity.getString(R.string.complete).equals(button.getText().toString()), 3000);
        assertArrayEquals(FotaPackageHost.earImage(version, 2000, 2), buds.getInstalledImage("left"));
        assertArrayEquals(FotaPackageHost.earImage(version, 2000, 1), buds.getInstalledImage("right"));
        assertFalse(buds.isInOtaMode(true) || buds.isInOtaMode(false));
        ZdmTestSupport.await(() -> {
            Map<String, String> record = watch.getVersionAndOtaAddressLD().getValue();
            return reported.equals(record.get("left_version")) && reported.equals(record.get("right_version"));
        }, 500);
    }
}
