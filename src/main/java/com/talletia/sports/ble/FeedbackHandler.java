/*
 * Enum singleton that runs a HandlerThread and a Handler bound to its looper, which delivers
 * queued messages to a callback given at first initialization. getInstance must run before
 * sendMessage, getMessage or the queue queries, because the handler is null until then. The first
 * callback passed wins, and later ones are ignored until cleanup resets the init flag. sendMessage
 * records the WHAT that matches msg.what, and removeMessage and getCurrentWork later read that
 * value.
 */
package com.talletia.sports.ble;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public enum FeedbackHandler {

    INSTANCE;

    private static final String TAG = "FeedbackHandler";
    private boolean isInit = false;
    private Handler handler = null;
    private Worker worker = null;
    /**
     * Last WHAT sent. A msg.what outside the WHAT ordinals makes sendMessage throw before the
     * message is queued.
     */
    private WHAT currentMessage = null;

    public enum WHAT {
        STATUS_INIT_SUCCESSFUL,
        STATUS_INIT_FAILED,
        STATUS_DISCONNECTED,
        STATUS_CONNECTING,
        STATUS_CONNECTED,
        STATUS_SERVICES_DISCOVERING,
        STATUS_SERVICES_DISCOVERED,
        STATUS_BOUND,
        NEW_DATA_AVAILABLE,
        CHANGE_MTU_SUCCESSFUL,
        CHANGE_MTU_FAILED,
        SCAN_FAILED,
        SCAN_RESULT,
        SCAN_RESULT_LIST,
    }

    /**
     * static synchronized makes the check and the init one atomic step, so only one worker thread
     * is started.
     */
    public synchronized static FeedbackHandler getInstance(Handler.Callback callback) {
        if (!INSTANCE.isInit) {
            INSTANCE.initHandlerThread(callback);
            INSTANCE.isInit = true;
        }
        return INSTANCE;
    }

    private FeedbackHandler() {

    }

    private void initHandlerThread(Handler.Callback callback) {
        worker = new Worker("FeedbackHandler", callback);
        worker.start();
        // HandlerThread.getLooper blocks until the thread has prepared its looper, so the handler
        // is set when this call returns.
        worker.waitUntilReady();
    }

    class Worker extends HandlerThread {

        private Handler.Callback mCallback;
        private int priorAction = 0;

        public Worker(String name, Handler.Callback mCallback) {
            super(name);
            this.mCallback = mCallback;
        }

        public synchronized void waitUntilReady() {
            handler = new Handler(getLooper(), mCallback);
        }

    }

    public void sendMessage(Message msg) {
        // For example, msg.what 2 is recorded as STATUS_DISCONNECTED.
        currentMessage = WHAT.values()[msg.what];
        handler.sendMessage(msg);
    }

    public Message getMessage() {
        return handler.obtainMessage();
    }

    /**
     * Message what codes are expected to be WHAT ordinals. Does nothing while currentMessage is
     * null, that is before the first message is sent.
     */
    public void removeMessage() {
        if (currentMessage != null) {
            int ordinal = currentMessage.ordinal();
            if (handler.hasMessages(ordinal)) {
                handler.removeMessages(ordinal);
            }
        }
    }

    public WHAT getCurrentWork() {
        if (currentMessage != null) {
            int ordinal = currentMessage.ordinal();
            // The ordinal comes from an enum constant, so it is always in range, and the result
            // equals currentMessage.
            if (ordinal > -1 && ordinal < WHAT.values().length) {
                return WHAT.values()[ordinal];
            }
        }
        return null;
    }

    public boolean hasUndoWork() {
        // Checks only the WHAT ordinals, so queued messages with other what codes are not counted.
        for (WHAT what : WHAT.values()) {
            if (handler.hasMessages(what.ordinal())) {
                return true;
            }
        }
        return false;
    }

    public static void stop() {
        if (INSTANCE.worker.getLooper() != null)
            INSTANCE.worker.getLooper().quit();
        if (INSTANCE.worker != null)
            INSTANCE.worker.quit();
    }

    public synchronized static void cleanup() {
        stop();
        // Clearing the flag lets the next getInstance start a new worker with a new callback.
        INSTANCE.isInit = false;
    }
}
