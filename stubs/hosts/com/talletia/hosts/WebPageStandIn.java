/*
 * Stand-in for the web pages the app's web screens open (a host): HTTP on 127.0.0.1, random
 * port, serving the pages added with page(); any other path answers 404. The app gets a page's
 * url() as the address to open, or keeps its own address: host(name) points a host name that the
 * app names at this machine (as a hosts-file entry would), so its addresses fetch this stand-in's
 * page for their path.
 * Robolectric's WebView loads nothing, so render() plays the browser engine's part for the
 * address a WebView was last told to load: it fetches it and calls the view's WebViewClient and
 * WebChromeClient as the engine would (started, progress, title, error, finished).
 */
package com.talletia.hosts;

import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public class WebPageStandIn {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>");
    private final HttpServer mServer;
    private final Map<String, String> mPages = new ConcurrentHashMap<>();
    /** Host names pointed at this machine, each with the stand-in that answers for it. */
    private static final Map<String, WebPageStandIn> sHosts = new ConcurrentHashMap<>();

    public WebPageStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", ex -> {
            String html = mPages.get(ex.getRequestURI().getPath());
            AppUpdateServerStandIn.send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
                    (html == null ? "<title>Not found</title>" : html).getBytes(StandardCharsets.UTF_8));
        });
        mServer.start();
    }

    /** Serves a page with this title and body text at path. */
    public WebPageStandIn page(String path, String title, String text) {
        mPages.put(path, "<html><head><title>" + title + "</title></head><body>" + text + "</body></html>");
        return this;
    }

    /** Points the host name at this stand-in: render() fetches its addresses from here. */
    public WebPageStandIn host(String name) {
        sHosts.put(name, this);
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Loads the view's last requested address as the engine would, on the calling thread. */
    public static void render(WebView view) {
        ShadowWebView shadow = shadowOf(view);
        final String url = shadow.getLastLoadedUrl();
        WebViewClient client = shadow.getWebViewClient();
        WebChromeClient chrome = shadow.getWebChromeClient();
        WebResourceRequest request = request(url);
        client.onPageStarted(view, url, null);
        try {
            URL address = new URL(url);
            WebPageStandIn local = sHosts.get(address.getHost());
            if (local != null) {
                address = new URL(local.url(address.getFile()));
            }
            HttpURLConnection conn = (HttpURLConnection) address.openConnection();
            int status = conn.getResponseCode();
            boolean ok = status < 400;
            String body = new String(AppUpdateServerStandIn.readAll(
                    ok ? conn.getInputStream() : conn.getErrorStream()), StandardCharsets.UTF_8);
            chrome.onProgressChanged(view, 100);
            Matcher m = TITLE.matcher(body);
            if (m.find()) {
                chrome.onReceivedTitle(view, m.group(1));
            }
            if (!ok) {
                client.onReceivedHttpError(view, request, new WebResourceResponse("text/html", "utf-8",
                        status, conn.getResponseMessage(), Collections.<String, String>emptyMap(),
                        new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))));
            }
        } catch (final IOException e) {
            client.onReceivedError(view, request, new WebResourceError() {
                @Override
                public int getErrorCode() {
                    return WebViewClient.ERROR_CONNECT;
                }

                @Override
                public CharSequence getDescription() {
                    return String.valueOf(e);
                }
            });
        }
        client.onPageFinished(view, url);
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
