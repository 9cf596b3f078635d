package com.dradaria.reyun.sdk;

import org.json.JSONObject;

/** Records events and delivers them to the analytics server. */
public interface IPointTracker {
    void track(String eventName, JSONObject event);

    /** urgent: deliver now, whatever the report policy says. */
    void track(String eventName, JSONObject event, boolean urgent);

    void release();
}
