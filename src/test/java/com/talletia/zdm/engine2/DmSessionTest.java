package com.talletia.zdm.engine2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talletia.hosts.DmServerStandIn;
import com.talletia.zdm.tree.TreeFixture;
import com.talletia.zdm.tree.operation.DmTreeHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class DmSessionTest {

    private DmServerStandIn server;
    private TreeFixture.MapConfig config;

    @Before
    public void setUp() throws Exception {
        config = TreeFixture.setUp();
        DmTreeHandler.getInstance().close();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start(String clientSecret) throws Exception {
        server = new DmServerStandIn("ExampleCo", "srvsecret", "device", clientSecret);
        server.addCommand("<Get><CmdID>%d</CmdID><Item><Target><LocURI>./DevInfo/Mod</LocURI></Target></Item></Get>");
        server.addCommand("<Replace><CmdID>%d</CmdID><Item><Target><LocURI>./FUMO/FirmwareUpdate/PkgName</LocURI></Target>"
                + "<Meta><Format xmlns=\"syncml:metinf\">chr</Format></Meta><Data>pkg-2</Data></Item></Replace>");
        config.setString("server_addr", server.url());
        DmEngine.getInstance().triggerDmSession().get(30, TimeUnit.SECONDS);
    }

    @Test
    public void sessionWithServerGetAndReplace() throws Exception {
        start("devsecret");
        assertTrue(server.authenticated);
        assertEquals("LiveBuds", server.devInfo.get("./DevInfo/Mod"));
        assertEquals("LiveBuds", server.results.get("./DevInfo/Mod"));
        assertEquals(Integer.valueOf(200), server.statuses.get("Replace 5"));
        assertTrue(server.sessionEnded);
        DmTreeHandler.getInstance().open();
        assertEquals("pkg-2", DmTreeHandler.getInstance().read("./FUMO/FirmwareUpdate/PkgName"));
    }
}
