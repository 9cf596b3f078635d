package com.talletia.livebudsapp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.TextView;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;
import com.talletia.livebudsapp.Utils.permission.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Start routing with nothing bound, and the "don't ask again" permission dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartAndPermissionTest {

    @Test
    public void startWithNothingBoundOpensDeviceAdding() {
        SharedPreferencesManager.putString("bonded_device_addr", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(DeviceAddingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void dontAskPermissionDialogLeadsToAppSettings() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        PermissionUtils.permissionTurnDownAndDontAskDialog(caller,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        Activity dialogScreen = Robolectric.buildActivity(PermissionDontAskDialogActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .contains(RuntimeEnvironment.getApplication().getString(R.string.location_permission_tips).trim()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(dialogScreen).getNextStartedActivity().getAction());
        assertTrue(dialogScreen.isFinishing());
    }
}
