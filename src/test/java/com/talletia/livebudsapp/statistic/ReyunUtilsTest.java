/*
 * Checks that an analytics event set up through ReyunUtils reaches AnalyticsServerStandIn while
 * the improvement program is accepted, and that nothing more is sent once it is declined. The
 * server domain is stored in shared preferences before any event is pushed.
 */
package com.talletia.livebudsapp.statistic;

import static org.junit.Assert.assertEquals;

import androidx.core.util.Pair;

import com.dradaria.reyun.sdk.ReYunTestSupport;
import com.talletia.hosts.AnalyticsServerStandIn;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReyunUtilsTest {

    @Test
    public void eventReachesServerUntilProgramDeclined() throws Exception {
        try (AnalyticsServerStandIn server = AnalyticsServerStandIn.start()) {
            // The domain is stored before the first push so that events go to this server.
            SharedPreferencesManager.putString(ReyunUtils.KEY_SERVER_DOMAIN, server.getDomain());
            // As the app's start and the program switch do when the program is accepted.
            ReyunUtils.getInstance().updateAcceptedUserImprovement(true);
            ReyunUtils.getInstance().pushData("game_mode_open_times", new Pair<>("frequency", "click"));
            // Waits for one event, with 20000 as the limit, and returns what the server has
            // received by then.
            List<JSONObject> events = server.awaitEvents(1, 20000);
            assertEquals(1, events.size());
            assertEquals("game_mode_open_times", events.get(0).getString("what"));
            assertEquals("click", events.get(0).getJSONObject("context").getString("frequency"));

            ReyunUtils.getInstance().updateAcceptedUserImprovement(false);
            ReyunUtils.getInstance().pushData("restore_factory_times", new Pair<>("frequency", "click"));
            // After draining, the server must still hold only the first event, because declining
            // comes before the second push.
            ReYunTestSupport.drain();
            assertEquals(1, server.getEvents().size());
        }
    }
}
