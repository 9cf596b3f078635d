/*
 * Hosts one tip dialog chosen by the integer 'type' extra that launch puts on the starting intent.
 * onResume shows that dialog once per activity instance. Every button finishes the activity. The
 * continue button on the update prompt also sets a retry count on UpdateController and calls
 * startServcieforUiFumoSession. The file-info dialog is refilled every second by a Handler loop
 * that runs while monitoring is set. onDestroy ends that loop by clearing the flag and dropping
 * all pending callbacks.
 */
package com.talletia.zdm.zdmforapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.talletia.mifavor.widget.AlertDialog;
import com.talletia.zdm.application.service.ZdmServiceCaller;
import com.talletia.zdm.update.UpdateController;
import com.talletia.zdm.util.DialogUtil;
import com.talletia.zdm.util.VersionCheck;

public class DialogActivity extends Activity {

    /**
     * True while the file-info refresh loop should keep rescheduling. Cleared by the persistent
     * dialog's button and by onDestroy.
     */
    private boolean monitoring = false;
    /**
     * Makes onResume open a dialog only on the first resume, so a later resume of the same
     * instance does not stack a second one.
     */
    private boolean dialogShown = false;
    /**
     * Created in onCreate on the main thread, so the posted refresh runnables run on the UI
     * thread, where the dialog can be changed.
     */
    private Handler handler;

    private void showLowSpaceDialog() {
        String[] texts = {getString(R.string.confirm)};
        Runnable[] runnables = {new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }};
        Dialog dialog = DialogUtil.createDialog(this, getString(R.string.tips), getString(R.string.dialog_low_space), texts, runnables);
        dialog.show();
    }

    /**
     * Shared by types 3 and 6, which differ only in the message resource.
     */
    private void showErrorDialog(int msgId) {
        String[] texts = {getString(R.string.confirm)};
        Runnable[] runnables = {new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }};
        Dialog dialog = DialogUtil.createDialog(this, getString(R.string.tips), getString(msgId), texts, runnables);
        dialog.show();
    }

    private void showLowBatteryDialog() {
        String[] texts = {getString(R.string.confirm)};
        Runnable[] runnables = {new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }};
        // The dialog_low_battery text is formatted with VersionCheck.minApiLevel, passed as a
        // string, as its argument.
        Dialog dialog = DialogUtil.createDialog(this, getString(R.string.tips), String.format(getString(R.string.dialog_low_battery), "" + VersionCheck.minApiLevel), texts, runnables);
        dialog.show();
    }

    private void showNetErrorDialog() {
        String[] texts = {getString(R.string.confirm)};
        Runnable[] runnables = {new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }};
        Dialog dialog = DialogUtil.createDialog(this, getString(R.string.tips), getString(R.string.dialog_net_error), texts, runnables);
        dialog.show();
    }

    /**
     * Schedules one refresh a second later. Each run refills the dialog's file info and schedules
     * the next run, so the loop keeps going until monitoring is false or onDestroy removes the
     * pending runnable. The dialog must be the mifavor AlertDialog type, or the cast throws on the
     * first refresh.
     */
    private void keepDialogAlive(final Dialog dialog) {
        monitoring = true;
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!monitoring) {
                    return;
                }
                DialogUtil.fillFileInfo(getApplicationContext(), (AlertDialog) dialog);
                keepDialogAlive(dialog);
            }
        }, 1000);
    }

    private void showPersistentDialog() {
        String[] texts = {getString(R.string.confirm)};
        Runnable[] runnables = {new Runnable() {
            @Override
            public void run() {
                // Clears the flag before finishing so the refresh already queued returns without
                // touching the closing dialog.
                monitoring = false;
                finish();
            }
        }};
        Dialog dialog = DialogUtil.createDialogWithFileInfo(this, getString(R.string.tips), texts, runnables);
        dialog.show();
        keepDialogAlive(dialog);
    }

    private void showUpdateFileErrorDialog() {
        String[] texts = {getString(R.string.confirm)};
        Runnable[] runnables = {new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }};
        Dialog dialog = DialogUtil.createDialog(this, getString(R.string.tips), getString(R.string.update_file_error), texts, runnables);
        dialog.show();
    }

    /**
     * NEW_TASK is required when context is not an Activity, such as a service or the application
     * context. The type extra is read once in onResume to pick the dialog.
     */
    public static void launch(Context context, int type) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * 提示继续或稍后更新
     */
    private void showUpdateDialog() {
        String[] texts = {getString(R.string.update_continue), getString(R.string.update_later)};
        Runnable[] runnables = {new Runnable() {
            @Override
            public void run() {
                // finish() only asks for the activity to close, so the two update calls after it
                // still run on this button press.
                finish();
                UpdateController.getInstance(getApplicationContext()).setRetryCount(114);
                ZdmServiceCaller.getInstance(getApplicationContext()).startServcieforUiFumoSession();
            }
        }, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }};
        Dialog dialog = DialogUtil.createDialog(this, getString(R.string.tips), getString(R.string.reset_info), texts, runnables);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    protected void onDestroy() {
        // Removing callbacks with a null token drops every pending runnable. Together with
        // clearing the flag, this stops the refresh loop from touching the dialog after the
        // activity is gone.
        monitoring = false;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = this.getIntent();
        // A missing or unknown type, including the default -1, matches no case, so no dialog is
        // shown and nothing finishes the activity.
        if (intent != null && !dialogShown) {
            dialogShown = true;
            int type = intent.getIntExtra("type", -1);
            switch (type) {
                case 2:
                    showLowSpaceDialog();
                    break;
                case 0:
                    showNetErrorDialog();
                    break;
                case 1:
                    showLowBatteryDialog();
                    break;
                case 6:
                    showErrorDialog(R.string.dialog_no_bluetooth);
                    break;
                case 3:
                    showErrorDialog(R.string.dialog_bluetooth_err);
                    break;
                case 4:
                    showPersistentDialog();
                    break;
                case 5:
                    showUpdateFileErrorDialog();
                    break;
                case 7:
                    showUpdateDialog();
                    break;
            }
        }
    }
}
