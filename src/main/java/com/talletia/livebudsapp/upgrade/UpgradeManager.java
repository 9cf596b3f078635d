/*
 * Declares only a callback contract for a version lookup: found a new version, found none, or
 * failed.
 */
package com.talletia.livebudsapp.upgrade;

public class UpgradeManager {


    private static final String TAG = "UpgradeManager";

    public interface IOnGetNewVersionListener {
        public void onGetNewVersion(String newVersion);

        public void onGetNoVersion();

        public void onGetVersionError();
    }

}
