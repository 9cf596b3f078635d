/*
 * Restartable one-shot timers run on the main-thread handler of TaskScheduler. A Timeout is
 * created unarmed; startTimeout posts one delayed callback and removeTimeout cancels it.
 * isWaitingReply reports whether a run is still pending.
 */
package com.talletia.sports.utils;

import com.talletia.sports.utils.taskscheduler.TaskScheduler;

/**
 * Restartable one-shot timers that fire on the main thread.
 */
public class TimeoutUtils {

    /** Returns an unarmed timeout; startTimeout arms it. */
    public static Timeout createTimeout(Timeout.TimeoutCallback callback, int timeoutMs) {
        return new Timeout(callback, timeoutMs);
    }

    public static class Timeout {
        private final TimeoutCallback mCallback;
        private int mTimeoutMs;
        /**
         * Volatile because callers may poll it from other threads while the main thread clears it
         * in mFire.
         */
        private volatile boolean mWaiting;
        private final Runnable mFire = new Runnable() {
            @Override
            public void run() {
                // Cleared before the callback, so a callback that calls startTimeout again leaves
                // the timer marked as waiting.
                mWaiting = false;
                mCallback.onTimeout();
            }
        };

        Timeout(TimeoutCallback callback, int timeoutMs) {
            mCallback = callback;
            // Only a default: startTimeout overwrites it with its own argument before posting.
            mTimeoutMs = timeoutMs;
        }

        /** (Re)arms the timer: a pending run is dropped first. */
        public void startTimeout(int timeoutMs) {
            mTimeoutMs = timeoutMs;
            // Dropping the earlier post keeps at most one pending run, so restarting only pushes
            // the deadline back.
            TaskScheduler.mainHandler().removeCallbacks(mFire);
            mWaiting = true;
            TaskScheduler.mainHandler().postDelayed(mFire, mTimeoutMs);
        }

        public void removeTimeout() {
            mWaiting = false;
            TaskScheduler.mainHandler().removeCallbacks(mFire);
        }

        public boolean isWaitingReply() {
            return mWaiting;
        }

        public interface TimeoutCallback {
            void onTimeout();
        }
    }
}
