package com.talletia.zdm.fota;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.Button;
import android.widget.TextView;

import com.talletia.hosts.DmServerStandIn;
import com.talletia.hosts.FotaPackageHost;
import com.talletia.zdm.application.ZdmUpdateResultUtil;
import com.talletia.zdm.update.UpdateController;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;
import com.talletia.zdm.zdmforapp.MainActivity;
import com.talletia.zdm.zdmforapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


/** The update screen's check against the DM-server stand-in: check -> new package, which stays offered. */
@RunWith(RobolectricTestRunner.class)
public class FumoCheckTest {
    private DmServerStandIn mServer;
    private FotaPackageHost mPackage;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = ZdmTestSupport.startDmServer(mApp);
        mPackage = ZdmTestSupport.publishPackage(mServer, 2000);
    }

    @After
    public void tearDown() {
        ZdmTestSupport.stopDmServer(mServer);
    }

    @Test
    public void checkFindsNewPackage() {
        // The update screen's check, with the buds' re-sync (REQUEST_DEVICE_BOUND) on the way.
        ZdmTestSupport.connectBuds(ZdmTestSupport.newBuds());
        MainActivity activity = ZdmTestSupport.openUpdateScreen(null);
        TextView version = activity.findViewById(R.id.list_file_version);
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices() && "v1235".equals(version.getText().toString()), 1500);
        assertEquals("Fixes", StorageUtil.getString(mApp, OtaConstants.getReleaseNotesKey(), ""));
        // The offer stays: the package waits for the user, the badge is set.
        ZdmTestSupport.runStartedServices();
        ShadowLooper.idleMainLooper();
        assertEquals(1, StorageUtil.getInt(mApp, OtaConstants.getFotaStatusKey(), 0));
        assertEquals(true, ZdmUpdateResultUtil.hasNewFotaPackage().getValue());
        assertEquals(activity.getString(R.string.update),
                ((Button) activity.findViewById(R.id.progressButton)).getText().toString());
        // The new-package status went to the report server.
        ZdmTestSupport.await(() -> mPackage.getReports().stream().anyMatch(r -> r.startsWith("type=605&")), 250);

        // The offer is turned down (the app's cancel): the waiting session ends.
        UpdateController.getInstance(mApp).cancelUpdate();
    }
}
