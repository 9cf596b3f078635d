/*
 * Base installer that tracks progress, an error code and a state, and fans progress out to
 * registered InstallCallbacks. create returns the object that DualEarOtaInstaller.getInstance
 * gives for the context and also keeps it in a static field. Lifecycle and install methods such as
 * onStart, doInstall, onStop and onCleanup only log or do nothing in this class. installFile
 * deletes the update directory that getUpdateFilePath builds under the external cache.
 */
package com.talletia.zdm.fota;

import android.content.Context;

import com.talletia.zdm.fota.model.DualEarOtaInstaller;
import com.talletia.zdm.util.LogUtil;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;

import java.util.ArrayList;
import java.util.List;

public class FotaUpdater {
    /**
     * Assigned by create and holds the most recently created installer.
     */
    private static FotaUpdater instance;
    public int progress;

    public List<InstallCallback> callbacks = new ArrayList<>();
    /**
     * Starts at -1 and keeps that value until some other code assigns it.
     */
    public int errorCode = -1;
    /**
     * Public and starts idle; resetState puts it back to idle.
     */
    public int state = OtaConstants.stateIdle;
    Context context;

    public FotaUpdater(Context context) {
        this.context = context;
    }

    public static FotaUpdater create(Context context){
        return instance = DualEarOtaInstaller.getInstance(context);
    }

    public void onStart(){

    }

    public int getProgress() {
        return progress;

    }

    /**
     * Passes the value to every registered callback in registration order. It does not update the
     * progress field, so getProgress reports only what is assigned to that field directly.
     */
    public void notifyProgress(int progress) {
        LogUtil.logDebug("notifyProgress=" + callbacks.size());
        for (InstallCallback installCallback : this.callbacks) {
            installCallback.onProgress(progress);
        }
    }

    public void registerCallback(InstallCallback installCallback) {
        LogUtil.logDebug("registCallback=" + installCallback);
        // Duplicates are detected by equals, so an already registered callback is ignored.
        for (InstallCallback installCallback2 : this.callbacks) {
            if (installCallback.equals(installCallback2)) {
                return;
            }
        }
        // New callbacks go to the end of the list, so notifyProgress reaches them after the
        // earlier ones.
        this.callbacks.add(installCallback);
    }

    public void doInstall(String path) {
        LogUtil.logDebug("doInstall: " + path);
    }

    public void doInstallWithFlag(String path, byte flag) {
        LogUtil.logDebug("doInstall=" + path);
    }

    public void onStop() {
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public int getRetryCount() {
        return 0;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Only deletes the directory returned by getUpdateFilePath.
     */
    public void installFile() {
        String updateFilePath = this.getUpdateFilePath();
        StorageUtil.deleteDirectory(updateFilePath);
    }

    public void onCleanup() {
    }

    public String getUpdateFilePath() {
        // Rebuilt on each call from the context's external cache directory plus a fixed folder
        // name.
        String updateFilePath = StorageUtil.getExternalCacheDirPath(this.context) + "/UPDATE_FILES_MANAGER";
        LogUtil.logDebug("updateFilePath: " + updateFilePath);
        return updateFilePath;
    }

    public String getVersion() {
        return null;
    }

    public int getTotal() {
        return 0;
    }

    public void resetState() {
        this.state = OtaConstants.stateIdle;
    }

    public void unregisterCallback(InstallCallback installCallback) {
        LogUtil.logDebug("unregitCallback=" + installCallback);
        // Removal uses equals, matching how registerCallback detects duplicates. Removing a
        // callback that is not registered has no effect.
        this.callbacks.remove(installCallback);
    }

    /**
     * Receivers added through registerCallback. Of these methods, this class drives only
     * onProgress, through notifyProgress.
     */
    public interface InstallCallback {
        void installComplete();

        void onError(int error);

        // 更新进度
        void onProgress(int progress);
    }
}
