package com.talletia.zdm.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talletia.hosts.DmServerStandIn;
import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.syncml.model.AuthInfo;
import com.talletia.zdm.syncml.model.AuthMeta;
import com.talletia.zdm.syncml.model.Cred;
import com.talletia.zdm.syncml.model.MacAuthInfo;
import com.talletia.zdm.syncml.model.Nonce;
import com.talletia.zdm.tree.TreeFixture;
import com.talletia.zdm.tree.operation.DmTreeHandler;

import org.junit.After;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class DmAuthTest {

    private DmServerStandIn server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void runSession(String clientSecret, String nonce) throws Exception {
        TreeFixture.MapConfig config = TreeFixture.setUp();
        DmTreeHandler.getInstance().close();
        server = new DmServerStandIn("ExampleCo", "srvsecret", "device", clientSecret);
        server.requireNonce(nonce);
        server.addCommand("<Get><CmdID>%d</CmdID><Item><Target><LocURI>./DevInfo/Man</LocURI></Target></Item></Get>");
        config.setString("server_addr", server.url());
        DmEngine.getInstance().triggerDmSession().get(30, TimeUnit.SECONDS);
    }

    @Test
    public void md5ChallengeWithNewNonceThenAccepted() throws Exception {
        runSession("devsecret", "old-nonce");
        assertEquals(1, server.challenges);
        assertTrue(server.authenticated);
        assertEquals("ExampleCorp", server.results.get("./DevInfo/Man"));
    }

    @Test
    public void wrongSecretIsRefusedAndNothingIsRead() throws Exception {
        runSession("other", "");
        assertFalse(server.authenticated);
        assertTrue(server.challenges >= 1);
        assertTrue(server.results.isEmpty());
    }

    @Test
    public void serverMd5AndHmacCredentials() throws Exception {
        SyncmlAuthenticator auth = new SyncmlAuthenticator();
        byte[] nonce = "n-1".getBytes(StandardCharsets.UTF_8);
        AuthMeta meta = new AuthMeta();
        meta.setType("syncml:auth-md5");
        meta.setNonce(new Nonce(nonce));
        String digest = DmServerStandIn.md5Digest("ExampleCo", "srvsecret", nonce);
        assertTrue(auth.authenticate(new Cred(new AuthInfo(meta, digest)), "ExampleCo", "srvsecret"));
        assertFalse(auth.authenticate(new Cred(new AuthInfo(meta, digest)), "ExampleCo", "guess"));

        byte[] body = "<SyncML/>".getBytes(StandardCharsets.UTF_8);
        String mac = DigestTools.computeDigestWithCredentials("MD5", body, "ExampleCo", "srvsecret", nonce);
        MacAuthInfo hmac = new MacAuthInfo("algorithm=MD5, username=\"ExampleCo\", mac=" + mac);
        hmac.setMac(DigestTools.computeDigestWithCredentials("MD5", body, "ExampleCo", "srvsecret", nonce));
        assertTrue(auth.authenticate(new Cred(hmac), "ExampleCo", "srvsecret"));
        hmac.setMac(DigestTools.computeDigestWithCredentials("MD5", "<SyncML>x</SyncML>".getBytes(StandardCharsets.UTF_8),
                "ExampleCo", "srvsecret", nonce));
        assertFalse(auth.authenticate(new Cred(hmac), "ExampleCo", "srvsecret"));
    }
}
