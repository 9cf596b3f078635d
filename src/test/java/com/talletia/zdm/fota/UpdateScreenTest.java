package com.talletia.zdm.fota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.talletia.hosts.BudsStandIn;
import com.talletia.hosts.DmServerStandIn;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;
import com.talletia.zdm.zdmforapp.DialogActivity;
import com.talletia.zdm.zdmforapp.MainActivity;
import com.talletia.zdm.zdmforapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The update screen: a first check ends up to date; the stored "new package" is shown; Update first
 * checks the buds' battery.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    @Test
    public void firstCheckUpToDateThenStoredPackageShownAndLowBatteryStopsUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BudsStandIn buds = ZdmTestSupport.newBuds();
        buds.setBattery(30, false, 35, false, 60, true);
        // connectBuds returns only once the watch is bound and has its version and OTA address, so
        // the screen opened below sees synced buds.
        ZdmTestSupport.connectBuds(buds);
        // This also runs the REQUEST_INIT start and points the app's config at the server, so it
        // must come before the screen opens.
        DmServerStandIn server = ZdmTestSupport.startDmServer(app);
        // The first check (nothing published) with the buds' re-sync (REQUEST_DEVICE_BOUND) on the way.
        MainActivity checking = ZdmTestSupport.openUpdateScreen(null);
        TextView checkingText = checking.findViewById(R.id.checking_text);
        // runStartedServices always returns true; it is here so that each poll round runs any
        // newly queued ZdmService start before the text is compared.
        ZdmTestSupport.await(() -> ZdmTestSupport.runStartedServices()
                && checking.getString(R.string.no_package).equals(checkingText.getText().toString()), 1500);
        // Waits for the engine to go idle first, so the first check's session cannot overwrite the
        // values stored next.
        ZdmTestSupport.stopDmServer(server);

        StorageUtil.saveInt(app, OtaConstants.getFotaStatusKey(), 1);
        StorageUtil.saveString(app, OtaConstants.getTargetVersionKey(), "v1235");
        StorageUtil.saveString(app, OtaConstants.getReleaseNotesKey(), "Better sound");
        StorageUtil.saveLong(app, OtaConstants.getTotalSizeKey(), 1500000L);

        MainActivity activity = ZdmTestSupport.openUpdateScreen(null);
        assertEquals("v1235", ((TextView) activity.findViewById(R.id.list_file_version)).getText().toString());
        assertEquals("Better sound", ((TextView) activity.findViewById(R.id.description)).getText().toString());
        // The size is shown in decimal megabytes with two decimals: 1500000 / 1000000 = 1.50.
        assertEquals("1.50 MB", ((TextView) activity.findViewById(R.id.list_file_size)).getText().toString());
        Button update = activity.findViewById(R.id.progressButton);
        assertEquals(activity.getString(R.string.update), update.getText().toString());

        // The buds report 30 % and 35 % (below 40 %): the low-battery dialog instead of a download.
        update.performClick();
        // The intent the click asked for; its "type" extra 1 selects the low-battery dialog, and
        // -1 would mean the extra is missing.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("type", -1));
    }
}
