/*
 * Feeds download progress to the engine by reading the sizes that FotaSessionListener persists.
 * getDownloadedSize returns download_size and getTotalSize returns total_size from ConfigStore,
 * each falling back to 0 when the key is absent. Every call reads the store again and caches the
 * result in a field, so the figures follow the latest onProgress or onTotalSize.
 */
package com.talletia.zdm.fota.session;

import android.content.Context;

import com.talletia.zdm.engine.DownloadProgress;
import com.talletia.zdm.engine.EngineCallback;
import com.talletia.zdm.engine.UpdateTask;
import com.talletia.zdm.fota.update.store.ConfigStore;
import com.talletia.zdm.util.LogUtil;

public class FotaNotificationController extends DownloadProgress {
    protected FotaSessionManager fumoManager;
    protected Context context;
    public static UpdateTask task;

    private final String MSG_TXT = "";

    long downloadSizeCache = 0;

    private EngineCallback callback;
    public int retryCount = 0;

    private long totalSize = 0;
    private long downloadedSize = 0;
    private boolean pdStarted = false;
    private boolean showPd = true;
    private boolean cancelable = false;
    private boolean showErr = false;
    private boolean showInstall = false;
    private boolean showCompleted = false;
    private String title = MSG_TXT;
    private String text = "0";

    public FotaNotificationController(Context context) {

        this.context = context;
        // This object is built inside FotaSessionManager.getInstance after the singleton is
        // assigned, so this call returns that same manager.
        this.fumoManager = FotaSessionManager.getInstance(context);
        LogUtil.logDebug("new AndroidNotificationController!");
    }

    @Override
    public long getDownloadedSize() {
        downloadedSize = ConfigStore.getInstance(context).getLong("download_size", 0L);
        return downloadedSize;

    }

    @Override
    public long getTotalSize() {
        totalSize = ConfigStore.getInstance(context).getLong("total_size", 0L);
        return totalSize;
    }

    @Override
    public void refresh() {
        LogUtil.logInfo("showWaitingDialog");
        if (null == callback) {
        }

    }

}
