/*
 * Declares a group event carrying an array of files, a symbolic name and an integer uri.
 */
package com.talletia.zdm.callback;

public interface GroupCallback {
    void onGroupEvent(String eventType,String[] filesGroup,String symbolicName,int uri);
}
