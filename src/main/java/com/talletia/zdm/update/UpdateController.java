/*
 * Gives one shared entry point to an update protocol controller, an UpdateManager built on the
 * first getInstance. Commands such as startUpdate and install pass straight through to it, and its
 * events come back through a private CallbackDispatcher. The dispatcher copies each event's
 * figures into the shared UpdateProgress, persists them through StorageUtil and forwards the event
 * to every callback registered with addCallback; loadStatus restores the saved figures on a later
 * start.
 */
package com.talletia.zdm.update;

import android.content.Context;

import com.talletia.zdm.fota.UpdateBase;
import com.talletia.zdm.g.update.UpdateManager;
import com.talletia.zdm.util.LogUtil;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;

import java.util.ArrayList;
import java.util.List;

public class UpdateController {

    private static UpdateController instance;
    /**
     * Static and set only by the constructor, so getProtocolController returns null until
     * getInstance has run once.
     */
    private static UpdateBase protocolController;
    List<UpdateCallback> callbacks = new ArrayList<UpdateCallback>();
    Context context;
    UpdateProgress status = new UpdateProgress();

    /**
     * Synchronized so that concurrent first calls create one instance; the context of that first
     * call is kept, and later contexts are ignored.
     */
    synchronized public static UpdateController getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateController(context, new CallbackDispatcher());
        }
        return (instance);
    }

    public static UpdateBase getProtocolController() {
        return protocolController;
    }

    private UpdateController(Context context, UpdateCallback callback) {
        this.context = context;
        protocolController = new UpdateManager(context, callback);
    }

    /**
     * Writes all four status fields on every call, whichever of them the event changed.
     */
    private void saveStatus() {
        StorageUtil.saveLong(context, OtaConstants.getDownloadSizeKey(), status.progress);
        StorageUtil.saveLong(context, OtaConstants.getTotalSizeKey(), status.total);
        StorageUtil.saveString(context, OtaConstants.getReleaseNotesKey(), status.packageInfo);
        StorageUtil.saveString(context, OtaConstants.getTargetVersionKey(), status.newVersionName);
    }

    /**
     * Each stored value falls back to the current in-memory one, except the target version, which
     * falls back to an empty string; the protocol controller restores its own state only after
     * these are loaded.
     */
    public void loadStatus() {
        status.progress = StorageUtil.getLong(context, OtaConstants.getDownloadSizeKey(), status.progress);
        status.total = StorageUtil.getLong(context, OtaConstants.getTotalSizeKey(), status.total);
        status.packageInfo = StorageUtil.getString(context, OtaConstants.getReleaseNotesKey(), status.packageInfo);
        status.newVersionName = StorageUtil.getString(context, OtaConstants.getTargetVersionKey(), "");
        protocolController.restoreState();
    }

    public void setPercent(int percent) {
        protocolController.setPercent(percent);
    }

    public void addCallback(UpdateCallback callback) {
        // A null callback is ignored, and one equal to a callback already registered is not added
        // again, so each listener gets each event once.
        if (callback == null) {
            return;
        }

        for (UpdateCallback temp : callbacks) {
            // Duplicates are detected by equals, the same match that removal uses.
            if (callback.equals(temp)) {
                return;
            }
        }
        callbacks.add(callback);
    }

    public void setRetryCount(int count) {
        protocolController.setRetryCount(count);
    }

    public void removeCallback(UpdateCallback callback) {
        // Removal uses equals, like the check in addCallback.
        callbacks.remove(callback);
    }

    public void startUpdate() {
        protocolController.startUpdate();
    }

    public void stopUpdate() {
        protocolController.stopUpdate();
    }

    public int getProgress() {
        return protocolController.getProgress();
    }

    public void cancelUpdate() {
        protocolController.cancelUpdate();
    }

    public UpdateProgress getStatus() {
        return status;
    }

    public void install() {
        protocolController.install();
    }

    // Records protocol events in the saved status and forwards them to all registered callbacks
    private static class CallbackDispatcher implements UpdateCallback {

        @Override
        public void onDownloadComplete(long pkgSize) {
            // Progress is set to the package size and saved only after every callback has
            // returned, whereas onNewPkgAvailable saves before forwarding.
            instance.status.progress = pkgSize;
            for (UpdateCallback callback : instance.callbacks) {
                callback.onDownloadComplete(pkgSize);
            }

            instance.saveStatus();
        }

        @Override
        public void doInstall(String packagePath) {
            LogUtil.logDebug("AndroidProtocolController doInstall callbacks=" + instance.callbacks.size());
            // Progress is reset to 0 and saved before any callback begins installing.
            instance.status.progress = 0;
            instance.saveStatus();
            for (UpdateCallback callback : instance.callbacks) {
                LogUtil.logDebug("callback=" + callback);
                callback.doInstall(packagePath);
            }
        }

        @Override
        public void onError(int errorCode) {
            // Errors change no status field and are not saved.
            for (UpdateCallback callback : instance.callbacks) {
                callback.onError(errorCode);
            }
        }

        @Override
        public void onNewPkgAvailable(long pkgSize, String newVersion, String packageInfo) {
            instance.status.total = pkgSize;
            instance.status.newVersionName = newVersion;
            LogUtil.logDebug("KEY_TARGET_VERSION packageInfo.newVersion: " + newVersion);
            instance.status.packageInfo = packageInfo;
            // Saved before forwarding, so listeners that read the stored values already see the
            // new size, version and notes.
            instance.saveStatus();
            for (UpdateCallback callback : instance.callbacks) {
                callback.onNewPkgAvailable(pkgSize, newVersion, packageInfo);
            }
        }

        @Override
        public void onUpdateProgress(long downloadPos, long pkgSize) {

            // Both figures come from each event: 1048576 of 4194304 bytes stores progress 1048576
            // and total 4194304, saved after the listeners run.
            instance.status.progress = downloadPos;
            instance.status.total = pkgSize;
            for (UpdateCallback callback : instance.callbacks) {
                callback.onUpdateProgress(downloadPos, pkgSize);
            }

            instance.saveStatus();
        }
    }
}
