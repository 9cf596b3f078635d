/*
 * Writes each message both to logcat under one fixed tag and to RemoteLogger. Each message is
 * prefixed with the caller's file, line and method. Null messages are skipped by logInfo, logDebug
 * and logError.
 */
package com.talletia.zdm.util;

import android.util.Log;

import com.talletia.zdm.application.AppContextHolder;
import com.talletia.zdm.fota.model.log.remote.RemoteLogger;

public class LogUtil{

    /**
     * 获取调用者log的tag标签
     */
    private static String callerTag(){
        // Stack index 2 is the code that called the logging method: 0 is this method, 1 is
        // logInfo, logDebug or another logger. Calling callerTag from any deeper helper would
        // shift the tag. Example tag: "Foo.java[42](run): ".
        StackTraceElement stackTraceElement = new Throwable().getStackTrace()[2];

        return stackTraceElement.getFileName() + "["
                + stackTraceElement.getLineNumber() + "]" + "("
                + stackTraceElement.getMethodName() + ")"+": ";
    }

    /**
     * 记录异常log
     * @param e 异常
     */
    public static void logException(Exception e) {
        if (e != null) {
            e.printStackTrace();
        }
        RemoteLogger.log(AppContextHolder.getContext(), "zdmForApp", e.getLocalizedMessage());
    }

    /**
     * 记录info log
     * @param msg log信息
     */
    public static void logInfo(String msg) {
        if (msg != null) {
            Log.i("zdmForApp", callerTag() + msg);
            // callerTag is called a second time from the same depth, so both outputs carry the
            // same prefix.
            RemoteLogger.log(AppContextHolder.getContext(), "zdmForApp", callerTag()+msg);
        }
    }

    /**
     * 记录throwable log
     * @param throwable 异常
     */
    public static void logThrowable(Throwable throwable) {
        Log.e("zdmForApp", callerTag() + Log.getStackTraceString(throwable));
        RemoteLogger.log(AppContextHolder.getContext(), "zdmForApp", callerTag()+ Log.getStackTraceString(throwable));
    }

    /**
     * 记录debug log
     * @param msg log信息
     */
    public static void logDebug(String msg) {
        if (msg != null) {
            Log.d("zdmForApp", callerTag() + msg);
            RemoteLogger.log(AppContextHolder.getContext(), "zdmForApp", callerTag()+msg);
        }
    }

    /**
     * 记录error log
     * @param msg log信息
     */
    public static void logError(String msg)
    {
        if(msg != null)
        {
            Log.e("zdmForApp", callerTag() + msg);
            RemoteLogger.log(AppContextHolder.getContext(), "zdmForApp", callerTag()+msg);
        }
    }
}
