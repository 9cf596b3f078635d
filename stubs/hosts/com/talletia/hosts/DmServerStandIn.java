/*
 * Stand-in for the OMA-DM server (test host, not app code).
 */
package com.talletia.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the OMA-DM server (test host, not product code): plain HTTP on 127.0.0.1, random
 * port, SyncML DM 1.2 in XML. In every session it checks the client's credentials (basic, or md5
 * with the nonce it last handed out; a wrong or missing credential gets 401 + an md5 challenge
 * with a new nonce), then sends its management commands, answers the client's statuses/results,
 * and ends the session with a message holding only Status. With a package on offer it Gets the
 * firmware version the device serves (./DevDetail/SwV) and offers the package (Replace PkgURL +
 * Exec of the FUMO node) only when that version differs from the package's, and not in a session
 * that delivers a report (generic alert 1226). Every answer is computed from what it received,
 * and what it received is kept (messages, DevInfo values of package 1, Results, statuses of its
 * commands, the reports 1226 with their result codes).
 *
 * Extending it (e.g. for the download server): addContext(path, handler) serves more paths on
 * the same port (url(path) gives their address); addCommand(xml) queues more management commands
 * for the next session, sent once (endMessage() between them splits the package over two messages);
 * offerPackage(version, ddUrl) offers a package in each session as above; onAlert(code, handler)
 * is told of each client Alert with that code and its items.
 */
public class DmServerStandIn implements HttpHandler {

    public interface AlertHandler {
        void onAlert(int code, List<Map<String, String>> items);
    }

    private final HttpServer mServer;
    private final ExecutorService mPool = Executors.newCachedThreadPool();
    private final String mServerName;
    private final String mServerSecret;
    private final String mClientName;
    private final String mClientSecret;
    private final List<String> mCommands = new ArrayList<>();
    private final Map<Integer, AlertHandler> mAlertHandlers = new LinkedHashMap<>();

    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** LocURI -> Data of the items the client sent in Replace (package 1: DevInfo). */
    public final Map<String, String> devInfo = Collections.synchronizedMap(new LinkedHashMap<>());
    /** LocURI -> Data of the items in the client's Results. */
    public final Map<String, String> results = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Each generic alert 1226 (FUMO report) received: LocURI, Type, Correlator and Data (the result code). */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    /** "Cmd CmdRef" -> status code the client answered to our commands. */
    public final Map<String, Integer> statuses = Collections.synchronizedMap(new LinkedHashMap<>());
    public volatile int challenges;
    public volatile boolean authenticated;
    public volatile boolean sessionEnded;

    private String mNonce = "";
    private int mMsgId;
    private boolean mCommandsSent;
    private int mNextCommand;
    private String mPackageVersion;
    private String mPackageDdUrl;
    /** Package offer of the session: 0 version not asked yet, 1 asked, 2 decided. */
    private int mOfferStep;
    private int mOffers;
    private static final String FW_VERSION = "./DevDetail/SwV";
    /** Queued by endMessage(): the commands before it go out in a message without Final. */
    private static final String MESSAGE_END = "";

    public DmServerStandIn(String serverName, String serverSecret, String clientName,
            String clientSecret) throws IOException {
        mServerName = serverName;
        mServerSecret = serverSecret;
        mClientName = clientName;
        mClientSecret = clientSecret;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/dm", this);
        // Requests are answered side by side, as a server does (e.g. the download's ranged requests).
        mServer.setExecutor(mPool);
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public String url() {
        return url("/dm");
    }

    public void addContext(String path, HttpHandler handler) {
        mServer.createContext(path, handler);
    }

    /** Queues a management command; "%d" in it is replaced by its CmdID. */
    public synchronized void addCommand(String xml) {
        mCommands.add(xml);
    }

    /** Splits the package: the commands queued so far go in a message without Final. */
    public synchronized void endMessage() {
        mCommands.add(MESSAGE_END);
    }

    /** Offers this package (version like "v1235", descriptor URL) to a device holding another version. */
    public synchronized void offerPackage(String version, String ddUrl) {
        mPackageVersion = version;
        mPackageDdUrl = ddUrl;
    }

    public void onAlert(int code, AlertHandler handler) {
        mAlertHandlers.put(code, handler);
    }

    /** The client must digest with this nonce (as if handed out in an earlier session). */
    public synchronized void requireNonce(String nonce) {
        mNonce = nonce;
    }

    public void stop() {
        mServer.stop(0);
        mPool.shutdownNow();
    }

    static String md5b64(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** b64(md5(b64(md5(name:secret)) + ":" + nonce)), the md5 credential of SyncML DM. */
    public static String md5Digest(String name, String secret, byte[] nonce) {
        byte[] inner = md5b64((name + ":" + secret).getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[inner.length + 1 + nonce.length];
        System.arraycopy(inner, 0, all, 0, inner.length);
        all[inner.length] = ':';
        System.arraycopy(nonce, 0, all, inner.length + 1, nonce.length);
        return md5b64(all);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static String text(Element parent, String path) {
        Element e = parent;
        for (String part : path.split("/")) {
            List<Element> c = children(e, part);
            if (c.isEmpty()) {
                return null;
            }
            e = c.get(0);
        }
        return e.getTextContent().trim();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String xml = new String(body, StandardCharsets.UTF_8);
        received.add(xml);
        String reply;
        try {
            reply = answer(xml);
        } catch (Exception e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.syncml.dm+xml");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized String answer(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element root = doc.getDocumentElement();
        Element hdr = children(root, "SyncHdr").get(0);
        Element body = children(root, "SyncBody").get(0);
        String sessionId = text(hdr, "SessionID");
        String clientMsgId = text(hdr, "MsgID");
        String client = text(hdr, "Source/LocURI");
        boolean first = "1".equals(clientMsgId);
        if (first) {
            mMsgId = 0;
            // queued commands go out once: a later session (e.g. the FUMO report) gets none again
            mCommandsSent = false;
            sessionEnded = false;
            authenticated = false;
            mOfferStep = 0;
        }

        // credentials of the client
        int hdrStatus = authenticated ? 200 : checkCred(hdr);
        if (hdrStatus == 212 || hdrStatus == 200) {
            authenticated = true;
        }

        StringBuilder sb = new StringBuilder();
        int cmdId = 0;
        sb.append("<Status><CmdID>").append(++cmdId).append("</CmdID><MsgRef>").append(clientMsgId)
                .append("</MsgRef><CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd><TargetRef>").append(esc(text(hdr, "Target/LocURI")))
                .append("</TargetRef><SourceRef>").append(esc(client)).append("</SourceRef>");
        if (hdrStatus == 401 || hdrStatus == 407) {
            challenges++;
            mNonce = "n" + challenges + "x" + System.nanoTime();
            sb.append("<Chal><Meta><Format xmlns=\"syncml:metinf\">b64</Format><Type xmlns=\"syncml:metinf\">syncml:auth-md5</Type>")
                    .append("<NextNonce xmlns=\"syncml:metinf\">")
                    .append(Base64.getEncoder().encodeToString(mNonce.getBytes(StandardCharsets.UTF_8)))
                    .append("</NextNonce></Meta></Chal>");
        }
        sb.append("<Data>").append(hdrStatus).append("</Data></Status>");

        boolean onlyStatus = true;
        for (Element cmd : children(body, null)) {
            String name = cmd.getTagName();
            if ("Final".equals(name)) {
                continue;
            }
            String ref = text(cmd, "CmdID");
            if ("Status".equals(name)) {
                statuses.put(text(cmd, "Cmd") + " " + text(cmd, "CmdRef"), Integer.parseInt(text(cmd, "Data")));
                continue;
            }
            for (Element item : children(cmd, "Item")) {
                String uri = text(item, "Source/LocURI");
                String data = text(item, "Data");
                if ("Replace".equals(name) && authenticated) {
                    devInfo.put(uri, data);
                } else if ("Results".equals(name)) {
                    results.put(uri, data);
                }
            }
            int alert = "Alert".equals(name) ? Integer.parseInt(text(cmd, "Data")) : 0;
            if (alert == 1226 || mAlertHandlers.containsKey(alert)) {
                List<Map<String, String>> items = new ArrayList<>();
                for (Element item : children(cmd, "Item")) {
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("LocURI", text(item, "Source/LocURI"));
                    m.put("Type", text(item, "Meta/Type"));
                    m.put("Correlator", text(cmd, "Correlator"));
                    m.put("Data", text(item, "Data"));
                    items.add(m);
                }
                if (alert == 1226 && authenticated) {
                    reports.addAll(items);
                    // a session that delivers a report gets no offer
                    mOfferStep = 2;
                }
                if (mAlertHandlers.containsKey(alert)) {
                    mAlertHandlers.get(alert).onAlert(alert, items);
                }
            }
            if ("Results".equals(name)) {
                continue;
            }
            onlyStatus = false;
            int code = hdrStatus == 401 || hdrStatus == 407 ? hdrStatus : 200;
            sb.append("<Status><CmdID>").append(++cmdId).append("</CmdID><MsgRef>").append(clientMsgId)
                    .append("</MsgRef><CmdRef>").append(ref).append("</CmdRef><Cmd>").append(name)
                    .append("</Cmd><Data>").append(code).append("</Data></Status>");
        }

        boolean fin = true;
        int commandsAt = sb.length();
        if (authenticated && !mCommandsSent) {
            while (fin && mNextCommand < mCommands.size()) {
                String command = mCommands.get(mNextCommand++);
                fin = !MESSAGE_END.equals(command);
                sb.append(command.replace("%d", String.valueOf(++cmdId)));
            }
            mCommandsSent = fin;
        }
        if (fin && authenticated && mPackageVersion != null && mOfferStep == 0) {
            mOfferStep = 1;
            results.remove(FW_VERSION);
            sb.append("<Get><CmdID>").append(++cmdId).append("</CmdID><Item><Target><LocURI>").append(FW_VERSION)
                    .append("</LocURI></Target></Item></Get>");
        } else if (fin && mOfferStep == 1 && results.containsKey(FW_VERSION)) {
            mOfferStep = 2;
            if (!mPackageVersion.equals(results.get(FW_VERSION))) {
                sb.append("<Replace><CmdID>").append(++cmdId).append("</CmdID><Item><Target><LocURI>")
                        .append("./FUMO/FirmwareUpdate/DownloadAndUpdate/PkgURL</LocURI></Target><Data>")
                        .append(esc(mPackageDdUrl)).append("</Data></Item></Replace>");
                sb.append("<Exec><CmdID>").append(++cmdId).append("</CmdID><Correlator>c").append(++mOffers)
                        .append("</Correlator><Item><Target><LocURI>./FUMO/FirmwareUpdate/DownloadAndUpdate")
                        .append("</LocURI></Target></Item></Exec>");
            }
        }
        if (authenticated && onlyStatus && sb.length() == commandsAt) {
            sessionEnded = true;
        }
        String serverCred = "<Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic</Type><Format xmlns=\"syncml:metinf\">b64</Format></Meta><Data>"
                + Base64.getEncoder().encodeToString((mServerName + ":" + mServerSecret).getBytes(StandardCharsets.UTF_8))
                + "</Data></Cred>";
        return "<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto><SessionID>"
                + esc(sessionId) + "</SessionID><MsgID>" + (++mMsgId) + "</MsgID><Target><LocURI>" + esc(client)
                + "</LocURI></Target><Source><LocURI>" + esc(url()) + "</LocURI></Source>" + serverCred
                + "</SyncHdr><SyncBody>" + sb + (fin ? "<Final/>" : "") + "</SyncBody></SyncML>";
    }

    /** 212 accepted, 401 wrong, 407 missing. */
    private int checkCred(Element hdr) {
        List<Element> creds = children(hdr, "Cred");
        if (creds.isEmpty()) {
            return 407;
        }
        String type = text(creds.get(0), "Meta/Type");
        String data = text(creds.get(0), "Data");
        if ("syncml:auth-basic".equals(type)) {
            String expect = Base64.getEncoder().encodeToString((mClientName + ":" + mClientSecret).getBytes(StandardCharsets.UTF_8));
            return expect.equals(data) ? 212 : 401;
        }
        if ("syncml:auth-md5".equals(type)) {
            String expect = md5Digest(mClientName, mClientSecret, mNonce.getBytes(StandardCharsets.UTF_8));
            return expect.equals(data) ? 212 : 401;
        }
        return 401;
    }
}
