package com.talletia.livebudsapp.productDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.talletia.hosts.WebPageStandIn;
import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.widget.webview.SportsWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;

/** Product detail pages of both models and the web screen they open. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {

    @Test
    public void advancedDetailPagesAndOpensMallPage() throws Exception {
        Activity a = Robolectric.buildActivity(AdvancedHeadsetDetailActivity.class,
                new Intent().putExtra("bt-device-type", 4097)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.EB66G), a.getActionBar().getTitle().toString());
        ViewPager2 pager = a.findViewById(R.id.product_detail_view_pager2);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertTrue(shows(pager, a.getString(R.string.mode_switch_reject_call)));

        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, (int) ReflectionHelpers.getField(a.findViewById(R.id.select_indicator), "mSelected"));

        a.findViewById(R.id.go_to_zte_mall).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(BannerWebViewActivity.class.getName(), web.getComponent().getClassName());
        showsPageOfLink(web);
    }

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
        WebPageStandIn pages = new WebPageStandIn().page("/detail.html", "Buds", "Buds detail");
        try {
            BannerWebViewActivity ok = open(pages.url("/detail.html"));
            SportsWebView view = ok.findViewById(R.id.web_view);
            assertEquals(pages.url("/detail.html"), shadowOf(view).getLastLoadedUrl());
            WebPageStandIn.render(view);
            assertEquals(View.VISIBLE, view.getVisibility());
            assertNull(ok.findViewById(R.id.error_text));
        } finally {
            pages.stop();
        }

        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        BannerWebViewActivity refused = open("http://127.0.0.1:" + closedPort + "/detail.html");
        SportsWebView view = refused.findViewById(R.id.web_view);
        WebPageStandIn.render(view);
        assertEquals(View.GONE, view.getVisibility());
        TextView error = refused.findViewById(R.id.error_text);
        assertTrue(error.isShown());
        assertEquals(refused.getString(R.string.web_error_text_reason), error.getText().toString());
    }

    /** Opens the web screen as the app's link asks, with the web stand-in answering for its host. */
    public static void showsPageOfLink(Intent web) throws Exception {
        Uri link = Uri.parse(web.getStringExtra("WEBVIEW_URL"));
        WebPageStandIn pages = new WebPageStandIn().host(link.getHost()).page(link.getPath(), "Page", "Page text");
        try {
            BannerWebViewActivity screen = Robolectric.buildActivity(BannerWebViewActivity.class, web).setup().get();
            ShadowLooper.idleMainLooper();
            SportsWebView view = screen.findViewById(R.id.web_view);
            assertEquals(link.toString(), shadowOf(view).getLastLoadedUrl());
            WebPageStandIn.render(view);
            assertEquals(View.VISIBLE, view.getVisibility());
            assertNull(screen.findViewById(R.id.error_text));
        } finally {
            pages.stop();
        }
    }

    private static BannerWebViewActivity open(String url) {
        BannerWebViewActivity a = Robolectric.buildActivity(BannerWebViewActivity.class,
                new Intent().putExtra("WEBVIEW_URL", url)).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** True when a TextView under root shows text. */
    public static boolean shows(View root, String text) {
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
