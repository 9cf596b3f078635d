package com.dradaria.reyun.sdk;

import android.content.Context;

import java.util.Map;

/** Public face of the ReYun analytics SDK; the engine is {@link ReYunSDKManager}. */
public class ReYunSDK {

    public enum Environment {
        Dev, Debug, Release, Test
    }

    public enum EventSwitch {
        On, Off
    }

    private ReYunSDK() {
    }

    public static void init(Context context, String appKey, String appId, String channelId, String accountId) {
        init(context, appKey, appId, channelId, EventSwitch.On, EventSwitch.On, accountId);
    }

    /** sessionSwitch gates session events, startupSwitch the startup event. */
    public static void init(Context context, String appKey, String appId, String channelId,
                            EventSwitch sessionSwitch, EventSwitch startupSwitch, String accountId) {
        ReYunSDKManager.getInstance().release();
        ReYunSDKManager.getInstance().init(context, appKey, appId, channelId, sessionSwitch, startupSwitch, accountId);
    }

    public static void setEnvironment(Environment environment) {
        ReYunSDKManager.setEnvironment(environment);
    }

    /** The analytics server ("scheme://host[:port]"); empty or null falls back to the environment's. */
    public static void setServerDomain(String domain) {
        ReYunSDKManager.setServerDomain(domain);
    }

    /** The user's consent: without it nothing is recorded or sent. */
    public static void setPrivacy(boolean privacy) {
        ReYunSDKManager.getInstance().setPrivacy(privacy);
    }

    public static void setUploadSwitch(boolean uploadSwitch) {
        ReYunSDKManager.getInstance().setUploadSwitch(uploadSwitch);
    }

    public static void trackSessionStart(String sessionName) {
        ReYunSDKManager.getInstance().trackSessionStart(sessionName);
    }

    public static void trackSessionEnd(String sessionName) {
        ReYunSDKManager.getInstance().trackSessionEnd(sessionName);
    }

    /** A custom event counted once; map values go into the event's context. */
    public static void trackEvent(String eventName, Map<String, Object> map) {
        ReYunSDKManager.getInstance().trackCustomEvent(eventName, null, null, map);
    }
}
