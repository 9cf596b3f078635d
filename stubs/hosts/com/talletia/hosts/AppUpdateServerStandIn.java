/*
 * Stand-in for the phone maker's app-update server (a host the app talks to). HTTP on 127.0.0.1,
 * random port. POST /check with {package, versionCode, versionName, args} answers
 * {resultCode: 1, version, versionCode, url} when a newer build of that package was published
 * here, else {resultCode: 0, version, versionCode} echoing the caller's own version.
 * GET /apk/<file> serves the published build's bytes. The app reaches it through the system
 * property UpdateUtils.SERVER_PROPERTY set to checkUrl().
 */
package com.talletia.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AppUpdateServerStandIn {
    private final HttpServer mServer;
    /** package -> {versionCode, versionName} of the newest build published here. */
    private final Map<String, Object[]> mBuilds = new ConcurrentHashMap<>();
    private final AtomicInteger mChecks = new AtomicInteger();

    public AppUpdateServerStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/check", this::check);
        mServer.createContext("/apk/", this::apk);
        mServer.start();
    }

    public String checkUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/check";
    }

    /** Makes versionCode/versionName the newest build of pkg. */
    public void publish(String pkg, int versionCode, String versionName) {
        mBuilds.put(pkg, new Object[] {versionCode, versionName});
    }

    public int checkCount() {
        return mChecks.get();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void check(HttpExchange ex) throws IOException {
        try {
            JSONObject req = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            mChecks.incrementAndGet();
            String pkg = req.getString("package");
            long have = req.getLong("versionCode");
            Object[] build = mBuilds.get(pkg);
            JSONObject reply = new JSONObject();
            if (build != null && (Integer) build[0] > have) {
                String file = pkg + "-" + build[1] + ".apk";
                reply.put("resultCode", 1).put("versionCode", build[0]).put("version", build[1])
                        .put("url", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/apk/" + file);
            } else {
                reply.put("resultCode", 0).put("versionCode", have).put("version", req.optString("versionName"));
            }
            send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void apk(HttpExchange ex) throws IOException {
        String file = ex.getRequestURI().getPath().substring("/apk/".length());
        for (Map.Entry<String, Object[]> e : mBuilds.entrySet()) {
            if (file.equals(e.getKey() + "-" + e.getValue()[1] + ".apk")) {
                send(ex, 200, "application/vnd.android.package-archive",
                        ("build " + file).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(ex, 404, "text/plain", new byte[0]);
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
