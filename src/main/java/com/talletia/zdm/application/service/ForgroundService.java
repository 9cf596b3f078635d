/*
 * Service with static helpers that start it through an explicit, package-scoped intent carrying a
 * task code under TASK, or stop it. It can only be started, because onBind throws. onStartCommand
 * reads the task code, using -1 for a null intent or a missing extra, and returns the base class
 * result. onDestroy removes any foreground notification before the service ends.
 */
package com.talletia.zdm.application.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class ForgroundService extends Service {
    public static final String TASK = "task";
    public static final int TASK_NOTIFICATION_BACKUP = 1;
    public static final int TASK_NOTIFICATION_DOWNLOADING = 2;
    public static final int TASK_NOTIFICATION_AB_UPDATING = 3;


    public static void startServiceForTask(Context context, int task) {
        Intent serviceIntent = new Intent(context, ForgroundService.class);
        serviceIntent.setPackage(context.getPackageName());
        serviceIntent.putExtra(TASK, task);
        context.startService(serviceIntent);
    }

    public static void stopService(Context context) {
        Intent serviceIntent = new Intent(context, ForgroundService.class);
        serviceIntent.setPackage(context.getPackageName());
        context.stopService(serviceIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int task = -1;
        if (intent != null) {
            task = intent.getIntExtra(TASK, task);
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
