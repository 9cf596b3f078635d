package com.talletia.zdm.fota;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.talletia.hosts.BudsStandIn;
import com.talletia.hosts.DmServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Install from the update screen of a package that the server damaged. */
@RunWith(RobolectricTestRunner.class)
public class DamagedPackageTest {
    /** A downloaded package whose zip is cut short is refused as a bad update file; no ear gets a byte. */
    @Test
    public void aPackageThatDoesNotUnzipWholeIsNotInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BudsStandIn buds = ZdmTestSupport.newBuds();
        ZdmTestSupport.connectBuds(buds);
        DmServerStandIn server = ZdmTestSupport.startDmServer(app);
        ZdmTestSupport.publishPackage(server, 2000).cutPackage(500);
        Intent dialog = DualEarInstallTest.dialogOfUpdate(app, ZdmTestSupport.openUpdateScreen(null));
        assertEquals(5, dialog.getIntExtra("type", -1));
        assertEquals(0, buds.getInstalledImage("right").length + buds.getInstalledImage("left").length
                + buds.getOtaImage("right").length + buds.getOtaImage("left").length);
        ZdmTestSupport.stopDmServer(server);
    }
}
