/*
 * Receives update events: a new package found, download progress and completion, an install
 * request with the package path, and error codes.
 */
package com.talletia.zdm.update;

public interface UpdateCallback {
    public void onNewPkgAvailable(long pkgSize, String newVersion, String packageInfo);

    public void onUpdateProgress(long downloadPos, long pkgSize);

    public void onDownloadComplete(long pkgSize);

    public void doInstall(String packagePath);

    public void onError(int errorCode);

}
