/*
 * Replacement for the phone maker's app-update client (outside code). checkHasUpdate posts this
 * package's name and version (plus the caller's arguments) as JSON to the app-update server and
 * reports the server's answer through the caller's UpdateCallbackController, off the main thread.
 * updateNow hands the newer build's download address to the system (app store or browser), which
 * fetches and installs it.
 * Setting: the server's address is the system property "mifavor.upgrade.server" (a full URL);
 * there is no built-in address, so without it every check ends in onError.
 */
package com.talletia.mifavor.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UpdateUtils {
    private static final String TAG = "UpdateUtils";
    public static final String SERVER_PROPERTY = "mifavor.upgrade.server";
    private static final int TIMEOUT_MS = 10000;

    private static UpdateUtils sInstance;

    private Context mContext;
    /** The last answer that was received; updateNow acts on it. */
    private volatile CheckResult mLastResult;

    private UpdateUtils() {
    }

    public static synchronized UpdateUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UpdateUtils();
        }
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    public void checkHasUpdate(final UpdateCallbackController controller) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                check(controller);
            }
        }, "mifavor-update-check");
        thread.setDaemon(true);
        thread.start();
    }

    private void check(UpdateCallbackController controller) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            controller.onError("no app-update server set (" + SERVER_PROPERTY + ")");
            return;
        }
        HttpURLConnection conn = null;
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            JSONObject request = new JSONObject();
            request.put("package", pi.packageName);
            request.put("versionCode", pi.getLongVersionCode());
            request.put("versionName", pi.versionName);
            request.put("args", controller.getArgs());

            conn = (HttpURLConnection) new URL(server).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                controller.onError("app-update server answered HTTP " + status);
                return;
            }
            JSONObject reply = new JSONObject(readAll(conn.getInputStream()));
            CheckResult result = new CheckResult(reply.getInt("resultCode"), reply.optString("version"),
                    reply.optInt("versionCode"), reply.optString("url"));
            mLastResult = result;
            controller.onResult(result);
        } catch (Exception e) {
            Log.w(TAG, "update check failed", e);
            controller.onError(String.valueOf(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Starts fetching the newer build found by the last check. Returns 0 when it was handed over,
     * -1 when no newer build is known.
     */
    public int updateNow() {
        CheckResult result = mLastResult;
        if (result == null || result.getResultCode() != CheckResult.HAS_UPDATE
                || result.mDownloadUrl == null || result.mDownloadUrl.isEmpty()) {
            return -1;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.mDownloadUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return 0;
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** What a caller of checkHasUpdate supplies: its arguments, and where the answer goes. */
    public abstract static class UpdateCallbackController {
        public abstract JSONObject getArgs();

        public abstract void onResult(CheckResult result);

        public abstract void onError(String error);
    }
}
