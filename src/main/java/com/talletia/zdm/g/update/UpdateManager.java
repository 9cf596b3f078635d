/*
 * Bridges a caller-supplied UpdateCallback to the FOTA session manager and the ConfigStore
 * singleton. Requests such as triggerUpdate, cancelUpdate, pauseUpdate and getCurrentState test
 * the session flags in a fixed priority order and pick one action. The notify methods turn session
 * events into callback calls, most of them numeric error codes. The pending flags let the end of a
 * search or a new package schedule another triggerUpdate(0) 500 ms later. reportStatus builds an
 * UpdateTaskInfo from the stored settings on a pool thread and lets only one report run at a time.
 */
package com.talletia.zdm.g.update;

import android.content.Context;

import com.talletia.dm.manager.FirmwareUpdateManager;
import com.talletia.dm.model.UpdateTaskInfo;
import com.talletia.zdm.fota.UpdateBase;
import com.talletia.zdm.update.UpdateCallback;
import com.talletia.zdm.download.description.DdDescriptionParser;
import com.talletia.zdm.download.description.DebugLogger;
import com.talletia.zdm.download.description.cache.DownloadLogDao;
import com.talletia.zdm.fota.node.NodeHandlerRegistrar;
import com.talletia.zdm.fota.session.FotaSessionManager;
import com.talletia.zdm.fota.update.store.ConfigStore;
import com.talletia.zdm.util.DeviceInfoUtil;
import com.talletia.zdm.util.LogUtil;
import com.talletia.zdm.util.ThreadPool;
import com.talletia.zdm.util.VersionCheck;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * @ClassName: UpdateManager
 * @Description:update manager entry interface
 *
 */
public class UpdateManager extends UpdateBase {
    UpdateCallback callback;
    Context context;

    /**
     * Volatile so that the reset at the end of a report, done outside the lock, is seen by the
     * next reporting thread.
     */
    volatile boolean reportingInProgress = false;

    public UpdateManager(Context context, UpdateCallback callback) {
        this.callback = callback;
        this.context = context;
        // The last manager constructed is stored in the static instance field.
        instance = this;

        DebugLogger.enable();
        NodeHandlerRegistrar.registerHandlers(context);
    }

    private static UpdateManager instance;

    /**
     * When true, notifyNewPackage clears it and schedules triggerUpdate(0).
     */
    boolean autoDownloadPending = false;
    /**
     * Set when triggerUpdate cancels because the device ID changed; resumeSearch and onSearchEnd
     * consume it, and a cancel that matches no state clears it.
     */
    boolean autoSearchPending = false;

    private void scheduleAutoSearch() {
        // trigger an update after a delay of 500 ms
        final Timer timer = new Timer();
        // The task cancels its own timer, so the timer thread ends after the single run;
        // triggerUpdate(0) runs on that timer thread.
        TimerTask task = new TimerTask() {
            public void run() {
                timer.cancel();
                triggerUpdate(0);
            }
        };
        timer.schedule(task, 500);
    }

    @Override
    public void cancelUpdate() {
        LogUtil.logDebug("cancelUpdate");
        // cancel on a timer thread after a delay of 500 ms
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                timer.cancel();
                FotaSessionManager sm = FotaSessionManager.getInstance(context);
                ConfigStore configStore = ConfigStore.getInstance(context);
                // start_install is cleared before any branch, so a pending install is dropped even
                // when the cancel fails.
                configStore.setBoolean("start_install", false);
                // The branches mirror triggerUpdate's order: a session whose notifyProgress is
                // set, an active download, a downloaded descriptor, then a FUMO session, and the
                // first match wins.
                if (sm.isSessionActive() && sm.notifyProgress()) {
                    sm.setCancelled(true);
                    sm.abortPendingUpdate();
                }
                else if (sm.isSessionActive()
                        && sm.isDownloading()) {
                    sm.setDownloadEnabled(false);
                    sm.setCancelled(true);
                    sm.stopDownload();
                    sm.runDownloadSession();
                    ConfigStore.getInstance(context).setBoolean(
                            "backup_complete", false);
                }
                else if (sm.isSessionActive()
                        && sm.isDdDownloaded()) {
                    configStore.setBoolean("backup_complete", false);
                    sm.setCancelled(true);
                    sm.abortDdSession();
                }
                else if (sm.isFumoSession()) {
                    sm.setReportPending(true);
                    try{
                    // An IllegalThreadStateException from the restart is only logged, and the
                    // cancel simply ends.
                    sm.restartFumoSession();
                    }catch(IllegalThreadStateException e){
                        LogUtil.logDebug("cancelUpdate IllegalThreadStateException: "+ e.getLocalizedMessage());
                    }
                }
                else {
                    LogUtil.logDebug("cancelUpdate-- ERROR_CANCEL_FAILED");
                    // No session state matched, so the caller gets error 1 and any auto search set
                    // up before this cancel is dropped.
                    notifyError(1);
                    autoSearchPending = false;
                }
            }
        };
        timer.schedule(task, 500);

    }

    @Override
    public void triggerUpdate(int code) {
        LogUtil.logDebug("triggerUpdate code: " + code);
        // Code 405 gets the same error 5 that notifyRetryLater sends, without touching the
        // session.
        if (405 == code) {
            notifyError(5);
            return;
        }

        final FotaSessionManager sm = FotaSessionManager.getInstance(context);
        ConfigStore configStore = ConfigStore.getInstance(context);
        // a positive code is passed to the session listener and ends the session
        if (code > 0) {
            configStore.setBoolean("start_install", false);
            sm.getListener().setDescription("" + code);
            sm.finishSession();
            return;
        }

        // When something is in progress (state not 0) but the device ID changed since the update
        // began, the update is cancelled and autoSearchPending is set, so a later resumeSearch or
        // onSearchEnd starts a fresh search.
        if (0 != getCurrentState() 
                && DeviceInfoUtil.isPreUpdatingDeviceIdChanged(context)) {
            LogUtil.logDebug("triggerUpdate-- ERROR_CANCEL_FAILED");
            cancelUpdate();
            autoSearchPending = true;
            return;
        }

        if (configStore.getBoolean2("start_install", false)) {
            startInstall();
        }
        else if (sm.isSessionActive() && sm.notifyProgress()) {
            // On an unsupported version the callback gets error 10 instead of the package being
            // processed.
            if ((!VersionCheck.isSupported(context))) {
                notifyTriggerFailed();
                return;
            }
            // processNewPackage runs on its own thread so the caller is not blocked.
            new Thread() {
                public void run() {
                    sm.processNewPackage();
                }
            }.start();
        }
        else if (sm.isSessionActive() 
                && sm.isDownloading()) {
            // During a download, the installing flag set by pauseUpdate marks a paused download:
            // it is cleared and the download session runs again; otherwise the current progress is
            // reported.
            if (sm.isInstalling()) {
                sm.setInstalling(false);
                sm.runDownloadSession();
            }
            else {
                notifyProgress();
            }
        }
        else if (sm.isSessionActive() 
                && sm.isDdDownloaded()) {
            // With an active session and a downloaded descriptor, start_download and
            // backup_complete are set before the package download starts.
            configStore.setBoolean("start_download", true);
            configStore.setBoolean("backup_complete", true);
            sm.startDownload();
        }
        // if in pause state, finish the session and return
        else if (!sm.notifyProgress() 
                && sm.isPaused()) {
            sm.getListener().setDescription("" + code);
            sm.finishSession();
        }
        else if (!sm.notifyProgress()
                && (sm.isSessionActive() 
                || !sm.isFumoSession())) {
            // A new search starts only from an idle, non-FUMO state, with fumo_phase and the
            // stored download_size reset first; an active session reaching this point gets error
            // 2.
            if (!sm.isSessionActive()) {
                configStore.setInt("fumo_phase", 0);
                // reset download progress to 0
                configStore.setLong("download_size", 0L);
                sm.startSearchSession();
            }
            else {
                LogUtil.logDebug("triggerUpdate-- ERROR_TRIGGER_FAILED");
                notifyError(2);
            }
        }
        else {
            // start FUMO session again
            if (!sm.notifyProgress()) {
                LogUtil.logDebug("reStartFumoSession");
            }
            // Reached when notifyProgress is set on an inactive session, or when a FUMO session
            // exists without an active session; either way the FUMO session restarts.
            sm.restartFumoSession();
        }

    }

    @Override
    public void pauseUpdate() {
        LogUtil.logDebug("pauseUpdate");
        // The default is error 3. Only an active download that is not already paused is paused,
        // which turns the result into 11, and the callback gets an error code either way.
        int errorType = 3;
        FotaSessionManager sm = FotaSessionManager.getInstance(context);
        if (sm.isSessionActive() && sm.isDownloading()
                && !sm.isInstalling()) {
            sm.setDownloadEnabled(false);
            sm.setInstalling(true);
            errorType = 11;
        }

        notifyError(errorType);
    }

    @Override
    public void reportStatus(final int status) {
        ThreadPool.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                // The check-and-set under the manager's lock lets one report run at a time; a call
                // made while one is running returns at once.
                synchronized (UpdateManager.this) {
                    if (reportingInProgress) {
                        LogUtil.logDebug("reporting");
                        return;
                    }
                    reportingInProgress = true;
                }

                UpdateTaskInfo info = new UpdateTaskInfo();
                info.setUpdateType(status);
                info.setDeviceId(DeviceInfoUtil.resolveDeviceId());
                info.setProductId(DeviceInfoUtil.resolveModel());
                info.setAppVersion("Acme");
                info.setCorrelator(ConfigStore.getInstance(context).getString("correlator", ""));
                info.setServerUrl(ConfigStore.getInstance(context).getString("server_addr", ""));
                info.setServerPort(ConfigStore.getInstance(context).getInt("server_port", 0));
                // Payload and session key both take the server URL, and the checksum field carries
                // the device version.
                info.setPayload(info.getServerUrl());
                info.setSessionKey(info.getServerUrl());
                info.setChecksum(DeviceInfoUtil.getVersion());
                FirmwareUpdateManager.getInstance().startUpdate(info, false);

                // Cleared after startUpdate returns, so the next reportStatus can proceed.
                reportingInProgress = false;
            }
        });
    }

    @Override
    public int getCurrentState() {
        FotaSessionManager sm = FotaSessionManager.getInstance(context);
        ConfigStore configStore = ConfigStore.getInstance(context);
        // The first match wins: pending install 6, notifyProgress 2, active download 5 if paused
        // (installing flag) else 3, active with descriptor 1, any other active session 4, inactive
        // with descriptor and a positive downloaded size 5, with zero size 1, otherwise 0.
        int state = 0;
        if (configStore.getBoolean2("start_install", false)) {
            state = 6;
        }
        else if (sm.notifyProgress()) {
            state = 2;
        }
        else if (sm.isSessionActive() && sm.isDownloading()) {
            state = sm.isInstalling() ? 5 : 3;
        }
        else if (sm.isSessionActive() && sm.isDdDownloaded()) {
            state = 1;
        }
        else if (sm.isSessionActive()) {
            state = 4;
        }
        else if (sm.isDdDownloaded()
                && sm.getDownloadInfo().getDownloadedSize() > 0) {
            state = 5;
        }
        else if (sm.isDdDownloaded()
                && sm.getDownloadInfo().getDownloadedSize() == 0) {
            state = 1;
        }

        LogUtil.logDebug("getCurrentState=" + state);
        return state;
    }
    
    public void notifyError(int errorType) {
        callback.onError(errorType);
    }

    @Override
    public void resumeStatus() {
        FotaSessionManager sm = FotaSessionManager.getInstance(context);
        // The same device-ID check as triggerUpdate, but autoSearchPending is not set here.
        if (0 != getCurrentState() 
                && DeviceInfoUtil.isPreUpdatingDeviceIdChanged(context)) {
            LogUtil.logDebug("resumeStatus cancelUpdate");
            cancelUpdate();
        }
        else {
            if (!sm.isSessionActive() 
                    && sm.isFumoSession()) {
                LogUtil.logDebug("reStartFumoSession");
                sm.restartFumoSession();
            }
            // parse the saved DD description
            ConfigStore configStore = ConfigStore.getInstance(context);
            // The saved descriptor is parsed again so the parser's static target version and
            // release notes are filled; a missing key gives an empty string.
            String ddDescription = configStore.getString("dd_description", "");
            DdDescriptionParser parser = DdDescriptionParser.getInstance(context);
            parser.parse(ddDescription);
        }
    }

    @Override
    public void setServerRegion() {
        // An address the DM server wrote (key_server_modified) stays, as in loadServerConfig.
        if (ConfigStore.getInstance(context).getBoolean2("key_server_modified", false)) {
            return;
        }

        // Region codes 1 to 6 each pick one fixed server URL; any other value keeps the initial
        // URL, which is the same one case 4 picks.
        int region = DeviceInfoUtil.getStatus();

        LogUtil.logDebug("regin: " + region);

        String serverUrl = "https://cn.dm-server.example/mdm/dm";

        switch (region) {
        case 1:
            serverUrl = "https://main.dm-server.example/mdm/dm";
            break;
        case 2:
            serverUrl = "https://usa.dm-server.example/mdm/dm";
            break;
        case 3:
            serverUrl = "https://eu.dm-server.example/mdm/dm";
            break;
        case 4:
            serverUrl = "https://cn.dm-server.example/mdm/dm";
            break;
        case 5:
            serverUrl = "https://ru.dm-server.example/mdm/dm";
            break;
        case 6:
            serverUrl = "https://in.dm-server.example/mdm/dm";
            break;
        default:
            break;
        }
        // Written for every region, replacing the address that loadServerConfig stored.
        ConfigStore.getInstance(context).setString("server_addr", serverUrl);
    }

    @Override
    public void notifyAbort() {
        notifyError(13);

    }

    public void resumeSearch() {
        // Consumes the flag set by a device-ID cancel: one call clears it and starts a search, and
        // without it the callback gets error 4.
        if (autoSearchPending) {
            LogUtil.logDebug("needAutoSearch");
            autoSearchPending = false;
            triggerUpdate(0);
        }
        else {
            notifyError(4);
        }
    }

    public void notifyRetryLater() {
        notifyError(5);
    }

    public void onSearchEnd() {
        // Unlike resumeSearch, the new search is delayed 500 ms on a timer thread; without a
        // pending search the end is reported as error 12.
        if (autoSearchPending) {
            LogUtil.logDebug("needAutoSearch");
            autoSearchPending = false;
            scheduleAutoSearch();
        }
        else {
            notifyError(12);
        }

    }

    public void notifyNewPackage() {
        FotaSessionManager sm = FotaSessionManager.getInstance(context);
        long pkgSize = sm.getDownloadInfo().getTotalSize();
        // The package size comes from the session's download info, and the target version and
        // release notes come from the parsed descriptor.
        callback.onNewPkgAvailable(
            pkgSize, DdDescriptionParser.getTargetVersion(),DdDescriptionParser.getReleaseNotes(true));
        if (autoDownloadPending) {
            LogUtil.logDebug("needAutoDownload");
            autoDownloadPending = false;
            // A pending auto download reuses scheduleAutoSearch, so triggerUpdate(0) runs after
            // 500 ms; with an active session and a downloaded descriptor, that call starts the
            // download.
            scheduleAutoSearch();
        }
    }

    public void notifyPauseDownload() {
        notifyError(9);
    }

    public void notifyTriggerFailed() {
        notifyError(10);
    }

    public void notifyDownloadComplete() {
        FotaSessionManager sm = FotaSessionManager.getInstance(context);
        long pkgSize = sm.getDownloadInfo().getTotalSize();
        callback.onDownloadComplete(pkgSize);
    }

    public void notifyDownloadError() {
        // Calls the callback directly with 6 rather than going through notifyError.
        callback.onError(6);
    }

    public void notifyProgress() {
        FotaSessionManager sm = FotaSessionManager.getInstance(context);
        long currentSize = sm.getDownloadInfo().getDownloadedSize();
        long totalSize = sm.getDownloadInfo().getTotalSize();
        LogUtil.logDebug("updateDownloadProgress");
        // Both sizes are read from the session's download info at the moment of the call.
        callback.onUpdateProgress(currentSize, totalSize);
    }

    public void startInstall() {
        // The install path comes from the download log, not from ConfigStore.
        String filePath = DownloadLogDao.getInstance(context).getUpFileUri();
        callback.doInstall(filePath);
    }

}
