/*
 * Carries a total size and a downloaded size for readers; refresh has an empty body.
 */
package com.talletia.zdm.engine;

public class DownloadProgress {

    private long totalSize;
    private long downloadedSize;

    public long getTotalSize() {
        return totalSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void refresh() {
    }

}
