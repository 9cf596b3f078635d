/*
 * Shows an alert that names the permissions the user refused permanently, taken from the intent
 * extra PermissionUtils.DONT_ASK_PERMISSIONS. The alert has one button that opens the app's
 * settings page and one that cancels. The activity lives only as long as the dialog: dismissing it
 * finishes the activity, and onDestroy removes that listener before closing a dialog that is still
 * showing.
 */
package com.talletia.livebudsapp.home;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.Utils.permission.PermissionUtils;
import com.talletia.mifavor.widget.AlertDialog;
import com.talletia.mifavor.widget.FragmentActivityZTE;

/**
 * A dialog screen shown when the user refused permissions with "don't ask again": it names them
 * (extra PermissionUtils.DONT_ASK_PERMISSIONS) and offers the app's settings page.
 */
public class PermissionDontAskDialogActivity extends FragmentActivityZTE {
    private static final String TAG = "PermissionDontAskDialogActivity";

    private AlertDialog mDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(PermissionUtils.DONT_ASK_PERMISSIONS);
        // With nothing to explain, the screen closes before any dialog is built, so mDialog stays
        // null and onDestroy skips it.
        if (permissions == null || permissions.length == 0) {
            Logs.d(TAG, "no permission given, finish");
            finish();
            return;
        }
        // The string resource receives one argument: the readable names of the permissions built
        // by noPermissionMessageTips.
        String message = String.format(getString(R.string.permissions_tip),
                PermissionUtils.noPermissionMessageTips(this, permissions));
        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permission_title)
                .setMessage(message)
                .setPositiveButton(R.string.settings, (dialog, which) -> PermissionUtils.toAppSetting(this))
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The activity shows nothing but the dialog, so it finishes as soon as the dialog is
        // dismissed by any means.
        mDialog.setOnDismissListener(dialog -> finish());
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared first so that this dismiss does not call finish on an activity
        // already being destroyed. Dismissing also keeps the dialog window from outliving the
        // activity.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
