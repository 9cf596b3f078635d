/*
 * Callback told the total size once, then cumulative downloaded byte counts.
 */
package com.talletia.zdm.download.task;

public interface DownloadListener {
    void onProgress(long downloadedBytes);
    void onStart(long total);
}
