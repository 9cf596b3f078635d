package com.talletia.zdm.engine2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talletia.hosts.BudsStandIn;
import com.talletia.hosts.DmServerStandIn;
import com.talletia.hosts.FotaPackageHost;
import com.talletia.livebudsapp.home.MainActivity;
import com.talletia.zdm.application.service.ZdmServiceHandler;
import com.talletia.zdm.fota.ZdmTestSupport;
import com.talletia.zdm.fota.update.store.ConfigStore;
import com.talletia.zdm.tree.TreeFixture;
import com.talletia.zdm.tree.operation.DmTreeHandler;
import com.talletia.zdm.update.FumoSessionContract;
import com.talletia.zdm.update.UpdateController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DmSessionTest {

    /** The FUMO management object as the engine sees it: records the Exec it is handed. */
    public static class RecordingFumo implements FumoSessionContract {
        /**
         * Static, because the test passes only the class name and never holds the instance; the
         * value carries over between tests in the same JVM.
         */
        static String sExec;

        @Override
        public int execute(String rootUri, String correlator) {
            // For the scripted Exec this records "./FUMO/FirmwareUpdate/Update corr-7".
            sExec = rootUri + " " + correlator;
            // The engine returns this as the Exec's status, so the server records 202 under "Exec
            // 6".
            return 202;
        }
    }

    /**
     * Every test must assign this before it ends, because `tearDown` stops it unconditionally.
     */
    private DmServerStandIn server;
    private TreeFixture.MapConfig config;

    @Before
    public void setUp() throws Exception {
        config = TreeFixture.setUp();
        // Closed here so the session opens the tree itself; tests call `open()` before reading a
        // node back.
        DmTreeHandler.getInstance().close();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start(String clientSecret) throws Exception {
        server = new DmServerStandIn("ExampleCo", "srvsecret", "device", clientSecret);
        server.addCommand("<Get><CmdID>%d</CmdID><Item><Target><LocURI>./DevInfo/DmV</LocURI></Target></Item></Get>");
        server.addCommand("<Replace><CmdID>%d</CmdID><Item><Target><LocURI>./FUMO/FirmwareUpdate/PkgName</LocURI></Target>"
                + "<Meta><Format xmlns=\"syncml:metinf\">chr</Format></Meta><Data>pkg-2</Data></Item></Replace>");
        server.addCommand("<Exec><CmdID>%d</CmdID><Correlator>corr-7</Correlator><Item><Target>"
                + "<LocURI>./FUMO/FirmwareUpdate/Update</LocURI></Target></Item></Exec>");
        runSession();
    }

    private void runSession() throws Exception {
        config.setString("server_addr", server.url());
        DmEngine.getInstance().sendManagementData("./FUMO/FirmwareUpdate/Update", RecordingFumo.class.getName());
        // Waits at most 30 seconds; on timeout `get` throws and the test fails.
        DmEngine.getInstance().triggerDmSession().get(30, TimeUnit.SECONDS);
    }

    @Test
    public void sessionWithServerGetAndReplace() throws Exception {
        start("devsecret");
        assertTrue(server.authenticated);
        assertEquals("1.2", server.devInfo.get("./DevInfo/DmV"));
        // The DmV value is expected twice: once in the device's DevInfo and once as Results for
        // the server's Get.
        assertEquals("1.2", server.results.get("./DevInfo/DmV"));
        assertEquals(Integer.valueOf(200), server.statuses.get("Replace 5"));
        assertTrue(server.sessionEnded);
        assertEquals("./FUMO/FirmwareUpdate/Update corr-7", RecordingFumo.sExec);
        assertEquals(Integer.valueOf(202), server.statuses.get("Exec 6"));
        DmTreeHandler.getInstance().open();
        assertEquals("pkg-2", DmTreeHandler.getInstance().read("./FUMO/FirmwareUpdate/PkgName"));
    }

    @Test
    public void packageSplitOverTwoMessages() throws Exception {
        server = new DmServerStandIn("ExampleCo", "srvsecret", "device", "devsecret");
        server.addCommand("<Get><CmdID>%d</CmdID><Item><Target><LocURI>./DevInfo/DmV</LocURI></Target></Item></Get>");
        // Everything after this call goes in the server's second message.
        server.endMessage();
        server.addCommand("<Get><CmdID>%d</CmdID><Item><Target><LocURI>./DevDetail/DevTyp</LocURI></Target></Item></Get>");
        runSession();
        assertEquals("1.2", server.results.get("./DevInfo/DmV"));
        assertEquals("headset", server.results.get("./DevDetail/DevTyp"));
        // The device's second message must carry alert 1222, its request for the rest of the
        // server's package.
        assertTrue(server.received.get(1).contains("[1222]"));
        assertTrue(server.sessionEnded);
    }

    @Test
    public void largeObjectInChunks() throws Exception {
        server = new DmServerStandIn("ExampleCo", "srvsecret", "device", "devsecret");
        String replace = "<Replace><CmdID>%d</CmdID><Item><Target><LocURI>./FUMO/FirmwareUpdate/PkgName</LocURI></Target>";
        // Size 11 is the whole value, "pkg-" (4) plus "chunked" (7); `MoreData` marks this item as
        // unfinished.
        server.addCommand(replace + "<Meta><Format xmlns=\"syncml:metinf\">chr</Format><Size xmlns=\"syncml:metinf\">11</Size>"
                + "</Meta><Data>pkg-</Data><MoreData/></Item></Replace>");
        server.endMessage();
        // With no `MoreData` this chunk is the last, and its data completes the 11 bytes.
        server.addCommand(replace + "<Data>chunked</Data></Item></Replace>");
        runSession();
        DmTreeHandler.getInstance().open();
        assertEquals("pkg-chunked", DmTreeHandler.getInstance().read("./FUMO/FirmwareUpdate/PkgName"));
    }

    /** Background check when buds bind: package 1 names them, the server's writes reach their handlers. */
    @Test
    public void boundCheckSendsBudsIdAndMandatoryShowsDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BudsStandIn buds = ZdmTestSupport.newBuds().bondClassic();
        server = ZdmTestSupport.startDmServer(app);
        FotaPackageHost pkg = new FotaPackageHost("v1235", "Fixes", 2000).useBaseUrl(server.url(""));
        server.addContext("/fota", pkg);
        server.offerPackage("v1235", pkg.getDdUrl());
        server.addCommand("<Replace><CmdID>%d</CmdID><Item><Target><LocURI>./FOTA/Mandatory</LocURI></Target>"
                + "<Data>1</Data></Item></Replace>");
        String moved = server.url("/dm2");
        server.addCommand("<Replace><CmdID>%d</CmdID><Item><Target><LocURI>./DMAcc/ExampleCo/AppAddr/SrvAddr/Addr"
                + "</LocURI></Target><Data>" + moved + "</Data></Item></Replace>");
        ZdmTestSupport.connectBuds(buds);
        Robolectric.buildActivity(MainActivity.class).setup().visible();
        // The bound request is awaited before the UI FUMO session that follows it.
        ZdmTestSupport.awaitService(ZdmServiceHandler.REQUEST_DEVICE_BOUND);
        ZdmTestSupport.awaitService(ZdmServiceHandler.REQUEST_UI_FUMO_SESSION);
        ZdmTestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 1500);
        // The buds' address with its colons removed forms the DevId, e.g. "AA:BB" gives
        // "IMEI:AABB".
        assertEquals("IMEI:" + buds.mAddress.replace(":", ""), server.devInfo.get("./DevInfo/DevId"));
        // The server moved the account's address: its write handler changed the app's setting.
        assertEquals(moved, ConfigStore.getInstance(app).getString("server_addr", ""));
        // The offer is turned down: the waiting session ends.
        ZdmTestSupport.awaitUserQuestion();
        // The session waits on the offered package until it is cancelled here.
        UpdateController.getInstance(app).cancelUpdate();
        ZdmTestSupport.stopDmServer(server);
    }

    @Test
    public void messageNeedingNoReplyStillAnswered() throws Exception {
        server = new DmServerStandIn("ExampleCo", "srvsecret", "device", "devsecret");
        // A Results command from the server needs no Status back, yet the device must still answer
        // for the session to end.
        server.addCommand("<Results><CmdID>%d</CmdID><MsgRef>1</MsgRef><CmdRef>1</CmdRef><Item><Source>"
                + "<LocURI>./Ext/Info</LocURI></Source><Data>x</Data></Item></Results>");
        runSession();
        assertTrue(server.sessionEnded);
    }
}
