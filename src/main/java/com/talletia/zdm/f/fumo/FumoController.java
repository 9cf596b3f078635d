package com.talletia.zdm.f.fumo;

import com.talletia.zdm.engine2.DmCommandSource;

/**
 * FUMO event sink between the DM FUMO session and the app. The app side
 * (fota.session.FotaSessionListener) implements the abstract methods; FumoSessionListener calls
 * the engine-side names, which are joined to them here.
 */
public interface FumoController extends DmCommandSource {

    void onTotalSize(long size);

    void onProgress(long currentSize, long totalSize);

    void onError(int errCode);

    boolean onConfirmDownload(String size, String description);

    boolean isAbortAllowed();

    void onInstallStart();

    void onNoUpdatePackage();

    void onDmSessionStarted();

    void onEnabledChanged(boolean enabled);

    void onDownloadFinished();

    void onIdle();

    void onSizeNotified(long size);

    void onCancel();

    void onDmSessionAbort();

    void onReportAbort(int errCode);

    void onFumoSessionCompleted();

    void onNotifyFinish();

    void onNotifyIdle();

    void onNotifyHold();

    String onDescriptionRequested();

    // Names used by FumoSessionListener, each joined to the member it stands for.

    default void onProgressUpdate(long currentSize, long totalSize) {
        onProgress(currentSize, totalSize);
    }

    default void onCredentials(String size, String description) {
        onConfirmDownload(size, description);
    }

    default String sessionInfo() {
        return onDescriptionRequested();
    }

    /** DM session of phase 1 failed. */
    default void abort() {
        onDmSessionAbort();
    }

    default void noUpdatePackage() {
        onNoUpdatePackage();
    }

    /** Download-phase status / abort code. */
    default void statusChanged(int code) {
        onError(code);
    }

    /** Report-phase error. */
    default void onErrorCode(int code) {
        onReportAbort(code);
    }

    /** Download starts with the package's total size. */
    default void onProgress(long totalSize) {
        onTotalSize(totalSize);
    }

    /** Size announced by the descriptor (capacity check). */
    default void onDataSize(long size) {
        onSizeNotified(size);
    }

    default void setDeliveryFlag(boolean deliveryFlag) {
        onEnabledChanged(deliveryFlag);
    }

    default void onDownloadAndUpdateDone() {
        onDownloadFinished();
    }

    default void delayUpdate() {
        onCancel();
    }

    /** Called when the session hands the package over for install. */
    default void downloadAborted() {
        onInstallStart();
    }

    /** Destroy phase of the FUMO session. */
    default void rebootRequired() {
        onFumoSessionCompleted();
    }

    /** Start of the FUMO session run. */
    default void updateDone() {
        onDmSessionStarted();
    }

    default void onDmSessionCompleted() {
        onIdle();
    }

    default void dlSessionPaused() {
        onNotifyHold();
    }

    default void finish() {
        onNotifyFinish();
    }

    default void updateStarted() {
        onNotifyIdle();
    }

    default void onDownloadDone() {
        onDownloadFinished();
    }
}
