package com.talletia.zdm.fota;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.Button;

import com.talletia.hosts.BudsStandIn;
import com.talletia.hosts.DmServerStandIn;
import com.talletia.sports.watch.Watch;
import com.talletia.zdm.zdmforapp.MainActivity;
import com.talletia.zdm.zdmforapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An ear drops its link mid-install: after the "connection lost" dialog the update screen offers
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
        MainActivity activity = DualEarInstallTest.installCutOn(app, buds, "right");
        Button button = activity.findViewById(R.id.progressButton);
        ZdmTestSupport.await(() -> activity.getString(R.string.continueinstall).equals(button.getText().toString()), 100);
        button.performClick();
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices()
                && activity.getString(R.string.complete).equals(button.getText().toString()), 3000);
        assertEquals(2000, buds.getInstalledImage("left").length);
        assertEquals(2000, buds.getInstalledImage("right").length);
        ZdmTestSupport.await(() -> "01020305".equals(watch.getVersionAndOtaAddressLD().getValue().get("left_version")), 500);
        activity.finish();
        // The version changed: the update screen opened next reports 200.
        ZdmTestSupport.openUpdateScreen(null);
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices() && server.reports.size() == 1, 500);
        assertEquals("200", server.reports.get(0).get("Data"));
        ZdmTestSupport.stopDmServer(server);
    }
}
