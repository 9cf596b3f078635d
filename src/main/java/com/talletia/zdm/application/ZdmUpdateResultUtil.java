/*
 * Static helpers for firmware update state: update metadata such as target version, release notes,
 * package size, mandatory flag and BES OTA flag are read from StorageUtil under keys from
 * OtaConstants. Two process-wide LiveData holders carry whether a new package exists and the
 * latest FOTA result. Their setters use postValue, so they can be called from any thread, and
 * observers get values on the main thread, where quick successive posts may merge into the last
 * one.
 */
package com.talletia.zdm.application;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.talletia.zdm.fota.FotaUpdater;
import com.talletia.zdm.update.MandatoryStatus;
import com.talletia.zdm.util.FileSizeFormatter;
import com.talletia.zdm.util.LogUtil;
import com.talletia.zdm.util.OtaConstants;
import com.talletia.zdm.util.StorageUtil;

public class ZdmUpdateResultUtil {
    /**
     * Starts false until setFotaNewPackage posts a value.
     */
    private static final MutableLiveData<Boolean> fotaNewPackage = new MutableLiveData<>(false);
    public static final int FOTA_START = 0;
    public static final int FOTA_SUCCESS = 1;
    public static final int FOTA_FAILED = 2;
    public static final int FOTA_NONE = -1;
    /**
     * Starts at FOTA_NONE; setFotaStatus posts FOTA_START, FOTA_SUCCESS or FOTA_FAILED.
     */
    private static final MutableLiveData<Integer> fotaResult = new MutableLiveData<>(FOTA_NONE);

    public static MutableLiveData<Integer> getFotaResult() {
        return fotaResult;
    }

    public static String getNewVersion(Context context) {
        return StorageUtil.getString(context, OtaConstants.getTargetVersionKey(), "");
    }

    public static String getNewVersionDescription(Context context) {
        return StorageUtil.getString(context, OtaConstants.getReleaseNotesKey(), "");
    }

    // 返回更新包大小
    public static String getTotalSize(Context context) {
        // A missing key yields 0 bytes, which is still passed to the formatter.
        long totalSize = StorageUtil.getLong(context, OtaConstants.getTotalSizeKey(), 0L);
        return FileSizeFormatter.format(context, totalSize);
    }

    public static int getUpdateResult(Context context) {
        // Returns the constant 200 without reading storage.
        return 200;
    }

    public static boolean hasBesOta(Context context) {
        return StorageUtil.getBoolean(context, OtaConstants.otaTag, false);
    }

    public static MutableLiveData<Boolean> hasNewFotaPackage() {
        return fotaNewPackage;
    }

    // 是否是强制升级
    public static boolean isMandatoryUpdate(Context context) {
        // With no stored value the default "0" is used, so only a stored "1" makes the update
        // mandatory.
        return "1".equals(MandatoryStatus.getMandatoryValue(context, "0"));
    }

    public static boolean isUpdateInstalling(Context context) {
        int state = FotaUpdater.create(context).getState();
        // Returns true only when the updater state equals connectionNone, logging that case as
        // installing.
        if (state == OtaConstants.connectionNone) {
            LogUtil.logDebug("isUpdateInstalling, Fota is installing");
            return true;
        }
        return false;
    }

    public static void setBesOta(Context context,boolean has) {
        StorageUtil.saveBoolean(context, OtaConstants.otaTag,has);
    }

    public static void setFotaNewPackage(boolean hasNewPackage) {
        fotaNewPackage.postValue(hasNewPackage);
    }

    public static void setFotaStatus(int status) {
        fotaResult.postValue(status);
    }
}
