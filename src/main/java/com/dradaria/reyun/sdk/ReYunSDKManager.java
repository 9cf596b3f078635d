/*
 * Collects analytics events for an Android app, builds their JSON payloads and hands them to a
 * point tracker that uploads them, all through one shared singleton. Either init or
 * trackProfileSend must run first. Init stores the context, keys, channel and account, creates two
 * single-thread executors, picks the server domain, and then on the worker thread loads policy
 * bits from SharedPreferences and starts the external analytics library. Most track methods check
 * mIsInit and the context and then queue work on the worker executor, where isUpload gates sending
 * and trackCustomEvent merges a base record with device context from BaseDeviceInfo. Session
 * boundaries are persisted in SharedPreferences and timed with calculateRealTime, and the static
 * policy and switch bitmasks are shared by every caller.
 */
package com.dradaria.reyun.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.nubia.analytic.sdk.NubiaAnalytic;
import cn.nubia.trafficcontrol.interfaces.WhiteSheetCallback;

import com.dradaria.reyun.utils.AppUtil;
import com.dradaria.reyun.utils.CommonUtil;
import com.dradaria.reyun.utils.DeviceId;
import com.dradaria.reyun.utils.ReYunConst;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ReYunSDKManager {

    /**
     * Upload batching interval and count, held statically; readPolicy loads them with defaults
     * 21600 and 10000 and storePolicy writes them back.
     */
    private static int sPostBatchInterval;
    private static int sPostBatchCount;
    /**
     * Singleton instance; it is assigned only in getInstance, under the class lock.
     */
    private static ReYunSDKManager mInstance;
    /**
     * Static so setEnvironment can be called before the instance exists; init copies it into
     * mCurrentDomain through switchEnvironment.
     */
    private static ReYunSDK.Environment mCurrentEnvironment = ReYunSDK.Environment.Dev;
    /**
     * Install/startup and session switches; init overwrites both, and when both are Off,
     * checkFetchPolice does the daily fetch that the session path would otherwise do.
     */
    private static ReYunSDK.EventSwitch mStartUpSwitch = ReYunSDK.EventSwitch.On;
    private static ReYunSDK.EventSwitch mSessionSwitch = ReYunSDK.EventSwitch.On;

    private ReYunSDKManager() {

    }

    /**
     * Lazily creates the singleton inside a class-level lock, so concurrent first calls still
     * produce a single instance.
     */
    public static ReYunSDKManager getInstance() {
        synchronized (ReYunSDKManager.class) {
            if (mInstance == null) {
                mInstance = new ReYunSDKManager();
            }
        }
        return mInstance;
    }

    /**
     * Stores the environment and, if an instance already exists, recomputes its domain at once;
     * otherwise the value is applied when init calls switchEnvironment.
     */
    static void setEnvironment(ReYunSDK.Environment environment) {
        ReYunSDKManager.mCurrentEnvironment = environment;
        if (mInstance != null) {
            mInstance.switchEnvironment();
        }
    }

    /** The server domain from the app's setting; when set it wins over the environment's. */
    private static String sServerDomain;

    /**
     * A null or empty domain leaves the environment's domain in force on the next
     * switchEnvironment.
     */
    static void setServerDomain(String domain) {
        sServerDomain = domain;
        if (mInstance != null) {
            mInstance.switchEnvironment();
        }
    }

    /**
     * Switch bitmask tested through hasSwitch: bit 1 backs isInWhiteList, bit 2 isSdkUpload and
     * bit 4 isCcUpload; readPolicy loads it from preferences.
     */
    public static int sSwitch;
    /**
     * Policy bitmask tested through hasPolicy; bit 64 adds is_debug to request parameters and bit
     * 2 is the value init restores when no expected bit is set.
     */
    public static int sPolicy;
    /**
     * When true, hasSwitch(1) and hasPolicy(2) report true regardless of the masks, and the
     * send-by flag getter returns false.
     */
    private static boolean sSendBySelf = false;//用于标识是否由ReYunSDK推送
    /**
     * Receives every finished event record; it is built by PointTrackerFactory with this manager
     * and recreated by checkInitNull when missing.
     */
    private IPointTracker mPointTacker;
    /**
     * Single-thread worker that runs queued track work in submission order, so fields such as
     * mIsfirst and the stored session times change on one thread.
     */
    private ExecutorService mSingalTaskExeService;
    private BaseDeviceInfo mDeviceInfo;
    private Context mContext;
    private boolean mIsInit = false;
    private boolean mIsMostEffort = false;//是否开启尽力推送逻辑的标记
    private String mAccountId;
    private String mCurrentDomain;
    private String mAppKey;
    private String mAppId;
    private String mChannelId;
    /**
     * Both this and mPrivacy must be true for isUpload to allow sending.
     */
    private boolean mUploadSwitch = true;
    private boolean mPrivacy = true;
    /**
     * Event names that checkDisableEvent rejects; null means nothing is disabled.
     */
    private List<String> mDisableEvents;
    /**
     * Reset to true by init; the first trackSessionStart afterwards runs initFirstSend instead of
     * the 30-second gap check and then clears it.
     */
    private boolean mIsfirst = true;

    /**
     * Set by trackSession to the start it was given; that value becomes both "when" and the
     * context timestamp of the session record.
     */
    long mSessionStartTime;

    /**
     * When true, init's worker task adds switch bit 1 after policies load, so this must be set
     * before that task runs.
     */
    private boolean mIsInternetApp = false;

    private boolean mIsEncrypt = true;
    private boolean mIsUseNet = true;
    private boolean mIsSystemUid = false;//标识是否是系统用户层的sdk调用
    private boolean mIsUseOnlyWifi = true;
    private boolean mIsSendByNubia;
    String mAesKey = "";
    /**
     * Characters rejected in event names, map keys and string values; as initialized the array
     * holds no characters, so IsIllegalCharInString finds nothing.
     */
    private char[] mIllegalChars = {};

    /**
     * When true, the GPS listener reverse-geocodes the fix before reporting it.
     */
    private boolean mGpsAnalyze;
    private LocationCallback mGpsCallback;
    /**
     * One-shot GPS listener: the first fix unregisters it and then goes to mGpsCallback, with an
     * address only when geocoding was asked for and succeeded.
     */
    LocationListener mGpsLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            // Unregisters before anything else, so a later fix is delivered only after
            // getGpsLocation registers the listener again.
            mLocationManager.removeUpdates(mGpsLocationListener);
            if (null == mGpsCallback) {
                return;
            }
            if (null == location) {
                // A null location is still reported, with a null address, so the caller always
                // hears back once a callback was set.
                mGpsCallback.locationResult(location, null);
                return;
            }
            if (mGpsAnalyze) {
                try {
                    // Requests at most one address; the lookup runs synchronously on the thread
                    // delivering location updates.
                    List<Address> list = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(),
                            1);
                    if (null != list && list.size() > 0) {
                        mGpsCallback.locationResult(location, list.get(0));
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An IOException or an empty result still reports the location, just with a null
                // address.
                mGpsCallback.locationResult(location, null);
                return;
            }
            mGpsCallback.locationResult(location, null);

        }
    };
    /**
     * Network-provider counterpart of mGpsAnalyze, set by getNLPLocation.
     */
    private boolean mNetAnalyze;
    private LocationCallback mNetCallback;
    /**
     * Same one-shot flow as the GPS listener, for network fixes.
     */
    LocationListener mNetLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            // Unregisters first so this listener delivers at most one fix per getNLPLocation
            // request.
            mLocationManager.removeUpdates(mNetLocationListener);
            if (null == mNetCallback) {
                return;
            }
            if (null == location) {
                mNetCallback.locationResult(location, null);
                return;
            }
            if (mNetAnalyze) {
                try {
                    // Reverse lookup of a single address; failure or no result falls through to
                    // reporting a null address.
                    List<Address> list = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(),
                            1);
                    if (null != list && list.size() > 0) {
                        mNetCallback.locationResult(location, list.get(0));
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mNetCallback.locationResult(location, null);
                return;
            }
            mNetCallback.locationResult(location, null);

        }
    };

    /**
     * Created only by the full init; the location request methods depend on it and catch the
     * exception raised when it is missing.
     */
    private LocationManager mLocationManager;
    private Geocoder mGeocoder;
    /**
     * Default value returned by getExpiredTime until setExpiredTime replaces it.
     */
    private int mExpiredTime = 345600;
    /**
     * Recomputed from mAccountId every time a context is built, so the last event decides what
     * isVistor returns.
     */
    private boolean mIsVistor;
    /**
     * Separate executor for server fetches so they never hold up the worker; getHttpHandler
     * creates it on demand.
     */
    private ExecutorService mHttpSingalTaskExeService;
    /**
     * Static ID type that storePolicy persists as "p_did_type"; getIdType reads it back to choose
     * the ID source in BaseDeviceInfo.getNewDid.
     */
    private static String mDeviceIdType = "imei";

    /**
     * Only Release maps to the HTTPS release domain; Dev, Debug, Test and any other value use the
     * test domain, and a non-empty server domain overrides both. getUploadUrl appends endpoint
     * paths to the result.
     */
    void switchEnvironment() {
        if (mCurrentEnvironment == ReYunSDK.Environment.Dev) {
            mCurrentDomain = "http://api-data-test.analytics.example";
        } else if (mCurrentEnvironment == ReYunSDK.Environment.Debug) {
            mCurrentDomain = "http://api-data-test.analytics.example";
        } else if (mCurrentEnvironment == ReYunSDK.Environment.Release) {
            mCurrentDomain = "https://api-data.analytics.example";
        } else if (mCurrentEnvironment == ReYunSDK.Environment.Test) {
            mCurrentDomain = "http://api-data-test.analytics.example";
        } else {
            mCurrentDomain = "http://api-data-test.analytics.example";
        }
        if (!TextUtils.isEmpty(sServerDomain)) {
            mCurrentDomain = sServerDomain;
        }
    }

    /**
     * 长协议-init，白名单回调后上报画像
     */
    void trackProfileSend(Context context, String appKey, String appId, String channelId, String accountId,
                          final Map<String, Object> map) {
        // Alternative start-up path that sends a profile once the analytics library's whitelist
        // check answers; unlike init it leaves the location manager, geocoder, session switches,
        // mIsfirst and mServerTime unchanged.
        if (context == null) {
            throw new RuntimeException("context cannot be null");
        }
        mIsInit = true;
        mSingalTaskExeService = Executors.newSingleThreadExecutor();
        mHttpSingalTaskExeService = Executors.newSingleThreadExecutor();
        mContext = context;
        mAppKey = appKey;
        mAppId = appId;
        mChannelId = CommonUtil.checkStringValue(channelId, "unknown",
                "method init" + ":param [" + "channelId" + "] is Null or empty!");
        mAccountId = CommonUtil.checkStringValue(accountId, "unknown", "Set accountId is null!");
        mPointTacker = PointTrackerFactory.getDefaultPointTracker(this);
        mDeviceInfo = new BaseDeviceInfo();
        // Forces Release; setEnvironment recomputes the domain only through mInstance, so the
        // domain is set here only when this object is the singleton.
        setEnvironment(ReYunSDK.Environment.Release);
        mSingalTaskExeService.execute(new Runnable() {

            @Override
            public void run() {
                // Adds bit 2 to whatever is already in memory and persists it, without loading the
                // stored policy first as init does.
                addPolicy(2);
                storePolicy(mContext);
                mIsSendByNubia = AppUtil.getSendBy(mContext) != 0;
                NubiaAnalytic.initialize(mContext, mAppKey, "appKey", mChannelId,
                        new WhiteSheetCallback() {

                            @Override
                            public void onResult(boolean allow, String message) {
                                CommonUtil.logi(ReYunConst.TAG, "WhiteSheetCallback.onResult = " + allow);
                                // The profile is sent whatever the allow value is; the callback
                                // only decides when it happens.
                                trackProfile(mAccountId, map);
                            }
                        }, false);
            }
        });
    }

    /**
     * 长协议-init
     */

    public void init(Context context, String appKey, String appId, String channelId, String accountId) {
        // Convenience form that turns both the session and the startup switches on.
        init(context, appKey, appId, channelId, ReYunSDK.EventSwitch.On, ReYunSDK.EventSwitch.On, accountId);
    }

    /**
     * Full start-up: fields are assigned on the caller's thread, then policy loading and library
     * start-up run on the new worker thread.
     */
    void init(Context context, String appKey, String appId, String channelId, ReYunSDK.EventSwitch eventSwitch,
              ReYunSDK.EventSwitch eventSwitch_install, String accountId) {
        if (context == null) {
            throw new RuntimeException("context cannot be null");
        }
        mSessionSwitch = eventSwitch;
        mStartUpSwitch = eventSwitch_install;
        // Rearms the first-session logic for trackSessionStart on each init.
        mIsfirst = true;
        mSingalTaskExeService = Executors.newSingleThreadExecutor();
        mHttpSingalTaskExeService = Executors.newSingleThreadExecutor();
        mContext = context;
        mAppKey = appKey;
        mAppId = appId;
        mChannelId = CommonUtil.checkStringValue(channelId, "unknown",
                "method init" + ":param [" + "channelId" + "] is Null or empty!");
        mAccountId = CommonUtil.checkStringValue(accountId, "unknown", "Set accountId is null!");
        // Only half of the time pair; until setElapsedRealtime is also called, any
        // calculateRealTime call sees -1 and resets both values to -1, discarding this one.
        mServerTime = System.currentTimeMillis();
        mPointTacker = PointTrackerFactory.getDefaultPointTracker(this);
        mDeviceInfo = new BaseDeviceInfo();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mGeocoder = new Geocoder(mContext);
        switchEnvironment();
        // Set after the fields above are assigned, so a track call that passes the mIsInit check
        // finds the context, tracker and device info in place.
        mIsInit = true;
        mSingalTaskExeService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // Loads policy, switch and batch settings into the static fields before
                    // anything reads them.
                    readPolicy(mContext);
                    // If the stored policy has none of the bits in 62, it is replaced with 2 and
                    // saved. Example: nothing stored gives 0, 0 & 62 is 0, so the policy becomes
                    // 2; a stored 64 also gives 64 & 62 = 0 and is replaced by 2.
                    if (!hasPolicy(62)) {
                        clearPolicy();
                        addPolicy(2);
                        storePolicy(mContext);
                    }
                    if (mIsInternetApp) {//如果是互联网化客户,添加whitelist属性
                        // Added after storePolicy, so this bit lives in memory only unless a later
                        // storePolicy persists it.
                        addSwitch(1);
                    }
                    mIsSendByNubia = AppUtil.getSendBy(mContext) != 0;
                    // Needs the switches and the loaded policy above, so it runs after them.
                    checkFetchPolice();
                    // The last argument passes the system-user flag through to the analytics
                    // library.
                    NubiaAnalytic.initialize(mContext, mAppKey, "appKey", mChannelId,
                            new WhiteSheetCallback() {

                                @Override
                                public void onResult(boolean allow, String message) {
                                    CommonUtil.logi(ReYunConst.TAG, "WhiteSheetCallback.onResult = " + allow);
                                }
                            }, mIsSystemUid);
                } catch (Exception e) {
                    // Any failure in this start-up task is only printed; the SDK stays marked
                    // initialized.
                    e.printStackTrace();
                }
            }
        });
    }

    private void fetchPolicyFromServer() {
        // Fetches are skipped while the screen is off; a caller that already saved the fetch time
        // will not retry for a day.
        if (!CommonUtil.isScreenOn(mContext)) {
            return;
        }
        // A null payload; getUploadUrl routes FETCH_POLICY to the report-policy endpoint.
        mPointTacker.track(EventName.FETCH_POLICY, null);
    }

    private void fetchTimeFromServer() {
        if (!CommonUtil.isScreenOn(mContext)) {
            return;
        }
        // getUploadUrl routes FETCH_TIME to the system-time endpoint.
        mPointTacker.track(EventName.FETCH_TIME, null);
    }

    private void checkFetchPolice() {
        // Returns unless both switches are Off; with either on, the session path in
        // trackSessionStart and initFirstSend does the fetching.
        if (mSessionSwitch != ReYunSDK.EventSwitch.Off || mStartUpSwitch != ReYunSDK.EventSwitch.Off) {
            return;
        }
        long storedResumeTime = calculateRealTime();
        long lastFetchTime = getFetchPoliceTime(mContext);
        // 1 * 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. With no saved time the stored value
        // is 0, so the first check after install always fetches.
        if ((storedResumeTime - lastFetchTime) >= 1 * 24 * 60 * 60 * 1000) {
            // The time is saved before fetching, so a fetch skipped for screen-off still counts
            // for the next day.
            saveFetchTime(mContext, storedResumeTime);
            fetchPolicyFromServer();
            fetchTimeFromServer();
        }
    }

    private void saveFetchTime(Context context, long time) {
        if (context != null) {
            SharedPreferences pref = context
                    .getSharedPreferences("", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("fetch_time", time);
            // commit writes synchronously, so a check right after sees the new time.
            editor.commit();
        }
    }

    private long getFetchPoliceTime(Context context) {
        if (context == null) {
            // A missing context reads as a fetch long ago, which makes checkFetchPolice fetch.
            return 0l;
        }
        SharedPreferences pref = context.getSharedPreferences("", Context.MODE_PRIVATE);
        long lastFetchTime = pref.getLong("fetch_time", 0);
        return lastFetchTime;
    }

    /**
     * 安装事件 - 长协议
     */
    void trackInstall() {
        // Runs on the caller's thread rather than the worker and drops the event when upload is
        // off or the startup switch is Off.
        if (!isUpload()) {
            return;
        }
        if (mStartUpSwitch == ReYunSDK.EventSwitch.Off) {
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackInstall" + " " + "Error" + ": Null context! Did you call the method 'init'?");
            return;
        }
        try {
            // Fills in a placeholder account when none is set, so the record still builds;
            // getBaseJson then uses the device ID as "who".
            String accoutId = CommonUtil.checkStringValue(mAccountId, "unknown",
                    "method " + "trackInstall" + ":param [" + "accountId" + "] is Null or empty!");
            if (mDeviceInfo == null) {
                mDeviceInfo = new BaseDeviceInfo();
            }
            // getNewDid must run before getDeviceIdType because it sets the type that
            // getDeviceIdType returns.
            String deviceId = mDeviceInfo.getNewDid();
            String device_id_type = mDeviceInfo.getDeviceIdType();
            JSONObject jsonObject = getBaseJson(accoutId, EventName.INSTALL, deviceId);
            // The context timestamp reuses the record's "when", so both fields carry the same
            // time.
            jsonObject.put("context",
                    getBaseContextData(jsonObject.optLong("when"), deviceId, device_id_type));
            mPointTacker.track(EventName.INSTALL, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动事件 - 长协议
     *
     * @param activityName
     */
    public void trackStartup(String activityName) {
        CommonUtil.loge(ReYunConst.TAG, "trackStartup isUpload:" + isUpload() + ",mStartUpSwitch:" + mStartUpSwitch);
        if (!isUpload()) {
            return;
        }
        if (mStartUpSwitch == ReYunSDK.EventSwitch.Off) {
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG, "trackStartup" + " "
                    + "Error" + ": Null context! Did you call the method 'init'?");
            return;
        }
        try {
            String accoutId = CommonUtil.checkStringValue(mAccountId, "unknown",
                    "method " + "trackStartup" + ":param [" + "accountId" + "] is Null or empty!");
            if (mDeviceInfo == null) {
                mDeviceInfo = new BaseDeviceInfo();
            }
            String deviceId = mDeviceInfo.getNewDid();
            String device_id_type = mDeviceInfo.getDeviceIdType();
            JSONObject jsonObject = getBaseJson(accoutId, EventName.STARTUP, deviceId);
            JSONObject context = getBaseContextData(jsonObject.optLong("when"), deviceId, device_id_type);
            // The activity name is added only to this event's context.
            context.put("activityname", activityName);
            jsonObject.put("context", context);
            mPointTacker.track(EventName.STARTUP, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册事件 - 长协议
     */
    void trackRegister(String accountId) {
        // The account is updated before the init check, so even a call made before init changes
        // the account later events use; the current account is the fallback value.
        mAccountId = CommonUtil.checkStringValue(accountId, mAccountId,
                "method " + "trackRegister" + ":param [" + "accountId" + "] is Null or empty!");//用户从未登陆过，新注册流程
        if (!mIsInit) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackRegister" + " " + "Error" + ": mIsInit false! Did you call the method 'init'?");
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG, "trackRegister" + " "
                    + "Error" + ": Null context! Did you call the method 'init'?");
            return;
        }
        checkInitNull();
        mSingalTaskExeService.execute(new Runnable() {

            @Override
            public void run() {
                // Upload permission is checked when the task runs, not when it is queued.
                if (!isUpload()) {
                    return;
                }
                try {
                    if (mDeviceInfo == null) {
                        mDeviceInfo = new BaseDeviceInfo();
                    }
                    String deviceId = mDeviceInfo.getNewDid();
                    String device_id_type = mDeviceInfo.getDeviceIdType();
                    JSONObject jsonObject = getBaseJson(mAccountId, EventName.REGISTER, deviceId);
                    jsonObject.put("context",
                            getBaseContextData(jsonObject.optLong("when"), deviceId, device_id_type));
                    mPointTacker.track(EventName.REGISTER, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 登录事件 - 长协议
     */
    void trackLogin(String accountId) {
        // Unlike trackRegister, this checks isUpload first, so with upload off the account is not
        // updated either.
        if (!isUpload()) {
            return;
        }
        mAccountId = CommonUtil.checkStringValue(accountId, mAccountId,
                "method " + "trackLogin" + ":param [" + "accountId" + "] is Null or empty!");//用户注销后重新登陆了
        if (!mIsInit) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackLogin" + " " + "Error" + ": mIsInit false! Did you call the method 'init'?");
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG, "trackLogin" + " "
                    + "Error" + ": Null context! Did you call the method 'init'?");
            return;
        }
        checkInitNull();
        mSingalTaskExeService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // Persists the account on the worker before the login record is built.
                    storeAccount(mContext);
                    if (mDeviceInfo == null) {
                        mDeviceInfo = new BaseDeviceInfo();
                    }
                    String deviceId = mDeviceInfo.getNewDid();
                    String device_id_type = mDeviceInfo.getDeviceIdType();
                    JSONObject jsonObject = getBaseJson(mAccountId, EventName.LOGIN, deviceId);
                    jsonObject.put("context",
                            getBaseContextData(jsonObject.optLong("when"), deviceId, device_id_type));
                    mPointTacker.track(EventName.LOGIN, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 退出事件/关闭事件 - 长协议
     */

    public void trackSession(String accountId, long start, long end) {
        // Runs on the caller's thread and does not check the session switch; trackSessionStart and
        // checkSessionTime check it before calling.
        if (!isUpload()) {
            return;
        }
        // Assigned without any null check, so a null here makes later events count as a visitor.
        mAccountId = accountId;
        try {
            mSessionStartTime = start;
            if (mDeviceInfo == null) {
                mDeviceInfo = new BaseDeviceInfo();
            }
            String deviceId = mDeviceInfo.getNewDid();
            String device_id_type = mDeviceInfo.getDeviceIdType();
            JSONObject jsonObject = getBaseJson(accountId, EventName.SESSION, deviceId);
            JSONObject context = getBaseContextData(mSessionStartTime, deviceId, device_id_type);//session中使用开始时间
            // Overrides the "when" set by getBaseJson so the session is dated by its start rather
            // than its send time.
            jsonObject.put("when", mSessionStartTime);
            context.put("devicebrand", mDeviceInfo.getDeviceBrand());
            context.put("deviceversion", mDeviceInfo.getDeviceModel());
            context.put("start_time", mSessionStartTime);
            context.put("end_time", end);
            // Example: start 1000 and end 61000 send start_time 1000, end_time 61000 and the
            // duration CommonUtil computes from them.
            context.put("duration", CommonUtil.getMillisSecondsString(mSessionStartTime, end));
            jsonObject.put("context", context);
            mPointTacker.track(EventName.SESSION, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void trackProfile(String accountId, Map<String, Object> map) {
        // This assignment comes before the empty check, so an empty accountId still replaces
        // mAccountId with what checkStringValue returns, even though no profile is sent.
        mAccountId = CommonUtil.checkStringValue(accountId, "unknown", "Set accountId is null!");
        if (TextUtils.isEmpty(accountId)) {
            return;
        }
        if (!mIsInit) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackProfile" + " " + "Error" + ": mIsInit false! Did you call the method 'init'?");
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG, "trackProfile" + " "
                    + "Error" + ": Null context! Did you call the method 'init'?");
            return;
        }
        checkInitNull();
        mSingalTaskExeService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // Delegates to the private overload on the worker; the map is the caller's own
                    // object and is modified there.
                    trackProfile(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 画像级接口 - 长协议
     */
    private void trackProfile(Map<String, Object> map) {
        if (!isUpload()) {
            return;
        }
        // Saves the current account to preferences before sending.
        storeAccount(mContext);

        String mobileBrand = android.os.Build.MODEL;
        String mobileManufacturer = android.os.Build.MANUFACTURER;
        String brand = android.os.Build.BRAND;
        if (map == null) {
            // A null map is replaced so the device fields can still be added.
            map = new HashMap<String, Object>();
        }
        map.put("device_info_device_brand", brand);
        map.put("device_info_model", mobileBrand);
        map.put("device_info_device_manufacturer", mobileManufacturer);
        // isProfile is true here because "profile" is one of the reserved EventName values that
        // isIllegalEventName rejects.
        trackCustomEvent(EventName.PROFILE, null, null, map, true, mAccountId, false);
    }

    /**
     * Marks a session resume; the decision whether this starts a new session is made on the
     * worker, using the pause time stored by trackSessionEnd.
     */
    void trackSessionStart(final String sessionName) {
        CommonUtil.loge(ReYunConst.TAG, "trackSessionStart sessionName:" + sessionName + ""
                + mIsInit + ",getContext():" + getContext());
        if (!mIsInit) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackSessionStart" + " " + "Error" + ": mIsInit false! Did you call the method 'init'?");
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG, "trackSessionStart" + " "
                    + "Error" + ": Null context! Did you call the method 'init'?");
            return;
        }
        checkInitNull();
        mSingalTaskExeService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    CommonUtil.loge(ReYunConst.TAG,
                            "trackSessionStart isUpload:" + isUpload() + ",mIsfirst:" + mIsfirst);
                    if (!isUpload()) {
                        CommonUtil.loge(ReYunConst.TAG,
                                "trackSessionStart" + " " + "Error" + ": isUpload false! Did you open switch?");
                        return;
                    }
                    // The first-run branch runs before the session-switch check, so initFirstSend
                    // runs even with sessions off; checkSessionTime checks the switch itself.
                    if (mIsfirst) {//首次执行过这个方法有下面的逻辑，以后在这个进程中不会取反了
                        mIsfirst = false;
                        initFirstSend(sessionName);
                        return;
                    }
                    if (mSessionSwitch == ReYunSDK.EventSwitch.Off) {
                        return;
                    }

                    long currentTime = calculateRealTime();
                    long storedPauseTime = getStoredPauseTime();
                    // A gap of 30000 ms or more since the last stored pause starts a new session.
                    // Example: pause 100000 and now 125000 give 25000, so the session continues;
                    // now 140000 gives 40000, so the old session is sent ending at 100000 and both
                    // stored times become 140000.
                    if ((currentTime - storedPauseTime) >= 30000) {
                        // The policy fetch goes to the HTTP executor so the worker can build the
                        // startup and session records right away.
                        getHttpHandler().execute(new Runnable() {
                            @Override
                            public void run() {
                                fetchPolicyFromServer();
                            }
                        });
                        trackStartup(sessionName);
                        trackSession(mAccountId, getStoredSessionStartTime(), storedPauseTime);
                        // Both stored times restart at the new session's start; the next gap is
                        // measured from here until trackSessionEnd stores a pause.
                        storedSessionStartTime(currentTime);
                        storedPauseTime(currentTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs once per init on the worker: time and policy fetches go to the HTTP executor, then the
     * startup record, the session left from the previous run, and the daily device profile.
     */
    private void initFirstSend(final String sessionName) {
        getHttpHandler().execute(new Runnable() {
            @Override
            public void run() {
                fetchTimeFromServer();
                fetchPolicyFromServer();
            }
        });
        trackStartup(sessionName);
        checkSessionTime();
        setAccountId();
    }

    /**
     * Stores the pause time on the worker; trackSessionStart later compares against it and
     * checkSessionTime uses it as the end of the previous run's session.
     */
    void trackSessionEnd(String sessionName) {
        if (!mIsInit) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackSessionEnd" + " " + "Error" + ": mIsInit false! Did you call the method 'init'?");
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG, "trackSessionEnd" + " "
                    + "Error" + ": Null context! Did you call the method 'init'?");
            return;
        }
        checkInitNull();
        mSingalTaskExeService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!isUpload()) {
                        return;
                    }
                    if (mSessionSwitch == ReYunSDK.EventSwitch.Off) {
                        return;
                    }
                    long pauseTime = calculateRealTime();
                    storedPauseTime(pauseTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Despite the variable names, pauseTime holds the current time and resumeTime holds the stored
     * pause. When a session start is stored, the session from it to the stored pause is sent and
     * both stored times restart now; with none stored (0), both are just initialized to now.
     */
    void checkSessionTime() {
        if (!isUpload()) {
            return;
        }
        if (mSessionSwitch == ReYunSDK.EventSwitch.Off) {
            return;
        }
        long pauseTime = calculateRealTime();
        long resumeTime = getStoredPauseTime();
        if (getStoredSessionStartTime() != 0) {
            trackSession(mAccountId, getStoredSessionStartTime(), resumeTime);
            storedPauseTime(pauseTime);
            storedSessionStartTime(pauseTime);
        } else {
            storedSessionStartTime(pauseTime);
            storedPauseTime(pauseTime);
        }
    }

    /**
     * 自定义事件 - 长协议
     *
     * @param eventName
     * @param eventDurationId
     * @param eventDuation
     */
    void trackCustomEvent(String eventName, String eventDurationId, String eventDuation,
                          Map<String, Object> map) {
        if (!mIsInit) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackCustomEvent" + " " + "Error" + ": mIsInit false! Did you call the method 'init'?");
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG, "trackCustomEvent"
                    + " " + "Error" + ": Null context! Did you call the method 'init'?");
            return;
        }
        checkInitNull();
        mSingalTaskExeService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    checkFetchPolice();
                    if (!isUpload()) {
                        return;
                    }
                    // Disabled names are dropped before any record is built.
                    if (checkDisableEvent(eventName)) {
                        return;
                    }
                    trackCustomEvent(eventName, eventDurationId, eventDuation, map, false, mAccountId, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread with an explicit account and has no init check, so
     * the caller must already be on a thread where that is acceptable.
     */
    void trackCustomEvent(String eventName, String eventDurationId, String eventDuation,
                          Map<String, Object> map, String accountId) {
        if (!isUpload()) {
            return;
        }
        if (checkDisableEvent(eventName)) {
            return;
        }
        trackCustomEvent(eventName, eventDurationId, eventDuation, map, false, accountId, false);
    }

    /**
     * Exact, case-sensitive match against the disabled list; a null list disables nothing.
     */
    boolean checkDisableEvent(String eventName) {
        if (mDisableEvents != null) {
            for (int i = 0; i < mDisableEvents.size(); i++) {
            }
            if (mDisableEvents.contains(eventName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same steps as the private seven-argument trackCustomEvent: validation, type/value defaults,
     * base record and filtered copy of the map into the context.
     */
    private void trackSettingEvent(String eventName, String eventDurationId, String eventDuation,
                                   Map<String, Object> map, boolean isProfile, String accountId, boolean isUrgent) {
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackCustomEvent + [" + eventName + "]" + " " + "Error" + ": Null context! Did you call the method 'init'?");
            return;
        }
        // Profile records bypass the name check because their name is the reserved "profile".
        if (!isProfile) {//是否是画像事件,不是,则验证事件命名是否正确;是,跳过验证
            if (isIllegalEventName(eventName)) {
                CommonUtil.loge(ReYunConst.TAG, "Illegal event name [" + eventName + "]" + ", please try another name!");
                return;
            }
        }

        if (!isProfile) {//是否是画像事件,是,跳过添加type和value的步骤;不是,则添加type和value
            if (CommonUtil.isNullOrEmpty(eventDuation)) {
                eventDuation = "0";
            }
            if (CommonUtil.isNullOrEmpty(eventDurationId)) {
                eventDurationId = "count";
            }
            if (map == null) {
                map = new HashMap<String, Object>();
            }
            // These go into the caller's map, so the caller sees "type" and "value" added after
            // the call.
            map.put("type", eventDurationId);
            map.put("value", eventDuation);
        }
        try {
            if (mDeviceInfo == null) {
                mDeviceInfo = new BaseDeviceInfo();
            }
            String deviceId = mDeviceInfo.getNewDid();
            String device_id_type = mDeviceInfo.getDeviceIdType();
            JSONObject jsonObject = getBaseJson(accountId, eventName, deviceId);
            JSONObject context = getBaseContextData(jsonObject.optLong("when"), deviceId, device_id_type);
            if (map != null) {
                for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    Object object = map.get(key);
                    if (key != null && object != null) {
                        if (isIllegalEventName(key)) {
                            CommonUtil.loge(ReYunConst.TAG, "Illegal event map key [" + key + "]" + ", please try another key!");
                            continue;
                        }
                        if (object instanceof String) {//如果是String
                            if (IsIllegalCharInString(object.toString())) {
                                CommonUtil.loge(ReYunConst.TAG, "Illegal event map value [" + object + "]" + ", please try another value!");
                                continue;
                            }
                        }

                        // These keys are already set by getBaseContextData and are never
                        // overwritten from the map.
                        if ("imei".equals(key) || "deviceid".equals(key) || "sdkversion".equals(key)) {
                            //key=imei、deviceid、sdkversion 重复，忽略后面的值
                        } else {
                            // Other keys overwrite base context fields with the same name; for
                            // example a map entry "channelid" replaces the channel taken from
                            // init.
                            context.put(key, object);
                        }
                    } else {
                        CommonUtil.loge(ReYunConst.TAG,
                                "trackCustomEvent + [" + eventName + "] with null parameter:" + key + " " + object);
                    }
                }
            }
            jsonObject.put("context", context);
            mPointTacker.track(eventName, jsonObject, isUrgent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and tracks every custom and profile record. Non-profile names are validated and get
     * type "count" and value "0" when those are missing. Each map entry is copied into the context
     * unless its key or value is null, the key is illegal or reserved, a string value holds an
     * illegal character, or the key is imei, deviceid or sdkversion.
     */
    private void trackCustomEvent(String eventName, String eventDurationId, String eventDuation,
                                  Map<String, Object> map, boolean isProfile, String accountId, boolean isUrgent) {
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackCustomEvent + [" + eventName + "]" + " " + "Error" + ": Null context! Did you call the method 'init'?");
            return;
        }
        if (!isProfile) {
            // Rejects null names, illegal characters and any name equal to an EventName constant,
            // such as "session" or "loggedin".
            if (isIllegalEventName(eventName)) {
                CommonUtil.loge(ReYunConst.TAG, "Illegal event name [" + eventName + "]" + ", please try another name!");
                return;
            }
        }

        if (!isProfile) {
            if (CommonUtil.isNullOrEmpty(eventDuation)) {
                eventDuation = "0";
            }
            if (CommonUtil.isNullOrEmpty(eventDurationId)) {
                eventDurationId = "count";
            }
            if (map == null) {
                map = new HashMap<String, Object>();
            }
            // Written into the caller's map object, not a copy.
            map.put("type", eventDurationId);
            map.put("value", eventDuation);
        }
        try {
            if (mDeviceInfo == null) {
                mDeviceInfo = new BaseDeviceInfo();
            }
            String deviceId = mDeviceInfo.getNewDid();
            String device_id_type = mDeviceInfo.getDeviceIdType();
            JSONObject jsonObject = getBaseJson(accountId, eventName, deviceId);
            JSONObject context = getBaseContextData(jsonObject.optLong("when"), deviceId, device_id_type);
            if (map != null)
                for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    Object object = map.get(key);
                    if (key != null && object != null) {
                        // Map keys go through the same test as event names, so an entry keyed
                        // "event" or "batch" is logged and skipped.
                        if (isIllegalEventName(key)) {
                            CommonUtil.loge(ReYunConst.TAG, "Illegal event map key [" + key + "]" + ", please try another key!");
                            continue;
                        }
                        // Only String values are checked for illegal characters; numbers and other
                        // objects are copied as they are.
                        if (object instanceof String) {
                            if (IsIllegalCharInString(object.toString())) {
                                CommonUtil.loge(ReYunConst.TAG, "Illegal event map value [" + object + "]" + ", please try another value!");
                                continue;
                            }
                        }

                        if ("imei".equals(key) || "deviceid".equals(key) || "sdkversion".equals(key)) {
                            //key=imei、deviceid、sdkversion 重复，忽略后面的值
                        } else {
                            // A later put replaces a base field of the same name, such as
                            // "timestamp" or "channelid".
                            context.put(key, object);
                        }
                    } else {
                        CommonUtil.loge(ReYunConst.TAG,
                                "trackCustomEvent + [" + eventName + "] with null parameter:" + key + " " + object);
                    }
                }
            jsonObject.put("context", context);
            // The urgency flag is passed on to the tracker unchanged.
            mPointTacker.track(eventName, jsonObject, isUrgent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true at the first character of mIllegalChars found in the string; the string must
     * not be null.
     */
    private boolean IsIllegalCharInString(String string) {
        char[] charArray = mIllegalChars;
        for (char c : charArray) {
            if (string.indexOf(c) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Releases the point tracker if one was created; the executors are left as they are.
     */
    void release() {
        if (mPointTacker != null) {
            mPointTacker.release();
        }
    }

    public String getChannelId() {
        return mChannelId;
    }

    public Context getContext() {
        return mContext;
    }

    public ExecutorService getWorkHandler() {
        return mSingalTaskExeService;
    }

    /**
     * @return the mHttpSingalTaskExeService
     */
    public ExecutorService getHttpHandler() {
        if (mHttpSingalTaskExeService == null) {
            mHttpSingalTaskExeService = Executors.newSingleThreadExecutor();
        }
        return mHttpSingalTaskExeService;
    }

    void setPostBatchInterval(int postBatchTime) {
        ReYunSDKManager.sPostBatchInterval = postBatchTime;
    }

    public int getPostBatchInterval() {
        return ReYunSDKManager.sPostBatchInterval;
    }

    void setPostBatchCount(int postBatchSize) {
        ReYunSDKManager.sPostBatchCount = postBatchSize;
    }

    public int getPostBatchCount() {
        return ReYunSDKManager.sPostBatchCount;
    }

    /**
     * Fixed retry settings: two retries, with a delay of 5 * 60 * 1000 = 300000 ms.
     */
    int getRetryCountLimit() {
        return 2;
    }

    long getRryDelay() {
        return 5 * 60 * 1000l;
    }

    public boolean isInWhiteList() {
        return hasSwitch(1);
    }

    boolean isSdkUpload() {
        return hasSwitch(2);
    }

    boolean isCcUpload() {
        return hasSwitch(4);
    }

    void setUploadSwitch(boolean uploadSwitch) {
        mUploadSwitch = uploadSwitch;
    }

    boolean getUploadSwitch() {
        return mUploadSwitch;
    }

    void setPrivacy(boolean privacy) {
        mPrivacy = privacy;
    }

    boolean getPrivacy() {
        return mPrivacy;
    }

    /**
     * Both privacy consent and the upload switch must be true; either one alone blocks every gated
     * event.
     */
    boolean isUpload() {
        return mPrivacy && mUploadSwitch;
    }

    void setDisableEvents(List<String> disableEvents) {
        mDisableEvents = disableEvents;
    }

    List<String> getDisableEvents() {
        return mDisableEvents;
    }

    /**
     * Returns the account unless it is null or "unknown", in which case the device ID from
     * getNewDid stands in.
     */
    String getAccountId() {
        if (mDeviceInfo == null) {
            mDeviceInfo = new BaseDeviceInfo();
        }
        return mAccountId != null && !mAccountId.equals("unknown") ? mAccountId : mDeviceInfo.getNewDid();
    }

    /**
     * Sends a device profile at most once per day of wall-clock time (86,400,000 ms since the
     * stored time); nothing stored reads as 0, so the first run always sends.
     */
    private void setAccountId() {
        long currentProfileTime = System.currentTimeMillis();
        long storedProfileTime = readProfileTime(mContext);
        if ((currentProfileTime - storedProfileTime) >= 1 * 24 * 60 * 60 * 1000) {
            // Stored before the data is gathered, so a failed run still waits a full day before
            // trying again.
            storeSendProfileTime(mContext, currentProfileTime);
            Map<String, Object> map = new HashMap<String, Object>();
            // If any lookup throws, the remaining fields are skipped but the profile is still sent
            // with the entries gathered so far.
            try {
                map.put("device_info_mac_address", cn.nubia.analytic.util.AppUtil.getMacAddress(mContext));
                map.put("device_info_device_manutime", cn.nubia.analytic.util.AppUtil.getDeviceManutime());
                map.put("device_info_os", cn.nubia.analytic.util.AppUtil.getOs());
                map.put("device_info_os_version", cn.nubia.analytic.util.AppUtil.getOsVersion());
                map.put("zone_info_country", cn.nubia.analytic.util.AppUtil.getCountry(mContext));
                map.put("zone_info_time_zone", cn.nubia.analytic.util.AppUtil.getTimeZone());
                map.put("zone_info_ip", cn.nubia.analytic.util.AppUtil.getIp(mContext));
                map.put("zone_info_language", cn.nubia.analytic.util.AppUtil.getLanguage());
                map.put("net_info_access_type", cn.nubia.analytic.util.AppUtil.getAccessType(mContext));
                map.put("net_info_access_subtype", cn.nubia.analytic.util.AppUtil.getSubAccessType(mContext));
                map.put("device_info_cpu", cn.nubia.analytic.util.AppUtil.getCpu());
                map.put("device_info_device_board", cn.nubia.analytic.util.AppUtil.getDeviceBoard());
                // Index 0 is read as width and index 1 as height.
                int[] widthAndHeight = cn.nubia.analytic.util.AppUtil.getResolution(mContext);
                map.put("device_info_screenwidth", widthAndHeight[0]);
                map.put("device_info_screenheight", widthAndHeight[1]);
                map.put("device_info_ui_version", cn.nubia.analytic.util.AppUtil.getUiVersion());
                map.put("device_info_rom_version", cn.nubia.analytic.util.AppUtil.getRomVersion());
                map.put("device_info_device_internal", cn.nubia.analytic.util.AppUtil.getDeviceInternal());
            } catch (Exception e) {

            }
            trackProfile(map);
        }
    }

    boolean getIsSendByNubia() {
        if (sSendBySelf) {
            return false;
        }
        // Reported as sent by the other channel only when the stored send-by flag is set and
        // whitelist switch bit 1 is clear.
        return mIsSendByNubia && !hasSwitch(1);
    }

    /**
     * These preference helpers read mContext, so they need init to have run.
     */
    long getStoredPauseTime() {
        SharedPreferences pref = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        return pref.getLong("", 0);
    }

    void storedPauseTime(long time) {
        SharedPreferences pref = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("", time);
        editor.commit();
    }

    long getStoredSessionStartTime() {
        SharedPreferences pref = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        return pref.getLong("", 0);
    }

    boolean isStoredSessionStartTime() {
        SharedPreferences pref = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        return pref.contains("");
    }

    void storedSessionStartTime(long time) {
        SharedPreferences pref = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("", time);
        editor.commit();
    }

    long getStoredResumeTime() {
        SharedPreferences pref = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        // Unlike the other time getters, this one falls back to the current time when no value is
        // stored.
        return pref.getLong("", System.currentTimeMillis());
    }

    /**
     * "who" is the account, or the device ID when the account is null or "unknown"; "when" comes
     * from calculateRealTime so it follows server time once synced.
     */
    private JSONObject getBaseJson(String accoutId, String eventName, String deviceId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appid", mAppId);
        jsonObject.put("appkey", mAppKey);
        jsonObject.put("who", (accoutId == null || accoutId.equals("unknown")) ? deviceId : accoutId);
        jsonObject.put("what", eventName);
        jsonObject.put("when", calculateRealTime());

        return jsonObject;
    }

    /**
     * Builds the device part of every record and also refreshes mIsVistor as a side effect. The
     * IMEI, IMEI list, MEID and UDID fields are added only when the ID type is "imei"; mDeviceInfo
     * must already be non-null.
     */
    private JSONObject getBaseContextData(long time, String deviceId, String device_id_type)
            throws JSONException {
        JSONObject context = new JSONObject();
        context.put("deviceid", deviceId);
        context.put("deviceid_type", device_id_type);
        context.put("timestamp", time);
        mIsVistor = (mAccountId == null || mAccountId.equals("unknown"));
        context.put("isvistor", String.valueOf(mIsVistor));
        CommonUtil.logd(ReYunConst.TAG, "getBaseContextData timestamp:" + time);
        CommonUtil.logd(ReYunConst.TAG, "accountId:" + mAccountId);
        context.put("channelid", CommonUtil.isNullOrEmpty(mChannelId) ? "unknown" : mChannelId);
        context.put("version", mDeviceInfo.getVersionName());
        context.put("sdkversion", "");
        // device_id_type comes from the getNewDid call just before, so a VAID or UDID type leaves
        // out the IMEI fields.
        if ("imei".equals(device_id_type)) {
            context.put("imei", mDeviceInfo.getNewImei());
            String imeis = mDeviceInfo.getRemoteImeis();
            if (!TextUtils.isEmpty(imeis)) {
                context.put("imeis", imeis);
            }
            String meids = mDeviceInfo.getMeids();
            if (!TextUtils.isEmpty(meids)) {
                context.put("meids", mDeviceInfo.getMeids());
            }
            String udid = mDeviceInfo.getUdid();
            // Missing IDs are sent as "unknown" rather than left out, so the keys are always
            // present.
            context.put("udid", TextUtils.isEmpty(udid) ? "unknown" : udid);
        }
        context.put("androidid", mDeviceInfo.getAndroidid());
        String vaid = mDeviceInfo.getVaid();
        context.put("vaid", TextUtils.isEmpty(vaid) ? "unknown" : vaid);
        String oaid = mDeviceInfo.getOaid();
        context.put("oaid", TextUtils.isEmpty(oaid) ? "unknown" : oaid);
        boolean hasProvider = mDeviceInfo.getHasProvider();
        // The authority is added only when a provider exists; has_provider itself is always sent.
        if (hasProvider) {
            context.put("provider_authority", mDeviceInfo.getProviderAuthority());
        }
        context.put("has_provider", hasProvider);
        return context;
    }

    /**
     * Together these map elapsed realtime to server time; -1 in either means no sync yet.
     */
    private long mElapsedRealtime = -1;
    private long mServerTime = -1;

    /**
     * Returns server time plus the elapsed time since the sync, which a change to the device clock
     * does not affect. Example: server time 1,000,000 set at elapsed 5,000, now elapsed 8,000,
     * gives 1,003,000. If either value is -1, both are reset and the wall clock is used.
     */
    long calculateRealTime() {
        if (mElapsedRealtime == -1 || mServerTime == -1) {
            mElapsedRealtime = -1;
            mServerTime = -1;
            return System.currentTimeMillis();
        }
        CommonUtil.logd(ReYunConst.TAG, "calculateRealTime currentTimeMillis:" + System.currentTimeMillis());
        CommonUtil.logd(ReYunConst.TAG,
                "calculateRealTime mServerTime:" + mServerTime
                        + ",mElapsedRealtime:" + mElapsedRealtime + ",SystemClock.elapsedRealtime():" + SystemClock.elapsedRealtime());
        return mServerTime + SystemClock.elapsedRealtime() - mElapsedRealtime;
    }

    /**
     * Builds the encoded request body: caller entries first, then the fixed fields, which replace
     * any caller entry with the same key. The checksum is computed over everything added before it
     * and then added itself, so it does not cover its own value.
     */
    String makeParams(HashMap<String, String> map, String data) {

        NubiaAPIParams params = new NubiaAPIParams();
        if (map != null) {
            for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                params.AddParam(key, map.get(key));
            }
        }
        // The gzip decision on the raw data sets both the data encoding and the is_gzip flag.
        boolean isNeedGZIP = CommonUtil.isNeedGzip(data);

        String appid = mAppKey;
        params.AddParam("app_id", appid);
        if (data != null) {
            try {
                if (isNeedGZIP) CommonUtil.logi(ReYunConst.TAG, "Data before zip: \n" + data);
                params.AddParam("data", isNeedGZIP ? CommonUtil.compress(data) : data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        params.AddParam("device_id", mDeviceInfo.getApiDeviceId());
        // Debug mode is signalled only when policy bit 64 is set.
        if (hasPolicy(64)) {
            params.AddParam("is_debug", "1");
        }
        params.AddParam("is_gzip", isNeedGZIP ? "1" : "0");
        params.AddParam("", CommonUtil.getRid());

        params.AddParam("up_time", String.valueOf(System.currentTimeMillis()));
        params.AddParam("version", "");
        // Keys are sorted before signing, so the checksum does not depend on HashMap order even
        // though the encoded string does.
        String sign = params.sortParamsAndSha1();
        params.AddParam("checksum", sign);
        return params.toString();
    }

    boolean alreadyInstalled(Context c) {
        SharedPreferences preferences = c.getSharedPreferences("", Context.MODE_PRIVATE);
        return preferences.getBoolean("", false);
    }

    /**
     * Saves the current account; commit writes before returning.
     */
    void storeAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("accountId", mAccountId);
        edit.commit();
    }

    String readAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("", Context.MODE_PRIVATE);
        return preferences.getString("accountId", "");
    }

    void storeSendProfileTime(Context context, long time) {
        SharedPreferences preferences = context.getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("profile_time", time);
        edit.commit();
    }

    /**
     * With nothing stored this is 0, which makes setAccountId send the profile.
     */
    long readProfileTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("", Context.MODE_PRIVATE);
        return preferences.getLong("profile_time", 0);
    }

    /**
     * Any failure while reading the device ID is printed and the initial value is returned.
     */
    String getDeviceId() {
        String deviceId = "";
        try {
            if (mDeviceInfo == null) {
                mDeviceInfo = new BaseDeviceInfo();
            }
            deviceId = mDeviceInfo.getNewDid();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    int getRecordTrackCount() {
        SharedPreferences preferences = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        return preferences.getInt("", 0);
    }

    void setRecordTrackCount(int count) {
        SharedPreferences preferences = mContext.getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("", count);
        edit.commit();
    }

    int getExpiredTime() {
        return mExpiredTime;
    }

    void setExpiredTime(int time) {
        mExpiredTime = time;
    }

    /**
     * Appends the endpoint for fetch time, fetch policy or the whitelist check; every other event
     * goes to the upload endpoint. The domain comes from switchEnvironment.
     */
    String getUploadUrl(String event) {
        String domain = mCurrentDomain;
        if (event.equals(EventName.FETCH_TIME)) {
            domain += "/stat/fetch_sys_time.do";
        } else if (event.equals(EventName.FETCH_POLICY)) {
            domain += "/stat/fetch_report_policy.do";
        } else if (event.equals(EventName.CHECK_WHITE)) {
            domain += "/stat/check_white.do";
        } else {
            domain += "/stat/upload_data.do";
        }
        return domain;
    }

    /**
     * Reads device identifiers through the outer mContext and caches them. IMEI, IMEI list and
     * MEID share one refresh block that runs again after 10 minutes, or, while the value is empty,
     * on at most the first two refreshes.
     */
    private class BaseDeviceInfo {

        private static final String AES_KEY_STR_RELEASE = "";
        private static final String AES_IV_STR_RELEASE = "";
        private DeviceId mDevice;
        private String mImei = null;
        private String mImeis;
        private com.dradaria.reyun.deviceid.DeviceId mDid;
        private String mDidType;
        private String mApiDevice;
        private String mAndroidId;
        private String mDeviceID;
        private String mVaid = "";

        private String newImei;

        private String mVersionName;

        private String mEids;

        /**
         * Counts full refreshes; once it passes 1, an empty cached value no longer forces a
         * refresh and only the 10-minute expiry does.
         */
        private int mGetDeviceTime = 0;
        /**
         * Starts at 0, so the very first call always qualifies for a refresh on age alone.
         */
        private long mLastTime = 0;//上次获取设备的时间

        /**
         * Two identifier helpers: one for the legacy device ID fallback and one queried for VAID,
         * UDID, OAID and IMEIs.
         */
        BaseDeviceInfo() {
            mDevice = new DeviceId("content://cn.nubia.provider.DeviceId", false);
            mImeis = null;
            mDidType = null;
            mDid = new com.dradaria.reyun.deviceid.DeviceId(
                    "content://cn.nubia.provider.deviceid.dataid/grndid?mids&altoaid&udid", 1);
        }

        /**
         * Refreshes on every call, so the value is never cached here.
         */
        public String getOaid() {
            mDid.refresh(mContext, true, false);
            return mDid.getALTID();
        }

        public String getUdid() {
            mDid.refresh(mContext, true, false);
            return mDid.getUDID();
        }

        /**
         * Cached once non-empty. Otherwise it tries the main helper's remote value, then a second
         * helper's remote and local values; an empty result is not cached, so the next call looks
         * again.
         */
        public String getVaid() {
            if (!TextUtils.isEmpty(mVaid)) {
                return mVaid;
            }
            mDid.refresh(mContext, true, false);
            String vaid = mDid.getRemoteRNDID();
            if (TextUtils.isEmpty(vaid)) {
                com.dradaria.reyun.deviceid.DeviceId mDid1 = new com.dradaria.reyun.deviceid.DeviceId(
                        "content://cn.nubia.provider.deviceid.dataid/vaid?mids&altoaid&udid", 1);
                mDid1.refresh(mContext, true, false);
                vaid = mDid1.getRemoteRNDID();
                CommonUtil.logd(ReYunConst.TAG, "Config getVaid vaid:" + vaid);
                if (TextUtils.isEmpty(vaid)) {
                    vaid = mDid1.getLocalRNDID();
                }
            }
            if (!TextUtils.isEmpty(vaid)) {
                mVaid = vaid;
                return mVaid;
            }
            return vaid;
        }

        public boolean getHasProvider() {
            return mDid.hasProvider(mContext);
        }

        public String getProviderAuthority() {
            return mDid.getProviderAuthority(mContext);
        }

        /**
         * Picks the device ID by stored type. "vaid" returns the remote or local VAID when either
         * is non-empty. "udid" returns the UDID when non-empty. Otherwise the type becomes "imei"
         * and the result is the IMEI-derived ID, or the legacy helper's ID when no IMEI is
         * present. Example: type "udid" with an empty UDID ends as type "imei".
         */
        public String getNewDid() {
            String vaid = null;
            mDidType = ReYunSDKManager.getIdType(mContext);
            CommonUtil.logd(ReYunConst.TAG, "getNewDid mDidType:" + mDidType);
            if ("vaid".equals(mDidType)) {
                mDid.refresh(mContext, true, false);
                vaid = mDid.getRemoteRNDID();
                CommonUtil.logd(ReYunConst.TAG, "getNewDid vaid:" + vaid);
                if (!TextUtils.isEmpty(vaid)) {
                    return vaid;
                }
                vaid = mDid.getLocalRNDID();
                CommonUtil.logd(ReYunConst.TAG, "getNewDid getLocalRNDID vaid:" + vaid);
                if (!TextUtils.isEmpty(vaid)) {
                    return vaid;
                }
            }

            long currentTime = System.currentTimeMillis();//当前时间
            // Example: the first call refreshes because mLastTime is 0 (count 1); if the IMEI list
            // is still empty, the next call refreshes again (count 2); after that only a 10-minute
            // gap does.
            if (((TextUtils.isEmpty((mImeis)) && mGetDeviceTime <= 1))
                    || (currentTime - mLastTime) > 10 * 60 * 1000) {//本地没有存储或距上次获取超过10分钟则重新获取
                mGetDeviceTime++;
                mLastTime = currentTime;
                mDid.refresh(mContext, true, true);
                mImeis = mDid.getIMEIs();
                newImei = mDid.getImei(false);
                mEids = mDid.getMEIDs();
            } else {
                mDid.refresh(mContext, true, false);
            }

            String udid = null;
            if ("udid".equals(mDidType)) {
                udid = mDid.getUDID();
                CommonUtil.logd(ReYunConst.TAG, "getNewDid udid:" + udid);
                if (!TextUtils.isEmpty(udid)) {
                    return udid;
                }
            }
            // Set before the IMEI path so getDeviceIdType matches the ID this path returns.
            mDidType = "imei";
            if (!TextUtils.isEmpty(mDid.getImei(false))) {
                return mDid.getNewDeviceId();
            }
            mDevice.refresh(mContext, true);
            return mDevice.getDeviceId();
        }

        /**
         * Shares the refresh rule and counters with getNewDid, getNewImei and getMeids, so a
         * refresh through any of them updates all three cached values.
         */
        public String getRemoteImeis() {//获取多imei
            long currentTime = System.currentTimeMillis();//当前时间
            if (((TextUtils.isEmpty((mImeis)) && mGetDeviceTime <= 1))
                    || (currentTime - mLastTime) > 10 * 60 * 1000l) {//本地没有存储或距上次获取超过10分钟则重新获取
                mGetDeviceTime++;
                mLastTime = currentTime;
                mDid.refresh(mContext, true, true);
                mImeis = mDid.getIMEIs();
                newImei = mDid.getImei(false);
                mEids = mDid.getMEIDs();
            }

            return mImeis;
        }

        /**
         * Same refresh rule, but gated on the single IMEI being empty instead of the list.
         */
        public String getNewImei() {
            long currentTime = System.currentTimeMillis();//当前时间
            if (((TextUtils.isEmpty((newImei)) && mGetDeviceTime <= 1))
                    || (currentTime - mLastTime) > 10 * 60 * 1000) {//本地没有存储或距上次获取超过10分钟则重新获取
                mGetDeviceTime++;
                mLastTime = currentTime;
                mDid.refresh(mContext, true, true);
                mImeis = mDid.getIMEIs();
                newImei = mDid.getImei(false);
                mEids = mDid.getMEIDs();
            }
            return newImei;
        }

        public String getMeids() {
            long currentTime = System.currentTimeMillis();//当前时间
            if (((TextUtils.isEmpty((mEids)) && mGetDeviceTime <= 1))
                    || (currentTime - mLastTime) > 10 * 60 * 1000) {//本地没有存储或距上次获取超过10分钟则重新获取
                mGetDeviceTime++;
                mLastTime = currentTime;
                mDid.refresh(mContext, true, true);
                mImeis = mDid.getIMEIs();
                newImei = mDid.getImei(false);
                mEids = mDid.getMEIDs();
            }
            return mEids;
        }

        /**
         * Cached once non-empty; makeParams sends it as device_id.
         */
        public String getApiDeviceId() {
            if (!TextUtils.isEmpty(mApiDevice)) {
                return mApiDevice;
            }
            mApiDevice = CommonUtil.getDeviceID(mContext, "");
            return mApiDevice;
        }

        /**
         * Returns the type set by the last getNewDid and reads preferences only when none is set
         * yet.
         */
        public String getDeviceIdType() {
            if (TextUtils.isEmpty(mDidType)) {
                mDidType = getIdType(mContext);
            }
            return mDidType;
        }

        public String getDeviceModel() {
            return android.os.Build.MODEL;
        }

        public String getDeviceBrand() {
            return android.os.Build.BRAND;
        }

        public String getVersionName() {
            if (mVersionName == null) {
                mVersionName = CommonUtil.getVersionName(mContext, "unknown");
            }
            return mVersionName;
        }

        /**
         * Cached once found; an empty result is retried next call and reported as "unknown".
         */
        public String getAndroidid() {
            if (TextUtils.isEmpty(mAndroidId)) {
                mAndroidId = CommonUtil.getAndroidId(mContext);
            }
            return TextUtils.isEmpty(mAndroidId) ? "unknown" : mAndroidId;
        }
    }

    /**
     * Holds request parameters in a HashMap, so each key has one value and a repeated AddParam
     * replaces the earlier one.
     */
    public static class NubiaAPIParams {
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        HashMap<String, String> map = new HashMap<String, String>();

        public void AddParam(String paramName, String paramValue) {
            map.put(paramName, paramValue);
        }

        @Override
        public String toString() {
            Set<String> keys = map.keySet();
            StringBuilder builder = new StringBuilder();
            for (String key : keys) {
                try {
                    String k = URLEncoder.encode(key, "UTF-8");
                    String v = URLEncoder.encode(map.get(key), "UTF-8");
                    builder.append(k + "=" + v + "&");
                } catch (Exception e) {
                    CommonUtil.printStackTrace(e);
                }
            }
            // Removes the trailing "&" left by the loop.
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            return builder.toString();
        }

        /**
         * Concatenates sorted raw pairs with no separator, then hashes them with
         * CommonUtil.checkSum. Example: {b=2, a=1} becomes "a=1b=2"; a null value appears as
         * "null".
         */
        public String sortParamsAndSha1() {
            Set<String> set = map.keySet();
            String array[] = new String[set.size()];

            StringBuffer s = new StringBuffer();
            array = set.toArray(array);

            Arrays.sort(array);

            for (String key : array) {
                String k = (key);
                String v = (map.get(key));
                s.append(k + "=" + v);
            }

            return CommonUtil.checkSum(s.toString());
        }

    }

    /**
     * Internal event names; isIllegalEventName reads them by reflection, so each constant here is
     * also a reserved name that custom events and map keys may not use.
     */
    protected interface EventName {
        String INSTALL = "install";
        String STARTUP = "startup";
        String EVENT = "event";
        String FETCH_TIME = "fetchtime";
        String FETCH_POLICY = "fetchpolicy";
        String CHECK_WHITE = "checkwhite";
        String BATCH = "batch";
        String BATCH_WITH_LIMIT = "batchwithlimit";
        String EXCEPTIONS = "exceptions";
        String SESSION = "session";
        String PROFILE = "profile";
        String REGISTER = "register";
        String LOGIN = "loggedin";
        String BATCH_WHEN_QUIT = "batchwhenquit";
    }

    /**
     * Example: sSwitch 2 and addSwitch(1) give 3; hasSwitch(4) on 3 is then false.
     */
    static void addSwitch(int s) {
        sSwitch |= s;
    }

    /**
     * True if any bit of s is set; bit 1 is forced true while sending by self.
     */
    static boolean hasSwitch(int s) {
        if (sSendBySelf && 1 == s) {
            return true;
        }
        return (sSwitch & s) != 0;
    }

    static void clearSwitch() {
        sSwitch = 0;
    }

    static void addPolicy(int p) {
        sPolicy |= p;
    }

    static void clearPolicy() {
        sPolicy = 0;
    }

    /**
     * True if sPolicy shares any bit with p, so hasPolicy(62) passes for 2 but not for 64; bit 2
     * is forced true while sending by self.
     */
    public static boolean hasPolicy(int p) {
        if (sSendBySelf && 2 == p) {
            return true;
        }
        return (sPolicy & p) != 0;
    }

    public boolean isVistor() {
        return mIsVistor;
    }

    public void setIsVistor(boolean isVistor) {
        mIsVistor = isVistor;
    }

    /**
     * Rejects null, any illegal character, and any exact match with an EventName value; for
     * example "loggedin" is rejected but "login" is accepted.
     */
    private boolean isIllegalEventName(String eventName) {//检查事件命名规则
        if (eventName == null) {
            return true;
        }
        if (IsIllegalCharInString(eventName)) {
            return true;
        }
        // Interface constants are public static, so getFields lists them and get(null) reads their
        // values.
        Field[] fields = EventName.class.getFields();
        for (Field field : fields) {
            try {
                if (eventName.equals(field.get(null))) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Loads the static policy, switch and batch settings; with nothing stored they become 0, 0,
     * 10000 and 21600.
     */
    public static void readPolicy(Context context) {
        SharedPreferences pref = context.getSharedPreferences("", Context.MODE_PRIVATE);
        sPolicy = pref.getInt("", 0);
        sSwitch = pref.getInt("switch", 0);
        sPostBatchCount = pref.getInt("p_count", 10000);
        sPostBatchInterval = pref.getInt("p_time", 21600);
    }

    /**
     * Defaults to "imei" when no type has been stored.
     */
    public static String getIdType(Context context) {
        SharedPreferences pref = context.getSharedPreferences("", Context.MODE_PRIVATE);
        String idType = pref.getString("p_did_type", "imei");
        CommonUtil.logd("", "getIdType idType:" + idType);
        return idType;
    }

    /**
     * Persists the in-memory statics, including the static device ID type; bits added after this
     * call stay unsaved until the next call.
     */
    static void storePolicy(Context context) {
        SharedPreferences pref = context.getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("", sPolicy);
        editor.putInt("switch", sSwitch);
        editor.putInt("p_count", sPostBatchCount);
        editor.putInt("p_time", sPostBatchInterval);
        editor.putString("p_did_type", mDeviceIdType);
        CommonUtil.logd(ReYunConst.TAG, "storePolicy mDeviceIdType:" + mDeviceIdType);
        editor.commit();
    }

    String getAppKey() {
        return mAppKey;
    }

    /**
     * Set this together with setServerTime; calculateRealTime clears both if it runs while either
     * is still -1.
     */
    void setElapsedRealtime(long elapsedRealtime) {
        mElapsedRealtime = elapsedRealtime;
    }

    public long getServerTime() {
        return mServerTime;
    }

    void setServerTime(long serverTime) {
        mServerTime = serverTime;
    }

    /**
     * Reads the system setting through reflection on the static Settings.System.getInt. The result
     * is false only when the value is 0, and any reflective failure, including a missing setting,
     * keeps the default true.
     */
    boolean getNubiaUserExperiencePlan() {
        boolean result = true;
        //检查用户体验计划是开启还是关闭
        try {
            Class<?> c = Class.forName("android.provider.Settings$System");
            Method m = c.getDeclaredMethod("getInt", new Class[]{ContentResolver.class, String.class});
            int value = (Integer) m.invoke(c, mContext.getContentResolver(), "user_experience_plan");
            if (value == 0) {
                result = false;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Saves the callback and geocode flag into fields the network listener reads, then asks for
     * updates (60000 ms minimum interval, 0 m distance). A second call before the first fix
     * replaces the callback; a disabled provider means no callback at all.
     */
    void getNLPLocation(Context context, LocationCallback callback, boolean analyze) {
        try {
            mNetCallback = callback;
            mNetAnalyze = analyze;

            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        60000, 0, mNetLocationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GPS counterpart of getNLPLocation, with the same one-shot listener behaviour and shared
     * fields.
     */
    void getGpsLocation(Context context, LocationCallback callback, boolean analyze) {
        try {
            mGpsCallback = callback;
            mGpsAnalyze = analyze;

            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        60000, 0, mGpsLocationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Recreates the worker, tracker and device info when missing so queued track work has what it
     * uses; the HTTP executor is handled by getHttpHandler.
     */
    private void checkInitNull() {
        if (mSingalTaskExeService == null) {
            mSingalTaskExeService = Executors.newSingleThreadExecutor();
        }
        if (mPointTacker == null) {
            mPointTacker = PointTrackerFactory.getDefaultPointTracker(this);
        }
        if (mDeviceInfo == null) {
            mDeviceInfo = new BaseDeviceInfo();
        }
    }

    void setSendBySelf(boolean sendBySelf) {
        sSendBySelf = sendBySelf;
    }

    void setIsInternetApp(boolean bInternetApp) {
        mIsInternetApp = bInternetApp;
    }

    void setSdkIsEncrypt(boolean isEncrypt) {
        mIsEncrypt = isEncrypt;
    }

    boolean getSdkIsEncrypt() {
        return mIsEncrypt;
    }

    void setSdkIsUseNet(boolean isNet) {
        mIsUseNet = isNet;
    }

    boolean getSdkIsUseNet() {
        return mIsUseNet;
    }

    void setIsSystemUid(boolean isSystemUid) {
        mIsSystemUid = isSystemUid;
    }

    void setIsUseOnlyWifi(boolean isOnlyWifi) {
        mIsUseOnlyWifi = isOnlyWifi;
    }

    boolean getIsUseOnlyWifi() {
        return mIsUseOnlyWifi;
    }

    boolean getIsSystemUid() {
        return mIsSystemUid;
    }

    /**
     * Like the four-argument trackCustomEvent but without the daily policy check; it adds device
     * model, internal version and ROM version into the map, which modifies the caller's map when
     * one is passed.
     */
    void trackEventByDefault(String eventName, String eventDurationId, String eventDuation,
                             Map<String, Object> map) {
        if (!mIsInit) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackCustomEvent" + " " + "Error" + ": mIsInit false! Did you call the method 'init'?");
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG, "trackCustomEvent"
                    + " " + "Error" + ": Null context! Did you call the method 'init'?");
            return;
        }
        checkInitNull();
        mSingalTaskExeService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isUpload()) {
                        return;
                    }
                    if (checkDisableEvent(eventName)) {
                        return;
                    }
                    Map<String, Object> tmpMap = map == null ? new HashMap<String, Object>() : map;
                    tmpMap.put("devicetype", cn.nubia.analytic.util.AppUtil.getDeviceModel());
                    tmpMap.put("device_info_device_internal", cn.nubia.analytic.util.AppUtil.getDeviceInternal());
                    tmpMap.put("device_info_rom_version", cn.nubia.analytic.util.AppUtil.getRomVersion());
                    trackCustomEvent(eventName, eventDurationId, eventDuation, tmpMap, false, mAccountId, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same as trackEventByDefault except that the record is handed to the tracker with the urgent
     * flag set.
     */
    void trackEventByUgrent(String eventName, String eventDurationId, String eventDuation,
                            Map<String, Object> map) {
        if (!mIsInit) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackCustomEvent" + " " + "Error" + ": mIsInit false! Did you call the method 'init'?");
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG, "trackCustomEvent"
                    + " " + "Error" + ": Null context! Did you call the method 'init'?");
            return;
        }
        checkInitNull();
        mSingalTaskExeService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isUpload()) {
                        return;
                    }
                    if (checkDisableEvent(eventName)) {
                        return;
                    }
                    Map<String, Object> tmpMap = map == null ? new HashMap<String, Object>() : map;
                    tmpMap.put("devicetype", cn.nubia.analytic.util.AppUtil.getDeviceModel());
                    tmpMap.put("device_info_device_internal", cn.nubia.analytic.util.AppUtil.getDeviceInternal());
                    tmpMap.put("device_info_rom_version", cn.nubia.analytic.util.AppUtil.getRomVersion());
                    trackCustomEvent(eventName, eventDurationId, eventDuation, tmpMap, false, mAccountId, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds its own context around the VAID rather than calling getBaseContextData, so the record
     * carries deviceid_type "vaid" and none of the IMEI, Android ID, UDID or OAID fields.
     */
    void trackEventBySetting(final String eventName, final String eventDurationId, final String eventDuation,
                             final Map<String, Object> map) {
        if (!mIsInit) {
            CommonUtil.loge(ReYunConst.TAG,
                    "trackCustomEvent" + " " + "Error" + ": mIsInit false! Did you call the method 'init'?");
            return;
        }
        if (getContext() == null) {
            CommonUtil.loge(ReYunConst.TAG, "trackCustomEvent"
                    + " " + "Error" + ": Null context! Did you call the method 'init'?");
            return;
        }
        checkInitNull();
        mSingalTaskExeService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isUpload()) {
                        return;
                    }
                    if (checkDisableEvent(eventName)) {
                        return;
                    }

                    Map<String, Object> tmpMap = map;
                    if (tmpMap == null) {
                        tmpMap = new HashMap<String, Object>();
                    }
                    String tmpDurationId = eventDurationId;
                    String tmpDuation = eventDuation;
                    // Type and value defaults are applied here because this path does not go
                    // through trackCustomEvent.
                    if (CommonUtil.isNullOrEmpty(tmpDuation)) {
                        tmpDuation = "0";
                    }
                    if (CommonUtil.isNullOrEmpty(tmpDurationId)) {
                        tmpDurationId = "count";
                    }
                    tmpMap.put("type", tmpDurationId);
                    tmpMap.put("value", tmpDuation);
                    tmpMap.put("devicetype", cn.nubia.analytic.util.AppUtil.getDeviceModel());
                    tmpMap.put("device_info_device_internal", cn.nubia.analytic.util.AppUtil.getDeviceInternal());
                    tmpMap.put("device_info_rom_version", cn.nubia.analytic.util.AppUtil.getRomVersion());

                    // The name is checked only after the map was filled, so the caller's map is
                    // modified even when the event is rejected.
                    if (isIllegalEventName(eventName)) {
                        CommonUtil.loge(ReYunConst.TAG, "Illegal event name [" + eventName + "]"
                                + ", please try another name!");
                        return;
                    }
                    try {
                        if (mDeviceInfo == null) {
                            mDeviceInfo = new BaseDeviceInfo();
                        }
                        // The VAID serves as the device ID and, through getBaseJson, as "who" for
                        // visitors.
                        String icFakeImei = mDeviceInfo.getVaid();
                        JSONObject object = getBaseJson(mAccountId, eventName, icFakeImei);
                        JSONObject context = new JSONObject();
                        context.put("deviceid", icFakeImei);
                        context.put("deviceid_type", "vaid");
                        context.put("timestamp", object.optLong("when"));
                        mIsVistor = (mAccountId == null || mAccountId.equals("unknown"));
                        context.put("isvistor", String.valueOf(mIsVistor));
                        CommonUtil.logd(ReYunConst.TAG, ("accountId:" + mAccountId));
                        context.put("channelid", CommonUtil.isNullOrEmpty(mChannelId) ? "unknown" : mChannelId);
                        context.put("version", mDeviceInfo.getVersionName());
                        context.put("sdkversion", "");
                        String vaid = mDeviceInfo.getVaid();
                        context.put("vaid", TextUtils.isEmpty(vaid) ? "unknown" : vaid);
                        boolean hasProvider = mDeviceInfo.getHasProvider();
                        if (hasProvider) {
                            context.put("provider_authority", mDeviceInfo.getProviderAuthority());
                        }
                        context.put("has_provider", hasProvider);
                        if (tmpMap != null)
                            for (Iterator<String> iterator = tmpMap.keySet().iterator(); iterator.hasNext(); ) {
                                String key = iterator.next();
                                Object object2 = tmpMap.get(key);
                                if (key != null && object2 != null) {
                                    if (isIllegalEventName(key)) {
                                        CommonUtil.loge(ReYunConst.TAG, "Illegal event map key [" + key + "]"
                                                + ", please try another key!");
                                        continue;
                                    }
                                    if (object2 instanceof String) {
                                        if (IsIllegalCharInString(object2.toString())) {
                                            CommonUtil.loge(ReYunConst.TAG, "Illegal event map value [" + object2 + "]"
                                                    + ", please try another value!");
                                            continue;
                                        }
                                    }

                                    // Reserved base keys are kept from the map here too; other
                                    // keys may overwrite base fields.
                                    if ("imei".equals(key) || "deviceid".equals(key) || "sdkversion".equals(key)) {
                                        //key=imei、deviceid、sdkversion 重复，忽略后面的值
                                    } else {
                                        context.put(key, object2);
                                    }
                                } else {
                                    CommonUtil.loge(ReYunConst.TAG,
                                            "trackCustomEvent + [" + eventName + "] with null parameter:" + key + " " + object2);
                                }
                            }
                        object.put("context", context);
                        mPointTacker.track(eventName, object, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Static value shared by all instances; it reaches preferences only at the next storePolicy.
     */
    public String getmDeviceIdType() {
        return mDeviceIdType;
    }

    public void setmDeviceIdType(String mDeviceIdType) {
        ReYunSDKManager.mDeviceIdType = mDeviceIdType;
    }

    public void setIsMostEffort(boolean isMostEffort) {
        this.mIsMostEffort = isMostEffort;
    }

    public boolean getIsMostEffort() {
        return this.mIsMostEffort;
    }

    /**
     * Always false in this class.
     */
    public boolean isDataEncrypt() {
        return false;
    }

    /**
     * Example: 9999 is within the limit and returns false; 10000 returns true.
     */
    boolean isOutOfMaxCount(int count) {
        return count >= 10000;
    }
}
