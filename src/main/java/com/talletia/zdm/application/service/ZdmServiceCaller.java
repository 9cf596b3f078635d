/*
 * A process-wide singleton that starts ZdmService with one operation name as an extra. When a
 * plain start fails on API 26 or later, it retries as a foreground start and sets a flag telling
 * the service to go foreground.
 */
package com.talletia.zdm.application.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talletia.zdm.util.LogUtil;

/**
 * Starts ZdmService with one operation (ZdmServiceHandler.OPERATION extra).
 */
public class ZdmServiceCaller {
    private static ZdmServiceCaller sInstance;
    private final Context mContext;

    private ZdmServiceCaller(Context context) {
        // The application context is kept when there is one, so the singleton does not hold on to
        // an activity for the life of the process.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ZdmServiceCaller getInstance(Context context) {
        // Only the first caller's context is used; contexts passed on later calls are ignored.
        if (sInstance == null) {
            sInstance = new ZdmServiceCaller(context);
        }
        return sInstance;
    }

    /**
     * From the background API 26+ refuses startService; the service is then started as a
     * foreground service (ZdmService calls startForeground for EXTRA_FOREGROUND).
     */
    public void startServiceFor(String operation) {
        LogUtil.logDebug("startServiceFor " + operation);
        Intent intent = new Intent(mContext, ZdmService.class);
        intent.putExtra(ZdmServiceHandler.OPERATION, operation);
        try {
            mContext.startService(intent);
        } catch (IllegalStateException e) {
            // Below API 26 this failure has no foreground fallback, so it is passed to the caller.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                throw e;
            }
            // The extra is added to the same intent before the retry, so the service can tell it
            // was started in the foreground.
            intent.putExtra(ZdmService.EXTRA_FOREGROUND, true);
            mContext.startForegroundService(intent);
        }
    }

    public void startServcieforUiFumoSession() {
        startServiceFor(ZdmServiceHandler.REQUEST_UI_FUMO_SESSION);
    }
}
