/*
 * Runs the analytics SDK under Robolectric against a local analytics server and checks two rules
 * by the names of the events the server receives. One is a server policy that batches uploads and
 * drops a named event; the other is the handling of failed uploads. Each test starts a fresh
 * server and points the SDK at it, and tearDown clears the domain before closing it. drain follows
 * each SDK call so queued work reaches the server before the assertions.
 */
package com.dradaria.reyun.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.talletia.hosts.AnalyticsServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReYunSdkRulesTest {
    private AnalyticsServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AnalyticsServerStandIn.start();
        ReYunSDK.setServerDomain(mServer.getDomain());
    }

    @After
    public void tearDown() {
        ReYunSDK.setServerDomain(null);
        mServer.close();
    }

    /**
     * Initialises with the given startup-event switch and calls setPrivacy(true). It then drains,
     * so any startup upload finishes before the test goes on.
     */
    private static void init(ReYunSDK.EventSwitch startup) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ReYunSDK.init(app, "key", "id", "test", ReYunSDK.EventSwitch.On, startup, null);
        ReYunSDK.setPrivacy(true);
        ReYunTestSupport.drain();
    }

    /**
     * Collects the "what" field of each received event in arrival order; a missing field gives an
     * empty string.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : mServer.getEvents()) {
            names.add(event.optString("what"));
        }
        return names;
    }

    @Test
    public void serverPolicyBatchesByCountAndDisablesEvents() throws Exception {
        mServer.setPolicy(16, 0, 2, 21600, "restore_factory_times");
        init(ReYunSDK.EventSwitch.Off);
        ReYunSDK.trackSessionStart("Main");
        // Waits up to 20000 ms for the policy request, so the policy is in force before events are
        // tracked.
        assertTrue(mServer.awaitPath(AnalyticsServerStandIn.POLICY, 20000));
        ReYunTestSupport.drain();

        ReYunSDK.trackEvent("game_mode_open_times", null);
        ReYunSDK.trackEvent("restore_factory_times", null);
        ReYunTestSupport.drain();
        // Nothing has arrived yet, because the events are held until the batch fills.
        assertEquals(Collections.emptyList(), names());

        ReYunSDK.trackEvent("fota_upgrade_event", null);
        ReYunTestSupport.drain();
        // Startup switch off: no startup event; the disabled event never recorded.
        assertEquals(List.of("game_mode_open_times", "fota_upgrade_event"), names());
    }

    @Test
    public void failedUploadIsRetriedThenKeptUntilRetryDelay() throws Exception {
        init(ReYunSDK.EventSwitch.On);
        // Two failed uploads are absorbed by retries, so "a" still arrives.
        mServer.failNext(2);
        ReYunSDK.trackEvent("a", null);
        ReYunTestSupport.drain();
        assertEquals(List.of("a"), names());

        // With three failures "b" is not delivered and stays queued.
        mServer.failNext(3);
        ReYunSDK.trackEvent("b", null);
        ReYunTestSupport.drain();
        assertEquals(List.of("a"), names());
        // Within the retry delay a new event waits with the failed one.
        ReYunSDK.trackEvent("c", null);
        ReYunTestSupport.drain();
        assertEquals(List.of("a"), names());

        // Advancing the clock five minutes passes the retry delay, so the next event goes out
        // together with the queued ones, in order.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        ReYunSDK.trackEvent("d", null);
        ReYunTestSupport.drain();
        assertEquals(List.of("a", "b", "c", "d"), names());
    }
}
