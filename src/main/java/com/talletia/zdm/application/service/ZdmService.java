/*
 * Queues each start request on one background thread, like IntentService. onCreate creates a
 * HandlerThread and a ZdmServiceHandler once, and onStart wraps each incoming Intent in a Message
 * along with its start id. Because the looper and handler are static, a recreated service instance
 * keeps the same thread and handler, and requests are handled in the order of the start calls.
 * When the start intent carries EXTRA_FOREGROUND, the service first posts a low-importance
 * notification and goes into the foreground.
 */
package com.talletia.zdm.application.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.talletia.zdm.util.LogUtil;

public class ZdmService extends Service {
    /** Set by ZdmServiceCaller when the service had to be started as a foreground service. */
    public static final String EXTRA_FOREGROUND = "zdm_foreground";
    private static final String CHANNEL_ID = "zdm_service";
    private static volatile Looper mServiceLooper;
    private static volatile ZdmServiceHandler mServiceHandler;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service
     * instance is alive.
     */
    private static ZdmService me;
    private boolean mRedelivery;

    private synchronized void cleanInstance() {
        me = null;
    }

    public static ZdmService getInstance() {
        return me;
    }

    private synchronized void setInstance(ZdmService service) {
        me = service;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        LogUtil.logDebug("onCreate");
        super.onCreate();
        setInstance(this);
        // The handler is created only when none exists yet, so later service instances reuse the
        // same thread.
        if (mServiceHandler == null) {
            HandlerThread thread = new HandlerThread("IntentService[ZdmService]");
            thread.start();
            mServiceLooper = thread.getLooper();
            mServiceHandler = new ZdmServiceHandler(getApplicationContext(), mServiceLooper);
        }
        LogUtil.logDebug("this looper = " + getMainLooper());
    }

    @Override
    public void onDestroy() {
        LogUtil.logDebug("onDestroy");
        cleanInstance();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LogUtil.logDebug("onStart");
        Message msg = mServiceHandler.obtainMessage();
        LogUtil.logDebug("msg=" + msg);
        if (msg == null) {
            return;
        }
        msg.arg1 = startId;
        // The Intent itself is the payload; ZdmServiceHandler reads its OPERATION extra and drops
        // messages whose intent or operation is null.
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra(EXTRA_FOREGROUND, false)) {
            // Entered on the calling thread before the request is queued.
            startInForeground();
        }
        onStart(intent, startId);
        // START_STICKY unless redelivery is enabled: after the process is killed the service then
        // restarts with a null intent, which handleMessage drops.
        return mRedelivery ? START_REDELIVER_INTENT : START_STICKY;
    }

    public void setIntentRedelivery(boolean enabled) {
        mRedelivery = enabled;
    }

    private void startInForeground() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Firmware update",
                NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Firmware update")
                .build();
        // The notification id is fixed at 1, so repeated foreground starts replace the same
        // notification.
        startForeground(1, notification);
    }
}
