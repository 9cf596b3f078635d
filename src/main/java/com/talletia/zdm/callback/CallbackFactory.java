/*
 * Declares a factory with one method per callback kind, each taking the UpdateInfo that the new
 * callback is created for.
 */
package com.talletia.zdm.callback;

public interface CallbackFactory {
    GroupCallback createGroupCallback(UpdateInfo updateInfo);
    ListCallback createListCallback(UpdateInfo updateInfo);

    DownloadListener createDownloadListener(UpdateInfo updateInfo);
    StatusCallback createStatusCallback(UpdateInfo updateInfo);

    ProgressCallback createProgressCallback(UpdateInfo updateInfo);
}
