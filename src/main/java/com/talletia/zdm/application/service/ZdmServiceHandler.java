/*
 * Handles ZdmService requests on the service's background looper and drives the firmware update
 * flow around UpdateController and FotaUpdater. handleMessage takes the OPERATION extra, runs init
 * lazily, and dispatches to UI session, network-change or device-bound handling. Progress is
 * persisted as an integer under OtaConstants.getFotaStatusKey(). 0 is idle. The update callback
 * writes 1 for a new package, 2 while downloading, 3 when downloaded and 4 while installing. The
 * install callback writes 5 on success, and 3, 6 or 0 on failure. deviceBound and programUiFumo
 * read that value to decide what to do next.
 */
package com.talletia.zdm.application.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talletia.zdm.application.ZdmUpdateResultUtil;
import com.talletia.zdm.application.network.NetworkChangeMonitor;
import com.talletia.zdm.fota.FotaHelper;
import com.talletia.zdm.fota.FotaUpdater;
import com.talletia.zdm.update.UpdateCallback;
import com.talletia.zdm.update.UpdateController;
import com.talletia.zdm.util.DeviceInfoUtil;
import com.talletia.zdm.util.LogUtil;
import com.talletia.zdm.util.NetworkUtil;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;
import com.talletia.zdm.util.VersionCheck;
import com.talletia.zdm.zdmforapp.DialogActivity;

public class ZdmServiceHandler extends Handler {

    private static final String TAG_LOG = "ZdmServiceHandler";//ZdmServiceHandler
    public static final String REQUEST_UI_FUMO_SESSION = "com.talletia.zdm.REQUEST_UI_FUMO_SESSION";
    public static final String REQUEST_DATA_CONNECT_CHANGE = "com.talletia.zdm.REQUEST_DATA_CONNECT_CHANGE";
    public static final String REQUEST_INIT = "com.talletia.zdm.REQUEST_INIT";
    public static final String REQUEST_DEVICE_BOUND = "com.talletia.zdm.REQUEST_DEVICE_BOUND";
    public static final String OPERATION = "OPERATION";
    public static final String DATA = "DATA";

    private Context context;
    /**
     * False until init runs; destroy sets it back, so the next request registers everything again.
     */
    private boolean inited = false;
    private UpdateController controller;
    private UpdateCallback fotaCallback;
    private FotaUpdater.InstallCallback installCallback;

    /**
     * Static, so the five-second throttle covers every handler instance; it starts at 0, which
     * lets the first device-bound request through.
     */
    private static long lastDeviceBoundReceiverTime;

    /**
     * Registers the update and install callbacks right away, so their events are recorded even
     * before the first request runs init.
     */
    public ZdmServiceHandler(Context context, Looper looper) {
        super(looper);
        this.context = context;
        this.controller = UpdateController.getInstance(context);
        this.fotaCallback = initFotaCallback();
        controller.addCallback(fotaCallback);
        installCallback = initInstallCallback();
        FotaUpdater.create(context).registerCallback(installCallback);
    }


    private void checkNetwork() {
        // Reads the controller's progress code, not the stored FOTA status: code 3 with no network
        // stops the update, code 5 with a network resets the percent to 0, and any other code
        // changes nothing.
        int processStatus = controller.getProgress();
        switch (processStatus) {
            case 3:
                if (!NetworkUtil.isNetworkConnected(context)) {
                    controller.stopUpdate();
                }
                break;
            case 5:
                if (NetworkUtil.isNetworkConnected(context)) {
                    controller.setPercent(0);
                }
            default:

                break;
        }
    }


    /**
     * The status is read before the device-id check may reset it to 0, and this call then branches
     * on the reset value.
     */
    private void deviceBound() {
        boolean isNeedRequestPackage = isNeedRequestPackage();
        // 保证5秒内仅执行一次相关推送请求
        if (!isNeedRequestPackage) {
            return;
        }
        // Device is bound, ready for request package
        DeviceInfoUtil.init(context);
        // The controller is installed and its saved status reloaded before the stored FOTA status
        // is read below.
        UpdateController.getInstance(context).install();
        UpdateController.getInstance(context).loadStatus();

        int status = StorageUtil.getInt(context, OtaConstants.getFotaStatusKey(), 0);
        LogUtil.logDebug("deviceBound fotaStatus=" + status);
        // A device id that differs from the one saved when the last package was announced means
        // the stored status belongs to another device, so it is cleared to idle.
        if (DeviceInfoUtil.isPreUpdatingDeviceIdChanged(context)) {
            LogUtil.logDebug("device changed, make fotaStatus FOTA_STATUS_VALUE_IDLE");
            StorageUtil.saveInt(context, OtaConstants.getFotaStatusKey(), 0);
            status = 0;
        }

        // Idle starts a fresh UI FUMO session through the service, 5 reports the installed result
        // at once on this thread, and any other status only marks a new package as pending.
        if (status == 0) {
            ZdmServiceCaller.getInstance(context).startServcieforUiFumoSession();
        } else if (status == 5) {
            programUiFumo();
        } else {
            ZdmUpdateResultUtil.setFotaNewPackage(true);
        }
    }

    private void init() {
        LogUtil.logDebug("ZdmServiceHandler init ");
        inited = true;
        controller = UpdateController.getInstance(context);
        controller.addCallback(fotaCallback);
        NetworkChangeMonitor.getInstance(context).register();
        FotaUpdater.create(context).registerCallback(installCallback);
        DeviceInfoUtil.init(context);
    }


    private UpdateCallback initFotaCallback() {
        return new UpdateCallback() {

            @Override
            public void onUpdateProgress(long downloaded, long totalSize) {
                // Every progress event writes status 2 again; onNewPkgAvailable checks for it, so
                // a repeated announcement during a download keeps the saved state.
                StorageUtil.saveInt(context, OtaConstants.getFotaStatusKey(), 2);
            }

            @Override
            public void onError(int error) {
                LogUtil.logDebug("initFotaCallback errorCode: " + error);
                // Error 12 only returns the status to idle, error 4 also clears the new-package
                // flag, and other codes change nothing here.
                if (error == 12) {
                    StorageUtil.saveInt(context, OtaConstants.getFotaStatusKey(), 0);
                } else if (error == 4) {
                    StorageUtil.saveInt(context, OtaConstants.getFotaStatusKey(), 0);
                    ZdmUpdateResultUtil.setFotaNewPackage(false);
                }

            }

            @Override
            public void onNewPkgAvailable(long totalSize, String version, String content) {
                int status = StorageUtil.getInt(context, OtaConstants.getFotaStatusKey(), 0);
                LogUtil.logDebug("onNewPkgAvailable fotaStatus: " + status);
                // Skipped during a download, so the device id, version, retry count 605 and
                // failure counter saved when the download began are kept; the new-package flag is
                // set either way.
                if (status != 2) {
                    // 记录下当前的设备号，用于如果安装后设备号发生变化了 ，把上个版本来的状态 0 还是适合去查询包
                    StorageUtil.saveString(context, OtaConstants.preUpdatingDeviceIdKey, DeviceInfoUtil.resolveDeviceId());
                    StorageUtil.saveString(context, OtaConstants.getPreDeviceVersionKey(), DeviceInfoUtil.resolveVersion());
                    StorageUtil.saveInt(context, OtaConstants.getFotaStatusKey(), 1);
                    controller.setRetryCount(605);
                    StorageUtil.saveInt(context, OtaConstants.installFailedTimesKey, 0);
                }

                ZdmUpdateResultUtil.setFotaNewPackage(true);
            }

            @Override
            public void onDownloadComplete(long fileSize) {
                controller.setRetryCount(115);

                StorageUtil.saveInt(context, OtaConstants.getFotaStatusKey(), 3);
                // Runs 500 ms later on this handler's looper; an unsupported version opens dialog
                // 1 and leaves status 3 with the percent unchanged.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (!VersionCheck.isSupported(context)) {
                            DialogActivity.launch(context, 1);
                            return;
                        }
                        controller.setPercent(0);

                    }
                }, 500);


            }

            @Override
            public void doInstall(String path) {
                LogUtil.logDebug("doInstall: " + FotaUpdater.create(context).getState());
                // When commands cannot be sent, status falls back to 3 and the update is
                // cancelled, so a later attempt starts from the downloaded state.
                boolean res = FotaHelper.canSendCommand();
                if (res) {
                    LogUtil.logDebug("canSendCmd: " + res);
                    controller.setRetryCount(119);
                    FotaUpdater.create(context).registerCallback(installCallback);
                    StorageUtil.saveInt(context, OtaConstants.getFotaStatusKey(), 4);

                    // SD-card devices do a plain install if the previous install was a full
                    // package, and otherwise pass the device flag. Other devices use flag 0 when a
                    // BES device was found by scan, flag 1 when only isBesOta is set, or else a
                    // plain install. Each of these three branches clears lastInstallIsFullPkg.
                    if (DeviceInfoUtil.isSdCardVersion()) {
                        byte flag = DeviceInfoUtil.getFlag();
                        LogUtil.logDebug("res flag = " + flag);
                        boolean lastInstallIsFullPkg = StorageUtil.getBoolean(context, OtaConstants.lastInstallIsFullPkgKey, false);
                        if (lastInstallIsFullPkg) {
                            FotaUpdater.create(context).doInstall(path);
                        } else {
                            FotaUpdater.create(context).doInstallWithFlag(path, flag);
                        }
                    } else {
                        if (BesOTA.isBesOtaSearched()) {
                            LogUtil.logDebug("Live bud bes ota searched: start install");
                            StorageUtil.saveBoolean(context, OtaConstants.lastInstallIsFullPkgKey, false);
                            FotaUpdater.create(context).doInstallWithFlag(path, (byte) 0);
                        } else if (BesOTA.isIsBesOta()) {
                            LogUtil.logDebug("Live bud bes ota: start install");
                            StorageUtil.saveBoolean(context, OtaConstants.lastInstallIsFullPkgKey, false);
                            FotaUpdater.create(context).doInstallWithFlag(path, (byte) 1);
                        } else {
                            StorageUtil.saveBoolean(context, OtaConstants.lastInstallIsFullPkgKey, false);
                            FotaUpdater.create(context).doInstall(path);
                        }
                    }

                } else {
                    LogUtil.logDebug("canSendCmd: " + res);
                    StorageUtil.saveInt(context, OtaConstants.getFotaStatusKey(), 3);
                    controller.cancelUpdate();
                }

            }


        };
    }

    private FotaUpdater.InstallCallback initInstallCallback() {
        return new FotaUpdater.InstallCallback() {
            @Override
            public void onProgress(int percents) {
            }

            @Override
            public void installComplete() {
                LogUtil.logDebug("installComplete ZdmUpdateResultUtil.isUpdateInstalling" + ZdmUpdateResultUtil.isUpdateInstalling(context) + ", FotaInvocation.canSendCmd(): " + FotaHelper.canSendCommand());

                // The version saved here is what programUiFumo later compares with the version the
                // device reports.
                controller.setRetryCount(120);
                StorageUtil.saveString(context, OtaConstants.getPreDeviceVersionKey(), DeviceInfoUtil.resolveVersion());
                StorageUtil.saveInt(context, OtaConstants.getFotaStatusKey(), 5);
                if (DeviceInfoUtil.isSdCardVersion()) {
                    StorageUtil.saveBoolean(context, OtaConstants.lastInstallIsFullPkgKey, true);
                }
                ZdmUpdateResultUtil.setFotaStatus(1);
                ZdmUpdateResultUtil.setFotaNewPackage(false);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FotaUpdater.create(context).onStart();
                    }
                }, 500);
            }

            //Ota install failure
            @Override
            public void onError(int error) {
                // Status 3 is written first; the stateDownloading branch then overwrites it with
                // 6, and retryFailTimes may set it to 0.
                StorageUtil.saveInt(context, OtaConstants.getFotaStatusKey(), 3);
                LogUtil.logDebug("onError otaFile or bluetooth error: " + error);
                // The error code is compared with OtaConstants state values. On stateDownloaded,
                // isBesOta is set, so the next doInstall on a non-SD-card device uses flag 1
                // unless a BES scan result is already recorded.
                if (error == OtaConstants.stateDownloaded) {
                    ZdmUpdateResultUtil.setFotaStatus(2);
                    BesOTA.setBesOta(true);
                } else if (error == OtaConstants.stateDownloading) {
                    DialogActivity.launch(context, 5);
                    controller.startUpdate();
                    FotaUpdater.create(context).installFile();
                    controller.setPercent(403);
                    ZdmUpdateResultUtil.setFotaStatus(2);
                    StorageUtil.saveInt(context, OtaConstants.getFotaStatusKey(), 6);
                } else {
                    DialogActivity.launch(context, 3);
                    retryFailTimes();

                }

            }

            private void retryFailTimes() {
                // Nothing is counted while no watch is connected. The counter is read before it is
                // incremented: stored values 0 to 3 only count up, 4 to 10 also stop FotaUpdater,
                // and 11 or more restart the update with status 0. The counter keeps growing until
                // onNewPkgAvailable resets it.
                if (FotaHelper.isWatchConnected()) { //connect watch
                    int failTimes = StorageUtil.getInt(context, OtaConstants.installFailedTimesKey, 0);
                    if (failTimes > 10) {
                        controller.startUpdate();
                        FotaUpdater.create(context).installFile();
                        controller.setPercent(403);
                        ZdmUpdateResultUtil.setFotaStatus(2);
                        StorageUtil.saveInt(context, OtaConstants.getFotaStatusKey(), 0);
                    } else if (failTimes > 3) {
                        FotaUpdater.create(context).onStop();
                    }
                    failTimes++;
                    StorageUtil.saveInt(context, OtaConstants.installFailedTimesKey, failTimes);
                }
            }
        };
    }

    private boolean isNeedRequestPackage() {

        // Example: a call accepted at time t means a call at t + 3000 ms is rejected without
        // moving the timestamp, while one at t + 5001 ms is accepted; exactly 5000 ms is still
        // rejected.
        long delta = System.currentTimeMillis() - lastDeviceBoundReceiverTime;
        LogUtil.logDebug("delta: " + delta);
        if (delta > 5000L) {
            lastDeviceBoundReceiverTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private void programUiFumo() {
        DeviceInfoUtil.init(context);
        // Without a network the percent becomes 405 and the stored status is left as it is, so a
        // later call can still report an installed result.
        if (!NetworkUtil.isNetworkConnected(context)) {
            LogUtil.logDebug("isNetworkConnected is false");
            controller.setPercent(405);
            return;
        }
        String preDeviceVersion = StorageUtil.getString(context, OtaConstants.getPreDeviceVersionKey(), null);//device version before update .
        int status = StorageUtil.getInt(context, OtaConstants.getFotaStatusKey(), 0);
        LogUtil.logDebug("programUiFumo fotaStatus: " + status);

        // With status 5, a changed version gives percent 200 and an unchanged one gives 403, and
        // both return the status to idle; for example, saved version A and reported version B
        // gives 200. A null saved version also counts as changed. Any other status only sets the
        // percent to 0.
        if (status == 5
                && !DeviceInfoUtil.resolveVersion().equals(preDeviceVersion)) {
            controller.setPercent(200);
            StorageUtil.saveInt(context, OtaConstants.getFotaStatusKey(), 0);
        } else if (status == 5) {
            controller.setPercent(403);
            StorageUtil.saveInt(context, OtaConstants.getFotaStatusKey(), 0);
        } else {
            controller.setPercent(0);
        }
    }

    /**
     * Undoes the registrations made by the constructor and init and clears inited, so the next
     * message runs init again.
     */
    public void destroy() {
        LogUtil.logDebug("ZdmServiceHandler destroy ");
        controller.removeCallback(fotaCallback);
        FotaUpdater.create(context).unregisterCallback(installCallback);
        NetworkChangeMonitor.getInstance(context).unregister();
        inited = false;
    }

    @Override
    public void handleMessage(Message msg) {
        Intent intent = (Intent) msg.obj;
        String operation = null;
        if (intent != null) {
            operation = intent.getStringExtra(OPERATION);
        }
        LogUtil.logDebug("handleMessage operation = " + operation);

        // A null intent, as after a sticky restart, or one without OPERATION is dropped before
        // init. Any other operation, REQUEST_INIT included, runs init if needed, even when no
        // branch below matches it.
        if (operation == null) {
            return;
        }
        if (!inited) {
            init();
        }

        if (REQUEST_UI_FUMO_SESSION.equals(operation)) {
            programUiFumo();
        } else if (REQUEST_DATA_CONNECT_CHANGE.equals(operation)) {
            checkNetwork();
        } else if (REQUEST_DEVICE_BOUND.equals(operation)) {
            deviceBound();
        }
    }
}
