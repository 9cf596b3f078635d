/*
 * Writes log lines whose tag is the app version name plus a fixed tag, and whose message is
 * prefixed with the caller's method name and line number, read from the current thread's stack.
 * Every level method passes through the private Log method. longLog splits long messages into
 * 1000-character pieces. The version name is looked up through PackageManager and cached once a
 * non-empty value is found.
 */
package com.talletia.livebudsapp.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.talletia.livebudsapp.LivebudsApplication;

/**
 * log 日志输出类
 */
public class Logs {
    /**
     * Not final, so unlike a constant switch it does not let the compiler remove the logging code.
     */
    private static boolean DEBUG = true;
    private static String TAG = "LivebudsApp";
    private static String versionName = "";
    /**
     * Maximum characters per piece in longLog.
     */
    private static final int LENGTH = 1000;

    public static void i(String tag, String msg) {
        Log(LEVEL.i, tag, msg);
    }

    public static void d(String tag, String msg) {
        Log(LEVEL.d, tag, msg);
    }

    public static void v(String tag, String msg) {
        Log(LEVEL.v, tag, msg);
    }

    public static void w(String tag, String msg) {
        Log(LEVEL.w, tag, msg);
    }

    public static void e(String tag, String msg) {
        Log(LEVEL.e, tag, msg);
    }

    private static void Log(LEVEL level, String tag, String msg) {
        if (DEBUG) {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            if (st.length < 3) {

                android.util.Log.e("[" + getVersionName() + "] " + TAG, "[" + tag + "] stack to shallow");
            } else {
                // Index 4 is taken as the code that called a public level method such as i():
                // above it sit that method, this Log method and the frames added by getStackTrace
                // itself. Calling Log through any other path would report the wrong frame.
                String stackName = st[4].getMethodName(); //方法名
                int stackLineNum = st[4].getLineNumber(); //方法所在行数
                switch (level) {
                    case i:
                        android.util.Log.i("[" + getVersionName() + "] " + TAG, "[" + tag + "] " + stackName + "()"
                                + " Line " + stackLineNum + ":" + " " + msg);
                        break;
                    case d:
                        android.util.Log.d("[" + getVersionName() + "] " + TAG, "[" + tag + "] " + stackName + "()"
                                + " Line " + stackLineNum + ":" + " " + msg);
                        break;
                    case v:
                        android.util.Log.v("[" + getVersionName() + "] " + TAG, "[" + tag + "] " + stackName + "()"
                                + " Line " + stackLineNum + ":" + " " + msg);
                        break;
                    case w:
                        android.util.Log.w("[" + getVersionName() + "] " + TAG, "[" + tag + "] " + stackName + "()"
                                + " Line " + stackLineNum + ":" + " " + msg);
                        break;
                    case e:
                        android.util.Log.e("[" + getVersionName() + "] " + TAG, "[" + tag + "] " + stackName + "()"
                                + " Line " + stackLineNum + ":" + " " + msg);
                        break;
                    // Never reached in practice, because all five LEVEL values have their own
                    // case.
                    default:
                        android.util.Log.d("[" + getVersionName() + "] " + TAG, "[" + tag + "] " + stackName + "()"
                                + " Line " + stackLineNum + ":" + " " + msg);
                        break;
                }
            }
        }
    }

    /**
     * print stack message
     */
    public static void printStackTrace() {
        Exception e = new Exception("StackTrace");
        e.printStackTrace();
    }

    private static String getVersionName() {
        Context context = LivebudsApplication.sAppContext;
        // An empty cached value is not treated as a hit, so the lookup is retried on each call
        // until it returns a non-empty name.
        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        }
        if (context == null) {
            return versionName;
        }
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.e("[" + versionName + "] " + TAG, "[LogUtils]  " + e.getMessage());
        }
        return versionName;
    }

    /**
     * 打印大量日志
     */
    public static void longLog(Context context, String tag, String msg) {
        // Example with 2500 characters: [0,1000) and [1000,2000) are logged, then end reaches
        // 3000, which is at least 2500, so [2000,2500) is logged and the loop stops. Messages of
        // 1000 characters or fewer are logged once under the raw tag, without the version prefix.
        int strLength = msg.length();
        int start = 0;
        int end = LENGTH;
        if (strLength > LENGTH) {
            for (int i = 0; i < strLength; i++) {
                if (end < strLength) {
                    android.util.Log.i("[" + getVersionName() + "] " + TAG + "[" + tag + "] ", msg.substring(start, end));
                } else {
                    android.util.Log.i("[" + getVersionName() + "] " + TAG + "[" + tag + "] ", msg.substring(start, strLength));
                    break;
                }
                start += LENGTH;
                end = end + LENGTH;
            }
        } else {
            android.util.Log.i(tag, msg);
        }
    }

    /**
     * The constant names match the android.util.Log methods they select in Log.
     */
    public enum LEVEL {
        i,
        d,
        v,
        w,
        e
    }
}
