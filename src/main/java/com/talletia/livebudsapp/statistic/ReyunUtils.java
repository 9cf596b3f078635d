package com.talletia.livebudsapp.statistic;

import android.content.Context;

import androidx.core.util.Pair;

import com.dradaria.reyun.sdk.ReYunSDK;
import com.talletia.livebudsapp.BuildConfig;
import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.Utils.LogUtils;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics facade over the ReYun SDK: starts the SDK once the user experience
 * program is accepted, passes the screens' events and the app's sessions on, and stops all
 * recording and sending when the program is declined.
 */
public class ReyunUtils {
    private static final String TAG = "ReyunUtils";
    /** Setting (app prefs): the analytics server domain, "scheme://host[:port]"; empty = SDK default. */
    public static final String KEY_SERVER_DOMAIN = "analytics_server_domain";

    private static volatile ReyunUtils sInstance;
    /** The application the SDK was started with; null until the program is accepted. */
    private Context mInitContext;

    private ReyunUtils() {
    }

    public static ReyunUtils getInstance() {
        if (sInstance == null) {
            synchronized (ReyunUtils.class) {
                if (sInstance == null) {
                    sInstance = new ReyunUtils();
                }
            }
        }
        return sInstance;
    }

    /** Accepted: starts the SDK (once per application) and lets it record; declined: stops it. */
    public synchronized void updateAcceptedUserImprovement(boolean accepted) {
        LogUtils.d(TAG, "updateAcceptedUserImprovement " + accepted);
        applyServerDomain();
        Context app = LivebudsApplication.sAppContext;
        if (accepted && app != null && mInitContext != app) {
            ReYunSDK.init(app, app.getPackageName(), app.getPackageName(), BuildConfig.FLAVOR, null);
            mInitContext = app;
        }
        ReYunSDK.setPrivacy(accepted);
    }

    @SafeVarargs
    public final void pushData(String event, Pair<String, String>... params) {
        applyServerDomain();
        Map<String, Object> map = new HashMap<>();
        if (params != null) {
            for (Pair<String, String> param : params) {
                if (param != null && param.first != null) {
                    map.put(param.first, param.second);
                }
            }
        }
        ReYunSDK.trackEvent(event, map);
    }

    public void trackSessionStart(String activityName) {
        applyServerDomain();
        ReYunSDK.trackSessionStart(activityName);
    }

    public void trackSessionEnd(String activityName) {
        applyServerDomain();
        ReYunSDK.trackSessionEnd(activityName);
    }

    private static void applyServerDomain() {
        ReYunSDK.setServerDomain(SharedPreferencesManager.getString(KEY_SERVER_DOMAIN, ""));
    }
}
