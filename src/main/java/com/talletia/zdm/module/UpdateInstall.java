/*
 * Shared state for a firmware install: a progress percent, status fields and a list of listeners
 * that notifyProgress calls in turn. getInstance returns the LiveBuds subclass instance.
 * getRecordPath builds a directory under the app cache, and cancellInstall deletes that directory.
 */
package com.talletia.zdm.module;

import android.content.Context;

import com.talletia.zdm.module.livebuds.LiveBudsUpdateInstall;
import com.talletia.zdm.util.DMConstant;
import com.talletia.zdm.util.MyLog;
import com.talletia.zdm.util.StorageUtil;

import java.util.ArrayList;
import java.util.List;

public class UpdateInstall {
    private static final String UPDATE_FILES_MANAGER = "UPDATE_FILES_MANAGER";
    public List<InstallCallback> callbacks = new ArrayList<>();
    public int percent;
    /**
     * Starts at -1. Nothing in this class changes it, so updates come from subclasses or from
     * callers writing the public field.
     */
    public int livebudsOtaStatus = -1;
    /**
     * Starts idle, and setCurrentStateToIdle puts it back to idle.
     */
    public int presentStatus = DMConstant.STATUS_IDLE;
    private static UpdateInstall me;
    Context context;

    public UpdateInstall(Context context) {
        this.context = context;
    }

    public static UpdateInstall getInstance(Context context) {
        // Replaces the static field with the LiveBuds instance on every call. The context passed
        // in goes to that class.
        me = LiveBudsUpdateInstall.getInstance(context);
        return me;
    }

    public int getPercent() {
        return percent;
    }

    public int getLivebudsOtaStatus() {
        return livebudsOtaStatus;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getCurrentState() {
        return presentStatus;
    }

    public void setCurrentStateToIdle() {
        presentStatus = DMConstant.STATUS_IDLE;
    }

    public void doInstall(String filePath) {
        MyLog.d("doInstall: " + filePath);
    }

    public void doInstall(String filePath, byte isManually) {
        MyLog.d("doInstall=" + filePath);
    }

    public String getRecordPath() {
        // Yields the cache path followed by "/UPDATE_FILES_MANAGER", built again on every call.
        String updateFilePath = StorageUtil.getCachedFilePath(context) + "/" + UPDATE_FILES_MANAGER;
        MyLog.d("updateFilePath: " + updateFilePath);
        return updateFilePath;
    }

    public void cancellInstall() {
        // Deletes the whole record directory that getRecordPath names.
        StorageUtil.deleteDirectory(getRecordPath());
    }

    public String getPresentTransFile() {
        return null;
    }

    public void removeUpdateInstall() {
    }

    public int getPresentTransLen() {
        return 0;
    }

    public int getPresentTransFileSize() {
        return 0;
    }

    public void restartDevice() {
    }

    public void notifyProgress(int percent) {
        MyLog.d("notifyProgress=" + callbacks.size());
        // Listeners are called one after another on the caller's thread, in the order they were
        // registered.
        for (InstallCallback callback : callbacks) {
            callback.onProgress(percent);
        }
    }

    /**
     * Duplicates are detected by equals, the same match that removal uses.
     */
    public void registCallback(InstallCallback callback) {
        MyLog.d("registCallback=" + callback);
        for (InstallCallback callback1 : callbacks) {
            if (callback.equals(callback1)) {
                return;
            }
        }
        // New listeners go at the end of the list, which fixes the order used by notifyProgress.
        callbacks.add(callback);
    }


    public void unregitCallback(InstallCallback callback) {
        MyLog.d("unregitCallback=" + callback);
        // Removes the first entry equal to the argument. Because registration skips duplicates,
        // one call removes it fully, and an unknown callback leaves the list unchanged.
        callbacks.remove(callback);
    }


    public void resetStatus() {

    }

    /**
     * Of these methods, only onProgress is invoked by this class.
     */
    public interface InstallCallback {
        void onProgress(int percent);

        void installComplete();

        void onError(int id);

    }
}
