package com.talletia.sports.utils.taskscheduler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background pool and main-thread handler shared by the buds layer.
 */
public class TaskScheduler {

    /**
     * Volatile so the double-checked lazy init in mainHandler never hands out a half-built
     * Handler.
     */
    private static volatile Handler sMainHandler;
    /**
     * Threads are daemons, so idle pool threads do not keep the process alive; the cached pool
     * reuses idle threads and creates new ones as needed.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "TaskScheduler");
        thread.setDaemon(true);
        return thread;
    });

    public static Handler mainHandler() {
        // Built on first use, under the class lock, and shared by every later caller.
        if (sMainHandler == null) {
            synchronized (TaskScheduler.class) {
                if (sMainHandler == null) {
                    sMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return sMainHandler;
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public static void runOnUIThread(Runnable runnable) {
        // Already on the main looper the runnable runs inline and synchronously; elsewhere it is
        // queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler().post(runnable);
        }
    }

    public static void runOnUIThread(Runnable runnable, long delayMs) {
        // Always posts, even on the main thread, so the delay is honoured.
        mainHandler().postDelayed(runnable, delayMs);
    }
}
