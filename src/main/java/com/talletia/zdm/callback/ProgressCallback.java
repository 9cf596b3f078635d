/*
 * Declares a progress event with progress, total, phase, and the elapsed and remaining times.
 */
package com.talletia.zdm.callback;

public interface ProgressCallback {
    public void onProgressDetail(String eventType,String symbolicName,int progress,
                                 int total,int phase,int timeElapsed,int timeRemaining);
}
