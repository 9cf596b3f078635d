package com.dradaria.reyun.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/** Utilities of the ReYun analytics SDK: logging, values, device facts, gzip and checksums. */
public class CommonUtil {

    /** Request data longer than this many characters is sent gzip'd. */
    public static final int GZIP_THRESHOLD = 1024;

    public static void logd(String tag, String msg) {
        Log.d(tagOf(tag), String.valueOf(msg));
    }

    public static void logi(String tag, String msg) {
        Log.i(tagOf(tag), String.valueOf(msg));
    }

    public static void logw(String tag, String msg) {
        Log.w(tagOf(tag), String.valueOf(msg));
    }

    public static void loge(String tag, String msg) {
        Log.e(tagOf(tag), String.valueOf(msg));
    }

    public static void printStackTrace(Exception e) {
        Log.w(ReYunConst.TAG, "exception", e);
    }

    private static String tagOf(String tag) {
        return TextUtils.isEmpty(tag) ? ReYunConst.TAG : tag;
    }

    /** Returns value, or def (logging errMsg) when value is null or empty. */
    public static String checkStringValue(String value, String def, String errMsg) {
        if (isNullOrEmpty(value)) {
            loge(ReYunConst.TAG, errMsg);
            return def;
        }
        return value;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isScreenOn(Context context) {
        if (context == null) {
            return false;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    /** The span from start to end in milliseconds, as text; never negative. */
    public static String getMillisSecondsString(long start, long end) {
        return String.valueOf(Math.max(0L, end - start));
    }

    public static boolean isNeedGzip(String data) {
        return data != null && data.length() > GZIP_THRESHOLD;
    }

    /** Gzips the UTF-8 bytes of data and returns them Base64-encoded (no line breaks). */
    public static String compress(String data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        try {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
        } finally {
            gzip.close();
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** A fresh random request id. */
    public static String getRid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The device id for API requests (mobile id, else the random id), or def when none. */
    public static String getDeviceID(Context context, String def) {
        if (context == null) {
            return def;
        }
        DeviceId deviceId = new DeviceId(null, false);
        deviceId.refresh(context, true);
        String id = deviceId.getDeviceId();
        return DeviceId.FAKE_ID.equals(id) ? def : id;
    }

    public static String getVersionName(Context context, String def) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return TextUtils.isEmpty(info.versionName) ? def : info.versionName;
        } catch (Exception e) {
            printStackTrace(e);
            return def;
        }
    }

    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            printStackTrace(e);
            return null;
        }
    }

    /** SHA-1 of the UTF-8 bytes of value as lower-case hex. */
    public static String checkSum(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            printStackTrace(e);
            return "";
        }
    }
}
