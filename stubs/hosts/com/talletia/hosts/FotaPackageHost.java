/*
 * Stand-in for the firmware download server (host, not app code): the download part of the
 * DM-server stand-in. Serves, under /fota on 127.0.0.1 (its own random port, or mounted on the
 * DM-server stand-in's HttpServer):
 *   GET  /fota/dd      the OMA-DL download descriptor (TargetVersion + ReleaseNotes in <description>)
 *   GET  /fota/pkg     the package, a zip holding the two ear images eb66g_2300hp3_v<ABCD>_app_{r,l}.bin
 *                      (first 4 bytes = the version bytes); "Range: bytes=a-b" answers 206
 *   POST /fota/notify  the install notification ("900 Success")
 *   POST /fota/report  the app's status reports (form posts of FirmwareUpdateManager)
 * Everything it answers comes from its own state; requests are kept for read-back.
 */
package com.talletia.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FotaPackageHost implements HttpHandler, Closeable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final String mTargetVersion;
    private final String mReleaseNotes;
    private byte[] mPackage;
    private final List<String> mRanges = new ArrayList<>();
    private final List<String> mNotifications = new ArrayList<>();
    private final List<String> mReports = new ArrayList<>();
    private HttpServer mOwnServer;
    private ExecutorService mPool;
    private String mBaseUrl;
    private final AtomicLong mByteBudget = new AtomicLong(-1);

    /** targetVersion like "v1235"; each ear image is imageSize bytes. */
    public FotaPackageHost(String targetVersion, String releaseNotes, int imageSize) {
        mTargetVersion = targetVersion;
        mReleaseNotes = releaseNotes;
        mPackage = buildPackage(targetVersion, imageSize);
    }

    /** Runs on its own server (127.0.0.1, random port). */
    public FotaPackageHost start() throws IOException {
        mOwnServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mOwnServer.createContext("/fota", this);
        mPool = Executors.newCachedThreadPool();
        mOwnServer.setExecutor(mPool);
        mOwnServer.start();
        mBaseUrl = "http://127.0.0.1:" + mOwnServer.getAddress().getPort();
        return this;
    }

    /** Runs on another stand-in's server (the DM-server stand-in), whose base URL is given. */
    public FotaPackageHost mount(HttpServer server, String baseUrl) {
        server.createContext("/fota", this);
        mBaseUrl = baseUrl;
        return this;
    }

    /** Served by another stand-in's server (e.g. DmServerStandIn.addContext("/fota", host)) at this base URL. */
    public FotaPackageHost useBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
        return this;
    }

    public String getDdUrl() {
        return mBaseUrl + "/fota/dd";
    }

    public String getPackageUrl() {
        return mBaseUrl + "/fota/pkg";
    }

    public byte[] getPackage() {
        return mPackage.clone();
    }

    /** Serves the package without its last bytes, as a damaged upload would be: a zip cut short. */
    public FotaPackageHost cutPackage(int bytes) {
        mPackage = Arrays.copyOf(mPackage, mPackage.length - bytes);
        return this;
    }

    /** Stops sending package bytes after this many more (the connection drops); -1 = no limit. */
    public void setByteBudget(long bytes) {
        mByteBudget.set(bytes);
    }

    /** False once the byte budget is spent. */
    private boolean takeByte() {
        while (true) {
            long left = mByteBudget.get();
            if (left < 0) {
                return true;
            }
            if (left == 0) {
                return false;
            }
            if (mByteBudget.compareAndSet(left, left - 1)) {
                return true;
            }
        }
    }

    /** Every Range header of a package request, "" for none. */
    public synchronized List<String> getRanges() {
        return new ArrayList<>(mRanges);
    }

    public synchronized List<String> getNotifications() {
        return new ArrayList<>(mNotifications);
    }

    public synchronized List<String> getReports() {
        return new ArrayList<>(mReports);
    }

    public String getDescriptor() {
        String description = "<TargetVersion>" + mTargetVersion + "</TargetVersion>"
                + "<ReleaseNotes>" + mReleaseNotes + "</ReleaseNotes>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\">\n"
                + "<DDVersion>1.0</DDVersion>\n"
                + "<objectURI>" + getPackageUrl() + "</objectURI>\n"
                + "<size>" + mPackage.length + "</size>\n"
                + "<type>application/octet-stream</type>\n"
                + "<name>update.zip</name>\n"
                + "<vendor>ExampleCo</vendor>\n"
                + "<description><![CDATA[" + description + "]]></description>\n"
                + "<installNotifyURI>" + mBaseUrl + "/fota/notify</installNotifyURI>\n"
                + "</media>\n";
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/dd")) {
                send(ex, 200, "application/vnd.oma.dd+xml", getDescriptor().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/pkg")) {
                servePackage(ex);
            } else if (path.endsWith("/notify") && "POST".equals(ex.getRequestMethod())) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
                synchronized (this) {
                    mNotifications.add(body);
                }
                send(ex, 200, "text/plain", new byte[0]);
            } else if (path.endsWith("/report") && "POST".equals(ex.getRequestMethod())) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                synchronized (this) {
                    mReports.add(body);
                }
                send(ex, 200, "text/plain", new byte[0]);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private void servePackage(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        synchronized (this) {
            mRanges.add(range == null ? "" : range);
        }
        int from = 0;
        int to = mPackage.length - 1;
        int status = 200;
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (!m.matches() || Integer.parseInt(m.group(1)) >= mPackage.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + mPackage.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + mPackage.length);
        }
        int length = to - from + 1;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, length);
        OutputStream out = ex.getResponseBody();
        for (int off = from; off <= to; off++) {
            if (!takeByte()) {
                // Simulated network loss: the body stops short.
                return;
            }
            out.write(mPackage[off]);
        }
        out.flush();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The ear image: version bytes of "vABCD" (0A 0B 0C 0D), then seeded filler. */
    public static byte[] earImage(String version, int size, long seed) {
        byte[] image = new byte[size];
        new Random(seed).nextBytes(image);
        String digits = version.substring(1);
        for (int i = 0; i < 4; i++) {
            image[i] = (byte) Character.digit(digits.charAt(i), 16);
        }
        return image;
    }

    private static byte[] buildPackage(String version, int imageSize) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                String base = "eb66g_2300hp3_" + version;
                zip.putNextEntry(new ZipEntry(base + "_app_r.bin"));
                zip.write(earImage(version, imageSize, 1));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry(base + "_app_l.bin"));
                zip.write(earImage(version, imageSize, 2));
                zip.closeEntry();
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        if (mOwnServer != null) {
            mOwnServer.stop(0);
            mPool.shutdownNow();
        }
    }
}
