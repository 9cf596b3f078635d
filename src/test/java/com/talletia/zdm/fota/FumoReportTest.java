package com.talletia.zdm.fota;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.talletia.hosts.DmServerStandIn;
import com.talletia.hosts.FotaPackageHost;
import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.fota.update.store.ConfigStore;
import com.talletia.zdm.update.UpdateController;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The UI FUMO session against the DM-server stand-in: an install's or a cancel's result goes out as generic alert 1226. */
@RunWith(RobolectricTestRunner.class)
public class FumoReportTest {
    private DmServerStandIn mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = ZdmTestSupport.startDmServer(mApp);
    }

    @After
    public void tearDown() {
        ZdmTestSupport.stopDmServer(mServer);
    }

    @Test
    public void installedAndCancelledResultsAreReported() throws Exception {
        // Installed (status 5, e.g. by a resumed install: no FUMO phase persisted) and the buds'
        // version changed since: the check reports 200 first.
        ConfigStore.getInstance(mApp).setString("correlator", "c0");
        StorageUtil.saveInt(mApp, OtaConstants.getFotaStatusKey(), 5);
        StorageUtil.saveString(mApp, OtaConstants.getPreDeviceVersionKey(), "v0001");
        ZdmTestSupport.startUiFumo(mApp);
        ZdmTestSupport.await(() -> mServer.reports.size() == 1, 1500);
        assertEquals("200", mServer.reports.get(0).get("Data"));
        assertEquals("c0", mServer.reports.get(0).get("Correlator"));
        assertEquals(0, StorageUtil.getInt(mApp, OtaConstants.getFotaStatusKey(), -1));

        // The next check finds a package (and sends no report); it is downloaded, then its install
        // is cancelled: the report carries the cancel's code.
        ZdmTestSupport.await(() -> !DmEngine.getInstance().isBusy(), 1500);
        FotaPackageHost pkg = new FotaPackageHost("v1235", "Fixes", 2000).useBaseUrl(mServer.url(""));
        mServer.addContext("/fota", pkg);
        mServer.offerPackage("v1235", pkg.getDdUrl());
        ZdmTestSupport.startUiFumo(mApp);
        ZdmTestSupport.await(() -> StorageUtil.getInt(mApp, OtaConstants.getFotaStatusKey(), 0) == 1, 1500);
        ZdmTestSupport.awaitUserQuestion();
        assertEquals(1, mServer.reports.size());
        ZdmTestSupport.startUiFumo(mApp);
        ZdmTestSupport.await(() -> StorageUtil.getInt(mApp, OtaConstants.getFotaStatusKey(), 0) == 3, 1500);
        ZdmTestSupport.awaitUserQuestion();
        UpdateController.getInstance(mApp).cancelUpdate();
        ZdmTestSupport.await(() -> mServer.reports.size() == 2, 1500);
        Map<String, String> report = mServer.reports.get(1);
        assertEquals("401", report.get("Data"));
        assertEquals("./FUMO/FirmwareUpdate/DownloadAndUpdate", report.get("LocURI"));
        assertEquals("org.openmobilealliance.dm.firmwareupdate.downloadandupdate", report.get("Type"));
        assertEquals("c1", report.get("Correlator"));
    }
}
