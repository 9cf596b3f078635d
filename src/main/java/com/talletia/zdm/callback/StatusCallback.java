/*
 * Declares a status event carrying an event type, a symbolic name and an integer status.
 */
package com.talletia.zdm.callback;

public interface StatusCallback {
    void onStatus(String eventType,String symbolicName,int status);
}
