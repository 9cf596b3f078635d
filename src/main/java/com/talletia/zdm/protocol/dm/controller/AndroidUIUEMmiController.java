/*
 * Implements the MMI (UI) callbacks for the Android DM client. Most dialog methods only log or
 * have empty bodies. The state it keeps is the current Screen, cached download sizes, and flags
 * that its getters return. Sizes come from the download_size and total_size keys that
 * AndroidSessionController writes into AndroidConfiguration. showProgressBarDialog(long) draws
 * progress only when a screen is set and the home-click flag is false.
 */
package com.talletia.zdm.protocol.dm.controller;

import android.app.Activity;
import android.content.Context;

import com.talletia.zdm.controller.MmiController;
import com.talletia.zdm.controller.NotificationControllerInterface;
import com.talletia.zdm.controller.NotificationData;
import com.talletia.zdm.controller.Screen;
import com.talletia.zdm.protocol.dm.configuration.AndroidConfiguration;
import com.talletia.zdm.util.MyLog;

public class AndroidUIUEMmiController extends MmiController {
    /**
     * Values repeat across these constants: MSG_SHOW_WAITING_DIALOG and YES_BUTTON_DIALOG are both
     * 3, so a raw int alone does not identify the constant.
     */
    public static final int DISSMISS_ALL_DIALOGS = 5;
    public static final int DISSMISS_ONLY_DIALOGS = 7;
    public static final int DOWNLOAD_CANCEL_CONFIRM = 6;
    public static final int MSG_DISMISS_PROGRESSBAR_DIALOG = 0;
    public static final int MSG_DISMISS_WAITING_DIALOG = 4;
    public static final int MSG_SET_PROGRESS_CUR_VALUE = 11;
    public static final int MSG_SET_PROGRESS_MAX_VALUE = 10;
    public static final int MSG_SHOW_CANCLE_DIALOG = 2;
    public static final int MSG_SHOW_PROGRESSBAR_DIALOG = 1;
    public static final int MSG_SHOW_WAITING_DIALOG = 3;
    public static final int MULT_BUTTON_DIALOG = 8;
    public static final int PROCESS_DIALOG = 9;
    public static final int YES_BUTTON_DIALOG = 3;
    public static final int YES_NO_BUTTON_DIALOG = 1;

    private Screen screen;

    private final String EMPTY_STRING = "";
    private int waitingDlgId;
    private int progressBarDlgId;
    public static NotificationData lastNotification;
    long oldvalue = 0;
    private String newVersion;
    private String releaseNotes;
    public int location = 0;
    /**
     * Cached sizes. getCurrentSize and getTotalSize refresh them from configuration, and
     * updateProgressDialogProgressValue and showProgressBarDialog(long) set them directly.
     */
    private long totalSize = 0;
    private long currentSize = 0;

    private boolean isCancelConfirmDialogShown = false;
    protected NotificationControllerInterface niaController;
    protected Context context;
    protected AndroidController controller;
    /**
     * Starts true, so showProgressBarDialog(long) draws nothing until setHomeClick(false) is
     * called.
     */
    private boolean isHomeClick = true;
    private boolean installDialogFlag = false;
    
    private boolean downloadCompletedFlag = false;
    private boolean wifiGalleryWarn = false;

    private boolean installing = false;

    private String showSetTimer = "";

    private String isMandatory = "0";

    @Override
    public void clearLastTimeMsg() {
    }

    public AndroidUIUEMmiController(Context context) {
        this.context = context;
        // This object is built inside AndroidController.getInstance, so this call returns the
        // instance under construction rather than creating another.
        controller = AndroidController.getInstance(context);
        MyLog.d("new AndroidNotificationController!");
    }

    @Override
    public void showProgressBarDialog(long progress, long total) {
        // Hands straight to MmiController; this (long, long) version is the one
        // showProgressBarDialog(long) reaches.
        super.showProgressBarDialog(progress, total);
    }

    @Override
    public Screen getScreen() {
        return screen;
    }

    @Override
    public long getCurrentSize() {
        // Re-reads the persisted value on every call, defaulting to 0 when the key is absent, and
        // refreshes the cache.
        currentSize = AndroidConfiguration.getInstance(context).loadLongKey(
                "download_size", 0L);
        return currentSize;
    }

    @Override
    public long getTotalSize() {
        totalSize = AndroidConfiguration.getInstance(context).loadLongKey(
                "total_size", 0L);
        return totalSize;
    }

    @Override
    public String getUpdateVersion() {
        return newVersion;
    }

    @Override
    public String getReleaseNotes() {
        return releaseNotes;
    }

    @Override
    public boolean getCancelConfirmDialogShown() {
        return isCancelConfirmDialogShown;
    }
    @Override
    public boolean getDownloadCompletedFlag() {
        return downloadCompletedFlag;
    }

    @Override
    public void setCancelConfirmDialogShown(boolean bool) {
        isCancelConfirmDialogShown = bool;
    }
    @Override
    public boolean getWifiGalleryWarn() {
          return wifiGalleryWarn;
    }

    @Override
    public void setWifiGalleryWarn(boolean bool) {
          wifiGalleryWarn = bool;
    }

    @Override
    public void setScreen(Screen s) {
        screen = s;
        MyLog.d("this.screen = " + screen);
    }

    @Override
    public void showWaitingDialog() {
        MyLog.i("showWaitingDialog");
        if (screen == null)
            return;
    }

    @Override
    public void showWaitingDialog(String message, String title) {
        MyLog.d("showWaitingDialog screen = " + screen);
    }

    @Override
    public void dismissWaitingDialog() {
        MyLog.d("dismissWaitingDialog() +" + waitingDlgId);
        if (checkIfScreenFinished()) {
            return;
        }
    }

    private boolean checkIfScreenFinished() {
        MyLog.i("screen = " + screen);
        // A null screen counts as finished, and the dismiss methods return early on it.
        return screen == null;
    }

    @Override
    public void showProgressBarDialog(long total) {
        MyLog.i("AndroidMmiController showProgressBarDialog(int totalSize)");
        totalSize = total;

        // Progress shows only with a screen set, a false background flag (always false here) and
        // home-click false. With the default home-click of true, the method returns here even when
        // a screen exists.
        if (screen == null || getBackgroundDownloadFlag() || isHomeClick()) {
            MyLog
                    .i("AndroidMmiController is BackgroundDownloading,no show progressBar");
            return;
        }
        // Both arguments are long, so Java picks the (long, long) overload, not the (int, int) one
        // below.
        showProgressBarDialog(currentSize, totalSize);
    }

    public void showProgressBarDialog(int current, int total) {
        MyLog.e("AndroidMmiController showProgressBarDialog, should not call this method");
    }

    @Override
    public void dismissProgressBarDialog() {
        MyLog.d("dismissProgressBarDialog()");
        if (checkIfScreenFinished()) {
            return;
        }
    }

    @Override
    public void showDownloadDiscriptionDialog(String description, String message) {
        MyLog.d("showDownloadDiscriptionDialog enter");
    }

    @Override
    public void showDownloadVia(String message, String button) {
        MyLog.d("showDownloadVia() no use");
    }

    @Override
    public void showWifiChoose(Screen s) {
        MyLog.d("showWifiChoose() no use");
    }

    @Override
    public void showCancelDownloadDialog(String message, String button) {
        MyLog.d("showCancelDownloadDialog()");
    }

    @Override
    public void showNetworkUnavailableDialog(String message, String button) {
        MyLog.i("Network Unavailable");
    }

    @Override
    public void showInstallMetaFileDialog(String message, String button) {
        MyLog.d("showInstallMetaFileDialog begin");
    }

    @Override
    public void showServiveBusyDialog(String message, String button) {
        MyLog.i("Service is Busy");
    }

    @Override
    public void showServiceisUnavailable(String message, String button) {
        MyLog.i("Service is Unavailable");
        // dismissAllDialogs has an empty body in this class, so this call only logs.
        dismissAllDialogs(true);
    }

    @Override
    public void showUncaughtExceptionDialog(String message, String button) {
        MyLog.i("Uncaught Exception Handler");
    }

    @Override
    public void notifitydelayInstallMetaFile() {
        MyLog.i("notify delay Install Meta File");
    }

    @Override
    public void updateProgressDialogProgressValue(long value, long total) {
        MyLog.d("updateProgressDialogProgressValue value =" + value + ",total="
                + total);
        // Only the cached current value changes. total is just logged, and the cached total stays
        // as set by getTotalSize or showProgressBarDialog(long).
        currentSize = value;
    }

    @Override
    public void destoryScreen() {
        if (screen != null)
            ((Activity) screen).finish();
        MyLog.d("after destoryScreen() screen = " + screen);
    }

    @Override
    public synchronized NotificationControllerInterface getNotificationController() {
        return niaController;
    }

    @Override
    public void changeBackgroundFlag(boolean flag) {
        MyLog.e("should not call this method");
    }

    @Override
    public boolean getBackgroundDownloadFlag() {
        MyLog.e("should not call this method");
        return false;
    }

    @Override
    public void dismissProgressDialog() {
        // setShowDldDlg only logs an error in this class, so this changes no state.
        setShowDldDlg(false);
        
    }

    @Override
    public void changeCompletedFlag() {
        // One-way: no method in this class sets the flag back to false.
        downloadCompletedFlag = true;
    }

    @Override
    public void showNetHasChangedToMobile() {
        MyLog.i("showNetHasChanged");
    }

    @Override
    public void showInitWaitingDialog() {
        // Same as showWaitingDialog(), which only logs and returns.
        showWaitingDialog();
    }

    @Override
    public void showWifiOnlySetIsTrueDialog() {
        MyLog.e("no use");
    }

    @Override
    public boolean isShowDldDlg() {
        MyLog.e("should not call this method");
        return false;
    }

    @Override
    public void setShowDldDlg(boolean flag) {
        MyLog.e("should not call this method");
    }

    @Override
    public synchronized boolean isHomeClick() {
        MyLog.d("isHomeClick = " + isHomeClick);
        return isHomeClick;
    }

    @Override
    public synchronized void setHomeClick(boolean isHomeClick) {
        this.isHomeClick = isHomeClick;
        MyLog.e("setHomeClick = "+isHomeClick);
    }

    @Override
    public void setShowDelayByTimer(boolean bol) {

    }

    @Override
    public void showDmRetry() {
        MyLog.d("showDmRetry ");
    }

    @Override
    public void netErrorDlSessionPaused() {
        MyLog.i("netErrorDlSessionPaused");
        // Forwards to the AndroidController singleton, passing false.
        controller.requirePauseSession(false);
    }

    public boolean isInstallDialogFlag() {
        return installDialogFlag;
    }

    public void setInstallDialogFlag(boolean installDialogFlag) {
        this.installDialogFlag = installDialogFlag;
    }

    @Override
    public void showDownloadCancelConfirmDialog(String message, String button) {

    }

    @Override
    public void disableProgressBarDialogButton() {

    }

    @Override
    public void showInstallCancelDialog() {

    }

    @Override
    public void dismissAllDialogs(boolean bool) {

    }

    @Override
    public void showMemoryInsufficientDialog(String message, String button) {

    }

    @Override
    public void showUpdateFailedDialog(String message, String button) {

    }

    @Override
    public void showDownloadFailed() {

    }

    @Override
    public void showPresentNetIsMobile() {

    }

    @Override
    public void showWifiConfirmDialog(String message, String button) {

    }

    @Override
    public void showStartFumoDialog(String message, String title, String[] arrayOfString,
            Runnable[] arrayOfRunnable) {
    }

}
