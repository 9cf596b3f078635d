/*
 * Declares a list event carrying an array of files, a symbolic name and a download option.
 */
package com.talletia.zdm.callback;

public interface ListCallback {
    void onListEvent(String eventType,String[] filesList,String symbolicName,int downloadOption);
}
