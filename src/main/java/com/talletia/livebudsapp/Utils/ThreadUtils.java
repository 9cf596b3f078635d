/*
 * Lazily creates one cached thread pool and one main-looper handler, under the class lock, and
 * shares them among all callers.
 */
package com.talletia.livebudsapp.Utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a shared background thread pool or on the main thread.
 */
public class ThreadUtils {
    private static volatile Handler sMainHandler;
    private static volatile ExecutorService sThreadExecutor;

    public static void postOnBackgroundThread(Runnable runnable) {
        // The Future returned by submit is discarded, so an exception thrown by the runnable is
        // held there and never reported.
        getThreadExecutor().submit(runnable);
    }

    public static void postOnMainThread(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    private static synchronized ExecutorService getThreadExecutor() {
        if (sThreadExecutor == null) {
            sThreadExecutor = Executors.newCachedThreadPool();
        }
        return sThreadExecutor;
    }

    private static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }
}
