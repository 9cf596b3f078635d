/*
 * Replacement for the vendor's firmware-status report SDK (outside code): posts one status
 * report (form-encoded) to the vendor's report server. Runs on the caller's thread.
 * Setting: the report server's address is the system property "dm.report.server" (a full URL);
 * there is no built-in address, so without it no report is sent.
 */
package com.talletia.dm.manager;

import android.util.Log;

import com.talletia.dm.model.UpdateTaskInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class FirmwareUpdateManager {
    private static final String TAG = "FirmwareUpdateManager";
    public static final String SERVER_PROPERTY = "dm.report.server";
    private static FirmwareUpdateManager sInstance;
    private int mLastResponseCode = -1;

    public static synchronized FirmwareUpdateManager getInstance() {
        if (sInstance == null) {
            sInstance = new FirmwareUpdateManager();
        }
        return sInstance;
    }

    /**
     * Sends the report; returns true when the report server answered 2xx. force is accepted for
     * the SDK's signature; every report is sent.
     */
    public boolean startUpdate(UpdateTaskInfo info, boolean force) {
        String url = System.getProperty(SERVER_PROPERTY);
        if (url == null || url.isEmpty()) {
            Log.w(TAG, "no report server set (" + SERVER_PROPERTY + ")");
            return false;
        }
        String body = "type=" + info.getUpdateType()
                + "&deviceId=" + enc(info.getDeviceId())
                + "&product=" + enc(info.getProductId())
                + "&appVersion=" + enc(info.getAppVersion())
                + "&correlator=" + enc(info.getCorrelator())
                + "&version=" + enc(info.getChecksum());
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            mLastResponseCode = conn.getResponseCode();
            Log.d(TAG, "report " + info.getUpdateType() + " -> " + mLastResponseCode);
            return mLastResponseCode / 100 == 2;
        } catch (Exception e) {
            Log.w(TAG, "report failed: " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
