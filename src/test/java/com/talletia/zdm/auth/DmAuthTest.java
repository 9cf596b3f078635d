/*
 * Runs DM sessions against DmServerStandIn to check client authentication: a nonce challenge
 * followed by success, a wrong secret that is refused, and the error text this leaves on the
 * update screen. It also calls SyncmlAuthenticator directly on MD5 and HMAC credentials from the
 * server. tearDown stops whichever server the test started.
 */
package com.talletia.zdm.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.talletia.hosts.DmServerStandIn;
import com.talletia.zdm.application.service.ZdmServiceHandler;
import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.fota.ZdmTestSupport;
import com.talletia.zdm.syncml.model.AuthInfo;
import com.talletia.zdm.syncml.model.AuthMeta;
import com.talletia.zdm.syncml.model.Cred;
import com.talletia.zdm.syncml.model.MacAuthInfo;
import com.talletia.zdm.syncml.model.Nonce;
import com.talletia.zdm.tree.TreeFixture;
import com.talletia.zdm.tree.operation.DmTreeHandler;
import com.talletia.zdm.zdmforapp.MainActivity;
import com.talletia.zdm.zdmforapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DmAuthTest {

    /**
     * Set by each test that starts a server, so that tearDown can stop it even after a failed
     * assertion.
     */
    private DmServerStandIn server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds a fresh tree configuration, closes the tree handler so it opens again on that
     * configuration, and runs one session against a server expecting clientSecret.
     */
    private void runSession(String clientSecret, String nonce) throws Exception {
        TreeFixture.MapConfig config = TreeFixture.setUp();
        DmTreeHandler.getInstance().close();
        server = new DmServerStandIn("ExampleCo", "srvsecret", "device", clientSecret);
        // The server asks for this nonce, so a client that starts with another one gets
        // challenged.
        server.requireNonce(nonce);
        // %d is replaced with the command ID when the server sends the Get.
        server.addCommand("<Get><CmdID>%d</CmdID><Item><Target><LocURI>./DevInfo/DmV</LocURI></Target></Item></Get>");
        config.setString("server_addr", server.url());
        // The future is awaited for up to 30 seconds; a session that has not finished by then
        // throws TimeoutException.
        DmEngine.getInstance().triggerDmSession().get(30, TimeUnit.SECONDS);
    }

    @Test
    public void md5ChallengeWithNewNonceThenAccepted() throws Exception {
        runSession("devsecret", "old-nonce");
        // Exactly one challenge: the client retries with the new nonce and then gets in, and reads
        // DmV as "1.2".
        assertEquals(1, server.challenges);
        assertTrue(server.authenticated);
        assertEquals("1.2", server.results.get("./DevInfo/DmV"));
    }

    @Test
    public void wrongSecretIsRefusedAndNothingIsRead() throws Exception {
        runSession("other", "");
        assertFalse(server.authenticated);
        // The secret never matches, so there is no fixed count of challenges, only at least one,
        // and no Get result is stored.
        assertTrue(server.challenges >= 1);
        assertTrue(server.results.isEmpty());
    }

    @Test
    public void wrongSecretShowsCheckErrorOnUpdateScreen() throws Exception {
        server = ZdmTestSupport.startDmServer(RuntimeEnvironment.getApplication(), "other");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the main looper 200 ms of posted work, so the screen can start its session service
        // before the test waits for that request.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ZdmTestSupport.awaitService(ZdmServiceHandler.REQUEST_UI_FUMO_SESSION);
        TextView state = activity.findViewById(R.id.checking_text);
        ZdmTestSupport.await(() -> activity.getString(R.string.check_net_error).equals(state.getText().toString()), 1500);
        ZdmTestSupport.stopDmServer(server);
        // The screen path gives up after two challenges and leaves check_net_error on
        // checking_text.
        assertEquals(2, server.challenges);
        assertFalse(server.authenticated);
    }

    @Test
    public void serverMd5AndHmacCredentials() throws Exception {
        SyncmlAuthenticator auth = new SyncmlAuthenticator();
        byte[] nonce = "n-1".getBytes(StandardCharsets.UTF_8);
        AuthMeta meta = new AuthMeta();
        meta.setType("syncml:auth-md5");
        meta.setNonce(new Nonce(nonce));
        String digest = DmServerStandIn.md5Digest("ExampleCo", "srvsecret", nonce);
        // The digest is built from the same name, secret and nonce as the check, so it passes; the
        // same digest checked with another secret fails.
        assertTrue(auth.authenticate(new Cred(new AuthInfo(meta, digest)), "ExampleCo", "srvsecret"));
        assertFalse(auth.authenticate(new Cred(new AuthInfo(meta, digest)), "ExampleCo", "guess"));

        byte[] body = "<SyncML/>".getBytes(StandardCharsets.UTF_8);
        String mac = DigestTools.computeDigestWithCredentials("MD5", body, "ExampleCo", "srvsecret", nonce);
        // The header form is parsed for algorithm, username and mac, and setMac then sets the same
        // MAC again before the check.
        MacAuthInfo hmac = new MacAuthInfo("algorithm=MD5, username=\"ExampleCo\", mac=" + mac);
        hmac.setMac(DigestTools.computeDigestWithCredentials("MD5", body, "ExampleCo", "srvsecret", nonce));
        assertTrue(auth.authenticate(new Cred(hmac), "ExampleCo", "srvsecret"));
        // A MAC computed over a different body fails with the same name, secret and nonce, because
        // the MAC covers the message bytes.
        hmac.setMac(DigestTools.computeDigestWithCredentials("MD5", "<SyncML>x</SyncML>".getBytes(StandardCharsets.UTF_8),
                "ExampleCo", "srvsecret", nonce));
        assertFalse(auth.authenticate(new Cred(hmac), "ExampleCo", "srvsecret"));
    }
}
