/*
 * Robolectric tests drive both headset detail screens and the banner web screen that each one
 * opens. Each detail test starts its activity with a bt-device-type extra and idles the main
 * looper. It then checks the title and the pager text through shows(), clicks the mall button and
 * passes the recorded intent to showsPageOfLink. That helper builds the web screen from the intent
 * and loads a page registered on WebPageStandIn. The other tests open the web screen through
 * open() and call its WebViewClient and WebChromeClient directly, so that certificate errors, page
 * dialogs, phone links and file picks can each be checked for an answer.
 */
package com.talletia.livebudsapp.productDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.talletia.hosts.WebPageStandIn;
import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.widget.webview.SportsWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Product detail pages of both models and the web screen they open. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {

    /**
     * Device type 4097 should give the EB66G screen: a two-page pager, an indicator that follows
     * the page, and a mall link that loads.
     */
    @Test
    public void advancedDetailPagesAndOpensMallPage() throws Exception {
        Activity a = Robolectric.buildActivity(AdvancedHeadsetDetailActivity.class,
                new Intent().putExtra("bt-device-type", 4097)).setup().visible().get();
        // Runs the main-thread work posted during setup, such as pager layout and title setting,
        // so the assertions below see the settled screen.
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.EB66G), a.getActionBar().getTitle().toString());
        ViewPager2 pager = a.findViewById(R.id.product_detail_view_pager2);
        assertEquals(2, pager.getAdapter().getItemCount());
        // The search only reaches views that are in the tree, so this finds text on the page the
        // pager has laid out after idling.
        assertTrue(shows(pager, a.getString(R.string.mode_switch_reject_call)));

        // Passing false jumps without smooth scrolling, so one idle is enough for the page
        // callback to reach the indicator.
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // The indicator keeps its selected index in a private field, which is read by reflection
        // because no getter is used here.
        assertEquals(1, (int) ReflectionHelpers.getField(a.findViewById(R.id.select_indicator), "mSelected"));

        a.findViewById(R.id.go_to_zte_mall).performClick();
        // Robolectric only records the started intent and does not launch the screen, so
        // showsPageOfLink builds it from this intent.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(BannerWebViewActivity.class.getName(), web.getComponent().getClassName());
        showsPageOfLink(web);
    }

    /**
     * Device type 4096 should give the EB64G screen, whose pager shows its own gesture texts, and
     * its mall link must also load.
     */
    @Test
    public void lowDetailShowsItsOwnGestureDefaultsAndOpensMallPage() throws Exception {
        Activity a = Robolectric.buildActivity(LowHeadsetDetailActivity.class,
                new Intent().putExtra("bt-device-type", 4096)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.EB64G), a.getActionBar().getTitle().toString());
        View pager = a.findViewById(R.id.product_detail_view_pager2);
        assertTrue(shows(pager, a.getString(R.string.next_song_reject_call)));
        assertTrue(shows(pager, a.getString(R.string.wake_up_voice_assistant)));
        a.findViewById(R.id.go_to_zte_mall).performClick();
        showsPageOfLink(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void webScreenLoadsLocalPageAndShowsErrorPageWhenRefused() throws Exception {
        // Registers /detail.html so that the first screen has a page it can load, and stops it in
        // the finally block even when an assertion fails.
        WebPageStandIn pages = new WebPageStandIn().page("/detail.html", "Buds", "Buds detail");
        try {
            BannerWebViewActivity ok = open(pages.url("/detail.html"));
            SportsWebView view = ok.findViewById(R.id.web_view);
            assertEquals(pages.url("/detail.html"), shadowOf(view).getLastLoadedUrl());
            WebPageStandIn.render(view);
            assertEquals(View.VISIBLE, view.getVisibility());
            // The error view is not in the tree at all after a successful load, so findViewById
            // returns null rather than a hidden view.
            assertNull(ok.findViewById(R.id.error_text));
        } finally {
            pages.stop();
        }

        // Port 0 binds any free port, and try-with-resources closes the socket before it is used,
        // so the URL points at a port where nothing listens and the load is refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        BannerWebViewActivity refused = open("http://127.0.0.1:" + closedPort + "/detail.html");
        SportsWebView view = refused.findViewById(R.id.web_view);
        WebPageStandIn.render(view);
        // On a refused load the web view is removed from layout with GONE, and error_text is shown
        // with the reason string.
        assertEquals(View.GONE, view.getVisibility());
        TextView error = refused.findViewById(R.id.error_text);
        assertTrue(error.isShown());
        assertEquals(refused.getString(R.string.web_error_text_reason), error.getText().toString());
    }

    /** Every question a page asks ends with an answer: the back key cancels, a bad certificate is refused. */
    @Test
    public void pageDialogsAndCertificateErrorsAlwaysGetAnAnswer() {
        BannerWebViewActivity screen = open("http://127.0.0.1/page.html");
        SportsWebView view = screen.findViewById(R.id.web_view);
        final List<String> answers = new ArrayList<>();
        SslErrorHandler certificate = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The SslError argument is null, so the handler prompt is driven only through its dialog.
        client.onReceivedSslError(view, certificate, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        client.onReceivedSslError(view, certificate, null);
        ShadowDialog.getLatestDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("cancel", "cancel"), answers);

        // The results have no receiver, so the only record of the answer is the cancelled flag
        // kept by Robolectric's shadow.
        JsResult alert = new JsResult(null);
        JsResult confirm = new JsResult(null);
        JsPromptResult prompt = new JsPromptResult(null);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // Each dialog is closed with back before the next one opens, because getLatestDialog only
        // reaches the newest dialog.
        chrome.onJsAlert(view, "", "Saved", alert);
        ShadowDialog.getLatestDialog().onBackPressed();
        chrome.onJsConfirm(view, "", "Leave?", confirm);
        ShadowDialog.getLatestDialog().onBackPressed();
        chrome.onJsPrompt(view, "", "Name?", "", prompt);
        ShadowDialog.getLatestDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(alert).wasCancelled() && shadowOf(confirm).wasCancelled()
                && shadowOf(prompt).wasCancelled());
    }

    /** A phone link opens the dialer once the user grants the permission; a picked file reaches the page. */
    @Test
    public void phoneLinksAndFilePicksReachTheDialerAndThePage() {
        BannerWebViewActivity screen = open("http://127.0.0.1/page.html");
        SportsWebView view = screen.findViewById(R.id.web_view);
        // Returning true keeps the WebView from loading the tel: link itself; the screen asks for
        // CALL_PHONE instead.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is set on the shadow application before the result is delivered, so a
        // permission check made while handling the result sees it as granted.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The dial intent carries the same tel: URI that the page linked to.
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        final List<Uri[]> picks = new ArrayList<>();
        // The parameters ask for a single image, and createIntent gives the GET_CONTENT intent
        // that the screen can start for a result.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // Returning true means the screen has taken the callback, which is picks::add here, and
        // will answer it once a result comes back.
        assertTrue(chrome.onShowFileChooser(view, picks::add, params));
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // RESULT_OK with data should hand the callback a one-element array holding the picked URI.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/7")));
        chrome.onShowFileChooser(view, picks::add, params);
        // RESULT_CANCELED with no data should still answer the second pick, with null, so picks
        // ends with two entries: the URI array, then null.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, picks.size());
        assertEquals("content://files/7", picks.get(0)[0].toString());
        assertNull(picks.get(1));
    }

    /** Opens the web screen as the app's link asks, with the web stand-in answering for its host. */
    public static void showsPageOfLink(Intent web) throws Exception {
        // The link is read from the same WEBVIEW_URL extra that open() sets, and its host and path
        // decide which page gets registered.
        Uri link = Uri.parse(web.getStringExtra("WEBVIEW_URL"));
        WebPageStandIn pages = new WebPageStandIn().host(link.getHost()).page(link.getPath(), "Page", "Page text");
        try {
            BannerWebViewActivity screen = Robolectric.buildActivity(BannerWebViewActivity.class, web).setup().get();
            ShadowLooper.idleMainLooper();
            SportsWebView view = screen.findViewById(R.id.web_view);
            // The screen must load the link unchanged; for example, a query or rewritten host
            // would make this comparison fail.
            assertEquals(link.toString(), shadowOf(view).getLastLoadedUrl());
            WebPageStandIn.render(view);
            assertEquals(View.VISIBLE, view.getVisibility());
            assertNull(screen.findViewById(R.id.error_text));
        } finally {
            pages.stop();
        }
    }

    /**
     * setup() runs create, start and resume, and the idle lets posted work, including the first
     * load call, run before the caller asserts.
     */
    private static BannerWebViewActivity open(String url) {
        BannerWebViewActivity a = Robolectric.buildActivity(BannerWebViewActivity.class,
                new Intent().putExtra("WEBVIEW_URL", url)).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** True when a TextView under root shows text. */
    public static boolean shows(View root, String text) {
        // The match is exact on the whole text, and the walk is depth-first, returning at the
        // first hit; a view that is neither a TextView nor a ViewGroup yields false.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
