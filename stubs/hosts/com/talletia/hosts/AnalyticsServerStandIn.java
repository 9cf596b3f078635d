/*
 * Stand-in for the ReYun analytics server (test host, not app code).
 */
package com.talletia.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the ReYun analytics server (test host): HTTP on 127.0.0.1, random port. Takes the
 * SDK's form posts (upload_data, fetch_sys_time, fetch_report_policy, check_white), checks each
 * request's checksum, keeps every request path and every uploaded event for read-back, and
 * answers from its own state (clock, report policy, white list, failures asked for).
 */
public class AnalyticsServerStandIn implements Closeable {
    public static final String UPLOAD = "/stat/upload_data.do";
    public static final String TIME = "/stat/fetch_sys_time.do";
    public static final String POLICY = "/stat/fetch_report_policy.do";
    public static final String WHITE = "/stat/check_white.do";

    private final HttpServer mServer;
    private final List<String> mPaths = new ArrayList<>();
    private final List<JSONObject> mEvents = new ArrayList<>();
    private JSONObject mPolicy = new JSONObject();
    private boolean mWhite = true;
    private int mFailNext;

    private AnalyticsServerStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/stat/", this::handle);
        setPolicy(2, 0, 10000, 21600);
    }

    public static AnalyticsServerStandIn start() throws IOException {
        AnalyticsServerStandIn standIn = new AnalyticsServerStandIn();
        standIn.mServer.start();
        return standIn;
    }

    /** The value for the app's analytics domain setting. */
    public String getDomain() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The report policy the next fetch_report_policy answers with. */
    public synchronized void setPolicy(int policy, int switches, int batchCount, int batchSeconds,
                                       String... disabledEvents) {
        try {
            mPolicy = new JSONObject().put("policy", policy).put("switch", switches)
                    .put("p_count", batchCount).put("p_time", batchSeconds)
                    .put("disable_events", new JSONArray(disabledEvents));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void setWhite(boolean white) {
        mWhite = white;
    }

    /** The next count requests are answered with HTTP 500. */
    public synchronized void failNext(int count) {
        mFailNext = count;
    }

    public synchronized List<String> getPaths() {
        return new ArrayList<>(mPaths);
    }

    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(mEvents);
    }

    /** Waits until at least count events have arrived (or the timeout passed); returns them. */
    public synchronized List<JSONObject> awaitEvents(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (mEvents.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return getEvents();
    }

    /** Waits until a request to path has arrived; true when it did. */
    public synchronized boolean awaitPath(String path, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!mPaths.contains(path) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return mPaths.contains(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        synchronized (this) {
            mPaths.add(path);
            if (mFailNext > 0) {
                mFailNext--;
                status = 500;
                reply = "{\"code\":500}";
            } else {
                reply = answer(path, parseForm(body)).toString();
            }
            notifyAll();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String path, Map<String, String> form) {
        try {
            if (!checksumOk(form)) {
                return new JSONObject().put("code", 2).put("msg", "bad checksum");
            }
            switch (path) {
                case TIME:
                    return new JSONObject().put("code", 0).put("time", System.currentTimeMillis());
                case POLICY:
                    return new JSONObject(mPolicy.toString()).put("code", 0);
                case WHITE:
                    return new JSONObject().put("code", 0).put("white", mWhite);
                case UPLOAD:
                    String data = form.get("data");
                    if ("1".equals(form.get("is_gzip"))) {
                        data = new String(readAll(new GZIPInputStream(new ByteArrayInputStream(
                                Base64.getDecoder().decode(data)))), StandardCharsets.UTF_8);
                    }
                    JSONArray events = new JSONArray(data);
                    for (int i = 0; i < events.length(); i++) {
                        mEvents.add(events.getJSONObject(i));
                    }
                    return new JSONObject().put("code", 0).put("received", events.length());
                default:
                    return new JSONObject().put("code", 404);
            }
        } catch (Exception e) {
            return new JSONObject(Map.of("code", 1, "msg", String.valueOf(e)));
        }
    }

    /** checksum = SHA-1 hex of the other parameters as "k=v" in key order, concatenated. */
    private static boolean checksumOk(Map<String, String> form) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (!"checksum".equals(e.getKey())) {
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString().equals(form.get("checksum"));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return buf.toByteArray();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
