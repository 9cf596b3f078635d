/*
 * Wraps android.util.Log for the five levels, adding a "LiveBuds_" prefix to every tag. Each level
 * is gated by its own compile-time switch, and all of them are currently true, so every call is
 * logged. For example, the tag "search" is logged as "LiveBuds_search". The public string
 * constants are tag names that callers pass in; they receive the same prefix.
 */
package com.talletia.livebudsapp.Utils;

import android.util.Log;

/**
 * 【日志】
 */
public class LogUtils {
    /**
     * Because these are static final constants, setting one to false lets the compiler drop that
     * level's Log calls entirely.
     */
    private static final boolean SWITCH_VERBOSE = true;
    private static final boolean SWITCH_INFO = true;
    private static final boolean SWITCH_DEBUG = true;
    private static final boolean SWITCH_WARN = true;
    private static final boolean SWITCH_ERROR = true;

    public static final String CLS_INIT = "app_init";
    public static final String CLS_DEL = "del_cls";
    public static final String CLS_SEARCH = "search_cls";
    public static final String CLS_CONNECT = "connect_cls";
    public static final String TAG_SEARCH = "tag_search";

    public static void d(String tag, String msg) {
        if (SWITCH_DEBUG) {
            Log.d(appendTag(tag), msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (SWITCH_DEBUG) {
            Log.d(appendTag(tag), msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (SWITCH_ERROR) {
            Log.e(appendTag(tag), msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (SWITCH_ERROR) {
            Log.e(appendTag(tag), msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (SWITCH_INFO) {
            Log.i(appendTag(tag), msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (SWITCH_INFO) {
            Log.i(appendTag(tag), msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (SWITCH_WARN) {
            Log.w(appendTag(tag), msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (SWITCH_WARN) {
            Log.w(appendTag(tag), msg, tr);
        }
    }

    public static void v(String tag, String msg) {
        if (SWITCH_VERBOSE) {
            Log.v(appendTag(tag), msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (SWITCH_VERBOSE) {
            Log.v(appendTag(tag), msg, tr);
        }
    }

    /**
     * Example: "connect_cls" becomes "LiveBuds_connect_cls".
     */
    private static String appendTag(String tag) {
        return "LiveBuds_" + tag;
    }
}
