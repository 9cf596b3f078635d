package com.talletia.zdm.fota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.talletia.hosts.BudsStandIn;
import com.talletia.hosts.DmServerStandIn;
import com.talletia.livebudsapp.home.PopWindowActivity;
import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.zdmforapp.MainActivity;
import com.talletia.zdm.zdmforapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The right ear (installed first) drops its link; home's pop-up resumes it alone and the left ear
 * keeps its version, so the update screen reports 403 and the next check offers the package again.
 */
@RunWith(RobolectricTestRunner.class)
public class UnchangedVersionReportTest {
    @Test
    public void aResumeThatLeavesTheVersionIsReported403AndOfferedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BudsStandIn buds = ZdmTestSupport.newBuds();
        ZdmTestSupport.connectBuds(buds);
        DmServerStandIn server = ZdmTestSupport.startDmServer(app);
        ZdmTestSupport.publishPackage(server, 2000);
        MainActivity activity = DualEarInstallTest.installCutOn(app, buds, "right");
        activity.finish();

        Robolectric.buildActivity(com.talletia.livebudsapp.home.MainActivity.class).setup().visible();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Intent found = DualEarInstallTest.nextStarted(app, PopWindowActivity.class);
        assertEquals(BudsStandIn.OTA_ADDRESS_RIGHT, found.getStringExtra("OTA_ADDRESS_RIGHT"));
        PopWindowActivity popUp = Robolectric.buildActivity(PopWindowActivity.class, found).setup().get();
        popUp.findViewById(com.talletia.livebudsapp.R.id.btn_custom_window_ok).performClick();
        MainActivity resumed = ZdmTestSupport.openUpdateScreen(shadowOf(popUp).getNextStartedActivity());
        Button resume = resumed.findViewById(R.id.progressButton);
        resume.performClick();
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices()
                && resumed.getString(R.string.complete).equals(resume.getText().toString()), 3000);
        assertEquals(0, buds.getInstalledImage("left").length);
        resumed.finish();

        // The screen opened next reports the unchanged version as 403 ...
        MainActivity reporting = ZdmTestSupport.openUpdateScreen(null);
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices() && server.reports.size() == 1, 500);
        assertEquals("403", server.reports.get(0).get("Data"));
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices() && !DmEngine.getInstance().isBusy(), 1500);
        reporting.finish();
        // ... and the next check offers the package again.
        MainActivity next = ZdmTestSupport.openUpdateScreen(null);
        Button offer = next.findViewById(R.id.progressButton);
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices()
                && next.getString(R.string.update).equals(offer.getText().toString()), 1500);
        server.stop();
    }
}
