/*
 * Declares a single download event reported with event type, symbolic name, file name and an
 * integer code.
 */
package com.talletia.zdm.callback;

public interface DownloadListener {
    void  onDownload(String eventType,String symbolicName,String fileName,int code);
}
