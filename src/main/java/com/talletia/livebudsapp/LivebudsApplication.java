/*
 * Prepares the app once per main process and tracks which activities are visible. onCreate stores
 * the instance for static access. Then, in the main process only, it initialises the preference
 * stores before the Bluetooth, watch, analytics and update steps, because some of them read
 * preferences. A lifecycle callback counts started activities to tell the watch manager about
 * foreground and background changes, and it keeps the latest visible activity for getTopActivity.
 */
package com.talletia.livebudsapp;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.talletia.livebudsapp.Utils.GlobalConfigSpUtil;
import com.talletia.livebudsapp.Utils.LogUtils;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;
import com.talletia.livebudsapp.classic.ClassicSearchUtils;
import com.talletia.livebudsapp.statistic.ReyunUtils;
import com.talletia.livebudsapp.upgrade.UpgradeHelper;
import com.talletia.sports.ble.GTDeviceDataAdapter;
import com.talletia.sports.utils.Utils;
import com.talletia.sports.watch.WatchManager;

/**
 * The process-wide application: holds the context the singletons use, tracks the top activity
 * and runs the start-up duties (Bluetooth, bound buds, analytics, app-update check).
 */
public class LivebudsApplication extends Application {
    private static final String TAG = "LivebudsApplication";

    /**
     * Set before the process check, so other processes get it too. It is null until onCreate runs.
     */
    public static LivebudsApplication sAppContext;

    @Nullable
    private static Activity sTopActivity;

    /**
     * Starts at 0; nothing in this class changes it.
     */
    private final MutableLiveData<Integer> mCheckHasUpdate = new MutableLiveData<>(0);

    /** Activities started and not yet stopped; 0 means the app is in the background. */
    private int mStartedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = this;
        // Secondary processes stop here and skip all the setup below.
        if (!Utils.isMainProcess(getPackageName())) {
            return;
        }
        SharedPreferencesManager.init(this);
        GlobalConfigSpUtil.init(this);
        registerActivityLifecycleCallbacks(new LifecycleTracker());

        ClassicSearchUtils.getInstance().initial(this);
        GTDeviceDataAdapter.initLocalBluetoothAdapter();
        WatchManager.get().init();

        // A missing key counts as accepted. When the user has declined, nothing is called here.
        if (SharedPreferencesManager.getBoolean("user_improve_accepted", true)) {
            ReyunUtils.getInstance().updateAcceptedUserImprovement(true);
        }
        if (com.talletia.livebudsapp.Utils.Utils.flavorZTEInternal()) {
            new UpgradeHelper(this).upgradeZTEAppVersion();
        }
        LogUtils.d(TAG, "onCreate done");
    }

    public static boolean isBleEnable() {
        // Returns false until onCreate has set the context.
        return sAppContext != null
                && sAppContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** The class name of the resumed activity, or null when none is resumed. */
    @Nullable
    public static String getTopActivity() {
        // The value is set on the first start and on every resume. It is cleared when the last
        // activity stops or when the held activity is destroyed.
        return sTopActivity == null ? null : sTopActivity.getClass().getName();
    }

    public MutableLiveData<Integer> getCheckHasUpdate() {
        return mCheckHasUpdate;
    }

    private class LifecycleTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            // The post-increment means only the 0-to-1 step reports foreground. For example: A
            // starts (0→1, foreground), B starts (1→2), A stops (2→1, no background).
            if (mStartedActivities++ == 0) {
                sTopActivity = activity;
                WatchManager.get().appForeground();
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            sTopActivity = activity;
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            // The pre-decrement means background is reported only when the last started activity
            // stops. Lifecycle callbacks run on the main thread, so the plain int needs no lock.
            if (--mStartedActivities == 0) {
                WatchManager.get().appBackground();
                sTopActivity = null;
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // Drops the reference so that a destroyed activity is neither kept alive nor reported.
            if (sTopActivity == activity) {
                sTopActivity = null;
            }
        }
    }
}
