package com.talletia.zdm.fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.talletia.hosts.BudsStandIn;
import com.talletia.hosts.DmServerStandIn;
import com.talletia.hosts.FotaPackageHost;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;
import com.talletia.livebudsapp.home.PopWindowActivity;
import com.talletia.livebudsapp.module.FotaInvocation;
import com.talletia.sports.watch.Watch;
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

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Install from the update screen: the downloaded package goes to both ears over BLE and the ears
 * come back with the new version; an install interrupted with the ears in OTA mode resumes from
 * the "update failed" pop-up (BES_OTA extras) with "Continue install".
 */
@RunWith(RobolectricTestRunner.class)
public class DualEarInstallTest {
    @Test
    public void updateInstallsBothEarsAndAnInterruptedInstallResumes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BudsStandIn buds = ZdmTestSupport.newBuds();
        Watch watch = ZdmTestSupport.connectBuds(buds);
        DmServerStandIn server = ZdmTestSupport.startDmServer(app);
        FotaPackageHost host = ZdmTestSupport.publishPackage(server, 2000);
        MainActivity activity = ZdmTestSupport.openUpdateScreen(null);
        Button update = activity.findViewById(R.id.progressButton);
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices()
                && activity.getString(R.string.update).equals(update.getText().toString()), 1500);
        update.performClick();
        awaitInstalled(activity, buds, watch, "v1235", "01020305");
        // Each step's status form (user start, downloaded, installing, installed) reached the report server.
        ZdmTestSupport.await(() -> Stream.of(114, 115, 119, 120).allMatch(type -> host.getReports().stream()
                .anyMatch(form -> form.startsWith("type=" + type + "&"))), 250);
        // The next check reports the install's result to the DM server first.
        ZdmTestSupport.startUiFumo(app);
        ZdmTestSupport.await(() -> server.reports.size() == 1, 500);
        assertEquals("200", server.reports.get(0).get("Data"));
        assertEquals("./FUMO/FirmwareUpdate/DownloadAndUpdate", server.reports.get(0).get("LocURI"));
        ZdmTestSupport.stopDmServer(server);

        // An install cut short left both ears in OTA mode (the app's own command) and the package
        // waiting; the home screen's scan of OTA mode opens the pop-up with the ears' stored OTA
        // addresses (from the buds' version record).
        FotaInvocation.sendBothToOtaMode();
        ZdmTestSupport.await(() -> buds.isInOtaMode(true) && buds.isInOtaMode(false), 250);
        byte[] next = new FotaPackageHost("v1236", "Fixes", 2000).getPackage();
        DownloadLogDao dao = DownloadLogDao.getInstance(app);
        dao.hasSpace(next.length, "");
        Files.write(new File(dao.getDirectory(), dao.getPath()).toPath(), next);
        StorageUtil.saveInt(app, OtaConstants.getFotaStatusKey(), 3);
        StorageUtil.saveString(app, OtaConstants.getTargetVersionKey(), "v1236");
        ConfigStore.getInstance(app).setBoolean("start_install", true);
        Intent found = new Intent(app, PopWindowActivity.class).putExtra("BES_OTA_SEARCHED", true)
                .putExtra("BLE_ADDRESS", buds.mAddress).putExtra("OTA_MODEL", "EB66G")
                .putExtra("OTA_ADDRESS_LEFT", SharedPreferencesManager.getString(buds.mAddress + "-left_ota_address", ""))
                .putExtra("OTA_ADDRESS_RIGHT", SharedPreferencesManager.getString(buds.mAddress + "-right_ota_address", ""))
                .putExtra("OTA_VERSION_LEFT", "v1235").putExtra("OTA_VERSION_RIGHT", "v1235");
        PopWindowActivity popUp = Robolectric.buildActivity(PopWindowActivity.class, found).setup().get();
        popUp.findViewById(com.talletia.livebudsapp.R.id.btn_custom_window_ok).performClick();
        MainActivity resumed = ZdmTestSupport.openUpdateScreen(shadowOf(popUp).getNextStartedActivity());
        Button button = resumed.findViewById(R.id.progressButton);
        assertEquals(resumed.getString(R.string.continueinstall), button.getText().toString());
        button.performClick();
        awaitInstalled(resumed, buds, watch, "v1236", "01020306");
    }

    /** Both ears got their image of the package, the buds report its version, the screen its complete view. */
    private static void awaitInstalled(MainActivity activity, BudsStandIn buds, Watch watch, String version,
            String reported) {
        Button button = activity.findViewById(R.id.progressButton);
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices()
                && activity.getString(R.string.complete).equals(button.getText().toString()), 3000);
        assertArrayEquals(FotaPackageHost.earImage(version, 2000, 2), buds.getInstalledImage("left"));
        assertArrayEquals(FotaPackageHost.earImage(version, 2000, 1), buds.getInstalledImage("right"));
        assertFalse(buds.isInOtaMode(true) || buds.isInOtaMode(false));
        ZdmTestSupport.await(() -> {
            Map<String, String> record = watch.getVersionAndOtaAddressLD().getValue();
            return reported.equals(record.get("left_version")) && reported.equals(record.get("right_version"));
        }, 500);
    }
}
