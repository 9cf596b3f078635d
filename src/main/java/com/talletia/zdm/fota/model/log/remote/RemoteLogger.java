package com.talletia.zdm.fota.model.log.remote;

import android.content.Context;

/**
 * Second sink of LogUtil. Nothing is collected remotely in this build, so records are dropped
 * (LogUtil has already written them to logcat).
 */
public class RemoteLogger {
    public static void log(Context context, String tag, String msg) {
    }
}
