package com.talletia.zdm.fota;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.talletia.hosts.DmServerStandIn;
import com.talletia.hosts.FotaPackageHost;
import com.talletia.zdm.application.service.ZdmServiceCaller;
import com.talletia.zdm.application.service.ZdmServiceHandler;
import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.fota.update.store.ConfigStore;
import com.talletia.zdm.update.UpdateController;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;
import com.talletia.zdm.util.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The UI FUMO session against the DM-server stand-in: check -> new package. */
@RunWith(RobolectricTestRunner.class)
public class FumoCheckTest {
    private DmServerStandIn mServer;
    private FotaPackageHost mPackage;
    private final List<String> mReports = new CopyOnWriteArrayList<>();
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ZdmTestSupport.initService();
        mServer = new DmServerStandIn("ExampleCo", "srvsecret", "device", "devsecret");
        mPackage = new FotaPackageHost("v1235", "Fixes", 2000).useBaseUrl(mServer.url(""));
        mServer.addContext("/fota", mPackage);
        mServer.onAlert(1226, (code, items) -> {
            for (Map<String, String> item : items) {
                mReports.add(String.valueOf(item.get("Data")));
            }
        });
        ConfigStore config = ConfigStore.getInstance(mApp);
        config.setString("server_addr", mServer.url());
        config.setBoolean("key_server_modified", true);
        ShadowStatFs.registerStats(StorageUtils.findSdcardPath(mApp), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        ZdmTestSupport.await(() -> !DmEngine.getInstance().isBusy(), 1500);
        mServer.stop();
    }

    private void startUiFumo() {
        ZdmServiceCaller.getInstance(mApp).startServcieforUiFumoSession();
        ZdmTestSupport.runStartedServices(ZdmServiceHandler.REQUEST_UI_FUMO_SESSION);
    }

    @Test
    public void checkFindsNewPackage() {
        mServer.addCommand("<Replace><CmdID>%d</CmdID><Item><Target><LocURI>./FUMO/FirmwareUpdate/DownloadAndUpdate/PkgURL"
                + "</LocURI></Target><Data>" + mPackage.getDdUrl() + "</Data></Item></Replace>");
        mServer.addCommand("<Exec><CmdID>%d</CmdID><Correlator>c1</Correlator><Item><Target>"
                + "<LocURI>./FUMO/FirmwareUpdate/DownloadAndUpdate</LocURI></Target></Item></Exec>");
        startUiFumo();
        ZdmTestSupport.await(() -> StorageUtil.getInt(mApp, OtaConstants.getFotaStatusKey(), 0) == 1, 1500);
        assertEquals("v1235", StorageUtil.getString(mApp, OtaConstants.getTargetVersionKey(), ""));
        assertEquals("Fixes", StorageUtil.getString(mApp, OtaConstants.getReleaseNotesKey(), ""));

        // The offer is turned down (the app's cancel): the waiting session ends.
        UpdateController.getInstance(mApp).cancelUpdate();
    }
}
