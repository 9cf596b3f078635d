package com.talletia.zdm.fota;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.talletia.hosts.DmServerStandIn;
import com.talletia.zdm.fota.update.store.ConfigStore;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The UI FUMO session against the DM-server stand-in: the install result goes out as generic alert 1226. */
@RunWith(RobolectricTestRunner.class)
public class FumoReportTest {
    private DmServerStandIn mServer;
    private final List<String> mReports = new CopyOnWriteArrayList<>();
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = ZdmTestSupport.startDmServer(mApp);
        mServer.onAlert(1226, (code, items) -> {
            for (Map<String, String> item : items) {
                mReports.add(String.valueOf(item.get("Data")));
            }
        });
    }

    @After
    public void tearDown() {
        ZdmTestSupport.stopDmServer(mServer);
    }

    @Test
    public void installedResultIsReported() {
        // Installed (status 5; the FUMO session persisted its report phase) and the buds' version
        // changed since: the check reports 200 first.
        ConfigStore.getInstance(mApp).setInt("fumo_phase", 5);
        ConfigStore.getInstance(mApp).setString("correlator", "c1");
        StorageUtil.saveInt(mApp, OtaConstants.getFotaStatusKey(), 5);
        StorageUtil.saveString(mApp, OtaConstants.getPreDeviceVersionKey(), "v0001");
        ZdmTestSupport.startUiFumo(mApp);
        ZdmTestSupport.await(() -> mReports.contains("200"), 1500);
        assertEquals(0, StorageUtil.getInt(mApp, OtaConstants.getFotaStatusKey(), -1));
    }
}
