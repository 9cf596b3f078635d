/*
 * Checks start routing and the dialogs shown after permission refusals. An empty
 * bonded_device_addr preference counts as nothing bound, so MainActivity starts
 * DeviceAddingActivity and finishes. The adding screen's own permission request is then answered
 * with refusals. With the rationale flag set, no dialog appears; with the flag cleared, an
 * appcompat dialog appears offering settings or not allow. The last test starts
 * PermissionDontAskDialogActivity through PermissionUtils and follows its platform dialog to the
 * app settings page.
 */
package com.talletia.livebudsapp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;
import com.talletia.livebudsapp.Utils.permission.PermissionUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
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
    public void dontAskRefusalAtStartShowsSettingsDialog() {
        SharedPreferencesManager.putString("bonded_device_addr", "");
        DeviceAddingActivity adding = Robolectric.buildActivity(DeviceAddingActivity.class).setup().get();
        // This is the request the adding screen made on creation; its code and permissions are
        // passed back below as the result.
        ShadowActivity.PermissionsRequest request = shadowOf(adding).getLastRequestedPermission();
        int[] refused = new int[request.requestedPermissions.length];
        // Every requested permission is marked refused.
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // a plain refusal (the rationale may still show) is only logged
        for (String permission : request.requestedPermissions) {
            // While the rationale can still be shown, the refusal is not treated as "don't ask
            // again".
            shadowOf(adding.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        adding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        ShadowLooper.idleMainLooper();
        // Null because no dialog has been shown in this test yet.
        assertNull(ShadowDialog.getLatestDialog());
        // "don't ask again": the dialog names the refused permissions; "Not allow" closes it
        for (String permission : request.requestedPermissions) {
            shadowOf(adding.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        adding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        ShadowLooper.idleMainLooper();
        // This one is an appcompat dialog, unlike the platform AlertDialog in the last test.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(adding.getString(R.string.permission_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The expected message is built from the refused permissions with the same formatter the
        // screen uses.
        assertEquals(adding.getString(R.string.permissions_tip,
                        PermissionUtils.noPermissionMessageTips(adding, request.requestedPermissions)),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // the next refusal shows it again; "Allow" opens the app's settings page
        adding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        ShadowLooper.idleMainLooper();
        dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opens on this package's own details.
        assertEquals("package:" + adding.getPackageName(), settings.getDataString());
    }

    @Test
    public void dontAskPermissionDialogLeadsToAppSettings() {
        // A plain Activity is enough as the caller, since it only has to start the dialog screen.
        Activity caller = Robolectric.setupActivity(Activity.class);
        PermissionUtils.permissionTurnDownAndDontAskDialog(caller,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        Activity dialogScreen = Robolectric.buildActivity(PermissionDontAskDialogActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The resource text is trimmed so that surrounding whitespace does not break the contains
        // check.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .contains(RuntimeEnvironment.getApplication().getString(R.string.location_permission_tips).trim()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(dialogScreen).getNextStartedActivity().getAction());
        // The dialog screen finishes itself after sending the user to settings.
        assertTrue(dialogScreen.isFinishing());
    }
}
