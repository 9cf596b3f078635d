/*
 * Splits a file of known size into threadNum byte blocks and downloads them in parallel, resuming
 * from per-block offsets kept in a CacheStore under serviceKey. download() builds a fresh
 * DownloadExecutor, then prepareDownload loads the offsets, computes block sizes and presizes the
 * file, and performDownload submits one DownloadTask per block, starts a monitor and waits. The
 * monitor runs on the same pool, polling each task's written offset about once a second, saving it
 * and reporting the total to the listener until the pool shuts down. When the summed bytes equal
 * fileSize the stored offsets are deleted.
 */
package com.talletia.zdm.download.task;

import com.talletia.zdm.c.proxy.ProxyConfig;
import com.talletia.zdm.util.cache.CacheStore;
import com.talletia.zdm.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class DownloadManager {

    private long sleepInterval = 30 * 1000;

    private CacheStore dataStore;
    /**
     * Length of every block except the last, fileSize / threadNum; set in prepareDownload and read
     * by each DownloadTask to place its byte range.
     */
    private long blockSize;
    /**
     * Length of the last block, which also absorbs the division remainder.
     */
    private long lastBlockSize;
    URL url;
    private boolean downloading;
    /**
     * Total bytes on disk across blocks; volatile because the monitor thread and the calling
     * thread both write it.
     */
    private volatile long downloadedSize = 0;
    private long fileSize = 0;
    private int retryTimes;
    private File saveFile;
    /**
     * Maps 1-based block id to bytes already written within that block; loaded from and saved to
     * dataStore under serviceKey.
     */
    private Map<Integer, Long> blockProgress = new ConcurrentHashMap<Integer, Long>();
    private ProxyConfig config;
    private String serviceKey;
    private boolean userCancelled = false;
    /**
     * Last HTTP status a task reported through setResponseCode; set back to its starting value
     * once waitForTasks has finished waiting.
     */
    private int responseCode = 110;
    private int threadNum = 5;
    /**
     * Futures in submission order; waitForTasks reads indices 0 to threadNum-1, so it must hold
     * one per block.
     */
    private volatile List<Future<Void>> futures = new ArrayList<Future<Void>>();
    /**
     * Live tasks whose written offsets updateDownloadedSize sums and saves.
     */
    private List<DownloadTask> tasks = new ArrayList<DownloadTask>();
    private ExecutorService executor;
    private File dir;
    /**
     * Total retry wait in milliseconds; each DownloadTask divides it by retryTimes to get its
     * pause between attempts.
     */
    private int retryTotalWait;

    /**
     * Only prepares the target path and records the size; nothing is read from storage or the
     * network until download(). totalSize becomes fileSize, which drives both the block split and
     * the file length.
     */
    public DownloadManager(CacheStore dataStore, String serviceKey, int retryTimes, int retryTotalWait,long totalSize) {
        this.dataStore = dataStore;
        this.serviceKey = serviceKey;
        this.retryTimes = retryTimes;
        this.retryTotalWait = retryTotalWait;
        dir = dataStore.getDirectory();
        String fileName = dataStore.getPath();
        setFileName(fileName);
        this.fileSize = totalSize;
    }

    /**
     * Runs on a pool thread beside the block tasks, polling every 900 ms; each pass saves every
     * task's offset and reports the total. It stops when interrupted or when the executor is shut
     * down, both of which follow from the shutdownNow in waitForTasks.
     */
    private void monitorProgress(DownloadListener listener) {
        String exitReason = "exit reason";
        while (true) {
            try {
                Thread.sleep(900);// sleep time < 1000, observe once per second
            } catch (InterruptedException e) {
                exitReason = "Listener interrupted exception";
                break;
            }
            if (executor != null && executor.isShutdown()) {
                exitReason = "service shutdown";
                break;
            }
            if(listener != null){
                updateDownloadedSize();
                listener.onProgress(downloadedSize);
            }
        }
        Logger.error(this, exitReason);
    }

    /**
     * Creates the save directory if missing, so RandomAccessFile can later create the file inside
     * it.
     */
    private void setFileName(String fileName) {
        // Setup path
        if (!dir.exists()) {
            dir.mkdirs();
        }
        this.saveFile = new File(dir, fileName);
    }

    /**
     * Tasks are submitted before the monitor starts so its first pass already sees them in tasks.
     * The listener must be non-null here: onStart and onProgress are called on it without a check.
     */
    private long performDownload(DownloadListener listener, int threadNum, ProxyConfig config) throws IOException
    {
        submitTasks();
        startDownload(listener);
        waitForTasks();
        // The monitor ends with the tasks: the bytes on disk when they stop (done, paused, or
        // waiting to retry) are saved and reported here.
        updateDownloadedSize();
        listener.onProgress(downloadedSize);

        // Only a finished download drops the stored block offsets; otherwise they remain for a
        // later resume through initData.
        if (isComplete()) {
            Logger.error(this, "downloadSize[" + downloadedSize + "] = fileSize[" + fileSize + "], download complete!");
            deleteServiceData();
        }
        // Returns the bytes on disk even when incomplete; callers compare this with getFileSize.
        return downloadedSize;
    }

    private void sleepQuietly(long milliSeconds){
        try {
            Thread.sleep(milliSeconds);
        } catch (Exception e) {
        }
    }
    /**
     * The monitor runs on the same executor as the tasks, so shutting that executor down is what
     * ends it.
     */
    private void startDownload(final DownloadListener listener) {

        listener.onStart(fileSize);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                monitorProgress(listener);
            }
        };
        executor.execute(r);
    }

    /**
     * Waits on each future in index order. Interrupted or cancelled futures are skipped; the first
     * task that threw (attempts exhausted, disk full or a bad status) cancels the rest and marks
     * the download failed. The pool is then shut down and the failure rethrown: a
     * SocketTimeoutException cause becomes a new SocketTimeoutException, anything else is wrapped
     * in an IOException.
     */
    private void waitForTasks() throws IOException {
        Exception exc = null;
        downloading = true;
        for (int i = 0; i < threadNum; i++) {
            try {
                futures.get(i).get();
            } catch (InterruptedException e) {
                Logger.debug(this, "performDownload thread [" + i + "] InterruptedException");
            } catch (ExecutionException e) {
                Logger.debug(this, "performDownload thread [" + i + "] ExecutionException");
                cancelAllTasks();
                downloading = false;
                exc = e;
                e.printStackTrace();
                break;
            } catch (CancellationException e) {
                Logger.debug(this, "performDownload thread [" + i + "] CancellationException");
            }
        }
        setResponseCode(110);
        Logger.debug(this, "performDownload over shutdown!  this.downloadSize=" + downloadedSize);
        // Interrupts the monitor and any task still running; awaitTermination then gives them up
        // to one second.
        this.executor.shutdownNow();
        try {
            Logger.debug(this, "waitTasksComplete awaitTermination!===rom");
            this.executor.awaitTermination(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!downloading) {
            // exc is always set when downloading is false, so the else branch is reached only for
            // a timeout cause.
            if (exc != null && !(exc.getCause() instanceof SocketTimeoutException))
                throw new IOException(exc);
            else {
                throw new SocketTimeoutException("download failed!!");
            }
        }

    }

    private synchronized void deleteServiceData() {
        Logger.debug(this, "deleteFileServiceData() " + serviceKey);
        this.dataStore.delete(serviceKey);
    }

    /**
     * serviceKey serves both as the URL and as the storage key for block offsets. A new executor
     * is built on each call because waitForTasks shuts the previous one down. threadNum must be
     * positive, since prepareDownload divides fileSize by it.
     */
    public long download(DownloadListener listener, int threadNum, ProxyConfig config) throws IOException {
        this.threadNum = threadNum;
        this.url = new URL(serviceKey);
        this.config = config;

        // Core size 0, unbounded maximum and a SynchronousQueue: each submission is handed
        // straight to an idle or new thread, so all block tasks and the monitor run at once
        // instead of queueing; idle threads end after 60 seconds.
        executor = new DownloadExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

        prepareDownload();

        downloadedSize = performDownload(listener, threadNum, config);

        return downloadedSize;
    }

    /**
     * Resumes only when the number of stored offsets equals threadNum, summing them into
     * downloadedSize: with threadNum 3 and stored {1:100, 2:0, 3:50}, downloadedSize becomes 150.
     * Any other count, including none, resets every block to 0, so changing threadNum discards
     * earlier progress.
     */
    synchronized void initData() {
        blockProgress = dataStore.loadPages(serviceKey);
        downloadedSize = 0;
        logMeta("initData downloadSize:" + downloadedSize);
        if (blockProgress.size() == this.threadNum)// 判断是否是第一次下载
        {
            for (int i = 0; i < this.threadNum; i++) // 如果不是，则设置downloadSize,
            {
                downloadedSize += blockProgress.get(i + 1);
            }
            logMeta("already download length is" + downloadedSize);
        } else {
            // 如果是第一次下载，则先清空原始数据，并把每个数据块标记为0
            blockProgress.clear();
            for (int i = 0; i < this.threadNum; i++) {
                blockProgress.put(i + 1, 0l);
            }
        }

    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    protected synchronized void updateBlock(int threadId, long pos) {
        dataStore.savePage(serviceKey, threadId, pos);
    }

    /**
     * pos is not used; a finishing task triggers a full recount that saves every block's offset.
     */
    protected synchronized void syncProgress(long pos) {
    	updateDownloadedSize();
    }

    /**
     * Sums each task's written offset, saving each one to dataStore as it goes. downloadedSize is
     * only raised, never lowered, so reported progress does not move backwards. Exceptions are
     * printed and swallowed so one failed save does not end the monitor loop.
     */
    private void updateDownloadedSize(){
    	try{
	    	long bytesMade = 0;
	        for (DownloadTask task : tasks) {
	        	updateBlock(task.blockId, task.getDownloadedBytes());
	        	bytesMade += task.getDownloadedBytes();
	        }
	        if(downloadedSize < bytesMade)
	        	downloadedSize = bytesMade;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    public final void setUserCancelled(boolean userCancelled) {
        this.userCancelled = userCancelled;
    }

    /**
     * cancel(true) first runs DownloadTask's cancel hook, which sets its cancelled flag, then the
     * standard cancel interrupts a running thread. Returns true whatever the outcome.
     */
    public synchronized boolean cancelAllTasks() {
        Logger.debug("userCancelDownloadTasks");
        for (Future<Void> fu : futures) {
            Logger.debug("future.cancel!");
            fu.cancel(true);
        }
        return true;
    }

    /*
     * Called when user cancelled download task
     */
    public void handleUserCancel() {
        Logger.debug(this, "handle User Cancel!");
        // Clears the cancel flag, then removes the stored offsets and the partial file so no
        // earlier progress remains.
        userCancelled = false;
        removeSaveFile2();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isUserCancelled() {
        return userCancelled;
    }

    public long getFileSize() {
        return fileSize;
    }
    
    /**
     * Stored offsets are deleted before the file. After a delete attempt it pauses one second; it
     * returns true whatever the delete result.
     */
    public boolean removeSaveFile2(){
        Logger.debug(this, "remove Save File");
        deleteServiceData();
        if (saveFile.exists()) {
            Logger.debug(this, "removeSaveFile() file:"+saveFile.getName());
            boolean res = saveFile.delete();
            logDeleteResult(res);
            sleepQuietly(1000);
        }
        return true;
    }

    /**
     * initData runs first so blockProgress matches threadNum. The file is sized before any task
     * writes, and the stored offsets are deleted and rewritten from blockProgress so storage holds
     * exactly the current map.
     */
    private void prepareDownload()  throws IOException {
        Logger.debug(this, "saveFile path is "
                + saveFile.getAbsolutePath());
        initData();
        // With fileSize 10 and threadNum 3: blockSize 3 and lastBlockSize 10 - 2*3 = 4, giving
        // blocks at bytes 0-2, 3-5 and 6-9.
        blockSize = fileSize / threadNum;
        lastBlockSize = fileSize - (threadNum - 1) * blockSize;

        createPlaceholderFile();
        deleteServiceData();
        this.dataStore.savePages(serviceKey, blockProgress);
    }

    /**
     * setLength extends or truncates the file to fileSize so each task can seek to its block
     * offset and write in place.
     */
    private void createPlaceholderFile() throws IOException {
        RandomAccessFile fileAccess = new RandomAccessFile(saveFile, "rw");
        try {
            fileAccess.setLength(fileSize);
        } finally {
            fileAccess.close();
        }
    }

    /**
     * One task per stored block, each starting from its saved offset. A future's index need not
     * match its block id; waitForTasks only needs to reach all of them.
     */
    private synchronized void submitTasks() {
        clearTasks();
        for (Map.Entry<Integer, Long> entry : blockProgress.entrySet()) {
            DownloadTask task = new DownloadTask(this, entry.getKey(), entry.getValue());
            tasks.add(task);
            futures.add(executor.submit(task));
        }
    }

    /**
     * Drops futures and tasks from an earlier call so neither the waiting loop nor the monitor
     * sees stale ones.
     */
    private synchronized void clearTasks() {
        if (!futures.isEmpty()) {
            futures.clear();
        }
        tasks.clear();
    }
    
    private static void logMeta(String method) {
        Logger.debugTagged("dl.meta:print", method);
    }

    /**
     * Both sizes must be nonzero, so a zero-length file never counts as complete.
     */
    public boolean isComplete() {
        if (fileSize != 0 && downloadedSize != 0 && fileSize == downloadedSize) {
            Logger.debug(this, "return true: fileSize != 0 && downloadSize != 0 && fileSize == downloadSize");
            Logger.debug(this, "fileSize = " + fileSize);
            Logger.debug(this, "downloadSize = " + downloadedSize);
            return true;
        } else {
            Logger.debug(this, "return false: else");
            Logger.debug(this, "fileSize = " + fileSize);
            Logger.debug(this, "downloadSize = " + downloadedSize);
            return false;
        }
    }

    URL getUrl() {
        return url;
    }

    ProxyConfig getConfig() {
        return config;
    }

    int getRetryTimes() {
        return retryTimes;
    }

    int getRetryTotalWait(){
        return retryTotalWait;
    }
    long getBlockSize() {
        return blockSize;
    }

    int getThreadNum() {
        return threadNum;
    }

    /**
     * Used by tasks as both the connect and the read timeout, in milliseconds.
     */
    int getConnectTimeout() {
    	return 30000;
    }

    File getSaveFile() {
        return saveFile;
    }

    private void logDeleteResult(boolean deleteResult) {
        if (deleteResult)
            Logger.debug(this, saveFile.getAbsolutePath() + " delete() OK ");
        else
            Logger.error(this, saveFile.getAbsolutePath() + " delete() Failed ");
    }
}
