package com.talletia.zdm.fota;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.Button;

import com.talletia.hosts.BudsStandIn;
import com.talletia.hosts.DmServerStandIn;
import com.talletia.sports.watch.Watch;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;
import com.talletia.zdm.zdmforapp.MainActivity;
import com.talletia.zdm.zdmforapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * An ear drops its link mid-install: back from the "connection lost" dialog the update screen offers
 * "Continue install", a tap there installs both ears, and the screen opened next reports 200.
 */
@RunWith(RobolectricTestRunner.class)
public class ContinueInstallTest {
    @Test
    public void continueInstallOnTheScreenAfterALostLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BudsStandIn buds = ZdmTestSupport.newBuds();
        Watch watch = ZdmTestSupport.connectBuds(buds);
        DmServerStandIn server = ZdmTestSupport.startDmServer(app);
        ZdmTestSupport.publishPackage(server, 2000);
        ActivityController<MainActivity> screen = DualEarInstallTest.installCutOn(app, buds, "right");
        // The dialog covers the screen; the user reads it and closes it, and the screen comes back.
        Thread.sleep(500);
        screen.pause().resume();
        // Progress posts still queued from the transfer leave the view as it is.
        ShadowLooper.idleMainLooper();
        MainActivity activity = screen.get();
        Button button = activity.findViewById(R.id.progressButton);
        assertEquals(activity.getString(R.string.continueinstall), button.getText().toString());
        button.performClick();
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices()
                && activity.getString(R.string.complete).equals(button.getText().toString()), 3000);
        assertEquals(2000, buds.getInstalledImage("left").length);
        assertEquals(2000, buds.getInstalledImage("right").length);
        // no side is left saved for the next resumed install, which reads it as an int
        assertEquals(-1, StorageUtil.getInt(app, OtaConstants.applySelectedKey, -1));
        ZdmTestSupport.await(() -> "01020305".equals(watch.getVersionAndOtaAddressLD().getValue().get("left_version")), 500);
        activity.finish();
        // The version changed: the update screen opened next reports 200.
        ZdmTestSupport.openUpdateScreen(null);
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices() && server.reports.size() == 1, 500);
        assertEquals("200", server.reports.get(0).get("Data"));
        ZdmTestSupport.stopDmServer(server);
    }
}
