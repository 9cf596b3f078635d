/*
 * Receives FUMO session callbacks and turns them into persisted keys, flags on the
 * AndroidController singleton, and notifications on the FotaDmBridge from
 * AndroidProtocolController. Size and description callbacks write total_size, download_size and
 * dd_description into AndroidConfiguration, and AndroidUIUEMmiController reads the sizes back for
 * progress. Abort callbacks record a status code and mark either a report or a DL restart;
 * requireReportCode returns that code and marks this object as reporting.
 * onNotifyFumoSessionCOmpleted uses the reporting, cancel and abort flags to pick one final bridge
 * notification, then clears them, so each flag lasts one session.
 */
package com.talletia.zdm.protocol.dm.controller;

import android.content.Context;

import com.talletia.zdm.application.service.ZdmServiceCaller;
import com.talletia.zdm.mos.fumo.FumoSessionAppListener;
import com.talletia.zdm.protocol.AndroidProtocolController;
import com.talletia.zdm.protocol.dm.FotaDmBridge;
import com.talletia.zdm.protocol.dm.configuration.AndroidConfiguration;
import com.talletia.zdm.protocol.dm.util.ParseDDdescription;
import com.talletia.zdm.util.DMConstant;
import com.talletia.zdm.util.DeviceInfoUtil;
import com.talletia.zdm.util.MyLog;
import com.talletia.zdm.util.StorageUtil;

import java.util.Timer;
import java.util.TimerTask;

public class AndroidSessionController implements FumoSessionAppListener {
    /**
     * Set by notifyDmSessionAbort so the completion callback skips its normal step after a network
     * error has already been shown.
     */
    private boolean dmSessionAbort = false;
    /**
     * Separate from AndroidController's reporting flag. It is set by requireReportCode and makes
     * the completion callback start the UI FUMO service instead of announcing no package.
     */
    private boolean isReporting = false;

    /**
     * Last error code as decimal text, e.g. "401" or "503"; null until setStatusCode is first
     * called.
     */
    private String statusCode;
    private Context context;
    private static final int NETWORK_UNAVAILABLE = 503;
    private static final int MEMORY_INSUFFICIENT = 501;

    public AndroidSessionController(Context context) {
        super();
        this.context = context;
    }

    @Override
    public boolean onPreStartFumoDMSession() {
        return false;
    }

    @Override
    public boolean onConfirmDownload(String strDDsize, String strDDdescription) {
        MyLog.d("onConfirmDownload ddsize: " + strDDsize + ", dddescription: "
                + strDDdescription);
        // strDDsize must be a decimal long; otherwise Long.parseLong throws NumberFormatException
        // before either key is saved.
        AndroidConfiguration.getInstance(context).saveLongKey(
                "total_size", Long.parseLong(strDDsize));
        AndroidConfiguration.getInstance(context).saveStringKey(
                "dd_description", strDDdescription);

        ParseDDdescription.getInstance(context).splidDDdescription(
                strDDdescription);

        // With a pending cancel, the download is rejected after a delay instead of the new package
        // being announced; false is returned either way.
        if (AndroidController.getInstance(context).isCancelSession()) {
            cancelDownload();
        } else {
            ((FotaDmBridge) AndroidProtocolController.getFotaBridge())
                    .notifyNewPkg();
        }
        return false;
    }

    private void cancelDownload() {
        final Timer uiuetimer = new Timer();
        // The task runs once on the Timer's own thread after 900 ms. Cancelling the timer inside
        // that task lets this run finish and ends the timer.
        uiuetimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiuetimer.cancel();
                MyLog.d("cancelDownload, postDelay start");
                AndroidController controller = AndroidController
                        .getInstance(context);
                controller.setReport(true);
                controller.rejectContinueSession();
            }
        }, 900);
    }

    /**
     * Same delayed pattern as cancelDownload, but it rejects the install meta file instead.
     */
    private void cancelInstall() {
        final Timer uiuetimer = new Timer();
        uiuetimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiuetimer.cancel();
                MyLog.d("cancelInstall, postDelay start");
                AndroidController controller = AndroidController
                        .getInstance(context);
                controller.setReport(true);
                controller.rejectInstallMetaFile();
            }
        }, 900);
    }

    @Override
    public void onNotifyDownloadPkgSize(long pkgSize) {

    }

    @Override
    public void onConfirmUpdate() {
        AndroidController.getInstance(context).setIsDownloading(false);
        AndroidController.getInstance(context).setDelayInstall(true);
        ((FotaDmBridge) AndroidProtocolController.getFotaBridge())
                .notifyDownloadComplete();
    }

    @Override
    public void onNotifyProgress(long currentSize, long totalSize) {
        AndroidController.getInstance(context).setIsDownloading(true);

        // These two keys are what AndroidUIUEMmiController.getCurrentSize and getTotalSize read
        // back. For example, 512 and 2048 written here show as 512 of 2048.
        AndroidConfiguration.getInstance(context).saveLongKey(
                "download_size", currentSize);
        AndroidConfiguration.getInstance(context).saveLongKey(
                "total_size", totalSize);

        ((FotaDmBridge) AndroidProtocolController.getFotaBridge())
                .updateDownloadProgress();
    }

    @Override
    public void onNotifyFumoSessionCOmpleted() {
        if (AndroidController.getInstance(context).isReporting()) {
            int fotaStatus = StorageUtil.load(context,
                    DMConstant.FOTA_STATUS_KEY(), 0);
            MyLog.d("onNotifyFumoSessionCOmpleted isReporting fotaStatus= "
                    + fotaStatus);
            // Only stored status 6 suppresses the no-package notice; any other value, including
            // the default 0, sends notifyNoPkg.
            if (fotaStatus != 6) {
                ((FotaDmBridge) AndroidProtocolController.getFotaBridge())
                        .notifyNoPkg();
            }
        } else if (AndroidController.getInstance(context).isCancelSession()) {
            ((FotaDmBridge) AndroidProtocolController.getFotaBridge())
                    .notifyCancelled();
        } else {
            // Order of precedence: the controller's reporting flag beats cancel, and cancel beats
            // the normal path. After notifyDmSessionAbort the normal path sends nothing.
            if (!dmSessionAbort) {
                MyLog.d("onNotifyFumoSessionCOmpleted");
                if (isReporting) {
                    MyLog.d("isReporting: " + isReporting);
                    ZdmServiceCaller.getInstance(context)
                            .startServcieforUiFumoSession();
                } else {
                    ((FotaDmBridge) AndroidProtocolController
                            .getFotaBridge()).notifyNoPkg();
                }
            }
        }
        // All four flags are cleared whichever branch ran, so a cancel or report request does not
        // carry into the next session.
        dmSessionAbort = false;
        AndroidController.getInstance(context).setReporting(false);
        AndroidController.getInstance(context).setCancelSession(false);
        isReporting = false;
    }

    @Override
    public void onNotifyDmSessionStarted() {
    }

    @Override
    public void onNotifyDmSessionCompleted() {

    }

    @Override
    public String requireReportCode() {
        // Asking for the code marks this listener as reporting, so the next completion starts the
        // UI FUMO service.
        isReporting = true;
        return statusCode;
    }

    @Override
    public void setStatusCode(String code) {
        statusCode = code;
    }

    @Override
    public void onNotifyFumoAbort(int errorCode, int unknow) {

    }

    @Override
    public void onNotifitydelayInstallMetaFile() {
        AndroidController.getInstance(context).setIsDownloading(false);

        // A pending cancel rejects the meta file after 900 ms. Otherwise completion is announced
        // as in onConfirmUpdate, but delayed install is left unchanged.
        if (AndroidController.getInstance(context).isCancelSession()) {
            cancelInstall();
        } else {
            ((FotaDmBridge) AndroidProtocolController.getFotaBridge())
                    .notifyDownloadComplete();
        }
    }

    @Override
    public void notifyDmSessionAbort() {
        MyLog.d("notifyDmSessionAbort");
        ((FotaDmBridge) AndroidProtocolController.getFotaBridge())
                .notifyNetworkError();
        // Set after the network-error notice so the following completion does not also announce no
        // package.
        dmSessionAbort = true;
    }

    @Override
    public void notifityDlSessionPaused() {

    }

    @Override
    public void notifyDlSessionSendNotification() {

    }

    @Override
    public void notifyDlSessionAbort(int errorCode) {
        // a 409 error is reported as 401
        if (errorCode == 409) {
            // Example: 409 becomes 401, is stored as "401", and then takes the generic branch,
            // which sets the report flag and sends a download error.
            errorCode = 401;
        }
        setStatusCode(Integer.toString(errorCode));
        // if 503 got, mark the dl session to be restarted

        if (errorCode == NETWORK_UNAVAILABLE) {
            // For 503, a restart flag is persisted, the session is marked paused and bridge error
            // 11 is sent. Unlike the other branches, it does not set the report flag.
            setNeedToRestartDlSession();

            AndroidController.getInstance(context).setSessionPaused(true);
            ((FotaDmBridge) AndroidProtocolController.getFotaBridge())
                    .notifyError(11);
        } else if (errorCode == MEMORY_INSUFFICIENT) {
            setNeedToReport();
            ((FotaDmBridge) AndroidProtocolController.getFotaBridge())
                    .notifyLowMem();
        } else {
            // update error code, and report
            setNeedToReport();
            ((FotaDmBridge) AndroidProtocolController.getFotaBridge())
                    .notifyDownloadError();
        }
        // Downloading is cleared last, whichever branch ran.
        AndroidController.getInstance(context).setIsDownloading(false);
    }

    private void setNeedToRestartDlSession() {
        AndroidConfiguration.getInstance(context).saveBooleanKey(
                "need_to_restart_dlsession", true);
    }

    private void setNeedToReport() {
        AndroidController.getInstance(context).setReport(true);
    }

    @Override
    public void notifyReportSessionAbort(int errorCode) {
        MyLog.d("notifyReportSessionAbort errorCode: " + errorCode);
        // update errorcode and perform report later
        setNeedToReport();
        setStatusCode(Integer.toString(errorCode));

        // if the device has changed, reset fumo_phase to zero
        if (DeviceInfoUtil.isDeviceChanged(context)) {
            // Resetting fumo_phase to 0 makes AndroidController.isDlSession, and with it
            // isDDDownloaded, return false from then on.
            AndroidConfiguration.getInstance(context).saveIntKey(
                    "fumo_phase", 0);
        }
    }

    @Override
    public void onNotifyMetaSize(long pkgSize) {
        AndroidConfiguration.getInstance(context).saveLongKey(
                "total_size", pkgSize);
        AndroidController.getInstance(context).setIsDownloading(true);
        ((FotaDmBridge) AndroidProtocolController.getFotaBridge())
                .updateDownloadProgress();
    }

    @Override
    public void onChangeCompletedFlag() {

    }

    @Override
    public void onNotifyInstall() {
        // start_install is persisted and delayed install cleared before the bridge is told to
        // install, the opposite of onConfirmUpdate, which sets delayed install.
        AndroidConfiguration.getInstance(context).saveBooleanKey(
                "start_install", true);
        AndroidController.getInstance(context).setDelayInstall(false);

        ((FotaDmBridge) AndroidProtocolController.getFotaBridge())
                .notifyInstall();
    }

    @Override
    public void onNotifySessionCurrentReportingChanged(boolean isReport) {

    }

    @Override
    public void onDismissProgressBarDialog() {

    }

    @Override
    public void onNotifyNoUpdatePackage() {
        MyLog.d("onNotifyNoUpdatePackage");
        ((FotaDmBridge) AndroidProtocolController.getFotaBridge())
                .notifyNoPkg();
    }

}
