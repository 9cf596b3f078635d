package com.talletia.zdm.engine2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talletia.hosts.DmServerStandIn;
import com.talletia.zdm.tree.TreeFixture;
import com.talletia.zdm.tree.operation.DmTreeHandler;
import com.talletia.zdm.update.FumoSessionContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class DmSessionTest {

    /** The FUMO management object as the engine sees it: records the Exec it is handed. */
    public static class RecordingFumo implements FumoSessionContract {
        static String sExec;

        @Override
        public int execute(String rootUri, String correlator) {
            sExec = rootUri + " " + correlator;
            return 202;
        }
    }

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
        server.addCommand("<Exec><CmdID>%d</CmdID><Correlator>corr-7</Correlator><Item><Target>"
                + "<LocURI>./FUMO/FirmwareUpdate/DownloadAndUpdate</LocURI></Target></Item></Exec>");
        runSession();
    }

    private void runSession() throws Exception {
        config.setString("server_addr", server.url());
        DmEngine.getInstance().sendManagementData("./FUMO/FirmwareUpdate", RecordingFumo.class.getName());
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
        assertEquals("./FUMO/FirmwareUpdate/DownloadAndUpdate corr-7", RecordingFumo.sExec);
        assertEquals(Integer.valueOf(202), server.statuses.get("Exec 6"));
        DmTreeHandler.getInstance().open();
        assertEquals("pkg-2", DmTreeHandler.getInstance().read("./FUMO/FirmwareUpdate/PkgName"));
    }

    @Test
    public void packageSplitOverTwoMessages() throws Exception {
        server = new DmServerStandIn("ExampleCo", "srvsecret", "device", "devsecret");
        server.addCommand("<Get><CmdID>%d</CmdID><Item><Target><LocURI>./DevInfo/Mod</LocURI></Target></Item></Get>");
        server.endMessage();
        server.addCommand("<Get><CmdID>%d</CmdID><Item><Target><LocURI>./DevInfo/Man</LocURI></Target></Item></Get>");
        runSession();
        assertEquals("LiveBuds", server.results.get("./DevInfo/Mod"));
        assertEquals("ExampleCorp", server.results.get("./DevInfo/Man"));
        assertTrue(server.received.get(1).contains("[1222]"));
        assertTrue(server.sessionEnded);
    }

    @Test
    public void largeObjectInChunks() throws Exception {
        server = new DmServerStandIn("ExampleCo", "srvsecret", "device", "devsecret");
        String replace = "<Replace><CmdID>%d</CmdID><Item><Target><LocURI>./FUMO/FirmwareUpdate/PkgName</LocURI></Target>";
        server.addCommand(replace + "<Meta><Format xmlns=\"syncml:metinf\">chr</Format><Size xmlns=\"syncml:metinf\">11</Size>"
                + "</Meta><Data>pkg-</Data><MoreData/></Item></Replace>");
        server.endMessage();
        server.addCommand(replace + "<Data>chunked</Data></Item></Replace>");
        runSession();
        DmTreeHandler.getInstance().open();
        assertEquals("pkg-chunked", DmTreeHandler.getInstance().read("./FUMO/FirmwareUpdate/PkgName"));
    }

    @Test
    public void messageNeedingNoReplyStillAnswered() throws Exception {
        server = new DmServerStandIn("ExampleCo", "srvsecret", "device", "devsecret");
        server.addCommand("<Results><CmdID>%d</CmdID><MsgRef>1</MsgRef><CmdRef>1</CmdRef><Item><Source>"
                + "<LocURI>./Ext/Info</LocURI></Source><Data>x</Data></Item></Results>");
        runSession();
        assertTrue(server.sessionEnded);
    }
}
