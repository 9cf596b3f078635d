/*
 * Shows the firmware update flow for a connected watch or a "LIVE_BUDS" device, and lets the user
 * start, pause, resume and finish an update. A FOTA status integer stored through StorageUtil
 * drives refreshView, which picks one of the show* screens. UpdateController download callbacks
 * and FotaUpdater install callbacks hand work back to the main thread, and each one re-renders a
 * screen. onCreate finishes at once when no watch is connected and the device is not "LIVE_BUDS";
 * otherwise controller setup, status checks and the first refreshView happen in a runnable delayed
 * by 100 ms. The show* methods share one layout: setCheckingVisible swaps the checking panel for
 * the package panel, and each screen rewrites the single progress button's text and click
 * listener.
 */
package com.talletia.zdm.zdmforapp;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.talletia.mifavor.widget.FragmentActivityZTE;
import com.talletia.mifavor.widget.ProgressDialog;
import com.talletia.zdm.application.ZdmUpdateResultUtil;
import com.talletia.zdm.application.service.BesOTA;
import com.talletia.zdm.application.service.BluetoothScanner;
import com.talletia.zdm.application.service.ScanCallback;
import com.talletia.zdm.application.service.ZdmServiceCaller;
import com.talletia.zdm.fota.DeviceSettings;
import com.talletia.zdm.fota.FotaHelper;
import com.talletia.zdm.fota.FotaUpdater;
import com.talletia.zdm.fota.model.FotaDevice;
import com.talletia.zdm.fota.model.OtaPair;
import com.talletia.zdm.update.UpdateCallback;
import com.talletia.zdm.update.UpdateController;
import com.talletia.zdm.download.description.DdDescriptionParser;
import com.talletia.zdm.util.DeviceInfoUtil;
import com.talletia.zdm.util.DialogUtil;
import com.talletia.zdm.util.FileSizeFormatter;
import com.talletia.zdm.util.LogUtil;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;
import com.talletia.zdm.util.ToastUtil;
import com.talletia.zdm.util.VersionCheck;
import com.talletia.zdm.view.DmHorizontalProgressBar;

public class MainActivity extends FragmentActivityZTE {
    private TextView headerTitleView;

    /**
     * Assigned only inside the delayed runnable in onCreate. Until then it is null, so refreshView
     * and onDestroy check it first.
     */
    UpdateController controller;
    private ProgressDialog progressDialog;
    /**
     * Set by showChecking and cleared by showNewPackage, so the header animation plays once after
     * a check and not on every later re-render.
     */
    private boolean headerAnimationPending = false;
    /**
     * Time in milliseconds of the last accepted install start. The continue-install button uses it
     * to ignore repeated taps.
     */
    private long lastInstallClickTime = 0;
    private PowerManager.WakeLock wakeLock;
    /**
     * Created in onCreate before any callback is registered, so every handler.post inside the
     * callbacks runs against a non-null handler on the main thread.
     */
    private Handler handler;
    /**
     * Copied to BesOTA in checkOtaStatus. It is true only when the stored OTA flag is set and the
     * paired device does not report TWS status 1.
     */
    private boolean isBesOta = false;

    /**
     * Download-side listener. It is registered with the controller in onCreate's delayed runnable
     * and removed in onDestroy. Each method posts its UI work to handler.
     */
    private UpdateCallback downloadCallback = new UpdateCallback() {
        @Override
        public void onNewPkgAvailable(long downloadID, String newVersion,
                                      final String description) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The new-package arguments are ignored. The screen reads everything from
                    // controller.getStatus(), and it stays unchanged when DeviceInfoUtil reports
                    // that the pre-update device id has changed.
                    if (DeviceInfoUtil.isPreUpdatingDeviceIdChanged(getApplicationContext())) {
                        return;
                    }
                    showNewPackage();
                }
            });

        }

        @Override
        public void onError(final int errorID) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    LogUtil.logDebug("MainActivity onError=" + errorID);
                    // A stored package-fail status takes priority over errorID: refreshView then
                    // shows the failure screen whatever error arrived.
                    if (StorageUtil.getInt(getApplicationContext(), OtaConstants.getFotaStatusKey(), 0) == OtaConstants.FOTA_STATUS_VALUE_UPDATE_PACKAGE_FAIL) {
                        LogUtil.logDebug("MainActivity FOTA_STATUS_VALUE_UPDATE_PACKAGE_FAIL");
                        refreshView();
                        return;
                    }
                    // Each listed error id jumps straight to its screen or dialog and returns. An
                    // id not listed, such as 7, skips the switch and ends in refreshView, which
                    // re-renders from the stored status.
                    switch (errorID) {
                        case 4:
                            showNoPackage();
                            return;
                        case 11:
                            showDownloading();
                            return;
                        case 5:
                            showNetError();
                            return;
                        case 9:
                            DialogActivity.launch(getApplicationContext(), 2);
                            return;
                        case 10:
                            DialogActivity.launch(getApplicationContext(), 1);
                            return;
                        case 1:
                        // Ids 1 and 2 only reset the stored status to idle and leave the screen as
                        // it is. The next refreshView, for example from onResume, starts a fresh
                        // check.
                        case 2: {
                            StorageUtil.saveInt(getApplicationContext(),
                                    OtaConstants.getFotaStatusKey(),
                                    OtaConstants.FOTA_STATUS_VALUE_IDLE);
                        }
                        return;
                        case 13: {
                            showWaitingInstall();
                            ToastUtil.showToast(getApplicationContext(),
                                    getString(R.string.waiting_other_update));
                        }
                        return;
                    }
                    refreshView();
                }
            });
        }

        @Override
        public void onUpdateProgress(final long downloadID, final long downloadSize) {
            LogUtil.logDebug("onUpdateProgress");
            handler.post(new Runnable() {

                @Override
                public void run() {
                    showDownloading();
                }
            });
        }

        @Override
        public void onDownloadComplete(final long downloadID) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                }
            });
        }

        @Override
        public void doInstall(String apkPath) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The installing screen is shown only when FotaHelper reports that a command
                    // can be sent; otherwise the current screen stays.
                    if (FotaHelper.canSendCommand()) {
                        showInstalling();
                    }
                }
            });
        }

    };
    /**
     * Install-side listener, registered with FotaUpdater beside downloadCallback and unregistered
     * in onDestroy. Progress re-renders through showInstalling, which reads the percentage from
     * FotaUpdater itself.
     */
    private FotaUpdater.InstallCallback installCallback = new FotaUpdater.InstallCallback() {
        @Override
        public void onProgress(int progress) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    showInstalling();
                }
            });
        }

        @Override
        public void installComplete() {

        }

        @Override
        public void onError(final int errorId) {
            LogUtil.logDebug("UpdateInstall.InstallCallback onError: " + errorId);
            // Only the stateDownloaded error gets a response, a retry dialog built on the UI
            // thread. Every other error id is only logged.
            if (errorId == OtaConstants.stateDownloaded) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRetryDialog();
                    }
                });
            }
        }
    };

    /**
     * Copies the Bluetooth OTA extras from the launching intent into BesOTA's setters. The
     * searched flag is always stored, false when the extra is absent. The addresses, versions and
     * model are read only when that flag is true.
     */
    private void readBesOtaIntent() {
        Intent intent = getIntent();
        boolean isBesOtaSearched = intent.getBooleanExtra("BES_OTA_SEARCHED", false);
        LogUtil.logDebug("isBesOtaSearched: " + isBesOtaSearched);
        BesOTA.setBesOtaSearched(isBesOtaSearched);
        if (isBesOtaSearched) {
            String bleAddr = intent.getStringExtra("BLE_ADDRESS");
            String otaAddrLeft = intent.getStringExtra("OTA_ADDRESS_LEFT");
            String otaAddrRight = intent.getStringExtra("OTA_ADDRESS_RIGHT");
            String otaVersionLeft = intent.getStringExtra("OTA_VERSION_LEFT");
            String otaVersionRight = intent.getStringExtra("OTA_VERSION_RIGHT");
            String otaModel = intent.getStringExtra("OTA_MODEL");
            // A side that has an address but an empty version, or "v0000" in any letter case, gets
            // the fixed version "v0044". For example, a left address with version "V0000" becomes
            // "v0044". A side with no address keeps its version as it came, even if empty.
            if (!TextUtils.isEmpty(otaAddrLeft) && (TextUtils.isEmpty(otaVersionLeft) || "v0000".equalsIgnoreCase(otaVersionLeft))) {
                otaVersionLeft = "v0044";
            }
            if (!TextUtils.isEmpty(otaAddrRight) && (TextUtils.isEmpty(otaVersionRight) || "v0000".equalsIgnoreCase(otaVersionRight))) {
                otaVersionRight = "v0044";
            }
            BesOTA.setBleAddr(bleAddr);
            BesOTA.setOtaAddrLeft(otaAddrLeft);
            BesOTA.setOtaAddrRight(otaAddrRight);
            BesOTA.setOtaVersionLeft(otaVersionLeft);
            BesOTA.setOtaVersionRight(otaVersionRight);
            BesOTA.setOtaModel(otaModel);
            LogUtil.logDebug("bleAddr: " + bleAddr + ", otaAddrLeft: " + otaAddrLeft + ", otaAddrRight: " + otaAddrRight +
                    ", otaVersionLeft: " + otaVersionLeft + ", otaVersionRight: " + otaVersionRight + ", otaModel: " + otaModel);
        }
    }

    /**
     * true shows the package panel (find_package) and hides both the checking text and tempView.
     * false does the reverse. Each show* method calls it before filling its views.
     */
    private void setCheckingVisible(boolean visible) {
        View checkingView = findViewById(R.id.checking);
        View listFileView = findViewById(R.id.find_package);
        View tempView = findViewById(R.id.tempView);

        if (visible) {
            checkingView.setVisibility(View.GONE);
            tempView.setVisibility(View.GONE);
            listFileView.setVisibility(View.VISIBLE);
        } else {
            checkingView.setVisibility(View.VISIBLE);
            tempView.setVisibility(View.VISIBLE);
            listFileView.setVisibility(View.GONE);
        }

    }

    /**
     * Runs instead of checkOtaStatus when the intent said a scan was already done. Status 5 is
     * reset to idle, so the following refreshView starts a new check. Every other status,
     * including 4, is left unchanged, and no scan is started.
     */
    private void checkBesOtaStatus() {
        int fotaStatus = StorageUtil.getInt(getApplicationContext(), OtaConstants.getFotaStatusKey(), OtaConstants.FOTA_STATUS_VALUE_IDLE);
        int installStatus = FotaUpdater.create(getApplicationContext()).getState();
        LogUtil.logDebug("fotaStatus: " + fotaStatus + ", installStatus: " + installStatus);
        if (fotaStatus == 4) {
            if (installStatus == OtaConstants.connectionNone) {
                return;
            }
        }
        if (fotaStatus == 5) {
            StorageUtil.saveInt(getApplicationContext(), OtaConstants.getFotaStatusKey(), OtaConstants.FOTA_STATUS_VALUE_IDLE);
        }
    }

    /**
     * Requires headerTitleView to be bound by showHeaderVersion first. The small style uses 16sp
     * and the large style uses 18sp, and both rewrite the title with the current version.
     */
    private void updateHeaderStyle(boolean isSmall) {
        if (isSmall) {
            headerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            headerTitleView.setTextColor(getColor(R.color.header_title_small));
        } else {
            headerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            headerTitleView.setTextColor(getColor(R.color.header_title_large));
        }
        headerTitleView.setText(String.format(getString(R.string.cur_version),
                DeviceInfoUtil.resolveVersion()));
    }

    /**
     * Runs in onCreate's delayed runnable for "LIVE_BUDS" devices when no prior scan was reported.
     * It decides between a Bluetooth scan and the non-scan path, which only handles a finished
     * update.
     */
    private void checkOtaStatus() {
        isBesOta = StorageUtil.getBoolean(getApplicationContext(), OtaConstants.otaTag, false);
        OtaPair otaPair = FotaDevice.getInstance().getOtaPair();
        // The stored flag is overridden when a pair exists with TWS status 1. That forces the
        // non-scan path.
        if (isBesOta && otaPair != null && otaPair.getTwsStatus() == 1) {
            isBesOta = false;
        }
        LogUtil.logDebug("isBesOta2: " + isBesOta);
        int fotaStatus = StorageUtil.getInt(getApplicationContext(), OtaConstants.getFotaStatusKey(), OtaConstants.FOTA_STATUS_VALUE_IDLE);
        LogUtil.logDebug("fotaStatus=" + fotaStatus);

        BesOTA.setBesOta(isBesOta);
        if (isBesOta) {
            int installStatus = FotaUpdater.create(getApplicationContext()).getState();
            LogUtil.logDebug("showInstalling installStatus=" + installStatus);
            // In scan mode, status 4 with install state connectionNone leaves everything as it is.
            // Any other combination, idle status included, starts a scan, which rewrites the
            // stored status to 3.
            if (fotaStatus == 4) {
                if (installStatus == OtaConstants.connectionNone) {
                    return;
                }
            }
            startBluetoothScan();
        } else {
            if (fotaStatus == 5) {
                String preDeviceVersion = StorageUtil.getString(getApplicationContext(), OtaConstants.getPreDeviceVersionKey(), null);
                LogUtil.logDebug("fotaStatus: " + fotaStatus + ", preVersion: " + preDeviceVersion);
                if (fotaStatus == 5) {
                    // Outside BES mode a completed update is reported to the controller, 200 when
                    // the version changed and 403 when not, and reset to idle, so refreshView
                    // begins a new check.
                    controller.setPercent(DeviceInfoUtil.resolveVersion().equals(preDeviceVersion) ? 403 : 200);
                    StorageUtil.saveInt(getApplicationContext(), OtaConstants.getFotaStatusKey(), OtaConstants.FOTA_STATUS_VALUE_IDLE);
                }
            }
        }
    }

    /**
     * Shows the blocking checking dialog and stores status 3 before scanning. The refreshView that
     * follows in onCreate therefore shows the waiting-install screen until scanCallback reports a
     * result. The saved address defaults to an empty string.
     */
    private void startBluetoothScan() {
        showCheckingDialog();
        StorageUtil.saveInt(getApplicationContext(), OtaConstants.getFotaStatusKey(), 3);
        String address = StorageUtil.getString(getApplicationContext(), OtaConstants.addressKey, "");
        BluetoothScanner.getInstance(getApplicationContext()).setScanCallback(scanCallback);
        BluetoothScanner.getInstance(getApplicationContext()).startScan(getApplicationContext(), address);
    }

    /**
     * Both results first dismiss the checking dialog, then show a dialog that cannot be cancelled.
     * onFailed also turns BesOTA mode off before posting to the UI thread.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onFound() {
            LogUtil.logDebug("find ota address");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showAddressFoundDialog();
                }
            });

        }

        @Override
        public void onFailed() {
            LogUtil.logDebug("not find ota address");
            BesOTA.setBesOta(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showAddressNotFoundDialog();
                }
            });
        }
    };

    /**
     * True only for a "LIVE_BUDS" device whose install state is connectionNone. onBackPressed and
     * the home button use it to keep the activity open at that point.
     */
    private boolean isInstallingBuds() {
        int installStatus = FotaUpdater.create(getApplicationContext()).getState();
        String type = DeviceSettings.getInstance().getDeviceType();
        LogUtil.logDebug("type: " + type + ", installStatus: " + installStatus);

        if ("LIVE_BUDS".equals(type)) {
            if (installStatus == OtaConstants.connectionNone) {
                return true;
            }
        }
        return false;
    }

    /**
     * Central dispatcher from the stored status to a screen. It returns quietly before the
     * controller exists, which is the case for the first onResume. A status outside the handled
     * values leaves the view unchanged.
     */
    private void refreshView() {
        if (controller == null) {
            return;
        }

        findViewById(R.id.header).setVisibility(View.VISIBLE);

        int fotaStatus = StorageUtil.getInt(getApplicationContext(), OtaConstants.getFotaStatusKey(), OtaConstants.FOTA_STATUS_VALUE_IDLE);
        LogUtil.logDebug("refreshView fotaStatus=" + fotaStatus);
        // Idle means start a check. A watch-type device that is disconnected closes the activity
        // and shows dialog 6. Otherwise the install state is reset and a UI session is started
        // before the checking screen appears.
        if (fotaStatus == OtaConstants.FOTA_STATUS_VALUE_IDLE) {
            if (!FotaHelper.isWatchConnected() &&
                    !"LIVE_BUDS".equals(DeviceSettings.getInstance().getDeviceType())) {
                LogUtil.logDebug("refreshView fotaStatus is FOTA_STATUS_VALUE_IDLE, watch not connect");
                finish();
                DialogActivity.launch(getApplicationContext(), 6);
                return;
            }
            FotaUpdater.create(getApplicationContext()).resetState();
            ZdmServiceCaller.getInstance(getApplicationContext()).startServcieforUiFumoSession();
            showChecking();
        } else if (fotaStatus == 2) {
            showDownloading();
        } else if (fotaStatus == 4) {
            showInstalling();
        } else if (fotaStatus == 1) {
            showNewPackage();
        } else if (fotaStatus == 3) {
            showWaitingInstall();
        } else if (fotaStatus == 5) {
            showComplete();
        } else if (fotaStatus == OtaConstants.FOTA_STATUS_VALUE_UPDATE_PACKAGE_FAIL) {
            showUpdateFailed();
        }
    }

    /**
     * Binds headerTitleView, which updateHeaderStyle depends on. onCreate calls it twice: once
     * right away and once in the delayed runnable.
     */
    private void showHeaderVersion() {
        headerTitleView = (TextView) findViewById(R.id.header_title);
        headerTitleView.setText(String.format(getString(R.string.cur_version),
                DeviceInfoUtil.resolveVersion()));
    }

    private void showChecking() {
        updateHeaderStyle(false);
        setCheckingVisible(false);
        TextView tv = (TextView) findViewById(R.id.checking_text);
        tv.setText(R.string.checking);

        headerAnimationPending = true;
    }

    /**
     * The failure, no-package and net-error screens share the checking panel and change only its
     * text.
     */
    private void showUpdateFailed() {
        updateHeaderStyle(false);
        setCheckingVisible(false);
        TextView tv = (TextView) findViewById(R.id.checking_text);
        tv.setText(R.string.update_fail);
    }

    private void showNoPackage() {
        updateHeaderStyle(false);
        setCheckingVisible(false);
        TextView tv = (TextView) findViewById(R.id.checking_text);
        tv.setText(R.string.no_package);
    }

    private void showNetError() {
        updateHeaderStyle(false);
        setCheckingVisible(false);
        TextView tv = (TextView) findViewById(R.id.checking_text);
        tv.setText(R.string.check_net_error);
    }

    /**
     * Shown when a package was found. If the controller already has download progress above zero,
     * the downloading screen is shown instead, so a resumed download shows its percentage rather
     * than the update button.
     */
    private void showNewPackage() {
        updateHeaderStyle(true);

        if (controller.getStatus().progress > 0) {
            showDownloading();
            return ;
        }

        // start animation only once
        if (headerAnimationPending) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.header_move);
            findViewById(R.id.header).startAnimation(animation);
            headerAnimationPending = false;
        }

        setCheckingVisible(true);

        TextView version = (TextView) findViewById(R.id.list_file_version);
        LogUtil.logDebug("controller.getPackageInfo().newVersion: " + controller.getStatus().newVersionName +
                ", controller.getPackageInfo().description: " + controller.getStatus().packageInfo);
        version.setText(controller.getStatus().newVersionName);

        TextView size = (TextView) findViewById(R.id.list_file_size);
        size.setText(FileSizeFormatter.format(getApplicationContext(), controller.getStatus().total));

        TextView description = (TextView) findViewById(R.id.description);
        if (controller.getStatus().packageInfo != null) {
            // Package notes are HTML. From API 24 (N) the flag-taking fromHtml overload is used,
            // and older releases fall back to the single-argument form. A null packageInfo leaves
            // the description text as it was.
            description.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(
                    controller.getStatus().packageInfo,
                    Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(
                    controller.getStatus().packageInfo)));
        }

        DmHorizontalProgressBar progress = (DmHorizontalProgressBar) findViewById(R.id.progressBar);
        progress.setProgress(100);

        Button button = (Button) findViewById(R.id.progressButton);
        button.setText(R.string.update);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.logDebug("click update button");
                // Checks run in this order: the version-support check first (dialog 1), then the
                // result status reset to 0, then a backup prompt (dialog 7). Only when no backup
                // is needed does the retry count get set and a UI session start.
                if (!VersionCheck.isSupported(getApplicationContext())) {
                    DialogActivity.launch(getApplicationContext(), 1);
                    return;
                }
                ZdmUpdateResultUtil.setFotaStatus(0);
                if (DdDescriptionParser.isNeedBackUp(getApplicationContext())) {
                    DialogActivity.launch(getApplicationContext(), 7);
                } else {
                    controller.setRetryCount(114);
                    ZdmServiceCaller.getInstance(getApplicationContext()).startServcieforUiFumoSession();
                }
            }
        });
    }

    private void showDownloading() {
        updateHeaderStyle(true);

        setCheckingVisible(true);

        TextView version = (TextView) findViewById(R.id.list_file_version);
        version.setText(controller.getStatus().newVersionName);

        TextView size = (TextView) findViewById(R.id.list_file_size);
        size.setText(FileSizeFormatter.format(getApplicationContext(), controller.getStatus().total));

        TextView description = (TextView) findViewById(R.id.description);
        if (controller.getStatus().packageInfo != null) {
            description.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(
                    controller.getStatus().packageInfo,
                    Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(
                    controller.getStatus().packageInfo)));
        }

        // The percentage is computed in long arithmetic, multiplying before dividing so integer
        // division does not drop to 0. For example, progress 512 of total 2048 gives 51200 / 2048
        // = 25. A total of 0 keeps the percentage at 0 and avoids dividing by zero.
        int percent = 0;
        if (controller.getStatus().total != 0) {
            percent = (int) (controller.getStatus().progress * 100 / controller.getStatus().total);
        }
        Button button = (Button) findViewById(R.id.progressButton);

        int status = controller.getProgress();
        LogUtil.logDebug("fota downloading Status=" + status);
        // 3: download is running
        if (status == 3) {
            button.setText(String.format(getString(R.string.downloading), "" + percent));
        } else {
            button.setText(String.format(getString(R.string.downloading_paused), "" + percent));
        }

        DmHorizontalProgressBar progress = (DmHorizontalProgressBar) findViewById(R.id.progressBar);
        progress.setProgress(percent);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The same button toggles. While status 3 is reported, a tap stops the update; in
                // any other state it starts a UI session to resume.
                if (controller.getProgress() == 3) {
                    controller.stopUpdate();
                } else {
                    ZdmServiceCaller.getInstance(getApplicationContext()).startServcieforUiFumoSession();
                }
            }
        });
    }

    /**
     * Decides from the FotaUpdater state before drawing. stateIdle falls back to waiting-install,
     * connectionOther to complete, and connectionMobile on "LIVE_BUDS" to waiting-install. A
     * disconnected watch-type device closes the activity. Every other case draws the transfer
     * screen.
     */
    private void showInstalling() {
        int installStatus = FotaUpdater.create(getApplicationContext()).getState();
        LogUtil.logDebug("showInstalling installStatus=" + installStatus);
        if (installStatus == OtaConstants.stateIdle) {
            showWaitingInstall();
            return;
        } else if (installStatus == OtaConstants.connectionOther) {
            showComplete();
            return;
        } else {
            if (installStatus == OtaConstants.connectionMobile && "LIVE_BUDS".equals(DeviceSettings.getInstance().getDeviceType())) {
                showWaitingInstall();
                return;
            } else {
                if (!FotaHelper.isWatchConnected() && !"LIVE_BUDS".equals(DeviceSettings.getInstance().getDeviceType())) {
                    finish();
                    return;
                }
            }
        }

        updateHeaderStyle(true);

        setCheckingVisible(true);

        TextView version = (TextView) findViewById(R.id.list_file_version);
        version.setText(controller.getStatus().newVersionName);

        TextView size = (TextView) findViewById(R.id.list_file_size);
        size.setText(FileSizeFormatter.format(getApplicationContext(), controller.getStatus().total));

        TextView description = (TextView) findViewById(R.id.description);
        if (controller.getStatus().packageInfo != null) {
            description.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(
                    controller.getStatus().packageInfo,
                    Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(
                    controller.getStatus().packageInfo)));
        }

        // Here the percentage comes from FotaUpdater rather than from download byte counts.
        int percent = FotaUpdater.create(getApplicationContext()).getProgress();
        Button button = (Button) findViewById(R.id.progressButton);
        // At 0% on "LIVE_BUDS" the button shows a phase text picked by the error code: 0, 1 or 3.
        // Any other code leaves whatever text the button already had.
        if (percent == 0 && "LIVE_BUDS".equals(DeviceSettings.getInstance().getDeviceType())) {
            int status = FotaUpdater.create(getApplicationContext()).getErrorCode();
            if (status == 0) {
                button.setText(R.string.connecting_device_ota);
            } else if (status == 1) {
                button.setText(R.string.transfer_configuration);
            } else if (status == 3) {
                button.setText(R.string.connect_reconnect_try_button);
            }
        } else {
            button.setText(String.format(getString(R.string.transform), "" + percent));
        }

        DmHorizontalProgressBar progress = (DmHorizontalProgressBar) findViewById(R.id.progressBar);
        progress.setProgress(percent);
        // While installing, a tap only opens dialog 4 and does not touch the transfer.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogActivity.launch(getApplicationContext(), 4);
            }
        });

        // Reaching 100 switches straight to the complete screen, which replaces the button text
        // and listener set above and stores status 5.
        if (percent == 100) {
            showComplete();
        }
    }

    /**
     * The header is restyled only when a watch is connected, so for "LIVE_BUDS" the header keeps
     * its previous style. The install state is read here only for the log.
     */
    private void showWaitingInstall() {
        if (FotaHelper.isWatchConnected()) {
            LogUtil.logDebug("WatchManager is Connected");
            updateHeaderStyle(true);
        }

        setCheckingVisible(true);

        TextView version = (TextView) findViewById(R.id.list_file_version);
        version.setText(controller.getStatus().newVersionName);

        TextView size = (TextView) findViewById(R.id.list_file_size);
        size.setText(FileSizeFormatter.format(getApplicationContext(), controller.getStatus().total));

        TextView description = (TextView) findViewById(R.id.description);
        if (controller.getStatus().packageInfo != null) {
            description.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(
                    controller.getStatus().packageInfo,
                    Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(
                    controller.getStatus().packageInfo)));
        }

        DmHorizontalProgressBar progress = (DmHorizontalProgressBar) findViewById(R.id.progressBar);
        progress.setProgress(100);

        Button button = (Button) findViewById(R.id.progressButton);
        int installStatus = FotaUpdater.create(getApplicationContext()).getState();
        LogUtil.logDebug("showWaitingInstall installStatus=" + installStatus);
        button.setText(R.string.continueinstall);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disconnected watch-type devices get dialog 6 and no session is started.
                if (!FotaHelper.isWatchConnected() &&
                        !"LIVE_BUDS".equals(DeviceSettings.getInstance().getDeviceType())) {
                    DialogActivity.launch(getApplicationContext(), 6);
                    return;
                }

                // Debounce: a session starts only when at least 500 ms have passed since the last
                // accepted start. Taps at t and t+300 start one session. The timestamp moves only
                // on an accepted tap, so a tap at t+600 is accepted.
                long delta = System.currentTimeMillis() - lastInstallClickTime;
                LogUtil.logDebug("showWaitingInstall delta=" + delta);
                if (delta >= 500) {
                    ZdmServiceCaller.getInstance(getApplicationContext()).startServcieforUiFumoSession();
                    lastInstallClickTime = System.currentTimeMillis();
                }
            }
        });
    }

    /**
     * Stores status 5 each time it is shown, so a later refreshView returns here. Only
     * checkOtaStatus or checkBesOtaStatus on a later launch reset it to idle. The button just
     * closes the activity.
     */
    private void showComplete() {
        setCheckingVisible(true);

        TextView version = (TextView) findViewById(R.id.list_file_version);
        version.setText(controller.getStatus().newVersionName);

        TextView size = (TextView) findViewById(R.id.list_file_size);
        size.setText(FileSizeFormatter.format(getApplicationContext(), controller.getStatus().total));

        TextView description = (TextView) findViewById(R.id.description);
        if (controller.getStatus().packageInfo != null) {
            description.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(
                    controller.getStatus().packageInfo,
                    Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(
                    controller.getStatus().packageInfo)));
        }

        Button button = (Button) findViewById(R.id.progressButton);
        int installStatus = FotaUpdater.create(getApplicationContext()).getState();
        LogUtil.logDebug("installStatus=" + installStatus);
        DmHorizontalProgressBar progress = (DmHorizontalProgressBar) findViewById(R.id.progressBar);
        progress.setProgress(100);
        button.setText(R.string.complete);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        StorageUtil.saveInt(getApplicationContext(), OtaConstants.getFotaStatusKey(), 5);
    }

    /**
     * Each call creates a new dialog and replaces the field. Only the most recent one is dismissed
     * by scanCallback or onDestroy.
     */
    private void showCheckingDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.checking_last_ota));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Confirming starts a UI session and stamps lastInstallClickTime. A continue-install tap
     * within the next 500 ms is therefore ignored.
     */
    private void showAddressFoundDialog() {
        String[] options = new String[1];
        options[0] = getString(R.string.ok);

        Runnable[] onClick = new Runnable[1];
        onClick[0] = new Runnable() {
            @Override
            public void run() {
                ZdmServiceCaller.getInstance(getApplicationContext()).startServcieforUiFumoSession();
                lastInstallClickTime = System.currentTimeMillis();
            }
        };
        String content = getString(R.string.ota_address_exist);
        Dialog dialog = DialogUtil.createDialog(this, getString(R.string.tips), content, options, onClick);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The only option closes the activity, and the dialog cannot be cancelled, so the user cannot
     * stay on this screen.
     */
    private void showAddressNotFoundDialog() {
        String[] options = new String[1];
        options[0] = getString(R.string.ok);

        Runnable[] onClick = new Runnable[1];
        onClick[0] = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        String content = getString(R.string.ota_address_not_exist);
        Dialog dialog = DialogUtil.createDialog(this, getString(R.string.tips), content, options, onClick);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The first option repeats startBluetoothScan's steps inline: checking dialog, status 3, saved
     * address, callback, then scan. The second option closes the activity. The dialog cannot be
     * dismissed without choosing one.
     */
    private void showRetryDialog() {
        String[] options = new String[2];
        options[0] = getString(R.string.update_button);
        options[1] = getString(R.string.update_later);

        Runnable[] onClick = new Runnable[2];
        onClick[0] = new Runnable() {
            @Override
            public void run() {
                showCheckingDialog();
                StorageUtil.saveInt(getApplicationContext(), OtaConstants.getFotaStatusKey(), 3);
                String address = StorageUtil.getString(getApplicationContext(), OtaConstants.addressKey, "");
                BluetoothScanner.getInstance(getApplicationContext()).setScanCallback(scanCallback);
                BluetoothScanner.getInstance(getApplicationContext()).startScan(getApplicationContext(), address);
            }
        };
        onClick[1] = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        String content = getString(R.string.retry_update_info);
        Dialog dialog = DialogUtil.createDialog(this, getString(R.string.tips), content, options, onClick);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * true creates and acquires a new bright-screen wake lock held in wakeLock. false releases the
     * held lock and clears the field, and does nothing if no lock is held. onCreate and onDestroy
     * call it only for "LIVE_BUDS".
     */
    void setKeepScreenOn(Context context, boolean isKeep) {
        if (isKeep) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "==KeepScreenOn==");
            wakeLock.acquire();
        } else {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        LogUtil.logDebug("onBackPressed");
        // Back is swallowed while isInstallingBuds holds, so the activity stays open.
        if (isInstallingBuds()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logDebug("onCreate");
        setContentView(R.layout.zdm_activity_main);
        setTitle(R.string.update_app);
        if (getActionBar() != null) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.arrow_back);
        }

        // Device data is synced before the connection test so the test reads the current state. A
        // disconnected device that is not "LIVE_BUDS" closes the activity and shows dialog 6
        // without starting anything.
        FotaHelper.syncDeviceData();
        if (!FotaHelper.isWatchConnected() &&
                !"LIVE_BUDS".equals(DeviceSettings.getInstance().getDeviceType())) {
            finish();
            LogUtil.logDebug("onCreate otaFile send bluetooth error");
            DialogActivity.launch(getApplicationContext(), 6);
            return;
        }
        // Service init is requested now, and the controller work waits 100 ms in the runnable
        // below.
        ZdmServiceCaller.getInstance(getApplicationContext()).startServiceFor("com.talletia.zdm.REQUEST_INIT");
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The intent extras must be copied into BesOTA before the isBesOtaSearched check
                // further down, which chooses between checkBesOtaStatus and checkOtaStatus.
                if ("LIVE_BUDS".equals(DeviceSettings.getInstance().getDeviceType())) {
                    readBesOtaIntent();
                }
                controller = UpdateController.getInstance(getApplicationContext());
                // Callbacks are added before loadStatus and before the first refreshView, so
                // events raised by loading reach this screen.
                controller.addCallback(downloadCallback);
                controller.loadStatus();
                FotaUpdater.create(getApplicationContext()).registerCallback(installCallback);

                DeviceSettings.getInstance().refresh();

                findViewById(R.id.header).setVisibility(View.VISIBLE);
                showHeaderVersion();

                if ("LIVE_BUDS".equals(DeviceSettings.getInstance().getDeviceType())) {
                    if (BesOTA.isBesOtaSearched()) {
                        checkBesOtaStatus();
                    } else {
                        checkOtaStatus();
                    }
                }

                refreshView();
            }
        }, 100);

        showHeaderVersion();

        if ("LIVE_BUDS".equals(DeviceSettings.getInstance().getDeviceType())) {
            setKeepScreenOn(getApplicationContext(), true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.logDebug("MainActivity onDestroy");
        // Callbacks were only registered if the delayed runnable ran. A stored package-fail status
        // is reset to idle so the next launch starts with a check rather than the failure screen.
        if (controller != null) {
            controller.removeCallback(downloadCallback);
            FotaUpdater.create(getApplicationContext()).unregisterCallback(installCallback);
            int fotaStatus = StorageUtil.getInt(getApplicationContext(), OtaConstants.getFotaStatusKey(), OtaConstants.FOTA_STATUS_VALUE_IDLE);
            if (fotaStatus == OtaConstants.FOTA_STATUS_VALUE_UPDATE_PACKAGE_FAIL) {
                StorageUtil.saveInt(getApplicationContext(), OtaConstants.getFotaStatusKey(), OtaConstants.FOTA_STATUS_VALUE_IDLE);
            }
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if ("LIVE_BUDS".equals(DeviceSettings.getInstance().getDeviceType())) {
            setKeepScreenOn(getApplicationContext(), false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Home finishes the activity unless isInstallingBuds holds. The method returns false
        // whatever item was selected.
        if (item.getItemId() == android.R.id.home) {
            if (!isInstallingBuds()) {
                finish();
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume the controller is still null, so this does nothing and the delayed
        // runnable renders. Later resumes re-render from the stored status.
        refreshView();
    }
}
