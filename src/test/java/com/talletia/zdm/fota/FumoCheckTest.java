package com.talletia.zdm.fota;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.talletia.hosts.DmServerStandIn;
import com.talletia.hosts.FotaPackageHost;
import com.talletia.zdm.update.UpdateController;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The UI FUMO session against the DM-server stand-in: check -> new package. */
@RunWith(RobolectricTestRunner.class)
public class FumoCheckTest {
    private DmServerStandIn mServer;
    private FotaPackageHost mPackage;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = ZdmTestSupport.startDmServer(mApp);
        mPackage = new FotaPackageHost("v1235", "Fixes", 2000).useBaseUrl(mServer.url(""));
        mServer.addContext("/fota", mPackage);
    }

    @After
    public void tearDown() {
        ZdmTestSupport.stopDmServer(mServer);
    }

    @Test
    public void checkFindsNewPackage() {
        mServer.addCommand("<Replace><CmdID>%d</CmdID><Item><Target><LocURI>./FUMO/FirmwareUpdate/DownloadAndUpdate/PkgURL"
                + "</LocURI></Target><Data>" + mPackage.getDdUrl() + "</Data></Item></Replace>");
        mServer.addCommand("<Exec><CmdID>%d</CmdID><Correlator>c1</Correlator><Item><Target>"
                + "<LocURI>./FUMO/FirmwareUpdate/DownloadAndUpdate</LocURI></Target></Item></Exec>");
        ZdmTestSupport.startUiFumo(mApp);
        ZdmTestSupport.await(() -> StorageUtil.getInt(mApp, OtaConstants.getFotaStatusKey(), 0) == 1, 1500);
        assertEquals("v1235", StorageUtil.getString(mApp, OtaConstants.getTargetVersionKey(), ""));
        assertEquals("Fixes", StorageUtil.getString(mApp, OtaConstants.getReleaseNotesKey(), ""));

        // The offer is turned down (the app's cancel): the waiting session ends.
        UpdateController.getInstance(mApp).cancelUpdate();
    }
}
