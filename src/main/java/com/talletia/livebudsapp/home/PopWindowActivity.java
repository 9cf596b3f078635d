/*
 * Shows a dialog-style window that reports a failed firmware update and offers to retry. Cancel
 * just closes it; OK opens the update screen with the launching intent's extras, unless the
 * command channel is busy.
 */
package com.talletia.livebudsapp.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.R;
import com.talletia.mifavor.widget.FragmentActivityZTE;
import com.talletia.sports.ble.CmdTransmissionController;
import com.talletia.sports.utils.Utils;

public class PopWindowActivity extends FragmentActivityZTE {

    private static final String TAG = "PopWindowActivity";

    private boolean mBesOtaSearched = false;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked on every release except API 26 (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_pop_window);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Defaults to false when the extra is missing.
            mBesOtaSearched = bundle.getBoolean("BES_OTA_SEARCHED", false);
        }
        setSystemUI();
        initView(mBesOtaSearched, bundle);
    }

    private void initView(boolean besOtaSearched, @Nullable Bundle bundle) {
        ((TextView) findViewById(R.id.custom_window_title)).setText(R.string.fota_update_failed_dialog_title);
        ((TextView) findViewById(R.id.custom_window_message)).setText(R.string.fota_update_failed_dialog_message);
        TextView btnCancel = findViewById(R.id.btn_custom_window_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView btnOk = findViewById(R.id.btn_custom_window_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdateActivity(bundle);
            }
        });
    }

    /**
     * The update screen opens when commands can be sent or an update is already running; only when
     * both are false is the busy toast shown and the dialog kept open.
     */
    private void startUpdateActivity(@Nullable Bundle bundle) {
        if (!CmdTransmissionController.canSendCmd() && !CmdTransmissionController.isFotaRunning()) {
            Utils.showWatchBusyToast();
        } else {
            Intent intent = new Intent(PopWindowActivity.this, com.talletia.zdm.zdmforapp.MainActivity.class);
            if (bundle != null) {
                // Forwards all launch extras, including BES_OTA_SEARCHED, to the update screen.
                intent.putExtras(bundle);
            }
            // The update screen starts in a new task, and this dialog finishes right after, so it
            // is not left behind.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

    }

    private void setSystemUI() {
        Window window = getWindow();
        // The window takes the full width, and its height wraps the content.
        window.setLayout(-1, -2);
    }
}
