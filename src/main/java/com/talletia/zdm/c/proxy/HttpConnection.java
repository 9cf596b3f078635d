/*
 * Wraps one HttpURLConnection and exposes request setup, body upload and response reading, with
 * the HTTP status codes as public constants. open must run first, because it creates the inner
 * connection that every other method uses. Most accessors throw IOException before open, while
 * disconnect, setConnectTimeout, setReadTimeout and getHeaderCount touch the connection directly.
 * The usual order is open, then method, headers and timeouts, then writeBody, and last the
 * response code, headers and openInputStream. open also sets the JVM-wide http.keepAlive property,
 * so it changes every later HttpURLConnection in the process, not just this one.
 */
package com.talletia.zdm.c.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import com.talletia.zdm.util.log.Logger;

/**
 * Connection handler based on {@link HttpURLConnection}
 */
public class HttpConnection {

    /**
     * HTTP status codes and connection error codes.
     */

    public static int ACCEPTED = 202;
    public static int BAD_GATEWAY = 502;
    public static int METHOD_NOT_ALLOWED = 405;
    public static int PROXY_AUTH_REQUIRED = 407;
    public static int BAD_REQUEST = 400;
    public static int REQUEST_TIMEOUT = 408;
    public static int CONFLICT = 409;
    public static int CREATED = 201;
    public static int REQUEST_ENTITY_TOO_LARGE = 413;
    public static int FORBIDDEN = 403;
    public static int GATEWAY_TIMEOUT = 504;
    public static int GONE = 410;
    public static int INTERNAL_SERVER_ERROR = 500;
    public static int LENGTH_REQUIRED = 411;
    public static int MOVED_PERMANENTLY = 301;
    public static int FOUND = 302;
    public static int MULTIPLE_CHOICES = 300;
    public static int NO_CONTENT = 204;
    public static int NOT_ACCEPTABLE = 406;
    public static int NON_AUTHORITATIVE_INFO = 203;
    public static int NOT_FOUND = 404;
    public static int NOT_IMPLEMENTED = 501;
    public static int NOT_MODIFIED = 304;
    public static int OK = 200;
    public static int PARTIAL_CONTENT = 206;
    public static int PAYMENT_REQUIRED = 402;
    public static int PRECONDITION_FAILED = 412;
    public static int UNSUPPORTED_MEDIA_TYPE = 415;
    public static int USE_PROXY = 305;
    public static int HTTP_VERSION_NOT_SUPPORTED = 505;
    public static int EXPECTATION_FAILED = 417;
    public static int RANGE_NOT_SATISFIABLE = 416;
    public static int TEMPORARY_REDIRECT = 307;

    public static int ERR_TIMEOUT = 110;
    public static int ERR_NETWORK = 119;

    public static int RESET_CONTENT = 205;
    public static int SEE_OTHER = 303;
    public static int UNAUTHORIZED = 401;
    public static int SERVICE_UNAVAILABLE = 503;
    public static int URI_TOO_LONG = 414;




    /**
     * The inner connection.
     */
    private HttpURLConnection connection;
    /**
     * Read timeout in milliseconds, applied only inside openInputStream. The default of 0 means
     * HttpURLConnection waits without limit.
     */
    private long inputTimeout;
    private boolean opened = false;


    /**
     * Reads the key of one header from the response.
     * 
     * @param n
     *            index the index of the header field
     * @return the key of the header field.
     * @throws IOException
     */
    public String getHeaderKey(int n) throws IOException {
		// Index 0 usually refers to the status line, whose key is null. An index past the last
		// header also returns null.
		if (connection == null) {
            throw new IOException("Cannot open output stream on non opened connection");
        }
        return connection.getHeaderFieldKey(n);
    }


    /**
     * Requires open to have run first.
     */
    public void disconnect() {
        connection.disconnect();
    }
    public void setInputTimeout(long ms) {
        this.inputTimeout = ms;
    }

    /**
     * The lenght argument is not used; the body runs until in reaches end of stream. The caller
     * keeps ownership of in, which is never closed here.
     */
    public void writeBody(InputStream in, long lenght) throws IOException {
        if (connection == null) {
            throw new IOException("Cannot open output stream on non opened connection");
        }

        OutputStream out = null;

        try {

            // Getting the output stream connects if needed. Because open set doOutput,
            // HttpURLConnection turns a GET request into a POST at this point.
            out = connection.getOutputStream();

            byte[] buffer = new byte[4096];

            int num = 0;
            // A read of 0 bytes writes nothing and loops again; only -1 stops the copy. For
            // example, a 10000-byte body goes out as chunks of 4096, 4096 and 1808.
            do {
                num = in.read(buffer);
                if (num > 0) {
                    Logger.debug(this, "Writing chunk size: " + num);
                    out.write(buffer, 0, num);
                }

            } while (num != -1);
            Logger.debug(this, "WRITE end");
            out.flush();

        } catch (UnknownHostException e) {
            // Only an unknown host is rewrapped as ConnectionException; other IOExceptions from
            // connecting or writing pass through unchanged.
            throw new ConnectionException(e.getMessage());
        } finally {
            // Close failures are swallowed so they cannot hide an exception already thrown from
            // the try block.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Must be called before the connection is made, or HttpURLConnection rejects the change with a
     * ProtocolException.
     */
    public void setRequestMethod(String method) throws IOException {
        if (connection == null) {
            throw new IOException("Cannot open output stream on non opened connection");
        }
        connection.setRequestMethod(method);
    }

    /**
     * Opens the HttpURLConnection to the URL, through the configured proxy if any.
     */
    public void open(String URL, ProxyConfig proxyConfig) throws ConnectionException {
        try {
            // A null result means no proxy, and the target is contacted directly.
            Proxy proxy = ProxyConverter.toProxy(proxyConfig);
            
            //不使用持续连接
            System.setProperty("http.keepAlive", "false");
            // A malformed string fails here with MalformedURLException, before any connection
            // object exists.
            URL realUrl = new URL(URL);

            // Both the proxy branch and the direct branch cast to HttpsURLConnection only when the
            // protocol, compared case-insensitively, is https.
            if (proxy != null) {
                Logger.error(this, "when open, Proxy is not null: " + proxy.toString());

                if(!realUrl.getProtocol().toLowerCase().equals("https")){
                    connection = (HttpURLConnection) realUrl.openConnection(proxy);
                }else{
                    connection = (HttpsURLConnection) realUrl.openConnection(proxy);
                    Logger.error(this, "when open, Proxy is not null SSL DO_NOT_VERIFY");
                }
            } else {
                Logger.error(this, "when open, Proxy is null, so connect target directly");

                if(!realUrl.getProtocol().toLowerCase().equals("https")){
                    this.connection = (HttpURLConnection) realUrl.openConnection();
                }
                else {
                    this.connection = (HttpsURLConnection) realUrl.openConnection();
                    Logger.error(this, "when open, Proxy is null SSL DO_NOT_VERIFY");
                }

            }
            // Both input and output are enabled for every request, whatever method is set later.
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // The caching choice uses the method the connection reports at this moment. A later
            // setRequestMethod does not revisit it.
            if ("POST".equals(connection.getRequestMethod())) {
                connection.setUseCaches(false);
            } else {
                connection.setUseCaches(true);
            }
            Logger.error(this, "when open, Proxy is null, so connect target directly jsmith");

        } catch (MalformedURLException e) {
            // Each handled failure is logged with its URL and rethrown as ConnectionException
            // carrying the cause's toString, so callers handle a single exception type.
            Logger.errorWithThrowable(this, "Invalid url: " + URL, e);
            throw new ConnectionException(e.toString());
        } catch (UnknownHostException e) {
            Logger.errorWithThrowable(this, "Unknown host exception", e);
            throw new ConnectionException(e.toString());
        } catch (IllegalStateException e) {
            Logger.errorWithThrowable(this, "Illegal state exception: " + URL, e);
            throw new ConnectionException(e.toString());
        } catch (SecurityException e) {
            Logger.errorWithThrowable(this, "Security exception:" + URL, e);
            throw new ConnectionException(e.toString());
        } catch (UnsupportedOperationException e) {
            Logger.errorWithThrowable(this, "Unsupported operation exception: " + URL, e);
            throw new ConnectionException(e.toString());
        } catch (IOException e) {
            Logger.errorWithThrowable(this, "IO exception: " + URL, e);
            throw new ConnectionException(e.toString());
        }

    }

    /**
     * Set a request header field. If the same field has been set previously, then
     * overwrite with the new value.
     *
     * @param fieldName
     * @param fieldValue
     * @throws IOException
     */
    public void setRequestHeader(String fieldName, String fieldValue) throws IOException {
        // Must run before connecting, because HttpURLConnection refuses request properties on a
        // connected instance.
        if (connection == null) {
            throw new IOException("Cannot open output stream on non opened connection");
        }
        connection.setRequestProperty(fieldName, fieldValue);
    }

    /**
     * Opens a connection for input stream reading.
     *
     * @return the InputStream
     * @throws IOException
     */
    public InputStream openInputStream() throws IOException {
        if (connection == null) {
            throw new IOException("Cannot open input stream on non opened connection");
        }

        // Overrides any value given earlier to setReadTimeout. The long is narrowed to int, so
        // values above Integer.MAX_VALUE do not survive the cast.
        connection.setReadTimeout((int) this.inputTimeout);

        // This connects and sends the request if nothing has done so yet.
        return connection.getInputStream();
    }

    /**
     * Returns the response message
     *
     * @return
     * @throws IOException
     */
    public String getResponseMessage() throws IOException {
        if (connection == null) {
            throw new IOException("Cannot open output stream on non opened connection");
        }
        return connection.getResponseMessage();
    }

    public String getHeader(String name) throws IOException {
        if (connection == null) {
            throw new IOException("Cannot open output stream on non opened connection");
        }
        // Returns null when the response has no header of that name.
        return connection.getHeaderField(name);
    }

    /**
     * Has effect only when called before the connection is made.
     */
    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    /**
     * Reading the code triggers the request if nothing has sent it yet. The result is -1 when the
     * response is not valid HTTP.
     */
    public int getResponseCode() throws IOException {
        if (connection == null) {
            throw new IOException("Cannot open output stream on non opened connection");
        }
        return connection.getResponseCode();
    }

    /**
     * openInputStream later replaces this value with inputTimeout.
     */
    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    /**
     * The header map includes the status line under a null key, so the count is one higher than
     * the number of named headers.
     */
    public int getHeaderCount() {
        return connection.getHeaderFields().size();
    }

    public int getContentLength() throws IOException {
        if (connection == null) {
            throw new IOException("Cannot get length on non opened connection");
        }
        // The result is -1 when the length is unknown.
        return connection.getContentLength();
    }
}
