/*
 * Starts update work through the shared UpdateUtils instance bound to the application context. The
 * check method hands a new UpdateController to checkHasUpdate, so its outcome arrives through that
 * callback rather than a return value. upgradeNow returns the updater's code directly. The
 * remaining public methods have empty bodies, and isAPKExist returns false.
 */
package com.talletia.livebudsapp.upgrade;

import android.content.Context;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.mifavor.upgrade.UpdateUtils;

public class UpgradeHelper {

    private static final String TAG_DEBUG = "UpgradeHelper";

    public UpgradeHelper(Context context) {

    }

    /**
     * 检测ZTE app版本是否有更新
     */
    public void upgradeZTEAppVersion() {
        // Locking on this helper serialises concurrent check requests made through it; each call
        // still builds its own controller.
        synchronized (this) {
            try {
                Logs.e(TAG_DEBUG, "startCheckVersionUpdate()--->");
                // The literal text "null" goes in as both identifiers, with the test flag off.
                UpdateUtils.getInstance(LivebudsApplication.sAppContext).checkHasUpdate(new UpdateController("null", "null", false));
            } catch (Exception e) {
                Logs.d(TAG_DEBUG, "startCheckVersionUpdate Exception e = " + e);
            }
        }
    }

    /**
     * 立即升级
     */
    public int upgradeNow() {
        // Stays -1 if updateNow throws, since the exception is only logged.
        int result = -1;
        try {
            result = UpdateUtils.getInstance(LivebudsApplication.sAppContext).updateNow();
            Logs.d(TAG_DEBUG, "upgradeNow, result = " + result);
        } catch (Exception e) {
            Logs.d(TAG_DEBUG, "upgrade exception: " + e.getMessage());
        }
        return result;
    }


    public void unregisterGetNewVersionListener() {

    }



    public void upgradeAppVersion(UpgradeManager.IOnGetNewVersionListener l) {

    }

    /**
     * Returns false unconditionally.
     */
    public boolean isAPKExist() {
        return false;
    }

    public void getVersion() {

    }

    public void startApkDown() {
    }

    public void install() {
    }
}
