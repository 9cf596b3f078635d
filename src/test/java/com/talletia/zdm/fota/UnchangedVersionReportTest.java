package com.talletia.zdm.fota;

import static org.junit.Assert.assertEquals;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.talletia.hosts.BudsStandIn;
import com.talletia.hosts.DmServerStandIn;
import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.zdmforapp.MainActivity;
import com.talletia.zdm.zdmforapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        DualEarInstallTest.installCutOn(app, buds, "right").get().finish();

        Intent found = DualEarInstallTest.homesOtaPopUp(app);
        assertEquals(BudsStandIn.OTA_ADDRESS_RIGHT, found.getStringExtra("OTA_ADDRESS_RIGHT"));
        MainActivity resumed = DualEarInstallTest.acceptPopUp(found);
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
