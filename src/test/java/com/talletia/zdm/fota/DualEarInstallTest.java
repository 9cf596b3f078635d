package com.talletia.zdm.fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.talletia.hosts.BudsStandIn;
import com.talletia.hosts.FotaPackageHost;
import com.talletia.zdm.application.service.BesOTA;
import com.talletia.zdm.application.service.ZdmServiceHandler;
import com.talletia.zdm.download.description.cache.DownloadLogDao;
import com.talletia.zdm.fota.update.store.ConfigStore;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;
import com.talletia.zdm.zdmforapp.MainActivity;
import com.talletia.zdm.zdmforapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Install, resumed after an interruption (buds found in OTA mode, BES_OTA extras): "continue" sends the
 * downloaded package to both ears over BLE and the ears come back with the new version.
 */
@RunWith(RobolectricTestRunner.class)
public class DualEarInstallTest {
    @Test
    public void continueInstallsBothEars() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BudsStandIn buds = ZdmTestSupport.newBuds();
        // The interrupted install left both ears in OTA mode.
        ReflectionHelpers.setField(buds, "mLeftOta", true);
        ReflectionHelpers.setField(buds, "mRightOta", true);
        ZdmTestSupport.initService();

        // What the scan found, as PopWindowActivity hands it over.
        String ble = ZdmTestSupport.sClassicAddress.replace(":60:", ":70:");
        Intent intent = new Intent(app, MainActivity.class).putExtra("BES_OTA_SEARCHED", true)
                .putExtra("BLE_ADDRESS", ble).putExtra("OTA_MODEL", "EB66G")
                .putExtra("OTA_ADDRESS_LEFT", BudsStandIn.OTA_ADDRESS).putExtra("OTA_ADDRESS_RIGHT", BudsStandIn.OTA_ADDRESS)
                .putExtra("OTA_VERSION_LEFT", "v1025").putExtra("OTA_VERSION_RIGHT", "v1025");
        BesOTA.setBesOtaSearched(true);
        BesOTA.setBleAddr(ble);

        // The package downloaded before the interruption, waiting for install.
        FotaPackageHost host = new FotaPackageHost("v1235", "Fixes", 2000);
        DownloadLogDao dao = DownloadLogDao.getInstance(app);
        dao.hasSpace(host.getPackage().length, "");
        Files.write(new File(dao.getDirectory(), dao.getPath()).toPath(), host.getPackage());
        StorageUtil.saveInt(app, OtaConstants.getFotaStatusKey(), 3);
        StorageUtil.saveString(app, OtaConstants.preUpdatingDeviceIdKey, ble.replace(":", ""));
        StorageUtil.saveString(app, OtaConstants.getTargetVersionKey(), "v1235");
        ConfigStore.getInstance(app).setBoolean("start_install", true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Button button = activity.findViewById(R.id.progressButton);
        assertEquals(activity.getString(R.string.continueinstall), button.getText().toString());
        button.performClick();
        ZdmTestSupport.runStartedServices(ZdmServiceHandler.REQUEST_UI_FUMO_SESSION);

        ZdmTestSupport.await(() -> StorageUtil.getInt(app, OtaConstants.getFotaStatusKey(), 0) == 5, 1500);
        byte[] version = {1, 2, 3, 5};
        assertArrayEquals(version, (byte[]) ReflectionHelpers.getField(buds, "mLeftVersion"));
        assertArrayEquals(version, (byte[]) ReflectionHelpers.getField(buds, "mRightVersion"));
        assertFalse(buds.isInOtaMode(true) || buds.isInOtaMode(false));
    }
}
