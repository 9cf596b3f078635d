/*
 * Installs a firmware package on a pair of earbuds: it unzips the package, picks which ear or ears
 * to update and in what order, then drives OtaUpdater through one or two transfers and passes
 * progress, errors and completion on to the registered FotaUpdater listeners. Each entry point
 * (doInstall, or doInstallWithFlag, which goes to installDualEar for flag 0 and otherwise resumes
 * a single ear) sets the shared ProgressState mode before calling prepareUpdateFiles, because the
 * scan sizes totalSize by that mode. ProgressState.getRightProgress holds the mode (0 both ears, 1
 * right only, 2 left only) and getLeftProgress holds the first ear (0 right, 1 left). In two-ear
 * runs the updatingFirst and updatingSecond flags move the install from the first ear to the
 * second inside the OtaUpdater completion callback. The target ear is saved with saveInstallState
 * before each transfer and cleared with resetInstallState when that transfer completes, and the
 * resume path reads this saved record back.
 */
package com.talletia.zdm.fota.model;

import android.content.Context;
import android.text.TextUtils;

import com.talletia.livebudsapp.module.FotaInvocation;
import com.talletia.zdm.application.service.BesOTA;
import com.talletia.zdm.fota.FotaHelper;
import com.talletia.zdm.fota.FotaUpdater;
import com.talletia.zdm.fota.model.ota.OtaUpdater;
import com.talletia.zdm.fota.model.ota.store.OtaFileStore;
import com.talletia.zdm.update.UpdateController;
import com.talletia.zdm.util.DeviceInfoUtil;
import com.talletia.zdm.util.LogUtil;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;
import com.talletia.zdm.util.ZipUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All install state lives in these instance fields and in the static ProgressState, and every
 * caller of getInstance shares both.
 */
public class DualEarOtaInstaller extends FotaUpdater {

    /**
     * Created lazily by getInstance, and the first caller's Context is kept from then on.
     */
    private static DualEarOtaInstaller instance2;

    /**
     * Context used for every StorageUtil and OtaFileStore call.
     */
    private final Context context2;

    /**
     * Supplies the target version name that configureUpdateMode parses.
     */
    private UpdateController controller;

    /**
     * Runs each single-ear transfer; each entry point retargets it with setInstallTarget and gives
     * it a new callback.
     */
    private OtaUpdater installer;

    /**
     * Byte count for the selected mode, set at the end of scanUpdateFiles; it is 0 until a package
     * has been scanned.
     */
    private int totalSize = 0;

    private String leftFileName = "";

    private String rightFileName = "";

    /**
     * File name of the ear now being installed, returned by getVersion.
     */
    private String currentFile = "";

    private int rightFileSize = 0;

    private int leftFileSize = 0;

    /**
     * True only while the first ear of a two-ear install is transferring.
     */
    private boolean updatingFirst = false;

    /**
     * True while the second ear of a two-ear install is transferring.
     */
    private boolean updatingSecond = false;

    private DualEarOtaInstaller(Context context) {
        super(context);
        this.context2 = context;
        controller = UpdateController.getInstance(context);
        installer = new OtaUpdater(context);
        LogUtil.logDebug("LiveBudsUpdateInstall");
    }

    /**
     * Points the shared OtaUpdater at one ear; every caller passes side 0 with "Left" and side 1
     * with "Right".
     */
    private void setInstallTarget(int side, String address, String name) {
        installer.setEarSide(side);
        installer.setOtaAddress(address);
        installer.setEarName(name);
    }

    /**
     * Picks the mode and first ear by comparing the pair's version codes with the target version.
     * With TWS status 0 only one ear is updated: the right if rightVersion is non-zero, else the
     * left. Otherwise an ear already at the target is skipped, and if neither ear is at the target
     * both are updated.
     */
    private void configureUpdateMode(OtaPair otaPair) {
        int newVersion;
        int rightVersion = otaPair.getLeftVersion().getVersionCode();
        int leftVersion = otaPair.getRightVersion().getVersionCode();
        if (!TextUtils.isEmpty(controller.getStatus().newVersionName) &&
                controller.getStatus().newVersionName.length() >= 5) {
            // Drops the first character and parses the rest, e.g. a five-character name "A1234"
            // gives 1234.
            newVersion = Integer.parseInt(controller.getStatus().newVersionName.substring(1));
        } else {
            // Without a usable name the target is 9999, and each ear whose code differs from 9999
            // counts as needing the update.
            newVersion = 9999;
            LogUtil.logDebug("controller.getPackageInfo().newVersion: " +
                    controller.getStatus().newVersionName);
        }
        LogUtil.logDebug("rightVersion: " + rightVersion + ", leftVersion: " + leftVersion +
                ", newVersion: " + newVersion);
        if (otaPair.getTwsStatus() == 0) {
            if (rightVersion != 0) {
                LogUtil.logDebug("tws == 0, Only update right ear");
                ProgressState.setLeftProgress(0);
                ProgressState.setRightProgress(1);
            } else {
                LogUtil.logDebug("tws == 0, Only update left ear");
                ProgressState.setLeftProgress(1);
                ProgressState.setRightProgress(2);
            }
        } else if (rightVersion != newVersion) {
            if (leftVersion == newVersion) {
                LogUtil.logDebug("tws == 1, left ear is newVersion, only update right ear");
                ProgressState.setLeftProgress(0);
                ProgressState.setRightProgress(1);
            } else {
                // Master 0 puts the left ear first; any other master value puts the right ear
                // first.
                if (otaPair.getMasterEar() == 0) {
                    LogUtil.logDebug("tws == 1, right ear is master, first update left ear");
                    ProgressState.setLeftProgress(1);
                } else {
                    LogUtil.logDebug("tws == 1, left is master, first update right ear");
                    ProgressState.setLeftProgress(0);
                }
                // Mode 0 updates both ears in the order chosen above.
                ProgressState.setRightProgress(0);
            }
        } else {
            LogUtil.logDebug("tws == 1, right ear is newVersion, only update left ear");
            ProgressState.setLeftProgress(1);
            ProgressState.setRightProgress(2);
        }
        LogUtil.logDebug("UpdateMode: " + ProgressState.getRightProgress() +
                ", UpdateFirst: " + ProgressState.getLeftProgress());
    }

    /**
     * Saves the ear being installed (its address and side, 0 left or 1 right) with the device
     * version, model and id, and sets otaTag. The resume path reads back the side and address, and
     * resetInstallState clears all six keys.
     */
    private void saveInstallState(String address, int applySelected) {
        StorageUtil.saveString(context2, OtaConstants.addressKey, address);
        StorageUtil.saveInt(context2, OtaConstants.applySelectedKey, applySelected);
        StorageUtil.saveString(context2, OtaConstants.versionKey, DeviceInfoUtil.resolveVersion());
        StorageUtil.saveString(context2, OtaConstants.modelKey, DeviceInfoUtil.resolveModel());
        StorageUtil.saveString(context2, OtaConstants.deviceIdKey, DeviceInfoUtil.resolveDeviceId());
        StorageUtil.saveBoolean(context2, OtaConstants.otaTag, true);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; after that the context
     * argument is ignored.
     */
    public synchronized static DualEarOtaInstaller getInstance(Context context) {
        if (instance2 == null) {
            instance2 = new DualEarOtaInstaller(context);
        }
        return instance2;
    }

    /**
     * Reports the error to every listener, then stops the transfer and resets errorCode. stateInit
     * maps to connectionMobile and any other code to connectionWifi; the assignment sits inside
     * the loop, so with no listeners state stays as it was.
     */
    private void notifyError(int errorCode) {
        LogUtil.logDebug("error: " + errorCode);
        for (FotaUpdater.InstallCallback callback : callbacks) {
            callback.onError(errorCode);
            state = errorCode == OtaConstants.stateInit ? OtaConstants.connectionMobile
                    : OtaConstants.connectionWifi;
        }
        this.onCleanup();
        this.errorCode = -1;
    }

    /**
     * Fresh install path for doInstallWithFlag with flag 0, where the ears come from the BES
     * search addresses rather than from version codes. No left address means right only, no right
     * address means left only, and with both addresses the left ear goes first.
     */
    private void installDualEar(String updatePath) {
        LogUtil.logDebug("doInstall=" + updatePath);
        state = OtaConstants.connectionNone;
        progress = 0;
        notifyProgress(0);

        String leftOtaAddress = BesOTA.getOtaAddrLeft();
        String rightOtaAddress = BesOTA.getOtaAddrRight();
        if (TextUtils.isEmpty(leftOtaAddress)) {
            ProgressState.setLeftProgress(0);
            ProgressState.setRightProgress(1);
        } else if (TextUtils.isEmpty(rightOtaAddress)) {
            ProgressState.setLeftProgress(1);
            ProgressState.setRightProgress(2);
        } else {
            ProgressState.setLeftProgress(1);
            ProgressState.setRightProgress(0);
        }
        LogUtil.logDebug("UpdateMode: " + ProgressState.getRightProgress() +
                ", UpdateFirst: " + ProgressState.getLeftProgress());
        // Must run after the mode is set, because the scan sizes totalSize by mode; on unzip
        // failure the error has already been reported.
        if (!prepareUpdateFiles(updatePath)) {
            return;
        }
        initUpdatingFlags();

        String currentInstallFile;
        if (ProgressState.getLeftProgress() == 0) {
            setInstallTarget(1, rightOtaAddress, "Right");
            saveInstallState(rightOtaAddress, 1);
            currentInstallFile = rightFileName;
        } else {
            setInstallTarget(0, leftOtaAddress, "Left");
            saveInstallState(leftOtaAddress, 0);
            currentInstallFile = leftFileName;
        }
        currentFile = currentInstallFile;

        // The callback captures the two addresses as locals, so the second ear can still be
        // targeted after clearBesOtaState empties BesOTA following the first ear.
        installer.setInstallCallback(new InstallCallback() {

            @Override
            public void onComplete() {
                LogUtil.logDebug("doInstallOtaBySearched updatingFirst: " +
                        updatingFirst + ", updatingSecond: " + updatingSecond);
                // Clears the saved ear record before deciding whether another ear follows;
                // saveInstallState writes it again for the second ear.
                resetInstallState();

                if (updatingFirst) {
                    LogUtil.logDebug("doInstallOtaBySearched first ear update complete, " +
                            "start to update second ear");
                    updatingFirst = false;
                    updatingSecond = true;

                    String nextFileName;
                    if (ProgressState.getLeftProgress() == 0) {
                        setInstallTarget(0, leftOtaAddress, "Left");
                        saveInstallState(leftOtaAddress, 0);
                        nextFileName = leftFileName;
                    } else {
                        setInstallTarget(1, rightOtaAddress, "Right");
                        saveInstallState(rightOtaAddress, 1);
                        nextFileName = rightFileName;
                    }
                    currentFile = nextFileName;

                    // The second transfer reuses this callback, so its completion lands in the
                    // updatingSecond branch.
                    installer.startUpdate();
                } else if (updatingSecond) {
                    LogUtil.logDebug("doInstallOtaBySearched second ear update complete");
                    updatingSecond = false;
                }
                // After the first of two ears updatingSecond is still true, so nothing finishes
                // here; completion fires after a single ear or after the second ear.
                checkInstallComplete();
                // Runs after every completion, including the first of two.
                clearBesOtaState();
            }

            @Override
            public void onProgress(int percent) {
                updateProgress(percent);
            }

            @Override
            public void onError(int errorCode) {
                notifyError(errorCode);
            }

            // Codes arriving here are dropped on this path, while doInstall and the resume path
            // store them in errorCode.
            @Override
            public void onErrorCode(int code) {
            }
        });
        installer.startUpdate();
    }

    private void updateProgress(int rawPercent) {
        // When both ears are updated, each ear accounts for half of the total progress
        if (ProgressState.getRightProgress() == 0) {
            if (updatingFirst) {
                // The first ear covers 0 to 50, so a raw 60 gives 30.
                progress = (int) (rawPercent * 0.5f);
            } else if (updatingSecond) {
                // The second ear covers 50 to 100, so a raw 60 gives 80.
                progress = (int) (rawPercent * 0.5f) + 50;
            }
        } else {
            // Single-ear modes pass the raw percent through unchanged.
            progress = rawPercent;
        }
        LogUtil.logDebug("percentTemp: " + rawPercent + ", percent: " + progress);
        notifyProgress(progress);
    }

    /**
     * A package that can't be unzipped whole is reported as the update-file error
     * (stateDownloading), and false is returned so that nothing is installed.
     */
    private boolean prepareUpdateFiles(String updatePath) {
        // The extraction directory comes from the base class and is deleted again on successful
        // completion.
        String unzippedPath = getUpdateFilePath();
        if (!ZipUtils.unzip(updatePath, unzippedPath)) {
            notifyError(OtaConstants.stateDownloading);
            return false;
        }
        scanUpdateFiles(unzippedPath);
        return true;
    }

    /**
     * Walks the unzipped tree, records the name and size of the left and right images, and saves
     * each full path in OtaFileStore under a left or right key. A field changes only when a
     * matching file is found.
     */
    private void scanUpdateFiles(String directory) {
        File[] files;
        LogUtil.logDebug("updateFilePath: " + directory);
        if (directory != null) {
            File dirFile = new File(directory);
            if (dirFile.exists()) {
                files = dirFile.listFiles();
                if (files != null) {
                    for (File item : files) {
                        LogUtil.logDebug("kkkkk f: " + item.getAbsolutePath());
                        // On reaching the first subdirectory the scan descends into it and stops
                        // listing this level, so later entries here are never examined.
                        if (item.isDirectory()) {
                            scanUpdateFiles(item.getAbsolutePath());
                            break;
                        }
                        String filePath = item.getAbsolutePath();
                        String fileName = item.getName();
                        LogUtil.logDebug("kkkkk path: " + filePath + " name: " + fileName);

                        // 0 marks the right image and 1 the left; any other file is passed over.
                        int side = FirmwareFileClassifier.getEarSide(fileName);
                        if (side == 0) {
                            rightFileName = fileName;
                            rightFileSize = (int) item.length();
                            OtaFileStore.save(context2, "ota_file_daul_right", filePath);
                            LogUtil.logDebug("kkkkk rightSize: " + rightFileSize);
                        } else if (side == 1) {
                            leftFileName = fileName;
                            leftFileSize = (int) item.length();
                            OtaFileStore.save(context2, "ota_file_daul_left", filePath);
                            LogUtil.logDebug("kkkkk leftSize: " + leftFileSize);
                        }
                    }
                }
            }
        }

        // The total follows the mode: both ears add the two sizes (e.g. 300000 + 280000 = 580000),
        // mode 1 uses the right size and mode 2 the left size, and any other mode leaves totalSize
        // unchanged. Each level of recursion repeats this step.
        if (ProgressState.getRightProgress() == 0) {
            totalSize = rightFileSize + leftFileSize;
        } else if (ProgressState.getRightProgress() == 1) {
            totalSize = rightFileSize;
        } else if (ProgressState.getRightProgress() == 2) {
            totalSize = leftFileSize;
        }
        LogUtil.logDebug("totalFileSize: " + totalSize);
    }

    /**
     * Resets the BES search flag and empties the stored addresses, versions and model.
     */
    private void clearBesOtaState() {
        BesOTA.setBesOtaSearched(false);
        BesOTA.setBleAddr("");
        BesOTA.setOtaAddrLeft("");
        BesOTA.setOtaAddrRight("");
        BesOTA.setOtaVersionLeft("");
        BesOTA.setOtaVersionRight("");
        BesOTA.setOtaModel("");
    }

    /**
     * Finishes only when neither ear flag is set: it sets state to connectionOther, notifies every
     * listener, stops the installer, schedules a device sync, deletes the extraction directory and
     * resets errorCode.
     */
    private void checkInstallComplete() {
        LogUtil.logDebug("updatingFirst: " + updatingFirst + ", updatingSecond: " + updatingSecond);
        if (!updatingFirst && !updatingSecond) {
            LogUtil.logDebug("Install complete");
            state = OtaConstants.connectionOther;
            for (FotaUpdater.InstallCallback callback : callbacks) {
                LogUtil.logDebug(callback + " installComplete");
                callback.installComplete();
            }
            onCleanup();
            scheduleDeviceSync();
            StorageUtil.deleteDirectory(getUpdateFilePath());
            errorCode = -1;
        }
    }

    /**
     * Each call creates its own one-shot Timer. The sync runs once on that timer's thread 2000 ms
     * later, and the cancel in finally ends the thread even if the sync throws.
     */
    private void scheduleDeviceSync() {
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    FotaInvocation.syncDeviceData();
                } finally {
                    timer.cancel();
                }
            }
        };
        timer.schedule(timerTask, 2000);
    }

    /**
     * Only mode 0 has a second ear, so only it starts with updatingFirst set; in single-ear modes
     * both flags are false and the first completion finishes the install.
     */
    private void initUpdatingFlags() {
        updatingFirst = ProgressState.getRightProgress() == 0;
        updatingSecond = false;
    }

    /**
     * Reverses saveInstallState with empty strings, side -1 and otaTag false; -1 is also the
     * default the resume path reads when nothing is stored.
     */
    private void resetInstallState() {
        StorageUtil.saveString(context2, OtaConstants.addressKey, "");
        StorageUtil.saveInt(context2, OtaConstants.applySelectedKey, -1);
        StorageUtil.saveString(context2, OtaConstants.versionKey, "");
        StorageUtil.saveString(context2, OtaConstants.modelKey, "");
        StorageUtil.saveString(context2, OtaConstants.deviceIdKey, "");
        StorageUtil.saveBoolean(context2, OtaConstants.otaTag, false);
    }

    /**
     * Main install path: the ears and their order come from the paired device's version info, and
     * FotaInvocation switches each ear into OTA mode before its transfer starts.
     */
    @Override
    public void doInstall(String updatePath) {
        LogUtil.logDebug("doInstall=" + updatePath);
        state = OtaConstants.connectionNone;
        progress = 0;
        notifyProgress(0);

        // The refreshed pair feeds mode selection now and, through the callback, the second ear's
        // address later.
        FotaDevice.getInstance().refreshOtaInfo();
        OtaPair otaPair = FotaDevice.getInstance().getOtaPair();

        configureUpdateMode(otaPair);
        if (!prepareUpdateFiles(updatePath)) {
            return;
        }
        initUpdatingFlags();

        // The watch is checked only after unzipping and scanning, so a missing connection still
        // leaves the package extracted.
        boolean isConnectedWatch = FotaHelper.isWatchConnected();
        if (isConnectedWatch) {
            String currentInstallFile;
            if (ProgressState.getLeftProgress() == 0) {
                setInstallTarget(1, otaPair.getLeftOtaAddress(), "Right");
                FotaInvocation.sendRightToOtaMode();
                saveInstallState(otaPair.getLeftOtaAddress(), 1);
                currentInstallFile = rightFileName;
            } else {
                setInstallTarget(0, otaPair.getRightOtaAddress(), "Left");
                FotaInvocation.sendLeftToOtaMode();
                saveInstallState(otaPair.getRightOtaAddress(), 0);
                currentInstallFile = leftFileName;
            }
            currentFile = currentInstallFile;
        } else {
            LogUtil.logDebug("isConnectedWatch: false");
            // Unlike notifyError, this path does not stop the installer or reset errorCode.
            for (FotaUpdater.InstallCallback callback : callbacks) {
                callback.onError(OtaConstants.stateInit);
                state = OtaConstants.connectionMobile;
            }
            return;
        }

        installer.setInstallCallback(new InstallCallback() {

            @Override
            public void onComplete() {
                LogUtil.logDebug("updatingFirst: " + updatingFirst +
                        ", updatingSecond: " + updatingSecond);
                resetInstallState();

                if (updatingFirst) {
                    LogUtil.logDebug("first ear update complete, start to update second ear");
                    updatingFirst = false;
                    updatingSecond = true;

                    // The connection is checked again before the second ear; if it is lost,
                    // notifyError stops the installer and the return skips checkInstallComplete,
                    // so listeners get onError and never installComplete.
                    boolean isConnectedWatch = FotaHelper.isWatchConnected();
                    if (isConnectedWatch) {
                        String nextFileName;
                        if (ProgressState.getLeftProgress() == 0) {
                            setInstallTarget(0, otaPair.getRightOtaAddress(), "Left");
                            FotaInvocation.sendLeftToOtaMode();
                            saveInstallState(otaPair.getRightOtaAddress(), 0);
                            nextFileName = leftFileName;
                        } else {
                            setInstallTarget(1, otaPair.getLeftOtaAddress(), "Right");
                            FotaInvocation.sendRightToOtaMode();
                            saveInstallState(otaPair.getLeftOtaAddress(), 1);
                            nextFileName = rightFileName;
                        }
                        currentFile = nextFileName;
                        installer.startUpdate();
                    } else {
                        LogUtil.logDebug("update the second headset isConnectedWatch: false");
                        notifyError(OtaConstants.stateInit);
                        return;
                    }
                } else if (updatingSecond) {
                    LogUtil.logDebug("second ear update complete");
                    updatingSecond = false;
                }
                checkInstallComplete();
            }

            @Override
            public void onProgress(int percent) {
                updateProgress(percent);
            }

            @Override
            public void onError(int errorCode) {
                notifyError(errorCode);
            }

            @Override
            public void onErrorCode(int code) {
                // Kept in the inherited errorCode until a completion or notifyError resets it to
                // -1.
                errorCode = code;
            }
        });
        installer.startUpdate();
    }

    /**
     * Flag 0 starts a fresh install through installDualEar; any other flag resumes a single ear
     * using the side and address that saveInstallState stored.
     */
    @Override
    public void doInstallWithFlag(String updatePath, byte updateFlag) {
        LogUtil.logDebug("bes ota doInstall=" + updatePath + ", resFlag: " + updateFlag);
        if (updateFlag == 0) {
            installDualEar(updatePath);
            return;
        }
        state = OtaConstants.connectionNone;
        progress = 0;
        notifyProgress(0);

        int applySelected = StorageUtil.getInt(context2, OtaConstants.applySelectedKey, -1);
        LogUtil.logDebug("apply: " + applySelected);
        // A stored side of 0 means left only and 1 means right only; with -1 or any other value
        // ProgressState keeps the mode it already held.
        if (applySelected == 0) {
            ProgressState.setLeftProgress(1);
            ProgressState.setRightProgress(2);
        } else if (applySelected == 1) {
            ProgressState.setLeftProgress(0);
            ProgressState.setRightProgress(1);
        }
        LogUtil.logDebug("UpdateMode: " + ProgressState.getRightProgress() +
                ", UpdateFirst: " + ProgressState.getLeftProgress());

        if (!prepareUpdateFiles(updatePath)) {
            return;
        }

        // The one stored address serves whichever side was chosen, and it is empty if nothing was
        // stored.
        String otaAddress = StorageUtil.getString(context2, OtaConstants.addressKey, "");
        LogUtil.logDebug("otaAddr: " + otaAddress);

        String currentInstallFile;
        if (ProgressState.getLeftProgress() == 0) {
            setInstallTarget(1, otaAddress, "Right");
            saveInstallState(otaAddress, 1);
            currentInstallFile = rightFileName;
        } else {
            setInstallTarget(0, otaAddress, "Left");
            saveInstallState(otaAddress, 0);
            currentInstallFile = leftFileName;
        }
        currentFile = currentInstallFile;

        // Single-ear callback: completion finishes at once, without the updating flags or
        // checkInstallComplete, and also clears the BesOta flag.
        installer.setInstallCallback(new InstallCallback() {

            @Override
            public void onComplete() {
                resetInstallState();
                state = OtaConstants.connectionOther;
                for (FotaUpdater.InstallCallback callback : callbacks) {
                    LogUtil.logDebug(callback + " installComplete");
                    callback.installComplete();
                }
                onCleanup();
                BesOTA.setBesOta(false);
                scheduleDeviceSync();
                StorageUtil.deleteDirectory(getUpdateFilePath());
                DualEarOtaInstaller.this.errorCode = -1;
            }

            @Override
            public void onProgress(int percent) {
                // The raw percent is reported unchanged because only one ear is transferred.
                progress = percent;
                LogUtil.logDebug("percent: " + progress);
                notifyProgress(progress);
            }

            @Override
            public void onError(int errorCode) {
                LogUtil.logDebug("error: " + errorCode);
                for (FotaUpdater.InstallCallback callback : callbacks) {
                    callback.onError(errorCode);
                    state = errorCode == OtaConstants.stateInit ? OtaConstants.connectionMobile
                            : OtaConstants.connectionWifi;
                }
                BesOTA.setBesOta(false);
                onCleanup();
                DualEarOtaInstaller.this.errorCode = -1;
            }

            @Override
            public void onErrorCode(int code) {
                errorCode = code;
            }
        });
        installer.startUpdate();
    }

    /**
     * Returns the image file name of the targeted ear, not a version string; it is empty until an
     * install selects a file.
     */
    @Override
    public String getVersion() {
        return currentFile;
    }

    @Override
    public int getTotal() {
        return totalSize;
    }

    /**
     * Estimates the bytes done from totalSize and progress, e.g. 580000 at 40 gives 232000; the
     * product is computed in int before dividing.
     */
    @Override
    public int getRetryCount() {
        return (totalSize * progress) / 100;
    }

    /**
     * Stops the current transfer; the class also calls this after every error and completion.
     */
    @Override
    public void onCleanup() {
        if (installer != null) {
            installer.stopUpdate();
        }
    }

    /**
     * Callback that OtaUpdater reports to; inside this class it hides FotaUpdater.InstallCallback,
     * so the outside listeners are written with the qualified type.
     */
    public interface InstallCallback {

        void onComplete();

        void onProgress(int progress);

        void onError(int errorCode);

        /**
         * Delivers a code separate from onError; doInstall and the resume path store it, and
         * installDualEar ignores it.
         */
        void onErrorCode(int code);
    }
}
