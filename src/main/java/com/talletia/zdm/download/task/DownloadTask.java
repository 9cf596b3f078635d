/*
 * Downloads one block of the manager's file with an HTTP Range request and writes it into the
 * presized file at that block's offset. call() repeats doDownload up to retryTimes times, pausing
 * between attempts and moving the range start past bytes already written. writtenOffset is the
 * shared state: the read loop advances it and the manager's monitor thread reads it to save and
 * report progress. The future built by newFutureTask sets the cancelled flag before standard
 * cancellation, and the read loop checks that flag after each read.
 */
package com.talletia.zdm.download.task;

import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.c.proxy.ProxyConfig;
import com.talletia.zdm.c.proxy.ProxyConverter;
import com.talletia.zdm.util.log.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class DownloadTask<V> implements FutureTaskProvider<V> {
    /**
     * 1-based block number; block n starts at (n-1) * blockSize in the file.
     */
    int blockId;
    private DownloadManager manager;
    private HttpURLConnection connection;
    private long startPos;
    private long endPos;
    /**
     * Bytes of this block already written; volatile because the manager's monitor thread reads it
     * while the read loop updates it.
     */
    private volatile long writtenOffset;
    private URL url;
    private ProxyConfig sourceInfo;
    private int retryTimes;
    private int retryWaitTime = 30;
    /**
     * Set once an attempt has written any bytes; call() uses it to restart its attempt count.
     */
    private boolean received;
    /**
     * Volatile because cancel2 runs on the cancelling thread while the download loop reads the
     * flag.
     */
    volatile boolean cancelled;
    /**
     * The last block runs to the end of the file, so it also takes the division remainder.
     */
    private boolean lastBlock;
    private static String defaultContentType = "application/octet-stream";
    /**
     * Filled by logHeaders from the response; stays empty when the server sends no Content-Type,
     * which then fails the type check.
     */
    private String contentType = "";
    private static int counter;

    BlockingQueue<Integer> queue = new ArrayBlockingQueue<Integer>(1);

    Integer lock = new Integer(0);
    /**
     * Bytes written since the last sync and not yet counted in writtenOffset.
     */
    private long bytesInChunk = 0;
    
    /**
     * Starts at 0, so the task's first write is synced at once, since more than syncInterval
     * appears to have passed.
     */
    private long lastSyncTime = 0;
    /**
     * A sync happens after more than 1 MiB is written or more than syncInterval milliseconds since
     * the last sync.
     */
    private long syncThreshold = 1024 * 1024;
    private long syncInterval = 1000;
    
    /**
     * Must be built after the manager's prepareDownload, because initRange uses its blockSize.
     * retryTimes must not be zero, as it divides retryTotalWait: 3000 with 3 retries gives a 1000
     * ms pause between attempts.
     */
    DownloadTask(DownloadManager manager, int blockId, long written) {
        this.manager = manager;
        this.blockId = blockId;
        this.writtenOffset = written;
        this.url = manager.getUrl();
        this.sourceInfo = manager.getConfig();
        this.retryTimes = manager.getRetryTimes();
        this.retryWaitTime = manager.getRetryTotalWait() / retryTimes;
        Logger.debug(this, "retry_wait_time =" + retryWaitTime);
        Logger.debug(this, "retryTimes =" + retryTimes);
        initRange();

    }

    /**
     * from and to are not used; the seek target, block start plus writtenOffset, equals startPos.
     * Reads in 64 KiB chunks; when cancelled is seen, the bytes from that last read are dropped,
     * not written.
     */
    private void download(long from, long to) throws IOException {
        InputStream inputStream = connection.getInputStream();
        byte buf[] = new byte[64 << 10];// 64k
        RandomAccessFile fileAccess = new RandomAccessFile(manager.getSaveFile(), "rw");
        long start = blockId - 1;
        fileAccess.seek(start * manager.getBlockSize() + writtenOffset);
        try {
            bytesInChunk = 0;
            while (true) {
                // read could return -1 when done or when connection times out
                // with no response
                int numRead = inputStream.read(buf, 0, buf.length);
                if (numRead == -1 || cancelled)
                    break;
                fileAccess.write(buf, 0, numRead);
                this.received = true;
                bytesInChunk += numRead;
                
                // flush to disk and publish progress once enough bytes or time have passed
                if(bytesInChunk > syncThreshold || Math.abs(System.currentTimeMillis() - lastSyncTime) > syncInterval){
                    fileAccess.getFD().sync();
                    writtenOffset += bytesInChunk;
                    bytesInChunk = 0;
                    lastSyncTime = System.currentTimeMillis();
                }
            }
        } finally {
            // Runs on normal end, cancel or exception, so the next attempt resumes after every
            // byte written here, synced or not.
            writtenOffset += bytesInChunk;
            bytesInChunk = 0;
            closeQuietly(fileAccess);
            closeQuietly(inputStream);
        }

    }

    private void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when finished or cancelled and false for a retryable failure: wrong content
     * type, status above 307, an IO error, or a stream that ended before the block was full. An IO
     * error whose message mentions "No space" or "ResponseCode error" is rethrown instead, ending
     * call() with no more attempts; any status up to 307 other than 206 becomes such a
     * "ResponseCode error".
     */
    private boolean doDownload() throws IOException {
        if (!cancelled) {
            try {
                Logger.debug("doDownload begain!");
                Proxy proxy = ProxyConverter.toProxy(sourceInfo);
                Logger.error(this, proxy != null?"doDownload, Proxy is not null "+proxy.toString():"doDownload, Proxy is null");
                if (url.getProtocol().toLowerCase().equals("https")) {
                    this.connection = (HttpsURLConnection) (proxy != null?url.openConnection(proxy):url.openConnection());
                    Logger.error(this, "jd doDownload SSL DO_NOT_VERIFY");
                } else {
                    this.connection = proxy != null?(HttpURLConnection)url.openConnection(proxy):(HttpURLConnection) url.openConnection();
                    Logger.error(this, "old doDownload");
                }
                setupRequest();

                this.connection.connect();
                logHeaders();
                Logger.debug(this, "content type is: "+ this.contentType);
                
                // Exact match: a header such as "application/octet-stream; charset=UTF-8" is
                // rejected and the attempt retried.
                if(!defaultContentType.equals(contentType)){
                    Logger.error(this, "contentType : ("+contentType+") is not correct ");
                    return false;
                }

                int code = connection.getResponseCode();
                if(cancelled){
                    Logger.debug("cancelled");
                    return true;
                }
                manager.setResponseCode(code);
                Logger.debug(this, "Thread " + blockId + " getResponseCode() code = " + code);
                // Only 206 Partial Content proceeds; under HTTP a 200 would mean the Range was
                // ignored and the whole body sent.
                if (code <= 307) {
                    if (code == HttpURLConnection.HTTP_PARTIAL) {
                        Logger.debug(this, "Thread " + blockId + " start download from position " + startPos + " to " + endPos);
                        download(startPos, endPos);
                        // The stream ended with bytes still missing, so false makes call() retry
                        // from the new offset.
                        if (!cancelled && canContinue()) {
                            return false;
                        }
                    } else {
                        throw new IOException("ResponseCode error");
                    }
                } else {
                    return false;
                }

            } catch (IOException e) {
                Logger.error(this, "Thread " + blockId + " doDownload failed catch IOException!" + e);
                Logger.error(this, "Thread " + blockId + " doDownload failed catch IOException!" + e.getMessage());
                connection.disconnect();
                // The message text decides which failures are fatal; rethrowing makes the future
                // fail with an ExecutionException, on which the manager cancels all other blocks.
                if(e.getMessage() != null && (e.getMessage().contains("No space")
                        || e.getMessage().contains("ResponseCode error"))
                        ){
                    throw new IOException(e);
                } else {
                    return false;
                }
            }

        }
        return true;
    }
    
    /**
     * HttpURLConnection's field index 0 is the status line, whose key is null, so the loop runs to
     * size inclusive to reach every named field. Besides logging, it records Content-Type, which
     * doDownload then checks.
     */
    private void logHeaders() {
        if(this.connection.getHeaderFields() == null){
            Logger.error(this, "http.getHeaderFields()==null, then return");
            return;
        }
        
        int headTotalCouint = this.connection.getHeaderFields().size();
        String headerValue = "";
        String headerName = "";
        StringBuffer showString = new StringBuffer();
        for (int i = 0; i <= headTotalCouint; i++) {
            headerName = this.connection.getHeaderFieldKey(i);
            if (headerName != null && !headerName.equals("")) {
                headerValue = this.connection.getHeaderField(headerName);
                if(headerName.equalsIgnoreCase("Content-Type")){
                    contentType = headerValue.trim();
                }
                showString.append(headerName).append(": ").append(headerValue);
            }
            showString.append("\n");
        }
        Logger.debug(this, "Header is: \n" + showString.toString());
    }
    
    /**
     * The Range is inclusive at both ends. A "pn" setting, when present, replaces the default
     * User-Agent.
     */
    private void setupRequest() throws ProtocolException {
        this.connection.setConnectTimeout(manager.getConnectTimeout());
        this.connection.setReadTimeout(manager.getConnectTimeout());
        this.connection.setRequestMethod("GET");
        this.connection
                .setRequestProperty("Accept",
                        "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, " +
                        "application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, " +
                        "application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
        this.connection.setRequestProperty("Accept-Language", "zh-CN");
        this.connection.setRequestProperty("Referer", url.toString());
        this.connection.setRequestProperty("Charset", "UTF-8");
        // With blockSize 3, block 2 and writtenOffset 1, this sends bytes=4-5.
        this.connection.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
        String pn = DmEngine.getInstance().getSettings().getString("pn", null);
        if(pn != null){
            this.connection.setRequestProperty("User-Agent", pn);
        }else{
        this.connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; "
                + ".NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; "
                + ".NET CLR 3.5.30729)");
        }
        this.connection.setRequestProperty("Connection", "Keep-Alive");
    }

    /**
     * Setting the flag first lets the read loop stop after its current read returns, even where
     * the interrupt from super.cancel does not wake a blocked socket read.
     */
    @Override
    public RunnableFuture<V> newFutureTask() {

        return new FutureTask<V>(this) {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                try {
                    DownloadTask.this.cancel2();
                    
                } catch (Throwable ex) {
                    return super.cancel(mayInterruptIfRunning);
                }
                return super.cancel(mayInterruptIfRunning);
            }
        };
    }

    /**
     * With fileSize 10, threadNum 3 and blockSize 3, block 1 spans 0-2 and block 3 spans 6-9; with
     * 2 bytes already written, block 3 starts at 8. endPos is fixed here and not recomputed on
     * retry.
     */
    final void initRange() {
        this.lastBlock = manager.getThreadNum() == blockId;
        long start = blockId - 1;
        this.startPos = start * manager.getBlockSize() + writtenOffset;
        Logger.debug(this, "tNumber =" + manager.getThreadNum());
        Logger.debug(this, "blockID =" + blockId);
        this.endPos = (lastBlock ? manager.getFileSize() : manager.getBlockSize() * blockId) - 1;
        Logger.debug(this, "startPos =" + startPos);
        Logger.debug(this, "endPos =" + endPos);
    }

    /**
     * True while bytes remain: the block length is blockSize, or for the last block fileSize -
     * (threadNum-1)*blockSize, which is 4 in the example above.
     */
    boolean canContinue() {
        if (!lastBlock) {
            return writtenOffset < manager.getBlockSize();
        } else {
            return writtenOffset < manager.getFileSize() - (manager.getThreadNum() - 1) * manager.getBlockSize();
        }
    }

    /**
     * Success means doDownload returned true, after which offsets are saved through the manager.
     * Exhausted attempts throw SocketTimeoutException, which the manager reports to its caller as
     * a timeout.
     */
    @Override
    public V call() throws IOException, InterruptedException {
        // nothing left to fetch for this block
        if(!canContinue())
            return null;
        
        boolean succeed = false;
        for (int i = 0; i < retryTimes; i++) {
            received = false;
            if (doDownload()) {
                succeed = true;
                break;
            } else {
                Logger.debug(this, "is to resetRetryTimes = "+received);
                // data arrived during the last attempt, so the retry budget starts over
                if (received){
                    received = false;
                    // Because i++ follows, the next attempt runs as i = 1, leaving retryTimes - 1
                    // further attempts.
                    i = 0;
                }
                long start = blockId - 1;
                // Moves the next Range start past the bytes already on disk.
                startPos = start * manager.getBlockSize() + writtenOffset;
                Logger.debug(this, "Thread " + blockId + " 's DownloadTask will start in [" + retryWaitTime + "] milllSeconds");
                Logger.debug(this, "retryTimes i = " + i);
                // An interrupt here, as from future cancel or shutdownNow, ends the task with
                // InterruptedException.
                TimeUnit.MILLISECONDS.sleep(retryWaitTime);
            }
            connection.disconnect();
        }
        connection.disconnect();
        if (succeed) {
                manager.syncProgress(writtenOffset);
        } else {
            throw new SocketTimeoutException("Thread " + blockId + " download failed!");
        }
        return null;
    }
    
    /**
     * Only raises the flag; the download stops at its next check.
     */
    public void cancel2(){
        cancelled = true;
    }

    /**
     * Read by the manager's monitor thread without locking, relying on writtenOffset being
     * volatile.
     */
    long getDownloadedBytes() {
        return writtenOffset;
    }
}
