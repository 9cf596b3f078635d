/*
 * Connects a generic update front end (FotaBridge and FotaCallback) to the device management
 * engine, reached through AndroidController and the flags persisted in AndroidConfiguration. Host
 * requests such as triggerUpdate, pauseUpdate and cancelUpdate inspect engine and stored state to
 * pick a single action. The engine calls the notify methods to forward results, sizes and numeric
 * error codes to the FotaCallback. getCurrentState folds the same flags into one integer. The
 * needAutoSearch and needAutoDownload flags chain a later triggerUpdate onto a cancel or search
 * result, and getInstance returns null until the constructor has run.
 */
package com.talletia.zdm.protocol.dm;

import android.content.Context;

import com.talletia.dlreport.bean.DLSyncml;
import com.talletia.dlreport.manager.DLReportManager;
import com.talletia.zdm.protocol.FotaBridge;
import com.talletia.zdm.protocol.FotaCallback;
import com.talletia.zdm.protocol.dm.configuration.AndroidConfiguration;
import com.talletia.zdm.protocol.dm.controller.AndroidController;
import com.talletia.zdm.protocol.dm.mo.MOUtil;
import com.talletia.zdm.protocol.dm.util.MyLogger;
import com.talletia.zdm.protocol.dm.util.ParseDDdescription;
import com.talletia.zdm.protocol.dm.util.db.AndroidFileService;
import com.talletia.zdm.util.BatteryUtil;
import com.talletia.zdm.util.DeviceInfoUtil;
import com.talletia.zdm.util.MyLog;
import com.talletia.zdm.util.ThreadPoolUtil;

import java.util.Timer;
import java.util.TimerTask;

public class FotaDmBridge extends FotaBridge {
    /**
     * Holds the most recently constructed bridge; a second construction replaces it.
     */
    private static FotaDmBridge me;

    Context context;
    FotaCallback callback;

    /**
     * Lets only one triggerReport run at a time; it is set under the bridge's monitor and cleared
     * by the worker once its report call returns.
     */
    volatile boolean reporting = false;
    /**
     * When true, notifyNewPkg follows the new-package callback with a delayed triggerUpdate and
     * clears the flag, so it fires once.
     */
    boolean needAutoDownload = false;
    /**
     * Set by triggerUpdate when a device change forces a cancel; notifyNoPkg and notifyCancelled
     * each consume it once to start a new search instead of reporting an error.
     */
    boolean needAutoSearch = false;

    public FotaDmBridge(Context context, FotaCallback callback) {
        this.callback = callback;
        this.context = context;
        me = this;

        MyLogger.init();
        MOUtil.registMos(context);
    }

    public static FotaDmBridge getInstance() {
        return me;
    }

    @Override
    public void resumeStatus() {
        AndroidController mController = AndroidController.getInstance(context);
        // A nonzero state on a changed device abandons the update. Otherwise an interrupted DL
        // session is restarted only while the engine is idle, and the saved descriptor text (empty
        // when none was saved) is fed back to ParseDDdescription.
        if (getCurrentState() != 0 && DeviceInfoUtil.isDeviceChanged(context)) {
            MyLog.d("resumeStatus cancelUpdate");
            cancelUpdate();
        } else {
            if (!mController.isEngineBusy()) {
                if (mController.isDlSession()) {
                    MyLog.d("reStartFumoSession");
                    mController.requestRestartDlSession();
                }
            }

            AndroidConfiguration mConfig = AndroidConfiguration.getInstance(context);
            String ddDes = mConfig.loadStringKey("dd_description", "");
            ParseDDdescription.getInstance(context).splidDDdescription(ddDes);
        }
    }

    @Override
    public void pauseTransfer() {
        // Only reports through the error callback; unlike pauseUpdate, no engine call is made.
        notifyError(13);
    }


    public void notifyNoPkg() {
        if (needAutoSearch) {
            MyLog.d("needAutoSearch");
            needAutoSearch = false;
            triggerUpdate(0);
        } else {
            notifyError(4);
        }
    }

    public void notifyNetworkError() {
        notifyError(5);
    }

    public void notifyCancelled() {
        if (needAutoSearch) {
            MyLog.d("needAutoSearch");
            needAutoSearch = false;
            // Unlike notifyNoPkg, the retrigger here runs on a Timer thread after 500 ms rather
            // than on the caller's thread.
            delayTrigerUpdate();
        } else {
            notifyError(12);
        }
    }


    public void notifyNewPkg() {
        AndroidController mController = AndroidController.getInstance(context);
        // Same total size that notifyDownloadComplete later reports.
        long size = mController.getMmiController().getTotalSize();

        callback.onNewPkgAvailable(size, ParseDDdescription.getsTargetVersion(), ParseDDdescription.getsReleaseNotes(true));

        if (needAutoDownload) {
            MyLog.d("needAutoDownload");
            needAutoDownload = false;
            delayTrigerUpdate();
        }
    }

    public void notifyLowMem() {
        notifyError(9);
    }

    public void notifyLowPower() {
        notifyError(10);
    }

    public void notifyError(int errorCode) {
        callback.onError(errorCode);
    }

    public void notifyDownloadComplete() {
        AndroidController mController = AndroidController.getInstance(context);
        long size = mController.getMmiController().getTotalSize();
        callback.onDownloadComplete(size);
    }

    public void notifyDownloadError() {
        callback.onError(6);
    }

    public void updateDownloadProgress() {
        AndroidController mController = AndroidController.getInstance(context);
        long currentSize = mController.getMmiController().getCurrentSize();
        // Both sizes are passed unscaled; no percentage is computed here.
        long totalSize = mController.getMmiController().getTotalSize();
        MyLog.d("updateDownloadProgress");
        callback.onUpdateProgress(currentSize, totalSize);
    }

    public void notifyInstall() {
        String path = AndroidFileService.getInstance(context).getUpfileURL();
        callback.doInstall(path);
    }

    @Override
    public int getCurrentState() {
        // Stays 0 only when no branch matches: no start_install flag, no delayed install, and no
        // downloaded descriptor while the engine is idle. Branch order sets priority, so
        // start_install true yields 6 even during a busy download.
        int state = 0;

        AndroidController mController = AndroidController.getInstance(context);
        AndroidConfiguration mConfig = AndroidConfiguration.getInstance(context);
        if (mConfig.loadBooleanKey("start_install", false)) {
            state = 6;
        } else if (mController.isDelayInstall()) {
            state = 2;
        } else if (mController.isEngineBusy() && mController.isDownloading()) {
            if (mController.isSessionPaused()) {
                state = 5;
            } else {
                state = 3;
            }
        } else if (mController.isEngineBusy() && mController.isDDDownloaded()) {
            state = 1;
        } else if (mController.isEngineBusy()) {
            state = 4;
        } else if (mController.isDDDownloaded() && mController.getMmiController().getCurrentSize() > 0) {
            state = 5;
        } else if (mController.isDDDownloaded() && mController.getMmiController().getCurrentSize() == 0) {
            state = 1;
        }
        MyLog.d("getCurrentState=" + state);
        return state;
    }

    @Override
    public void pauseUpdate() {
        MyLog.d("pauseUpdate");
        AndroidController mController = AndroidController.getInstance(context);
        // Only a running, unpaused download can be paused. The local paused flag makes
        // getCurrentState report 5 and lets triggerUpdate resume the session; any other state
        // answers with code 3.
        if (mController.isEngineBusy() && mController.isDownloading() && !mController.isSessionPaused()) {
            mController.requirePauseSession(false);
            mController.setSessionPaused(true);
            notifyError(11);
        } else {
            notifyError(3);
        }
    }

    /**
     * One-shot timer; cancelling inside run ends the Timer's thread after its single task.
     */
    private void delayTrigerUpdate() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                triggerUpdate(0);
            }
        }, 500);
    }

    @Override
    public void triggerUpdate(int resultCode) {
        MyLog.d("triggerUpdate code: " + resultCode);
        // 405 is handled before any controller or configuration lookup.
        if (405 == resultCode) {
            notifyError(5);
            return;
        }

        final AndroidController mController = AndroidController.getInstance(context);
        final AndroidConfiguration mConfig = AndroidConfiguration.getInstance(context);
        // A positive code is a result to report. Clearing start_install stops the next trigger
        // from re-running the install. For example, triggerUpdate(200) stores status "200" and
        // requests a report.
        if (resultCode > 0) {
            mConfig.saveBooleanKey("start_install", false);
            mController.getSessionController().setStatusCode(resultCode + "");
            mController.requireReport();
        } else if (getCurrentState() != 0 && DeviceInfoUtil.isDeviceChanged(context)) {
            MyLog.d("triggerUpdate-- ERROR_CANCEL_FAILED");
            cancelUpdate();
            needAutoSearch = true;
        } else if (mConfig.loadBooleanKey("start_install", false)) {
            notifyInstall();
        } else if (mController.isEngineBusy() && mController.isDelayInstall()) {
            // Battery is checked before installing, and the install acceptance runs on its own
            // thread so the caller is not blocked.
            if (!BatteryUtil.isBattertyEnough(context)) {
                notifyLowPower();
                return;
            }
            new Thread() {
                public void run() {
                    mController.acceptInstallMetaFile();
                }
            }.start();
        } else if (mController.isEngineBusy() && mController.isDownloading()) {
            // A repeated trigger during a download either resumes a paused session or just
            // republishes progress.
            if (mController.isSessionPaused()) {
                mController.setSessionPaused(false);
                mController.requireResumeSession();
            } else {
                updateDownloadProgress();
            }
        } else if (mController.isEngineBusy() && mController.isDDDownloaded()) {
            // Both flags are stored before the engine is told to continue.
            mConfig.saveBooleanKey("start_download", true);
            mConfig.saveBooleanKey("backup_complete", true);
            mController.acceptContinueSession();
        } else if (mController.isDelayInstall()) {
            mController.requestRestartDlSession();
        } else if (mController.needToReport()) {
            // resultCode is 0 or negative here, because positive codes returned in the first
            // branch.
            mController.getSessionController().setStatusCode(resultCode + "");
            mController.requireReport();
        } else if (!mController.isEngineBusy()) {
            if (mController.isDlSession()) {
                MyLog.d("reStartFumoSession");
                mController.requestRestartDlSession();
            } else {
                // Resets the stored phase and download size before a new UI-started session.
                mConfig.saveIntKey("fumo_phase", 0);
                mConfig.saveLongKey("download_size", 0L);

                mController.requestUiFumoSession();
            }
        } else {// is checking
            MyLog.d("triggerUpdate-- ERROR_TRIGGER_FAILED");
            // Reached only when the engine is busy but is neither delayed-installing, downloading,
            // nor holding a downloaded descriptor.
            notifyError(2);
        }
    }

    @Override
    public void cancelUpdate() {
        MyLog.d("cancelUpdate");
        // cancelUpdate returns at once; the work runs on a Timer thread 500 ms later, and its
        // outcome comes back through the notify methods or error code 1.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                AndroidController mController = AndroidController.getInstance(context);
                AndroidConfiguration mConfig = AndroidConfiguration.getInstance(context);
                // start_install is cleared first, whichever branch follows.
                mConfig.saveBooleanKey("start_install", false);

                if (mController.isEngineBusy() && mController.isDelayInstall()) {
                    mController.setReport(true);
                    mController.rejectInstallMetaFile();
                } else if (mController.isEngineBusy() && mController.isDownloading()) {
                    mController.requirePauseSession(false);
                    mController.setReport(true);
                    mController.cancelDownload();
                    mController.requireResumeSession();
                    // backup_complete is cleared in this branch and the next, undoing the true
                    // that triggerUpdate stores before acceptContinueSession.
                    AndroidConfiguration.getInstance(context).saveBooleanKey("backup_complete", false);
                } else if (mController.isEngineBusy() && mController.isDDDownloaded()) {
                    mConfig.saveBooleanKey("backup_complete", false);
                    mController.setReport(true);
                    mController.rejectContinueSession();
                } else if (mController.isDlSession()) {
                    mController.setCancelSession(true);
                    // An IllegalThreadStateException from the restart is caught and logged, so it
                    // does not end the timer thread.
                    try {
                        mController.requestRestartDlSession();
                    } catch (IllegalThreadStateException e) {
                        MyLog.d("cancelUpdate IllegalThreadStateException: " + e.getLocalizedMessage());
                    }
                } else {
                    MyLog.d("cancelUpdate-- ERROR_CANCEL_FAILED");
                    notifyError(1);
                    // Cleared so that a pending auto search cannot fire later.
                    needAutoSearch = false;
                }
            }
        }, 500);
    }

    @Override
    public void triggerReport(final int code) {
        // Runs on the shared pool. The check-and-set under the monitor stops two calls from both
        // passing, and a call that finds a report in progress is dropped, not queued.
        ThreadPoolUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (FotaDmBridge.this) {
                    if (reporting) {
                        MyLog.d("reporting");
                        return;
                    }
                    reporting = true;
                }

                // Fields come from stored configuration: the server address fills the URL, target
                // name and URI, with empty strings and port 0 when nothing is stored.
                DLSyncml dlSyncml = new DLSyncml();
                dlSyncml.setStatus(code);
                dlSyncml.setIMEI(DeviceInfoUtil.getDeviceId());
                dlSyncml.setModel(DeviceInfoUtil.getModel());
                dlSyncml.setMan("ExampleCorp");
                dlSyncml.setCorrelator(AndroidConfiguration.getInstance(context).loadStringKey("correlator", ""));
                dlSyncml.setUrl(AndroidConfiguration.getInstance(context).loadStringKey("server_addr", ""));
                dlSyncml.setPort(AndroidConfiguration.getInstance(context).loadIntKey("server_port", 0));
                dlSyncml.setTargetLocalName(dlSyncml.getUrl());
                dlSyncml.setTargetLocalURI(dlSyncml.getUrl());
                dlSyncml.setSwv(DeviceInfoUtil.getVersionForServer());
                DLReportManager.getInstance().reportStatusToServer(dlSyncml, false);

                // Cleared only after reportStatusToServer returns, which lets the next
                // triggerReport proceed.
                reporting = false;
            }
        });
    }

    @Override
    public void initServer() {
        // The region code selects the endpoint stored under server_addr, which triggerReport later
        // reads. Unknown regions fall back to the same address as case 4.
        int region = DeviceInfoUtil.getDeviceRegion();
        MyLog.d("regin: " + region);
        String serverAddr = "";
        switch (region) {
            case 1:
                serverAddr = "https://dm-one.example/mgmt/dm";
                break;
            case 2:
                serverAddr = "https://dm-us.example/mgmt/dm";
                break;
            case 3:
                serverAddr = "https://dm-eu.example/mgmt/dm";
                break;
            case 4:
                serverAddr = "https://dm-cn.example/mgmt/dm";
                break;
            case 5:
                serverAddr = "https://dm-ru.example/mgmt/dm";
                break;
            case 6:
                serverAddr = "https://dm-in.example/mgmt/dm";
                break;
            default:
                serverAddr = "https://dm-cn.example/mgmt/dm";
                break;
        }
        AndroidConfiguration.getInstance(context).saveStringKey("server_addr", serverAddr);
    }
}
