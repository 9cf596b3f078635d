/*
 * HttpAgent implements ProxyTransport: transform, send and request all funnel into exchange.
 * exchange opens a fresh HttpConnection for each attempt and sends the configured method, headers
 * and body. It stores the status and lowercased response headers, then reads the whole reply into
 * memory. Only I/O failures are retried; a non-2xx answer ends the call at once. Status, last
 * error and response headers stay readable after the call through getStatus, getLastError and
 * getHeader.
 */
package com.talletia.zdm.c.proxy;

import com.talletia.zdm.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * HTTP client of the DM/FUMO/download sessions: sends a body over HttpConnection (POST by
 * default), retries a failed connection numRetry times delay ms apart, keeps the response code
 * and the response headers of the last request.
 */
public class HttpAgent implements ProxyTransport {

    private String mUrl;
    private final ProxyConfig mProxy;
    private String mMethod = "POST";
    private String mContentType = "application/vnd.syncml.dm+xml";
    private String mCharset = "UTF-8";
    private String mUserAgent = "zdm";
    private String mAuthToken;
    /**
     * Number of extra attempts after the first: 2 gives up to 3 connections.
     */
    private int mNumRetry;
    /**
     * Pause in milliseconds before each retry; the getters and setters for delay and retry delay
     * share this field.
     */
    private long mDelay;
    /**
     * Status of the last answer, or ERR_NETWORK after all attempts failed.
     */
    private int mStatus;
    private int mLastError;
    private int mTimeout = 60000;
    /**
     * Extra request headers, sent after Content-Type and User-Agent; keys and values are turned
     * into text with String.valueOf.
     */
    private Hashtable<?, ?> mHeaders = new Hashtable<>();
    /**
     * Keys are stored lowercased so getHeader can match names case-insensitively.
     */
    private final Map<String, String> mResponseHeaders = new HashMap<>();

    public HttpAgent(String url) {
        this(url, null);
    }

    public HttpAgent(String url, ProxyConfig proxy) {
        mUrl = url;
        mProxy = proxy;
    }

    public void setNumRetry(int numRetry) {
        mNumRetry = numRetry;
    }

    public int getNumRetry() {
        return mNumRetry;
    }

    public void setDelay(long delay) {
        mDelay = delay;
    }

    public long getDelay() {
        return mDelay;
    }

    public void setRetryDelay(int delay) {
        mDelay = delay;
    }

    public int getRetryDelay() {
        // Narrowed to int, so a delay set through setDelay above Integer.MAX_VALUE does not
        // round-trip.
        return (int) mDelay;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    /** One request with retries on connection failures; a non-2xx answer throws HttpException. */
    private byte[] exchange(byte[] body) throws HttpException {
        IOException last = null;
        // Runs mNumRetry + 1 times at most; with mNumRetry 0 there is a single attempt and no
        // sleep.
        for (int attempt = 0; attempt <= mNumRetry; attempt++) {
            if (attempt > 0) {
                Logger.debug(this, "retry " + attempt + " of " + mNumRetry + " in " + mDelay + " ms");
                try {
                    Thread.sleep(mDelay);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and retrying stops; the method then throws
                    // ERR_NETWORK below.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            HttpConnection conn = new HttpConnection();
            try {
                conn.open(mUrl, mProxy);
                conn.setConnectTimeout(mTimeout);
                conn.setReadTimeout(mTimeout);
                conn.setRequestMethod(mMethod);
                conn.setRequestHeader("Content-Type", mContentType);
                conn.setRequestHeader("User-Agent", mUserAgent);
                for (Map.Entry<?, ?> h : mHeaders.entrySet()) {
                    conn.setRequestHeader(String.valueOf(h.getKey()), String.valueOf(h.getValue()));
                }
                // A GET request never carries a body, even when one was given.
                if (body != null && !"GET".equals(mMethod)) {
                    conn.writeBody(new ByteArrayInputStream(body), body.length);
                }
                mStatus = conn.getResponseCode();
                // Cleared per answer, so the map only holds headers of the latest response.
                mResponseHeaders.clear();
                for (int i = 0; i < conn.getHeaderCount(); i++) {
                    String key = conn.getHeaderKey(i);
                    if (key != null) {
                        mResponseHeaders.put(key.toLowerCase(), conn.getHeader(key));
                    }
                }
                // The HttpException is rethrown by the catch below, so an HTTP error status is
                // never retried; only IOExceptions loop again.
                if (mStatus < 200 || mStatus >= 300) {
                    throw new HttpException(mStatus, "HTTP " + mStatus + " from " + mUrl);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = conn.openInputStream()) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
                return out.toByteArray();
            } catch (HttpException e) {
                throw e;
            } catch (IOException e) {
                last = e;
                // Recorded so getLastError shows a network failure even if a later attempt
                // succeeds.
                mLastError = HttpConnection.ERR_NETWORK;
                Logger.error(this, "request to " + mUrl + " failed: " + e);
            } finally {
                try {
                    // Runs after each attempt, whether it succeeded or failed.
                    conn.disconnect();
                } catch (RuntimeException e) {
                    // never opened
                }
            }
        }
        // Reached only when every attempt hit an IOException or the sleep was interrupted; the
        // last IOException, possibly null, goes into the message.
        mStatus = HttpConnection.ERR_NETWORK;
        throw new HttpException(HttpConnection.ERR_NETWORK, "no answer from " + mUrl + ": " + last);
    }

    @Override
    public byte[] transform(byte[] requestBytes) throws HttpException {
        return exchange(requestBytes);
    }

    @Override
    public void send(String body) throws HttpException {
        // The reply body is read but discarded; only status and headers remain.
        exchange(body == null ? null : body.getBytes(Charset.forName(mCharset)));
    }

    @Override
    public String request(String body) throws HttpException {
        // An empty string is treated like null, so no body is written.
        byte[] data = body == null || body.isEmpty() ? null : body.getBytes(Charset.forName(mCharset));
        return new String(exchange(data), Charset.forName(mCharset));
    }

    @Override
    public String fetchText(String requestBytes) {
        try {
            // Any HTTP or network failure comes back as null instead of an exception.
            return request(requestBytes);
        } catch (HttpException e) {
            return null;
        }
    }

    @Override
    public String buildRequest(String sessionId) {
        // Appends the session id as a query parameter: "/dm" with "7" gives "/dm?sid=7", and
        // "/dm?a=1" gives "/dm?a=1&sid=7".
        return sessionId == null ? mUrl : mUrl + (mUrl.indexOf('?') == -1 ? "?" : "&") + "sid=" + sessionId;
    }

    @Override
    public String getHeader(String name) {
        return name == null ? null : mResponseHeaders.get(name.toLowerCase());
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public void setStatus(int status) {
        mStatus = status;
    }

    @Override
    public int getLastError() {
        return mLastError;
    }

    @Override
    public void setBufferSize(int size) {
    }

    @Override
    public String getServerUrl() {
        return mUrl;
    }

    @Override
    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public String getCharset() {
        return mCharset;
    }

    @Override
    public void setCharset(String charset) {
        mCharset = charset;
    }

    @Override
    public void setHeaders(Hashtable<?, ?> headers) {
        mHeaders = headers == null ? new Hashtable<>() : headers;
    }

    @Override
    public void setAuthToken(String token) {
        mAuthToken = token;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    @Override
    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    @Override
    public void setRetryCount(int retryCount) {
        mNumRetry = retryCount;
    }

    @Override
    public int getRetryTimes() {
        return mNumRetry;
    }

    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public void setMethod(String method) {
        mMethod = method;
    }

    @Override
    public String getMethod() {
        return mMethod;
    }
}
