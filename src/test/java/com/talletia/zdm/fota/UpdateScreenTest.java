package com.talletia.zdm.fota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;
import com.talletia.zdm.zdmforapp.DialogActivity;
import com.talletia.zdm.zdmforapp.MainActivity;
import com.talletia.zdm.zdmforapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The update screen shows the stored "new package"; Update first checks the buds' battery. */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    @Test
    public void storedNewPackageShownAndLowBatteryStopsUpdate() {
        Application app = RuntimeEnvironment.getApplication();
        ZdmTestSupport.initService();
        StorageUtil.saveInt(app, OtaConstants.getFotaStatusKey(), 1);
        StorageUtil.saveString(app, OtaConstants.getTargetVersionKey(), "v1235");
        StorageUtil.saveString(app, OtaConstants.getReleaseNotesKey(), "Better sound");
        StorageUtil.saveLong(app, OtaConstants.getTotalSizeKey(), 1500000L);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("v1235", ((TextView) activity.findViewById(R.id.list_file_version)).getText().toString());
        assertEquals("Better sound", ((TextView) activity.findViewById(R.id.description)).getText().toString());
        assertEquals("1.50 MB", ((TextView) activity.findViewById(R.id.list_file_size)).getText().toString());
        Button update = activity.findViewById(R.id.progressButton);
        assertEquals(activity.getString(R.string.update), update.getText().toString());

        // No buds battery reading (below 40 %): the low-battery dialog instead of a download.
        update.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("type", -1));
    }
}
