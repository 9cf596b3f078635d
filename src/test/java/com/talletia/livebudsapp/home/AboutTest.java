/*
 * Drives the About screen, the update check and the user experience program screen under
 * Robolectric, with the update check pointed at mServer through a system property. setUp waits for
 * any startup check thread to end before setting that property, and tearDown clears it and stops
 * the server. checkForUpdate runs one check and returns the last code delivered by the
 * application's LiveData. The first test expects 1 after a newer build is published, and the
 * second expects 0 with nothing published. click drives the About preference fragment by key, so
 * toasts and started activities can be asserted right after.
 */
package com.talletia.livebudsapp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceFragmentCompat;

import com.dradaria.reyun.sdk.ReYunSDKManager;
import com.talletia.hosts.AppUpdateServerStandIn;
import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;
import com.talletia.livebudsapp.about.UserExperienceProgram;
import com.talletia.livebudsapp.productDetail.BannerWebViewActivity;
import com.talletia.livebudsapp.productDetail.ProductDetailTest;
import com.talletia.livebudsapp.upgrade.UpgradeHelper;
import com.talletia.mifavor.upgrade.UpdateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** About (version, app-update check, privacy page) and the user experience program switch. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private LivebudsApplication mApp;
    private AppUpdateServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mApp = (LivebudsApplication) RuntimeEnvironment.getApplication();
        mServer = new AppUpdateServerStandIn();
        // The app's own check at start runs on a thread of its own; it ends before the server is set.
        for (Thread check : Thread.getAllStackTraces().keySet()) {
            // Joined first because a startup check that ran after the property below is set would
            // also reach mServer, and the checkCount of 1 asserted in checkForUpdate would then
            // fail.
            if ("mifavor-update-check".equals(check.getName())) {
                check.join();
            }
        }
        System.setProperty(UpdateUtils.SERVER_PROPERTY, mServer.checkUrl());
    }

    @After
    public void tearDown() {
        // Cleared so that a later test does not send its check to a server that has already been
        // stopped.
        System.clearProperty(UpdateUtils.SERVER_PROPERTY);
        mServer.stop();
    }

    @Test
    public void showsVersionAndStartsUpdateWhenServerHasNewerBuild() throws Exception {
        // Publishes version code 2 with name 1.1.0, which is newer than the installed 1.0.0 that
        // the screen is expected to show below.
        mServer.publish(mApp.getPackageName(), 2, "1.1.0");
        assertEquals(1, checkForUpdate());
        FragmentActivity about = Robolectric.buildActivity(AboutActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        assertTrue(ProductDetailTest.shows(about.getWindow().getDecorView(),
                about.getString(R.string.version_text, "1.0.0")));

        click(about, "check_update_preference");
        Intent update = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        // The download link is expected to end with the published version name.
        assertTrue(update.getDataString().endsWith("-1.1.0.apk"));
    }

    @Test
    public void upToDateToastAndPrivacyPage() throws Exception {
        assertEquals(0, checkForUpdate());
        FragmentActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        click(about, "check_update_preference");
        assertEquals(about.getString(R.string.current_version_is_up_to_date, "1.0.0"),
                ShadowToast.getTextOfLatestToast());

        click(about, "privacy_policy_preference");
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(BannerWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(about.getString(R.string.PRIVACY_POLICY_URL), web.getStringExtra("WEBVIEW_URL"));
        ProductDetailTest.showsPageOfLink(web);
    }

    @Test
    public void noNetworkToast() {
        // A null active network makes the app see no connection when the check button is clicked.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        FragmentActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        click(about, "check_update_preference");
        assertEquals(about.getString(R.string.upgrade_no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void experienceProgramSwitchStoresChoiceAndTurnsAnalyticsOnOff() {
        UserExperienceProgram program = Robolectric.buildActivity(UserExperienceProgram.class).setup().get();
        CheckBox box = program.findViewById(R.id.check_box);
        assertTrue(box.isChecked());
        box.performClick();
        // Each default is the opposite of the expected value, so a missing key fails the assertion
        // just as a wrong stored value would.
        assertFalse(SharedPreferencesManager.getBoolean("user_improve_accepted", true));
        assertFalse(analyticsOn());
        box.performClick();
        assertTrue(SharedPreferencesManager.getBoolean("user_improve_accepted", false));
        assertTrue(analyticsOn());
    }

    private static boolean analyticsOn() {
        return ReflectionHelpers.callInstanceMethod(ReYunSDKManager.getInstance(), "getPrivacy");
    }

    /** Runs the app's update check against the stand-in and returns the code the app was given. */
    private int checkForUpdate() throws InterruptedException {
        List<Integer> seen = new ArrayList<>();
        // observeForever needs no lifecycle owner, so the observer is removed by hand below;
        // otherwise it would keep collecting values from later checks.
        Observer<Integer> observer = seen::add;
        mApp.getCheckHasUpdate().observeForever(observer);
        new UpgradeHelper(mApp).upgradeZTEAppVersion();
        // Runs up to 500 rounds of 10 ms, about 5 seconds. Each round drains the main looper so
        // that values posted from the check reach the observer. The loop stops once two values
        // have arrived, and exactly two are asserted below, the last being the result.
        for (int i = 0; i < 500 && seen.size() < 2; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        mApp.getCheckHasUpdate().removeObserver(observer);
        assertEquals(1, mServer.checkCount());
        assertEquals(2, seen.size());
        return seen.get(seen.size() - 1);
    }

    private static void click(FragmentActivity about, String key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                about.getSupportFragmentManager().findFragmentByTag("AboutFragment");
        fragment.findPreference(key).performClick();
        // Drained so the click's posted work, such as a toast or an activity start, has happened
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
