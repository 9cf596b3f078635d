/*
 * Declares read access to an update's version code, version string, status and file list.
 */
package com.talletia.zdm.callback;

import java.util.List;

public interface UpdateInfo {
    int getVersionCode();
    String getVersion();
    int getStatus();
    public List<String> getFileList();
}
